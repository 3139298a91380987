/*
 * Extends the wall ParamMap so its values can be read through the ResultData interface, with has
 * and getObject passing to containsKey and get.
 */
package cn.meltavo.protocol;

import cn.meltavo.data.ResultData;

/**
 * 钱包服务（WcashAcc）的请求与应答，与 cn.meltavo.wall.remote.ParamMap 同一编码。
 */
public class ParamMap extends cn.meltavo.wall.remote.ParamMap implements ResultData {

	@Override
	public boolean has(String key) {
		return containsKey(key);
	}

	@Override
	public Object getObject(String key) {
		return get(key);
	}
}
