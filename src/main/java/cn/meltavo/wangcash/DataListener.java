/*
 * Receives each chunk that ReadThread reads from the stream, or null when a read returns no bytes.
 */
package cn.meltavo.wangcash;

public interface DataListener {

	void onDataReceived(byte[] data);
}
