/*
 * Tells whether the secure-pay package is installed and shows an install prompt when it is not.
 */
package cn.meltavo.mveker.alipay;

import android.app.Activity;
import android.content.pm.PackageManager;

import cn.meltavo.mveker.R;

/**
 * 检查手机上是否装有支付宝安全支付服务；没有时提示先安装。
 */
public class MobileSecurePayHelper {

	/** 支付宝安全支付服务的包名 */
	static final String MSP_PACKAGE = "com.alipay.android.app";

	private Activity mContext;

	public MobileSecurePayHelper(Activity context) {
		this.mContext = context;
	}

	public boolean detectMobile_sp() {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// not-installed case handled below.
			mContext.getPackageManager().getPackageInfo(MSP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			BaseHelper.showDialog(mContext, mContext.getString(R.string.prompt),
					mContext.getString(R.string.confirm_install_hint), R.drawable.infoicon);
			return false;
		}
	}
}
