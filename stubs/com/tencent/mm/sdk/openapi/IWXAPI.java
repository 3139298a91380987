/* Stand-in for the old WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi, not served by any registry). */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean isWXAppSupportAPI();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
