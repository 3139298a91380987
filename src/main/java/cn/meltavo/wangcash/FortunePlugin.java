package cn.meltavo.wangcash;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.meltavo.protocol.ParamMap;
import cn.meltavo.wangcash.request.RequestTask;
import cn.meltavo.wangcash.request.ResultCallback;
import cn.meltavo.wangcash.request.UserPrefs;
import cn.meltavo.wangcash.vo.Termination;

import java.util.ArrayList;

/**
 * The cash-terminal plugin: finds terminals over Bluetooth, logs the user in to the WcashAcc server
 * and identifies / authorises a consumption code at the chosen terminal. Results go to the
 * listener.
 */
public final class FortunePlugin {

	/** requestCode of the "turn on Bluetooth" screen; the host reloads the terminals on RESULT_OK. */
	public static final int REQUEST_ENABLE_BT = 20;

	// 发给终端的包类型，终端以同类型回包；5 为 authResultPacket（见 PacketCodec.pack）
	private static final byte TYPE_IDENTIFY = 1;
	/**
	 * Packet types sent to the terminal. The terminal replies with a packet of the same type.
	 */
	private static final byte TYPE_BIZAUTH = 2;

	/**
	 * chatClient is replaced by every exchange. It always holds the newest link, so onError and
	 * destroy close that one.
	 */
	final PluginListener listener;
	final Activity activity;
	final BluetoothAdapter adapter;
	BluetoothChatClient chatClient;
	private boolean receiverRegistered = false;

	public FortunePlugin(final PluginListener listener){
		this.listener = listener;
		this.activity = listener.getContext();
		this.adapter = BluetoothAdapter.getDefaultAdapter();
		this.chatClient = new BluetoothChatClient(adapter, listener);
	}

	/**
	 * Registered lazily by discovery and unregistered by destroy. receiverRegistered tracks which
	 * state it is in.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if(BluetoothDevice.ACTION_FOUND.equals(intent.getAction())){
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices come from getBondedDevices.
				if(null != device && device.getBondState() != BluetoothDevice.BOND_BONDED){
					listener.onTmFindNewDevice(new Termination(device));
				}
			}else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())){
				listener.onTmFinishedDiscovery();
			}
		}
	};

	/**
	 * The bonded devices as terminals; null without Bluetooth, or while it is off (then the user is
	 * asked to turn it on).
	 */
	public final ArrayList<Termination> getBondedDevices(){
		if(null == adapter){
			onError("no bluetooth");
			return null;
		}
		if(!adapter.isEnabled()){
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			return null;
		}
		final ArrayList<Termination> list = new ArrayList<Termination>();
		for(BluetoothDevice device : adapter.getBondedDevices()){
			list.add(new Termination(device));
		}
		return list;
	}

	/**
	 * Starts a scan; each new device comes to onTmFindNewDevice, the end to onTmFinishedDiscovery.
	 */
	public final void discovery(){
		// Without an adapter, or with Bluetooth off, no scan starts and no callback follows.
		if(null == adapter || !adapter.isEnabled())return;
		if(!receiverRegistered){
			final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			activity.registerReceiver(receiver, filter);
			receiverRegistered = true;
		}
		// A scan that is still running is cancelled, so that a new full scan starts.
		if(adapter.isDiscovering())adapter.cancelDiscovery();
		adapter.startDiscovery();
	}

	public final void sendVerifyCode(final String mobile){
		final ParamMap params = new ParamMap();
		params.put("mobile", mobile);
		request("sendVerifyCode", params, new VerifyCodeCallback(this));
	}

	public final void loginUser(final String mobile, final String verifyCode){
		final ParamMap params = new ParamMap();
		params.put("mobile", mobile);
		params.put("verifyCode", verifyCode);
		request("loginUser", params, new LoginCallback(this));
	}

	/**
	 * Asks the terminal for its data, then the server whether dataToServ may be used there.
	 */
	public final void identify(final String dataToServ, final Termination tm){
		exchange("identify", dataToServ, tm, PacketCodec.pack(TYPE_IDENTIFY, null), new IdentifyCallback(this));
	}

	/**
	 * Sends tmContent to the terminal, then its answer and dataToServ to the server; the server's
	 * authResultPacket goes back to the terminal (BizAuthCallback).
	 */
	public final void bizAuth(final String dataToServ, final Termination tm, final String tmContent){
		// A null tmContent packs a packet with no body. Otherwise the text is encoded in the
		// platform default charset.
		exchange("bizAuth", dataToServ, tm, PacketCodec.pack(TYPE_BIZAUTH, null == tmContent ? null : tmContent.getBytes()), new BizAuthCallback(this));
	}

	private void exchange(final String action, final String dataToServ, final Termination tm, final byte[] tmRequest, final ResultCallback callback){
		if(null == adapter){
			onError("no bluetooth");
			return;
		}
		// 每次交互一条新连接，上一条由其读线程自行关闭
		final BluetoothChatClient client = new BluetoothChatClient(adapter, listener);
		// Set before connecting, so that an error during the exchange disconnects this link.
		chatClient = client;
		client.connect((BluetoothDevice) tm.getDevice(), tmRequest, new DataListener(){
			private boolean answered = false;

			@Override
			public void onDataReceived(final byte[] data) {
				// Null data is the terminal closing the link. The error is reported only if no
				// packet was answered first.
				if(null == data){
					// 终端关闭了连接
					client.disconnect();
					if(!answered)activity.runOnUiThread(new Runnable(){
						public void run(){ onError("terminal closed the connection"); }
					});
					answered = true;
					return;
				}
				// Only the first packet of a link is forwarded to the server. Later ones are
				// dropped.
				if(answered)return;
				answered = true;
				// The packet is unpacked on the reading thread. Null means it could not be
				// unpacked.
				final byte[] tmData = PacketCodec.unpack(data);
				// Listener calls and the server request run on the UI thread.
				activity.runOnUiThread(new Runnable(){
					public void run(){
						if(null == tmData){
							onError("bad packet from terminal");
							return;
						}
						final ParamMap params = new ParamMap();
						// The stored userId is sent with the request, so the exchange assumes a
						// logged-in user.
						params.put("userId", UserPrefs.getInstance(activity).getUserId());
						params.put("dataToServ", dataToServ);
						params.put("tmData", tmData);
						request(action, params, callback);
					}
				});
			}
		});
	}

	private void request(final String action, final ParamMap params, final ResultCallback callback){
		new RequestTask(activity, action, callback).execute(new ParamMap[]{params});
	}

	/**
	 * Ends the link and reports the error to the listener.
	 */
	final void onError(final String errMsg){
		// The concatenation logs a null message as "null".
		Log.e("FortunePlugin", "" + errMsg);
		// Always safe to call, because the constructor sets chatClient.
		chatClient.disconnect();
		if(null != listener)listener.onError(errMsg);
	}

	public final void destroy(){
		// Unregistering a receiver that was never registered throws, hence the flag.
		if(receiverRegistered){
			activity.unregisterReceiver(receiver);
			receiverRegistered = false;
		}
		if(null != adapter && adapter.isDiscovering())adapter.cancelDiscovery();
		chatClient.disconnect();
	}
}
