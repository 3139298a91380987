/*
 * Builds the order string passed to Alipay and signs a string with the merchant's RSA private key.
 * getOrderInfo combines the partner and seller stored in App with the caller's order fields. Call
 * checkInfo first, because StringBuilder appends a missing partner or seller as the literal text
 * null.
 */
package cn.meltavo.mveker.util;

import android.util.Base64;

import cn.meltavo.mveker.App;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 组织、签名交给支付宝的订单串；合作商、账户和密钥取自 App（由 getAlipayInfo 填入）。
 */
public class AliPayUtil {

	/**
	 * 合作商 ID 与收款账号都已配置
	 */
	public static boolean checkInfo() {
		return App.PARTNER != null && App.PARTNER.length() > 0
				&& App.SELLER != null && App.SELLER.length() > 0;
	}

	/**
	 * @param subject 商品名称
	 * @param body 商品详情
	 * @param price 总价（元）
	 * @param outTradeNo 商户订单号
	 * @param notifyUrl 支付宝通知商户服务器的地址
	 */
	public static String getOrderInfo(String subject, String body, String price,
			String outTradeNo, String notifyUrl) {
		// Each value is wrapped in double quotes and the pairs are joined with &; values are
		// appended as given, without escaping.
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(App.PARTNER).append("\"");
		sb.append("&seller=\"").append(App.SELLER).append("\"");
		sb.append("&out_trade_no=\"").append(outTradeNo).append("\"");
		sb.append("&subject=\"").append(subject).append("\"");
		sb.append("&body=\"").append(body).append("\"");
		sb.append("&total_fee=\"").append(price).append("\"");
		sb.append("&notify_url=\"").append(notifyUrl).append("\"");
		return sb.toString();
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}

	/**
	 * 用商户私钥 App.RSA_PRIVATE 对 content 做 SHA1WithRSA 签名，返回 Base64 串
	 */
	public static String sign(String signType, String content) throws Exception {
		// Any type containing RSA passes, so getSignType's sign_type="RSA" is accepted; other
		// types are rejected before any key is decoded.
		if (!signType.contains("RSA")) {
			throw new IllegalArgumentException(signType);
		}
		// RSA_PRIVATE must be a Base64 PKCS#8 key; a key that does not parse makes generatePrivate
		// throw, and sign passes that exception on.
		PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.decode(App.RSA_PRIVATE, Base64.DEFAULT)));
		Signature signature = Signature.getInstance("SHA1WithRSA");
		signature.initSign(priKey);
		signature.update(content.getBytes("UTF-8"));
		// NO_WRAP keeps the Base64 signature on a single line with no newline.
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}
}
