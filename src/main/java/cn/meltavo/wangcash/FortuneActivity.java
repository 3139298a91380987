/*
 * Runs the plugin's flow on one screen: three buttons open a verify-code dialog, a login dialog,
 * or a terminal list filled from bonded devices plus a Bluetooth scan. Dialogs are built once per
 * id in onCreateDialog and reused by showDialog, and their click listeners receive this activity
 * and the input fields. The plugin is created in onCreate and destroyed in onDestroy, so its scan
 * receiver and terminal link end with the screen.
 */
package cn.meltavo.wangcash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.meltavo.mveker.R;
import cn.meltavo.wangcash.vo.Termination;

import java.util.ArrayList;

/**
 * The plugin's own screen: get a verify code, log in, then pick a terminal to identify (or
 * bizAuth) at. Every plugin event is shown on statusView.
 */
public class FortuneActivity extends Activity implements View.OnClickListener {

	private static final int DIALOG_VERIFYCODE = 0;
	private static final int DIALOG_TERMINALS = 1;
	private static final int DIALOG_LOGIN = 2;

	TextView statusView;
	final ArrayList<Termination> terminals = new ArrayList<Termination>();
	TerminalAdapter adapter;
	FortunePlugin plugin;
	/**
	 * Set from the checkbox each time the terminal list opens; it stays true until then.
	 */
	boolean identifyMode = true;
	int selectedIndex = -1;
	private CheckBox identifyBox;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fortune);
		statusView = (TextView) findViewById(android.R.id.text1);
		identifyBox = (CheckBox) findViewById(android.R.id.toggle);
		findViewById(android.R.id.button1).setOnClickListener(this);
		findViewById(android.R.id.button2).setOnClickListener(this);
		findViewById(android.R.id.button3).setOnClickListener(this);
		adapter = new TerminalAdapter(this);
		// One plugin per activity; its constructor fetches the default Bluetooth adapter, which is
		// null on a device without Bluetooth.
		plugin = new FortunePlugin(new ActivityPluginListener(this));
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			showDialog(DIALOG_VERIFYCODE);
			break;
		case android.R.id.button2:
			showDialog(DIALOG_LOGIN);
			break;
		case android.R.id.button3:
			// The checkbox is read at tap time, so toggling it applies to the next opening of the
			// list.
			identifyMode = identifyBox.isChecked();
			loadTerminals();
			showDialog(DIALOG_TERMINALS);
			break;
		}
	}

	/**
	 * Lists the bonded terminals once, and scans for more each time.
	 */
	private void loadTerminals(){
		// Bonded devices are added only while the list is empty, so reopening it adds no
		// duplicates. When Bluetooth is off, getBondedDevices returns null and the list stays
		// empty. The next load, such as after REQUEST_ENABLE_BT, tries again.
		if(terminals.isEmpty()){
			final ArrayList<Termination> bonded = plugin.getBondedDevices();
			if(null != bonded)terminals.addAll(bonded);
			adapter.notifyDataSetChanged();
		}
		// Scans on every load; discovery restarts a scan that is already running, and does nothing
		// when Bluetooth is absent or off.
		plugin.discovery();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Once the user has turned Bluetooth on, the list is loaded again, and bonded devices can
		// now be read.
		if(requestCode == FortunePlugin.REQUEST_ENABLE_BT && resultCode == RESULT_OK)loadTerminals();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_VERIFYCODE: {
			final EditText mobile = new EditText(this);
			mobile.setInputType(InputType.TYPE_CLASS_PHONE);
			mobile.setHint(R.string.input_mobile);
			return new AlertDialog.Builder(this).setTitle(R.string.get_verification_code).setView(mobile)
					.setPositiveButton(R.string.Ensure, new VerifyCodeClickListener(this, mobile)).create();
		}
		case DIALOG_TERMINALS: {
			final ListView list = new ListView(this);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new ListItemClickListener(this));
			return new AlertDialog.Builder(this).setTitle(R.string.devices_list).setView(list).create();
		}
		case DIALOG_LOGIN: {
			final LinearLayout root = new LinearLayout(this);
			root.setOrientation(LinearLayout.VERTICAL);
			final EditText mobile = new EditText(this);
			mobile.setInputType(InputType.TYPE_CLASS_PHONE);
			mobile.setHint(R.string.input_mobile);
			final EditText code = new EditText(this);
			code.setInputType(InputType.TYPE_CLASS_NUMBER);
			code.setHint(R.string.input_verification_code);
			root.addView(mobile);
			root.addView(code);
			return new AlertDialog.Builder(this).setTitle(R.string.login).setView(root)
					.setPositiveButton(R.string.login, new LoginClickListener(this, mobile, code)).create();
		}
		}
		// Any other id falls back to the Activity default.
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Runs before super so the scan receiver is unregistered while the activity is still valid
		// and the terminal link is dropped.
		plugin.destroy();
		super.onDestroy();
	}
}
