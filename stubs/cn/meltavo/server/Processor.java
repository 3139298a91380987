/* Part of the server replacement (stand-in for the app's servers): one processor, the code behind one
 * request name of /MVekerAcc/comm, /AndroidSimplePush/comm or /WcashAcc/comm. */
package cn.meltavo.server;

import cn.meltavo.wall.remote.ParamMap;

public interface Processor {

	/**
	 * Computes the answer's data from the request's data and Server.data(). An answer whose "data"
	 * is a String goes to the app as that text alone (the app's text answers, e.g. connect).
	 */
	ParamMap process(ParamMap in) throws ServerError;
}
