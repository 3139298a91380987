/* Stand-in for the Baidu location SDK's BDNotifyListener (not served by any registry): the
 * "near a place" alarm callback. Nothing in the app registers one. */
package com.baidu.location;

public abstract class BDNotifyListener {

	public abstract void onNotify(BDLocation location, float distance);
}
