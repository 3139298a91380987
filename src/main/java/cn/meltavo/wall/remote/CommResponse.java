/*
 * Holds one server answer, as either an error message or the decoded data, and either one may be
 * null.
 */
package cn.meltavo.wall.remote;

/**
 * 一次请求的应答：服务器报告的错误信息，或者返回的数据（ParamMap 或 String）。
 */
public class CommResponse {

	public final String errorMessage;
	public final Object data;

	public CommResponse(String errorMessage, Object data) {
		this.errorMessage = errorMessage;
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
