/*
 * Sends one action with its parameters to the wallet server through ConnClient and wraps the reply
 * as a ServiceResponse. The client's WallRemoteException is rethrown as ServiceException with the
 * same message.
 */
package cn.meltavo.protocol;

import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.WallRemoteException;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * 向钱包服务的处理器（action）发送请求，与 ConnClient 同一线路格式；应答中的表都是本包的 ParamMap。
 */
public class HttpConnector {

	private final ConnClient client;

	public HttpConnector(String url) throws MalformedURLException {
		this.client = new ConnClient(url);
	}

	public ServiceResponse request(String action, ParamMap params) throws IOException, ServiceException {
		try {
			// Passing ParamMap.class makes reply maps decode as this package's ParamMap.
			CommResponse resp = client.sendData(action, params, true, ParamMap.class);
			return new ServiceResponse(resp.errorMessage, resp.data);
		} catch (WallRemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}
}
