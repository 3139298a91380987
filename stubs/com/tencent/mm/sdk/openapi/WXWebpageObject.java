/* Stand-in for the old WeChat SDK's WXWebpageObject (not served by any registry): a shared link. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;
}
