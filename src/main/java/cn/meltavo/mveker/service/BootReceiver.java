package cn.meltavo.mveker.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class BootReceiver extends BroadcastReceiver {
 
	private static PendingIntent mAlarmSender;
	
    public BootReceiver() {
        super();
    }
 
    @Override
    public void onReceive(Context context, Intent intent) {
        // system boot finished broadcast, can do something here
    	startMessageServiceBg(context);
    }
    
    public static void startMessageServiceBg(Context ctx){
    	long interval = 5*60*1000;//5m 消息轮询间隔
        
        mAlarmSender = PendingIntent.getService(ctx
        		  , 0, new Intent(ctx,MessageServiceBg.class), 0);
		long firstime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, interval, mAlarmSender);
    }
}
