/* Stand-in for the Tencent weibo SDK's OAuthClient (not served by any registry). The weibo sign-in
 * service is an outside server: this stand-in plays it in its own memory. requestToken issues a
 * request token to any app key; the user's approval on the authorize page ends in the callback URL
 * with that token and a verifier; accessToken trades a issued, unused request token and a non-empty
 * verifier for an access token, one new account (openid) per sign-in. */
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.OAuth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class OAuthClient {

	private static final Set<String> requestTokens = new HashSet<String>();
	/** access token -> {token secret, openid} */
	private static final Map<String, String[]> accessTokens = new HashMap<String, String[]>();

	public OAuth requestToken(OAuth oauth) throws Exception {
		if (oauth.getOauth_consumer_key() == null || oauth.getOauth_consumer_key().length() == 0) {
			oauth.setStatus(1);
			return oauth;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (OAuthClient.class) {
			requestTokens.add(token);
		}
		oauth.setOauth_token(token);
		oauth.setOauth_token_secret(UUID.randomUUID().toString().replace("-", ""));
		oauth.setStatus(0);
		return oauth;
	}

	public OAuth accessToken(OAuth oauth) throws Exception {
		String verifier = oauth.getOauth_verifier();
		synchronized (OAuthClient.class) {
			if (verifier == null || verifier.length() == 0 || !requestTokens.remove(oauth.getOauth_token())) {
				oauth.setStatus(2);
				return oauth;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			String secret = UUID.randomUUID().toString().replace("-", "");
			accessTokens.put(token, new String[] { secret, "openid" + (accessTokens.size() + 1) });
			oauth.setOauth_token(token);
			oauth.setOauth_token_secret(secret);
		}
		oauth.setStatus(0);
		return oauth;
	}

	/** The openid of the account that the access token in oauth signs in, or null. */
	public static synchronized String openid(OAuth oauth) {
		String[] acc = accessTokens.get(oauth.getOauth_token());
		return acc != null && acc[0].equals(oauth.getOauth_token_secret()) ? acc[1] : null;
	}
}
