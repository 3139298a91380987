/* Stand-in for the Baidu map SDK's MKGeneralListener (not served by any registry): the map manager's
 * network and key-permission callbacks. */
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
