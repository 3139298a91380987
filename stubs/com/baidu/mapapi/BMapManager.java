/* Stand-in for the Baidu map SDK's BMapManager (not served by any registry). The map engine is an
 * outside renderer; this stand-in holds nothing, so destroy has nothing to free. */
package com.baidu.mapapi;

public class BMapManager {

	public void destroy() {
	}
}
