/* Stand-in for the Tencent weibo SDK's QParameter (not served by any registry): one name=value pair. */
package com.tencent.weibo.beans;

public class QParameter {

	private String name;
	private String value;

	public QParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
