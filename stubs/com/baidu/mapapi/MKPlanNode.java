/* Stand-in for the Baidu map SDK's MKPlanNode (not served by any registry): a route's start or end. */
package com.baidu.mapapi;

public class MKPlanNode {

	public GeoPoint pt;
	public String name;
}
