package cn.meltavo.mveker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.SplashActivity;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;

import java.net.MalformedURLException;
import java.util.HashMap;

public class MessageServiceBg extends Service {
	private static final String TAG = "mveker";
	private Thread thr;

	@Override
	public void onCreate() {
		super.onCreate();
		this.notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Log.d(TAG, "Service bg created");
		this.thr = new Thread(null, this.new ServiceWorker(), "BackgroundServiceBg");
		this.thr.start();
	}

	public void onDestroy() {
		Log.d(TAG, "Service bg destroied");
		super.onDestroy();
		if (this.thr != null) {
			this.thr.interrupt();
			this.thr = null;
		}
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if ((this.thr == null) || (!this.thr.isAlive())) {
			if (this.thr != null) {
				this.thr.interrupt();
			}
			this.thr = new Thread(null, this.new ServiceWorker(), "BackgroundServiceBg");
			this.thr.start();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private NotificationManager notificationMgr;
	private void displayNotificationMessage(String message) {
		Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// 点击该通知后要跳转的Activity
		Intent it = new Intent(MessageServiceBg.this, SplashActivity.class);
		it.putExtra("key_launch_module_tag", 6);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, 0);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(
				MessageServiceBg.this,
				new StringBuilder(String.valueOf(getResources().getString(
						R.string.app_name))).append(
						getResources().getString(
								R.string.notification_message)).toString(),
				message, contentIntent);
		this.notificationMgr.notify(R.id.app_notification_id, notification);
	}

	private HashMap<Integer, Integer> mapMsgs = new HashMap<Integer, Integer>();
	class ServiceWorker implements Runnable {
		public void run() {
			Log.d(TAG, "Service bg start...");

			User user =ShareDataLocal.getInstance(getApplicationContext()).getUserInfo();
			if (user == null) {
				Log.d(TAG, "Service bg mveker login return false");
				return;
			}
			if(App.isForeground){
				return;
			}
			
			ConnClient client;
			try {
				client = new ConnClient(CommAsyncTask.SERVER_URL);
			} catch (MalformedURLException e) {
				Log.d(TAG, "Server Url Malformed");
				return;
			}

			ParamMap param = new ParamMap("uteid", user.uteid, "type", 1);// type
																			// 为保留参数，现始终传1
			Log.d(TAG, "Connecting to 'getNewMsgCount'...");
			int newmsgcount = -1;

			try {
				CommResponse response = client.sendData("getNewMsgCount", param);

				param = (ParamMap) response.getData();
				if (param.containsKey("count")) {
					newmsgcount = param.getInt("count");
				}

				if (newmsgcount >= 0) {
					Log.d(TAG, "mveker new message count: " + newmsgcount);
					
					int lastMsgCount = ShareDataLocal.getInstance(getApplicationContext()).getNewMessageCount();
					if(newmsgcount>0 && newmsgcount>lastMsgCount && !App.isForeground){
						displayNotificationMessage(new StringBuilder(
								getApplicationContext().getResources().getString(
										R.string.you_have)).append(newmsgcount)
								.append(getApplicationContext().getResources().getString(
										R.string.unread_msg_click_on_view)).toString());
					}

					ShareDataLocal.getInstance(getApplicationContext()).setNewMessageCount(newmsgcount);
				}
			} catch (Exception e) {
				Log.d(TAG, "mveker Service bg Exception:" + e.getMessage());
			}
		}
	}
}
