/*
 * Holds a single fixed server URL constant.
 */
package cn.meltavo.mveker.alipay;

public class Constant {
	
	public static final String server_url = "https://msp.alipay.com/x.htm";
	
}
