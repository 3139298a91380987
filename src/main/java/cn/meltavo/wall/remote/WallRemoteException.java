/*
 * Checked exception thrown when bytes or a server answer cannot be read as a valid ParamMap
 * answer.
 */
package cn.meltavo.wall.remote;

/**
 * 服务器应答无法解读时抛出（应答不是一个 ParamMap）。
 */
public class WallRemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public WallRemoteException(String message) {
		super(message);
	}
}
