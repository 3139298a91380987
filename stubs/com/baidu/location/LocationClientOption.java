/* Stand-in for the Baidu location SDK's LocationClientOption (not served by any registry). Only the
 * scan span and the GPS switch change what the stand-in LocationClient does. */
package com.baidu.location;

public class LocationClientOption {

	String prodName;
	String addrType;
	String coorType;
	int scanSpan;
	boolean cacheDisabled;
	boolean openGps;
	int priority;
	boolean locationNotify;

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
		this.cacheDisabled = disable;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setLocationNotify(boolean notify) {
		this.locationNotify = notify;
	}
}
