package cn.meltavo.mveker.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.MessageActivity;
import cn.meltavo.mveker.OnlineServiceActivity;
import cn.meltavo.mveker.R;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.util.CheckUtil;
import cn.meltavo.mveker.vo.User;
import cn.meltavo.wall.remote.CommResponse;
import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.wall.remote.ConnClient;
import cn.meltavo.wall.remote.ParamMap;

public class MessageService extends Service {
	private static final String TAG = "mveker";
	private Thread thr;

	public static final String ACTION_NOTIFY_ONLINE = "mvker_onlineservice_notify_online";

	@Override
	public void onCreate() {
		super.onCreate();
		this.notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Log.d(TAG, "Service created");
		this.thr = new Thread(null, this.new ServiceWorker(), "BackgroundService");
		this.thr.start();
	}

	public void onDestroy() {
		Log.d(TAG, "Service destroied");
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
			this.thr = new Thread(null, this.new ServiceWorker(), "BackgroundService");
			this.thr.start();
		}
	}

	private void notifyOnline() {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOTIFY_ONLINE);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private NotificationManager notificationMgr;

	private void displayNotificationMessage(String message) {
		// 点击该通知后要跳转的Activity
		Intent it = new Intent(getApplicationContext(), MessageActivity.class);
		Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, 0);
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(
				this,
				new StringBuilder(String.valueOf(getResources().getString(
						R.string.app_name))).append(
						getResources().getString(
								R.string.notification_message)).toString(),
				message, contentIntent);
		this.notificationMgr.notify(R.id.app_notification_id, notification);
	}

	class ServiceWorker implements Runnable {
		public void run() {
			Log.d(TAG, "Service start...");

			User user = ShareDataLocal.getInstance(getApplicationContext()).getUserInfo();
			if (user != null) {
				ParamMap param = new ParamMap();
				while (!Thread.interrupted()) {
					Log.d(TAG, "Connecting to 'connect'...");
					user =ShareDataLocal.getInstance(getApplicationContext()).getUserInfo();
					if (user != null) {
						param.put("devicetoken",App.getDeviceid(getApplicationContext(),user.userid));
						param.put("uteid", user.uteid);
						CommResponse response =null;
						try {
							ConnClient client=new ConnClient(CommAsyncTask.MSG_PUSH_SERVER_URL);
							response =client.sendData("connect", param, false);
						} catch (Exception e) {
							Log.d(TAG, "mveker Service Exception:" + e.getMessage());
							try {
								Thread.sleep(6000L);
							} catch (InterruptedException e2) {
								break;
							}
							continue;
						}
						// Check the interrupted status of current thread.
						if (Thread.interrupted())
							break;

						String msg = (String) response.getData();
						Log.d(TAG, "mveker message: " + msg);
						if (msg != null && msg.length() > 0) {
							// has message, display notification and poll again at once
							CheckUtil.setNewMsgCount(getApplicationContext());
							if(OnlineServiceActivity.isForeground) notifyOnline();
							
							if(!App.isForeground){
								displayNotificationMessage(msg);
							}
							continue;
						}
						try {
							Thread.sleep(5 * 1000L); // sleep 5 s
						} catch (InterruptedException e) {
							break;
						}
					} else {
						break;
					}
				}

			} else {
				Log.d(TAG, "Service mveker login return false");
			}
		}
	}
}
