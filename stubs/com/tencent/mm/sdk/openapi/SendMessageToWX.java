/* Stand-in for the old WeChat SDK's SendMessageToWX (not served by any registry): a message for a
 * chat (WXSceneSession) or the timeline (WXSceneTimeline). */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
