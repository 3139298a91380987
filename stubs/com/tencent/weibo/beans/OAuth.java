/* Stand-in for the Tencent weibo SDK's OAuth bean (com.tencent.weibo.beans, not served by any
 * registry): the OAuth 1.0 keys and tokens of one sign-in. status: 0 ok, 1 request token refused,
 * 2 access token refused. */
package com.tencent.weibo.beans;

public class OAuth {

	private String oauth_consumer_key;
	private String oauth_token;
	private String oauth_token_secret;
	private String oauth_verifier;
	private int status;

	/**
	 * The secret and callback URL are dropped here; the SDK's bean keeps them.
	 */
	public OAuth(String consumerKey, String consumerSecret, String callbackUrl) {
		this.oauth_consumer_key = consumerKey;
	}

	public String getOauth_consumer_key() {
		return oauth_consumer_key;
	}

	public String getOauth_token() {
		return oauth_token;
	}

	public void setOauth_token(String oauth_token) {
		this.oauth_token = oauth_token;
	}

	public String getOauth_token_secret() {
		return oauth_token_secret;
	}

	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}

	public String getOauth_verifier() {
		return oauth_verifier;
	}

	public void setOauth_verifier(String oauth_verifier) {
		this.oauth_verifier = oauth_verifier;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
