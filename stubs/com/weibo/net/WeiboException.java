/* Stand-in for the Sina weibo SDK's WeiboException (com.weibo.net, not served by any registry): an
 * error answer of the weibo service, with its error_code. */
package com.weibo.net;

public class WeiboException extends Exception {

	private final int statusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
