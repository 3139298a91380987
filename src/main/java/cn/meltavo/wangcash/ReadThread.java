/*
 * Background loop for a connected BluetoothChatClient. Each pass writes any pending data, blocks
 * on one read of up to 10240 bytes, and hands a copy to dataListener, then sleeps 500 ms. The
 * shared client.running flag ends the loop; an IOException or an interrupt during the sleep clears
 * it.
 */
package cn.meltavo.wangcash;

import java.io.IOException;

final class ReadThread extends Thread{

	final BluetoothChatClient client;
	int bytesRead;
	byte[] buffer = null;
	
	ReadThread(final BluetoothChatClient client){ this.client = client; }
	
	@Override
	public final void run(){
		
		client.running = true;
    	while(client.running){
    		try{
    			if (null != client.pendingData){
    				client.write(client.pendingData);
    			}
    			
    			if(null != client.inputStream){
    				buffer = new byte[10240];
    				bytesRead = client.inputStream.read(buffer);
    				if(bytesRead > 0){
    					final byte[] result = new byte[bytesRead];
    					System.arraycopy(buffer, 0, result, 0, bytesRead);
    					client.dataListener.onDataReceived(result);
    				} else {
    					// A read that returns -1 at end of stream is reported as null, not as an
    					// empty array.
    					client.dataListener.onDataReceived(null);
    				}
    				buffer = null;
    			}
    		} catch (IOException e) {
    			if (null != client.listener)client.listener.onTmLostConnect(e.getMessage());
    			client.running = false;
			}finally{
				// dispose runs after every pass, not only after a failed read.
				BluetoothChatClient.dispose(client);
			}
    		
    		try {Thread.sleep(500);} catch (InterruptedException e) {client.running = false;}
    	}
	}
}
