/* Stand-in for the old WeChat SDK's WXAPIFactory (not served by any registry). WeChat is another app
 * on the device: it counts as installed when the package manager knows com.tencent.mm. A request
 * sent to an installed WeChat, after registerApp with an app id, is reported sent and kept in
 * "sent" (what WeChat received, in order). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

	public static final List<BaseReq> sent = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {

			private String registered;

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			// Any installed WeChat passes here; WeChat's SDK also checks the installed version.
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			public boolean registerApp(String id) {
				if (id == null || id.length() == 0 || !isWXAppInstalled()) {
					return false;
				}
				registered = id;
				return true;
			}

			public boolean sendReq(BaseReq req) {
				if (registered == null || !isWXAppInstalled()) {
					return false;
				}
				sent.add(req);
				return true;
			}
		};
	}
}
