/*
 * Feeds the device picker from activity.terminals. The row count and the items come straight from
 * that list, and each row shows the name of the Bluetooth device behind a Termination.
 */
package cn.meltavo.wangcash;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.meltavo.mveker.R;

final class TerminalAdapter extends BaseAdapter{

	final FortuneActivity activity;
	
	TerminalAdapter(final FortuneActivity activity){this.activity = activity;}
	
	@Override
	public final int getCount() {return activity.terminals.size();}

	@Override
	public final Object getItem(final int position) {return activity.terminals.get(position);}

	@Override
	public final long getItemId(final int position) {return 0;}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		
		// Recycled rows are reused, and bt_device is inflated only when there is no row to reuse.
		if(null == convertView){
    		LayoutInflater vi = LayoutInflater.from(activity);
            convertView = vi.inflate(R.layout.bt_device, null);
    	}
    	
    	TextView view = (TextView) convertView.findViewById(R.id.tv_device);
    	final BluetoothDevice device = (BluetoothDevice) activity.terminals.get(position).getDevice();
    	view.setText(device.getName());
    	
		return convertView;
	}

}
