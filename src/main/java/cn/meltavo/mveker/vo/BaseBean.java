/*
 * Defines the base for Parcelable data beans that also load themselves from a server byte stream
 * or from a name-keyed parameter map.
 */
package cn.meltavo.mveker.vo;

import android.os.Parcelable;

import cn.meltavo.wall.remote.LEDataInputStream;
import cn.meltavo.wall.remote.ParamMap;

import java.io.IOException;

public abstract class BaseBean implements Parcelable {

	/**
	 * 从服务器返回的流中加载数据
	 */
	public abstract void loadFromServerData(LEDataInputStream is) throws IOException;

	/**
	 * 从服务器返回流的复杂结构的成员变量中加载数据
	 */
	public abstract void loadFromServerMapData(ParamMap param);
}
