/* Stand-in for the old WeChat SDK's BaseResp (not served by any registry). */
package com.tencent.mm.sdk.openapi;

public abstract class BaseResp {
}
