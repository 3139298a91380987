/* Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry). Only the
 * scan span and the GPS switch change what the stand-in LocationClient does. */
package com.baidu.location;

public class LocationClientOption {

	int scanSpan;
	boolean openGps;

	public void setProdName(String prodName) {
	}

	public void setAddrType(String addrType) {
	}

	/**
	 * Ignored here, so fixes stay in Android's coordinates; the Baidu SDK converts them to this
	 * type, such as bd09ll.
	 */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
	}

	public void setLocationNotify(boolean notify) {
	}
}
