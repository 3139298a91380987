/*
 * Holds one reply's error message and data, both set once in the constructor.
 */
package cn.meltavo.protocol;

/**
 * 一次请求的应答：服务器报告的错误信息，或者返回的数据。
 */
public class ServiceResponse {

	public final String errorMessage;
	public final Object data;

	public ServiceResponse(String errorMessage, Object data) {
		this.errorMessage = errorMessage;
		this.data = data;
	}
}
