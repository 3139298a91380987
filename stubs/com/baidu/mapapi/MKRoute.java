/* Stand-in for the Baidu map SDK's MKRoute (not served by any registry): one route that the route
 * search found: its length in metres, a summary and its steps. */
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

public class MKRoute {

	int distance;
	String content;
	List<String> steps = new ArrayList<String>();

	public int getDistance() {
		return distance;
	}

	public String getContent() {
		return content;
	}

	public int getNumSteps() {
		return steps.size();
	}

	public String getStep(int i) {
		return steps.get(i);
	}
}
