/* Stand-in for the Alipay secure payment service (the Alipay app's IAlixPay service, which
 * MobileSecurePayer reaches): it takes the signed order and answers with Alipay's result string.
 * No payment happens here: it answers not paid (resultStatus 6001, the user left the payment); only
 * a test's own call to answerPaid() makes the next answer paid (9000), signed with this stand-in's
 * test key, whose public half is the server replacement's alipayPubKey. */
package com.alipay.android.app;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class IAlixPay {

	private static final String KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBAO86zkoJxVCPzhe7qqN5v0HKSFtE5OEwHfKtDJAb3+7QxfFYc+QIzLs1RM4Op+YNWf8Y3IaZwPt+60OX9b3P9jpiEB90YD+pdglsk97howV8K7ImXWkw6Vn04kH9GebwvZLTQ7ZpESxd0oBGNMusWNcjVUygQX+Vli1SpCKfnxURAgMBAAECgYA+WruOPMG7X+A9+2Jcvc0GHu2BLJHjyCDmMgjGPx29J5mQcJe0Zj7GxPmsI9HLestsXFSOmODeLJSxx5f744qv5/h2x9+21Lgb+fwqUTDFQLTyPKpQFkrNwTQf9c0ouD6usK+7GJ0QKKgqwgcJZoo4en7mzb/pY09Ji6j2YxrogQJBAP1SbYli3eoDhG5ZjJHSJkQZDenQrNk7fVf/pNHc8ZrWi/wahCGT74NTNPWWbX11hioVj8BXqosuSdJOoOJEutkCQQDxwj1Y+8hegBY9vRbqMN56QBi3uxfAVO5Tqa15sNs86fM3sqf6dL5mvIIK9ttjE6XJZCpi8ehqODf7L57AqRj5AkAB87WmXl2pZPeLRiNgKEdlNPA3ggUi82Nm3zBs8Y/nCoovmiC0hYhN8cExt0QGuHYdMudVqxdEVUn6VeLFe5QZAkATgM8AKbe9X+nrayC5Hd4k0Jzt3YsJ+hAL8clL4uec32a+nIwOmXJuyVBYYBfMw14BhDIjL07HmudxPSM6eanJAkAyK0sks7orBsHodA4prjb/lagfuzSN5zHHDYt1YUYXS+M6R1Sx1gwjPAuziWMz2CWe4OV0FB4meWzeoqngpmfM";

	private static volatile boolean paid;

	/** For tests only: the next Pay answers paid. */
	public static void answerPaid() {
		paid = true;
	}

	public static String Pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={操作已经取消。};result={}";
		}
		paid = false;
		int end = orderInfo.indexOf("&sign=");
		String content = (end < 0 ? orderInfo : orderInfo.substring(0, end)) + "&success=\"true\"";
		try {
			Signature s = Signature.getInstance("SHA1WithRSA");
			s.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY))));
			s.update(content.getBytes(StandardCharsets.UTF_8));
			String sign = Base64.getEncoder().encodeToString(s.sign());
			return "resultStatus={9000};memo={};result={" + content + "&sign_type=\"RSA\"&sign=\"" + sign + "\"}";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
