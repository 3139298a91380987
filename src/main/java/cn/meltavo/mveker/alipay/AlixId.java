/*
 * Request codes counted up from BASE_ID.
 */
package cn.meltavo.mveker.alipay;

public final class AlixId {

	public final static int BASE_ID = 0;
	public final static int RQF_PAY = BASE_ID + 1;
	public final static int RQF_INSTALL_CHECK = BASE_ID + 2;

}
