package cn.meltavo.wall.remote;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 向服务器的处理器发送请求：POST ParamMap{"processor": name, "data": map}，
 * 应答为 ParamMap{"data": ...} 或 ParamMap{"error": message}。
 */
public class ConnClient {

	private final URL url;

	public ConnClient(String url) throws MalformedURLException {
		this.url = new URL(url);
	}

	public CommResponse sendData(String processor, ParamMap data) throws IOException, WallRemoteException {
		// Keeps the 30-second read timeout.
		return sendData(processor, data, true);
	}

	/**
	 * @param timeout false for a long poll (connect): the server holds the answer, so no read timeout
	 */
	public CommResponse sendData(String processor, ParamMap data, boolean timeout)
			throws IOException, WallRemoteException {
		return sendData(processor, data, timeout, ParamMap.class);
	}

	/** @param type the ParamMap class that the answer's maps are made as (cn.meltavo.protocol's for HttpConnector) */
	public CommResponse sendData(String processor, ParamMap data, boolean timeout, Class<? extends ParamMap> type)
			throws IOException, WallRemoteException {
		ParamMap request = new ParamMap();
		request.put("processor", processor);
		request.put("data", data);
		// A read timeout of 0 waits without limit. The connect timeout in IoUtil.post is always 10
		// seconds.
		ParamMap answer = ParamMap.fromBytes(IoUtil.post(url, request.toBytes(), timeout ? 30000 : 0), type);
		// Either key is enough, even when it maps to null. With neither key, the bytes are not a
		// reply.
		if (!answer.containsKey("error") && !answer.containsKey("data")) {
			throw new WallRemoteException("answer holds neither data nor error");
		}
		// An absent or null "error" gives a null errorMessage. Callers tell failure by a non-null
		// one.
		return new CommResponse(answer.getString("error"), answer.get("data"));
	}
}
