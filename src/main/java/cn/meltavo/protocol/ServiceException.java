/*
 * Carries the message of a failed request as a checked exception.
 */
package cn.meltavo.protocol;

/**
 * 服务器应答无法解读时抛出。
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}
}
