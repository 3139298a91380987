/*
 * Opens an RFCOMM connection to one Bluetooth device off the main thread and stores the socket and
 * its streams on the BluetoothChatClient. The listener hears onTmStartConnect before the work and
 * onTmComplateConnect with the outcome after it, both on the main thread as AsyncTask runs them.
 * Only a successful connection with both streams starts a ReadThread.
 */
package cn.meltavo.wangcash;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

final class ConnectTask extends AsyncTask<BluetoothDevice,Integer,Boolean> {

	final BluetoothChatClient client;
	
	ConnectTask(final BluetoothChatClient client){
		this.client = client;
	}
	
	@Override
	protected final Boolean doInBackground(final BluetoothDevice...devices){return connectDevice(devices);}
	
	@Override
	protected final void onCancelled(){ client.disconnect(); }
	
	@Override
	protected final void onPostExecute(final Boolean result){

		if (null != client.listener)client.listener.onTmComplateConnect(result);
		
		// Any previous reader is interrupted and dropped before a new one starts on the fresh
		// streams.
		if (result && null != client.inputStream && null != client.outputStream) {
	    	if (null != client.readThread) {
	    		client.readThread.interrupt();
	    		client.readThread = null;
	    	}
	    	client.readThread = new ReadThread(client);
	    	client.readThread.start();
		}
	}
	
	@Override
	protected final void onPreExecute(){
		
		if (null != client.listener)client.listener.onTmStartConnect();
	}
	
	private Boolean connectDevice(final BluetoothDevice...devices) {
		
		// Only the first device is used; executing with no devices throws
		// ArrayIndexOutOfBoundsException here, outside the try block.
		final BluetoothDevice device = devices[0];
		String errMsg = null;
		try {
			// 两种建立socket的方式，一种失败时用另一种
			if (client.secure) {
				client.socket = BluetoothChatClient.createSocketByChannel(device, client.channel);

				// The fallback runs only when the first call returns null; an exception from it
				// goes straight to the catch block instead.
				if (null == client.socket)
					client.socket = device
							.createRfcommSocketToServiceRecord(BluetoothChatClient.SERVICE_UUID);
			} else {
				client.socket = device
						.createRfcommSocketToServiceRecord(BluetoothChatClient.SERVICE_UUID);

				if (null == client.socket)
					client.socket = BluetoothChatClient.createSocketByChannel(device, client.channel);
			}

			if (null != client.socket) {
				// Discovery is cancelled before connecting, because an ongoing scan slows an
				// RFCOMM connect.
				client.adapter.cancelDiscovery();
				client.socket.connect();
				client.inputStream = client.socket.getInputStream();
				client.outputStream = client.socket.getOutputStream();
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errMsg = e.getMessage();
			// On failure the socket and streams are closed and nulled, so onPostExecute sees no
			// streams and starts no reader.
			try {
				if(null != client.socket)client.socket.close();
				if (null != client.inputStream)client.inputStream.close();
				if (null != client.outputStream)client.outputStream.close();
			} catch (IOException e2) {
				e2.printStackTrace();
				errMsg += ("\n" + e2.getMessage());
			}
			
			client.inputStream = null;
			client.outputStream = null;
			client.socket = null;
		}
		
		if (null != errMsg)Log.e("BluetoothChatClient", errMsg);
		
		return false;
	}
}
