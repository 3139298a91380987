/*
 * Receives a request's outcome: result data, or a failure message.
 */
package cn.meltavo.wangcash.request;

import cn.meltavo.data.ResultData;

public interface ResultCallback {
	public abstract void onSuccess(ResultData result);

	public abstract void onFailure(String message);
}
