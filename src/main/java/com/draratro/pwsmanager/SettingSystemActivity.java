/*
 * Shows a four-row settings list: this app's version, the device firmware version, a firmware
 * update entry and a DHCP entry. Tapping the update row (position 2) locates the device as the
 * Wi-Fi gateway, checks that it responds, and compares the firmware bundled in the app's assets
 * with the version read in onCreate; on confirmation it calls startUpgrade. startUpgrade refuses
 * on low battery; otherwise it holds a dim-screen wake lock and runs Device.upgradeFirmware on a
 * worker thread, while a 210-second timer on the same Handler covers the case where that call does
 * not return. Tapping position 3 opens SettingDHCPActivity.
 */
package com.draratro.pwsmanager;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SettingSystemActivity extends ListActivity{
	CustomAlertDialogBuilder update_finish_dialog, confirm_dialog,update_fail_dialog;
	PowerManager.WakeLock wakeLock;
	Dialog myProgress;
	PowerManager powerManager;
	Intent inte;
	/**
	 * The worker stores the result of Device.upgradeFirmware here, and the UI callback then sets
	 * it true; the timeout in startUpgrade shows its dialog only while it is still false.
	 */
	boolean upgradeResult;
	CustomAlertDialogBuilder uptodate_dialog;
	/**
	 * Read from the device once in onCreate and reused for both the list row and the update
	 * comparison, so it is not refreshed while this screen stays open.
	 */
	String deviceFirmware="";
	/**
	 * Version of the firmware bundled in the assets; it also names the .bin file that startUpgrade
	 * sends.
	 */
	String currentFirmware="";
	/**
	 * Created on the UI thread, so posts from the upgrade thread and the timeout run there.
	 */
	Handler handler=new Handler();
	DHCPAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TopActivity.context=this;
		if(!Utilities.isTablet(SettingSystemActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getListView().setCacheColorHint(Color.TRANSPARENT);
		ListView listview=getListView();
		listview.setDivider(getResources().getDrawable(R.drawable.divider));
		listview.setDividerHeight(1);
		TextView tx=(TextView)findViewById(android.R.id.title);
		tx.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		deviceFirmware=Device.getFirmwareVersion();
		
		// Row order sets the positions onListItemClick tests: 0 app version, 1 firmware version, 2
		// update, 3 DHCP.
		ArrayList<HashMap<String,String>> arr=new ArrayList<HashMap<String,String>>();
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("name", getString(R.string.pws_manager_version));
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			map.put("value",packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A placeholder value keeps the row when the package lookup fails.
			map.put("value","???????");
			e.printStackTrace();
		}
		
		arr.add(map);
		
		map= new HashMap<String,String>();
		map.put("name", getString(R.string.system_software_version));
		map.put("value", deviceFirmware);
		arr.add(map);
		
		// The update and DHCP rows have no value entry; they only act on click.
		map= new HashMap<String,String>();
		map.put("name", getString(R.string.system_software_update));
		arr.add(map);
		
		
		map= new HashMap<String,String>();
		map.put("name", getString(R.string.dhcp_service));
		arr.add(map);
		
		adapter=new DHCPAdapter(SettingSystemActivity.this, arr);
		
		getListView().setAdapter(adapter);
	}
	protected void onListItemClick(android.widget.ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if(position==2) {
			WifiManager wm=(WifiManager)getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo=wm.getConnectionInfo();
			// getIpAddress gives 0 when no IPv4 address is assigned, and the check below then
			// shows the cannot_communicate alert.
			int intaddr=wifiInfo.getIpAddress();
			// One alert serves every failure exit: Wi-Fi off, no address, an exception while
			// setting up requests, or a device that is not recognised.
			CustomAlertDialogBuilder alertDialog=new CustomAlertDialogBuilder(SettingSystemActivity.this);
			alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
			alertDialog.setNegativeButton( "OK",new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog,int which) {
						dialog.cancel();
				}
			});
			if(wm.getWifiState()!=WifiManager.WIFI_STATE_DISABLED && intaddr!=0 ) {
		try{
				InetAddress defaultGateway;
				// The device is taken to be the default gateway of the phone's Wi-Fi network.
				defaultGateway = Utilities.intToDefaultGateway(intaddr);
				Utilities.HostName=defaultGateway.toString().substring(1);
				// These static settings are shared by Device and Utilities, so later requests go
				// to this address on ports 8080 and 8081; setBaseURI and prepareRequests run after
				// them so they see the new values.
				Device.DriveIP=Utilities.HostName;
				Device.DriveWebPort="8080";
				Utilities.HostPort="8081";
				Utilities.setBaseURI();
				Device.prepareRequests();
			if(!Device.isPWSDevice()) {
				alertDialog.show();
				return;
			}
				}catch(Exception e) {
					e.printStackTrace();
					alertDialog.show();
					return;
				}
				currentFirmware=Utilities.getCurrentFirmwareVersion(getAssets());
				System.out.println("currentFirmware="+currentFirmware);
				System.out.println("deviceFirmware="+deviceFirmware);
				// Only a positive result offers the bundled firmware; zero or below shows the
				// no-updates message.
				int compare=Utilities.compareFirmwareVersion(currentFirmware,deviceFirmware);
				System.out.println("compare="+compare);
				if(compare<=0) {// dung ban cu
					System.out.println("Firmware is up to date");
	            	uptodate_dialog=new CustomAlertDialogBuilder(SettingSystemActivity.this);
	            	uptodate_dialog.setMessage(R.string.no_updates_are_needed);
	                   uptodate_dialog.setNegativeButton("OK",new DialogInterface.OnClickListener() {
	                             public void onClick(DialogInterface dialog, int which) {
	                          dialog.cancel();
	                             } 
	                     });
	                   uptodate_dialog.show();
				}else {// can update lai ban can update
	            	confirm_dialog = new CustomAlertDialogBuilder(SettingSystemActivity.this);
					LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
								        View dialogView = li.inflate(R.layout.dialog_fir_new, null);
					TextView txtFirmware=(TextView)dialogView.findViewById(R.id.txt_firmware_version);
					// The dialog shows the bundled version that would be installed.
					txtFirmware.setText(currentFirmware);
					confirm_dialog.setView(dialogView);
								        confirm_dialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
								                    public void onClick(DialogInterface dialog,int whichButton) {
								                   	 dialog.cancel(); 
								                    }
								        });
								        confirm_dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								                    public void onClick(DialogInterface dialog,int whichButton) {
								                   	 dialog.cancel(); 
								                   	 SettingSystemActivity.this.startUpgrade();
								                    }
								        });
								        confirm_dialog.show();
		          }
			}else {
				alertDialog.show();
			}
		}else if(position==3) {
			Intent inte=new Intent(SettingSystemActivity.this,SettingDHCPActivity.class);
			startActivity(inte);
		}
		
	}
	
	
	/**
	 * Checks the battery, then starts the upload and sets up two ways for the finish dialog to
	 * appear: the worker's callback and a timer.
	 */
	private void startUpgrade() {
		int baterryLevel=Device.getBaterryStatus();
		// Refuses only when the level is between 1 and 59 and the device is not charging; a level
		// of 0 or below goes ahead, as does 60 or more.
		if(baterryLevel>0 && baterryLevel<60 && !Device.isCharging()) {
			
			CustomAlertDialogBuilder alert=new CustomAlertDialogBuilder(SettingSystemActivity.this);
			LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		             View dialogView = li.inflate(R.layout.dialog_baterry_level, null);
		             TextView txtLevel=(TextView)dialogView.findViewById(R.id.txt_baterry_level);
		             // Each "#" in the battery_level string is replaced by the level, for example
		             // 45.
		             txtLevel.setText(getString(R.string.battery_level).replace("#",""+baterryLevel));
		             alert.setView(dialogView);
		             alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {
		                         public void onClick(DialogInterface dialog,int whichButton) {
		                        	 dialog.cancel();
		                         }
		             });
		             alert.show();
		}else {
		// The dialogs are built before the thread starts, so both the worker callback and the
		// timeout can use them.
		myProgress = new Dialog(SettingSystemActivity.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_updating);
		myProgress.setCancelable(false);
		update_finish_dialog = new CustomAlertDialogBuilder(SettingSystemActivity.this);
	    update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
	    update_finish_dialog.setNegativeButton("OK",new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog,int which) {
	        	   dialog.cancel();
	           }
	    });
	    
	    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// Keeps the screen dimly on during the upgrade. The lock is acquired only if it is not
		// already held, and released when the reboot message shows.
		if (wakeLock != null && !wakeLock.isHeld()) { wakeLock.acquire(); }
		upgradeResult=false;
	    myProgress.show();
		new Thread(new Runnable() {
			public void run() {
				// The file name comes from currentFirmware, so the compare step in onListItemClick
				// must have run first; if the file is missing, the assets' firmware folder is
				// copied into Utilities.MOSRA_CACHE.
				File firmwareFile = new File(Utilities.MOSRA_CACHE+ "/firmware/"+currentFirmware+".bin");
				System.out.println("firmwareFile.getAbsoluteFile()="+firmwareFile.getAbsolutePath()+" exist="+firmwareFile.exists());
				if (!firmwareFile.exists()) {
					Utilities.copyFolderFromAssets(getAssets(),Utilities.MOSRA_CACHE, "firmware");
				}

					long startTime = new Date().getTime();
					upgradeResult = Device.upgradeFirmware(firmwareFile);
					long endTime = new Date().getTime();
					// Whole seconds, so 95400 ms gives 95; the value is only printed.
					long processTime = (endTime - startTime) / 1000;
					System.out.println("processTime=" + processTime);
					// Shows the reboot message whatever upgradeFirmware returned, and sets
					// upgradeResult true so the timeout stays silent.
					handler.post(new Runnable() {
						public void run() {
							myProgress.cancel();
							if (wakeLock.isHeld()) wakeLock.release();
							update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
							  update_finish_dialog.show();
							  upgradeResult = true;
						}
					});

			}
		}).start();

		// Fires 210000 ms (3.5 minutes) after the start; if the worker's callback has not run by
		// then, it closes the progress dialog, releases the lock and shows the same reboot
		// message, printing any exception instead of letting it escape the Handler.
		handler.postDelayed(new Runnable() {


			public void run() {
				if (!upgradeResult){
					System.out.println("Time out");
					try {
						myProgress.cancel();
						if (wakeLock.isHeld()) wakeLock.release();
						  update_finish_dialog.setMessage(
								  R.string.wg_c10_will_reboot);
						  update_finish_dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 210000);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context=this;
	}
}
