/* Stand-in for the Tencent weibo SDK's Configuration (not served by any registry): the client IP
 * that the posting calls send along. */
package com.tencent.weibo.utils;

public class Configuration {

	public static String wifiIp = "127.0.0.1";
}
