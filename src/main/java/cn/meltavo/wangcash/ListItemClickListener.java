/*
 * Starts an identify or business-auth request with the terminal the user tapped in the device
 * list, then dismisses dialog 1.
 */
package cn.meltavo.wangcash;

import android.view.View;
import android.widget.AdapterView;

import cn.meltavo.wangcash.request.UserPrefs;

final class ListItemClickListener implements AdapterView.OnItemClickListener {

	final FortuneActivity activity;
	
	ListItemClickListener(final FortuneActivity activity){this.activity = activity;}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position,final long id) {
	
		// The demo's user, unless one has logged in.
		if(null == UserPrefs.getInstance(activity).getUserId())UserPrefs.getInstance(activity).setUserId("1000");
		
		// position indexes activity.terminals, the same list TerminalAdapter draws, so it maps
		// straight to the tapped terminal.
		activity.selectedIndex = position;
		
		if(activity.identifyMode){
			activity.plugin.identify("my identify data!!",activity.terminals.get(position));
		}else{
			activity.plugin.bizAuth("my bizAuth data!!",activity.terminals.get(position),"bizAuth tm content");
		}
		activity.dismissDialog(1);
	}

}
