/* Part of the server replacement (stand-in for the app's servers): a refused request; its message is
 * the answer's "error", which the app shows. */
package cn.meltavo.server;

public class ServerError extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerError(String message) {
		super(message);
	}
}
