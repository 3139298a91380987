/*
 * Key-based reads of a server result: presence check plus typed getters.
 */
package cn.meltavo.data;

/**
 * 服务器返回的结果数据，按键读取。
 */
public interface ResultData {

	boolean has(String key);

	Object getObject(String key);

	String getString(String key);

	int getInt(String key);
}
