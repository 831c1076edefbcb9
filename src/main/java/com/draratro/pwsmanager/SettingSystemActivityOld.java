/*
 * Shows the device firmware version and, when the update button is tapped, shows a checking dialog
 * that a countdown timer replaces after three seconds with a second dialog. The activity registers
 * itself as TopActivity.context on create and on restart. The dialog and count fields are shared
 * by the click handler and the timer's onFinish.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

public class SettingSystemActivityOld extends Activity {

	TextView txtFirmware;
	Dialog dialog;
	MainCountDown count;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TopActivity.context = this;

		// Phones are locked to portrait; tablets keep the orientation the system gives.
		if(!Utilities.isTablet(this))this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.setting_firmware);
		txtFirmware = (TextView) findViewById(R.id.txtFirmware);
		txtFirmware.setText(Device.getFirmwareVersion());
		
		findViewById(R.id.btn_fir_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog =  new Dialog(SettingSystemActivityOld.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_fir_checking);
				dialog.show();
				// Show the "checking" dialog for a fixed time before showing the result
				count = new MainCountDown(3000, 3000);
				// Each tap replaces count, so onDestroy cancels only the latest timer.
				count.start();
			}
		});
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A timer still running would show its dialog on this destroyed activity.
		if (count != null) count.cancel();
	}
	
	public class MainCountDown extends CountDownTimer {
		public MainCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			// Closes the checking dialog still held in the field before the field is reused for
			// the next dialog.
			dialog.cancel();
			dialog =  new Dialog(SettingSystemActivityOld.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_fir_new);
			dialog.show();
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}
}
