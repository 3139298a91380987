package cn.meltavo.wangcash;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * One RFCOMM link to a cash terminal: ConnectTask opens it, ReadThread sends pendingData and hands
 * what the terminal answers to dataListener.
 */
final class BluetoothChatClient {

	// 串口服务（SPP）的UUID
	static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	final BluetoothAdapter adapter;
	final PluginListener listener;
	DataListener dataListener;
	boolean secure = false;
	int channel = 1;

	BluetoothSocket socket;
	InputStream inputStream;
	OutputStream outputStream;
	ReadThread readThread;
	/**
	 * volatile, because disconnect() clears it on the caller's thread while ReadThread checks it.
	 */
	volatile boolean running = false;
	/**
	 * Holds at most one packet; a second write before the link is up replaces the first.
	 */
	volatile byte[] pendingData;

	BluetoothChatClient(final BluetoothAdapter adapter, final PluginListener listener){
		this.adapter = adapter;
		this.listener = listener;
	}

	/**
	 * Connects to the device; request is sent once connected, the answer goes to dataListener.
	 */
	final void connect(final BluetoothDevice device, final byte[] request, final DataListener dataListener){
		// Both are set before ConnectTask starts, so they are in place once the link is up.
		this.dataListener = dataListener;
		this.pendingData = request;
		new ConnectTask(this).execute(device);
	}

	/**
	 * Writes at once when connected; otherwise the data waits in pendingData for the reader.
	 */
	final synchronized void write(final byte[] data){
		// null is ignored and leaves any pending packet as it is.
		if(null == data)return;
		if(null == outputStream){
			pendingData = data;
			return;
		}
		try {
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
			Log.e("BluetoothChatClient", "write:" + e.getMessage());
		}
		// Cleared even when the write failed, so a failed packet is not sent again.
		pendingData = null;
	}

	/**
	 * Stops the link. A running reader closes it after its current read, so a packet written right
	 * after this call still goes out.
	 */
	final void disconnect(){
		running = false;
		// With no reader, nothing else would close the link, so it is closed now.
		if(null == readThread)dispose(this);
	}

	/**
	 * Closes the socket and streams once the client no longer runs.
	 */
	static final synchronized void dispose(final BluetoothChatClient client){
		// Does nothing while running is true.
		if(client.running)return;
		try {
			if(null != client.inputStream)client.inputStream.close();
			if(null != client.outputStream)client.outputStream.close();
			if(null != client.socket)client.socket.close();
		} catch (IOException e) {
			Log.e("BluetoothChatClient", "dispose:" + e.getMessage());
		}
		// Nulling outputStream makes later write() calls keep their data in pendingData instead of
		// writing to a closed stream.
		client.inputStream = null;
		client.outputStream = null;
		client.socket = null;
	}

	/**
	 * RFCOMM socket on a fixed channel, through the hidden createRfcommSocket(int); null where the
	 * device has no such method.
	 */
	static final BluetoothSocket createSocketByChannel(final BluetoothDevice device, final int channel){
		try {
			// Looked up by reflection; any failure, including the method's absence, gives null,
			// and callers must check for it.
			final Method m = device.getClass().getMethod("createRfcommSocket", int.class);
			return (BluetoothSocket) m.invoke(device, channel);
		} catch (Exception e) {
			Log.e("BluetoothChatClient", "createSocketByChannel:" + e);
			return null;
		}
	}
}
