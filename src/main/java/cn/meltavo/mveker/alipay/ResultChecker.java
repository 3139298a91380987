/*
 * Parses a payment result string and checks its RSA signature, answering with one of three codes.
 * checkSign cuts out the result={...} body. It splits the body into the signed part before
 * &sign_type= and the quoted signature after &sign=". It then verifies the signed part with
 * SHA1withRSA against the bundled public key.
 */
package cn.meltavo.mveker.alipay;

import android.util.Base64;

import cn.meltavo.mveker.App;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * 验证支付宝返回结果的签名。结果串形如
 * resultStatus={9000};memo={...};result={...&sign_type="RSA"&sign="..."}，
 * result 中 &sign_type= 之前的部分由支付宝用其私钥签名，这里用 App.RSA_ALIPAY_PUBLIC 验证。
 */
public class ResultChecker {

	/** 结果中没有可验的内容（如用户取消） */
	public static final int RESULT_INVALID_PARAM = 0;
	/**
	 * The result body is present but malformed, or its signature does not verify.
	 */
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private String mContent;

	public ResultChecker(String content) {
		this.mContent = content;
	}

	public int checkSign() {
		int start = mContent.indexOf("result={");
		if (start < 0 || !mContent.endsWith("}")) {
			return RESULT_INVALID_PARAM;
		}
		// Drops the wrapper and the final brace; for example
		// ...;result={a=1&sign_type="RSA"&sign="XYZ"} leaves a=1&sign_type="RSA"&sign="XYZ".
		String result = mContent.substring(start + "result={".length(), mContent.length() - 1);
		if (result.length() == 0) {
			return RESULT_INVALID_PARAM;
		}
		int signTypeStart = result.indexOf("&sign_type=");
		int signStart = result.indexOf("&sign=\"");
		if (signTypeStart < 0 || signStart < 0 || !result.endsWith("\"")) {
			return RESULT_CHECK_SIGN_FAILED;
		}
		// In that example signContent is a=1 and sign is XYZ, the text between &sign=" and the
		// closing quote.
		String signContent = result.substring(0, signTypeStart);
		String sign = result.substring(signStart + "&sign=\"".length(), result.length() - 1);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(
					Base64.decode(App.RSA_ALIPAY_PUBLIC, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(pubKey);
			signature.update(signContent.getBytes("UTF-8"));
			if (signature.verify(Base64.decode(sign, Base64.DEFAULT))) {
				return RESULT_CHECK_SIGN_SUCCEED;
			}
		} catch (Exception e) {
			// Any failure decoding the key or signature, or while verifying, is logged and
			// reported as a failed check, not as invalid input.
			BaseHelper.log("ResultChecker", e.toString());
		}
		return RESULT_CHECK_SIGN_FAILED;
	}
}
