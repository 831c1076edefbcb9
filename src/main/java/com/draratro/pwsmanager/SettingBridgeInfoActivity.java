/*
 * Shows the device's bridge settings, fetched by a background thread that polls Device.getWISPInfo
 * while a cancellable progress dialog is up. Results reach the views through a Handler post. The
 * Change button opens SettingBridgeActivity only after a poll has succeeded. onResume restarts
 * polling on every return to the screen. The UI thread and the worker share the isAlive, count,
 * wispInfo and myProgress fields.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.util.HashMap;

public class SettingBridgeInfoActivity extends Activity {
	TextView txtSSID, txtBSSID, txtSecMode, txtKey, txtStatus, txtText;
	HashMap<String, Object> wispInfo, wlInfo;
	Handler handler = new Handler();
	boolean isAlive = false;
	int count = 0;
	Dialog myProgress;
	CustomAlertDialogBuilder dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each lifecycle entry point stores this activity in the shared TopActivity.context field.
		TopActivity.context = this;
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!Utilities.isTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_bridge_info);

		txtSSID = (TextView) findViewById(R.id.txtSSID);
		txtBSSID = (TextView) findViewById(R.id.txtBSSID);
		txtSecMode = (TextView) findViewById(R.id.txtSecMode);
		txtKey = (TextView) findViewById(R.id.txtPass);
		txtStatus = (TextView) findViewById(R.id.txtStatus);

		findViewById(R.id.br_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		findViewById(R.id.br_Change).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// isAlive is only set after getWISPInfo returns data, so a tap before that does
				// nothing.
				if (isAlive) {
					Intent inte = new Intent(SettingBridgeInfoActivity.this,
							SettingBridgeActivity.class);
					// Request code 20 is the one onActivityResult checks for.
					startActivityForResult(inte, 20);
				}
			}
		});
	}

	private void getInformation() {
		// Each call polls afresh, so a return from the settings screen shows the current wispInfo.
		// A dialog left by an earlier call is cancelled, which ends that call's polling.
		count = 0;
		isAlive = false;
		if (myProgress != null) myProgress.cancel();
		// The final local lets the worker keep watching its own dialog even after a later call
		// replaces myProgress.
		final Dialog progress = myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_checking);

		txtText = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		txtText.setText(getResources().getString(R.string.updating));

		myProgress.setCancelable(true);
		myProgress.findViewById(R.id.line).setVisibility(View.VISIBLE);
		Button btnCancel = (Button) myProgress.findViewById(R.id.btnCancel);
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myProgress.cancel();
			}
		});
		myProgress.show();

		new Thread() {
			public void run() {
				// Poll the device until it answers, the retries run out or the dialog is cancelled
				while (!isAlive && count <= 10
						&& progress.isShowing())
				{
					System.out.println("count=" + count);
					wispInfo = Device.getWISPInfo();

					if (wispInfo != null)
						isAlive = true;
					else {
						try {
							sleep(2000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						count++;
					}
				}// while

				if (wispInfo != null) {
					System.out.println("find out");
					// The Handler was created with the activity, so these view updates run on the
					// UI thread. Each of the four keys must be present, since its value is
					// converted with toString.
					handler.post(new Runnable() {
						public void run() {
							txtSSID.setText(wispInfo.get("wisp_ssid")
									.toString());
							txtBSSID.setText(wispInfo.get("wisp_bssid")
									.toString());
							txtSecMode.setText(wispInfo.get(
									"wisp_security_mode").toString());
							txtKey.setText(wispInfo.get("wisp_key").toString());
						}
					});
				} else {
					System.out.println("Not Found, count=" + count);

					// The warning appears only when polling ran out while the dialog was still up.
					// A user cancel ends quietly.
					if (progress.isShowing()) {
						dialog = new CustomAlertDialogBuilder(
								SettingBridgeInfoActivity.this);
						dialog.setTitle("Warning!!!");
						dialog.setMessage("a message in loading screen to indicate user to re-establish link to previous wifi");
						dialog.setNegativeButton("OK",
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
										// Pressing OK starts a fresh polling round with count
										// reset.
										getInformation();
									}
								});
						handler.post(new Runnable() {

							@Override
							public void run() {
								dialog.show();
							}
						});
					}
				}

				// The progress dialog is closed in both the success and failure paths.
				progress.dismiss();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TopActivity.context = this;

		getInformation();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TopActivity.context = this;
		// A cancel from the settings screen closes this screen too and passes RESULT_CANCELED on
		// to its own caller.
		if (resultCode == RESULT_CANCELED && requestCode == 20) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
	}

}
