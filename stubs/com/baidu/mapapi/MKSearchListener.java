/* Stand-in for the Baidu map SDK's MKSearchListener (not served by any registry): the route
 * search's answer, shortest route first (empty when it found none). */
package com.baidu.mapapi;

import java.util.List;

public interface MKSearchListener {

	void onGetRouteResult(List<MKRoute> routes);
}
