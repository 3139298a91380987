package cn.meltavo.wangcash.request;

import cn.meltavo.protocol.ParamMap;

public interface ResultCallback {
	public abstract void onSuccess(ParamMap result);

	public abstract void onFailure(String message);
}
