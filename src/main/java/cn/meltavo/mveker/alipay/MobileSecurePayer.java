/*
 * Runs one payment off the UI thread and posts the result string back through a Handler.
 */
package cn.meltavo.mveker.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.android.app.IAlixPay;

/**
 * 把签好名的订单交给支付宝安全支付服务，在后台线程等它的结果，
 * 再以 what = myWhat、obj = 结果串 的消息交回 callback。
 */
public class MobileSecurePayer {

	public boolean pay(final String strOrderInfo, final Handler callback, final int myWhat,
			Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				// Pay blocks until the payment ends, hence the worker thread; the message then
				// reaches callback on that Handler's thread.
				String strRet = IAlixPay.Pay(strOrderInfo);
				Message msg = callback.obtainMessage(myWhat, strRet);
				callback.sendMessage(msg);
			}
		}).start();
		// Returns at once, so the outcome only ever arrives as the message.
		return true;
	}
}
