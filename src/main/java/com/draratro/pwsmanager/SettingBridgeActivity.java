/*
 * Lists the wireless networks reported by Device.getAllWISP and lets the user join, forget or
 * inspect one through chains of dialogs. Scans run on a worker thread while a progress dialog is
 * up. The results come back through the UI-thread Handler, which rebuilds the list adapter. A tap
 * stores the row in selectedItem and its mode in securityMode, and for secured networks a Base64
 * key in key. submitWispSetting later reads these fields on its own worker thread, so they must be
 * set before it runs. Joining or forgetting a network then polls the phone's current SSID before
 * the outcome is reported.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingBridgeActivity extends Activity implements View.OnClickListener{
	ListView lv;
	/**
	 * Each scan replaces this list with a new one. Each row is a map read by key: wisp_ssid,
	 * wisp_bssid and wisp_security_mode, plus wisp_connected and wisp_saved, which are checked
	 * only for presence.
	 */
	ArrayList<HashMap<String, Object>> wispList = new ArrayList<HashMap<String,Object>>();
	BridgeAdapter adapter;
	Dialog myProgress;
	/**
	 * Created with the activity, so runnables posted here run on the UI thread. Worker threads use
	 * it to reach views and dialogs.
	 */
	Handler handle = new Handler();
	CustomAlertDialogBuilder alertDialog, passwordDialog;
	/**
	 * securityMode is the tapped row's raw mode string. secMode and encryptMethod are the
	 * device-side values that submitWispSetting derives from it. key holds the Base64 of the typed
	 * password, or is empty for a saved-network connect.
	 */
	String encryptMethod, secMode, key, securityMode;
	HashMap<String, Object> selectedItem;
	Intent  inte;
	Base64 base64;
	EditText edtKey;
	TextView txtText; 
	/**
	 * SSID the phone was on just before a change was sent. The poll loops treat a return to it as
	 * success.
	 */
	String deviceSSID = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This static slot is also reset in onRestart and onActivityResult, so it points at this
		// screen whenever it comes back to the front.
		TopActivity.context = this;
		if(!Utilities.isTablet(this))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_bridge);
		findViewById(R.id.btnRefesh).setOnClickListener(this);
		base64 = new Base64();
		lv = (ListView)findViewById(R.id.list_wifi);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setClickable(true);
		lv.setDivider(this.getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(1);
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_checking);
		txtText = (TextView)myProgress.findViewById(R.id.txtdialogdelete);
		// Not cancellable, so the user cannot dismiss it while a worker thread is still running.
		// Only the posted UI runnables close it.
		myProgress.setCancelable(false);

		alertDialog = new CustomAlertDialogBuilder(this);
		alertDialog.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// This confirmation is shared by open networks and by the password dialog. It
				// applies whatever selectedItem, securityMode and key hold at the moment OK is
				// pressed.
				submitWispSetting();
			}
		});
		alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		adapter = new BridgeAdapter(this, wispList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View item, final int pos,
					long id) {
				// The row and its mode go into fields because the dialogs and submitWispSetting
				// read them later, after this callback has returned.
				selectedItem = wispList.get(pos);
				securityMode  = selectedItem.get("wisp_security_mode").toString();
				// Connected wins over saved. Only the presence of each key is checked, not its
				// value.
				if (selectedItem.containsKey("wisp_connected")){
					System.out.println("is connected show forget dialog");
					showNetworkInformationDialog();
				}else if (selectedItem.containsKey("wisp_saved")) {
					System.out.println("is connected show saved dialog");
					showSavedNetworkInformationDialog();
				}else {	
					// Only the exact string NONE skips the password prompt.
					if (securityMode.equals("NONE")) {
						alertDialog.show();
					}else{
						passwordDialog = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
						edtKey = new EditText(SettingBridgeActivity.this);
						edtKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						edtKey.setTransformationMethod(new PasswordTransformationMethod());
						edtKey.setFilters(new InputFilter[] { Utilities.printableAsciiFilter });
						passwordDialog.setView(edtKey);
						passwordDialog.setTitle(getResources().getString(R.string.enter_password));
						passwordDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							    String result;
							    String typedKey = edtKey.getText().toString();
							    // The WEP validator is picked case-insensitively; every other mode
							    // goes through the WPA-PSK validator.
							    if(securityMode.equalsIgnoreCase("wep")){	    	
							    	result = Utilities.valid_wl_sec_wep_key(typedKey);
							    }else {
							    	result = Utilities.valid_wl_sec_wpa_psk_key(typedKey);
							    }
							    // key is rebuilt from the raw typed text whether or not validation
							    // passes, so an earlier value is overwritten even when the entry
							    // is rejected.
							    key = new String(base64.encode(edtKey.getText().toString().getBytes()));
							    // An empty validator result counts as acceptance and opens the
							    // confirmation. Any other result stops here, and this code shows
							    // no further dialog.
							    if (result.equals("")) {
									dialog.cancel();
									alertDialog.show();
								}
							}
						});
						passwordDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						passwordDialog.show();
					}	
				}
			}
		});
	}
	/**
	 * A fresh adapter is needed because each scan assigns a new list object to wispList, and the
	 * adapter built in onCreate still holds the old one.
	 */
	private void loadList(ListView lst, ArrayList<HashMap<String, Object>> wispList){
		adapter = new BridgeAdapter(SettingBridgeActivity.this, wispList);
		lst.setAdapter(adapter);
		lst.setVisibility(View.VISIBLE);
	}
	@Override
	protected void onStart() {
		super.onStart();
		txtText.setText(getResources().getString(R.string.searching)+"...");
		// This runs on every onStart, so coming back to this screen rescans just as the first
		// launch does.
		myProgress.show();		
		new Thread(new Runnable() {
			public void run() {
				// The device query blocks, so it runs off the UI thread. The list is handed back
				// through handle because views may only be changed on the UI thread.
				wispList = Device.getAllWISP();	
				handle.post(new Runnable() {
					public void run() {
						loadList(lv, wispList);	
						myProgress.dismiss();
					}
				});
			}
		}).start();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Refresh repeats the onStart scan step for step.
		case R.id.btnRefesh:
			txtText.setText(getResources().getString(R.string.searching)+"...");
			myProgress.show();		
			new Thread(new Runnable() {
				public void run() {
					wispList = Device.getAllWISP();	
					handle.post(new Runnable() {
						public void run() {
							loadList(lv, wispList);	
							myProgress.dismiss();
						}
					});
				}
			}).start();
			break;

		default:
			break;
		}
	}
	/**
	 * Shows the address details for the connected network, with a Forget button that asks for
	 * confirmation before calling forgetNetwork. Device.getLANInfo and getWANInfo are called here
	 * directly on the UI thread.
	 */
	private void showNetworkInformationDialog() {	 
		String ssid = selectedItem.get("wisp_ssid").toString();
		String bssid = selectedItem.get("wisp_bssid").toString();
		String lanAddress = null, lanMask = null, wanAddress = null, wanDns = null;
		HashMap<String, Object> lanInfo = null;
		HashMap<String, Object> wanInfo = null;
		
		// The dialog is built only from complete LAN and WAN info; a device that does not answer
		// gets the same message as in forgetNetwork.
		lanInfo = Device.getLANInfo();
		wanInfo = Device.getWANInfo();
		if (lanInfo.get("lan_address") == null || wanInfo == null) {
			CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
			alert.setMessage(R.string.cannot_communicate);
			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					finish();
				}
			});
			alert.setCancelable(false);
			alert.show();
			return;
		}
		lanAddress = lanInfo.get("lan_address").toString();
		// lan_netmask must be an integer string, or Integer.valueOf throws NumberFormatException.
		// Utilities.convertNetmask turns the number into the text that is shown.
		lanMask = Utilities.convertNetmask(Integer.valueOf(lanInfo.get("lan_netmask").toString()));
		
		wanAddress = wanInfo.get("wan_address").toString();
		wanDns = wanInfo.get("wan_dns").toString();
		
		System.out.println("ssid="+ssid);
		System.out.println("bssid="+bssid);
		System.out.println("lanAddress="+lanAddress);
		System.out.println("lanMask="+lanMask);
		System.out.println("wanAddress="+wanAddress);
		System.out.println("wanDns="+wanDns);
	
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
		alert.setTitle(ssid);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_network_info, null);
		TextView txtLanAddress = (TextView)view.findViewById(R.id.txt_lan_address);
		txtLanAddress.setText(lanAddress);
		TextView txtLanMask = (TextView)view.findViewById(R.id.txt_lan_mask);
		txtLanMask.setText(lanMask);
		TextView txtWanAddress = (TextView)view.findViewById(R.id.txt_wan_address);
		txtWanAddress.setText(wanAddress);
		TextView txtWanDns = (TextView)view.findViewById(R.id.txt_wan_dns);
		txtWanDns.setText(wanDns);
		alert.setView(view);
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
			}
		});
		alert.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
				alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// ssid and bssid are the values captured when this dialog was built, not
						// whatever selectedItem holds at click time.
						forgetNetwork(ssid, bssid);
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});	
		alert.show();
	}
	/**
	 * Dialog for a saved network that is not connected. Forget leads to forgetNetwork after a
	 * confirmation; Connect resends the saved row through submitWispSetting.
	 */
	private void showSavedNetworkInformationDialog() {	 
		String ssid = selectedItem.get("wisp_ssid").toString();
		String bssid = selectedItem.get("wisp_bssid").toString();
		
		System.out.println("ssid="+ssid);
		System.out.println("bssid="+bssid);
	
		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
		alert.setTitle(ssid);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_network_info, null);
		alert.setView(view);
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
			}
		});
		alert.setPositiveButton(R.string.forget, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.cancel();
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
				alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
				
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						forgetNetwork(ssid, bssid);
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.show();
			}
		});	
		alert.setNeutralButton(R.string.connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
					alert.setMessage(R.string.reestablish_wireless_lan_message_internet_connection);
					
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Clearing key makes submitWispSetting send an empty key instead of
							// one left over from an earlier password entry.
							key="";
							submitWispSetting();
						}
					});
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alert.show();
			}
		});	
		alert.show();
	}
	/**
	 * Asks the device to drop the network, then waits on a worker thread for the phone to return
	 * to the SSID it had before. If Device.isAlive fails, the screen closes once the error is
	 * acknowledged.
	 */
	private void forgetNetwork(String ssid, String bssid) {
        if (!Device.isAlive()) {
	        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
	        alert.setMessage(R.string.cannot_communicate);
	        alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                dialog.cancel();
	                finish();
	                }
	        });
	        alert.setCancelable(false);
	        alert.show();
        } else {
    		// Captured before the request, so the loop below can tell when the phone is back on
    		// the same SSID.
    		deviceSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    		txtText.setText("  " + getString(R.string.setting) + "...\n" + getString(R.string.please_wait) + "...");
    		myProgress.show();
    		new Thread(new Runnable() {
    			public void run() {
    				Device.fogetWISP(ssid, bssid);
    				// recheck connection
    				int count = 0;
    				String currentSSID;
    				// Makes up to three checks, 7 seconds apart, about 21 seconds in all. Example:
    				// the SSID is empty on check 1 and back on check 2, so the loop exits with
    				// count 2 and reports done.
    				do {
    					try {
    						Thread.sleep(7000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					currentSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    					count++;
    					System.out.println ("count=" + count + " currentSSID=" + currentSSID + " deviceSSID=" + deviceSSID);
    				} while (!currentSSID.equals(deviceSSID) && count < 3);
    				// Makes one extra read when the last check returned an empty SSID. That read
    				// feeds only the test below.
    				if (currentSSID.equals("")){
    					currentSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    				}
    				final String s;
    				// Failure needs all three checks used and still no match. A match on the third
    				// check leaves count at 3 but still reports done.
    				if (count >= 3 && !currentSSID.equals(deviceSSID)) {
    					s = getString(R.string.cannot_communicate);
    				} else {
    					s = getString(R.string.done);					
    				}
    				// The result dialog appears 10 seconds after polling ends, and its OK closes
    				// the activity.
    				handle.postDelayed(new Runnable() {
    					public void run() {
    						myProgress.cancel();
    						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
    						alert.setMessage(s);
    						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
    								SettingBridgeActivity.this.finish();
    							}
    						});
    						alert.show();
    					}
    				}, 10000);
    			}
    		}).start();
        }
	}
	/**
	 * Sends the selected network's settings to the device and reports the outcome through the same
	 * SSID poll as forgetNetwork. Returns true when the worker thread was started and false when
	 * the device did not answer.
	 */
	private boolean submitWispSetting() {
		boolean started = false;
		if (!Device.isAlive()) {
    		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
    		alert.setMessage(R.string.cannot_communicate);
    		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.cancel();
    				finish();
    			}
    		});
    		alert.setCancelable(false);
    		alert.show();
    	} else {
    		final String deviceFirmware = Device.getFirmwareVersion();
    		System.out.println("deviceFirmware="+deviceFirmware);
    		// A negative result means the device firmware is older than the given version. It only
    		// changes how open networks are sent.
    		final int compare = Utilities.compareFirmwareVersion(deviceFirmware, "v3.0.48");
    		deviceSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    		txtText.setText("  " + getString(R.string.setting) + "...\n" + getString(R.string.please_wait) + "...");
    		myProgress.show();
    		new Thread(new Runnable() {
    			public void run() {				
    				// securityMode maps to the device mode: NONE to disabled, WEP to wep,
    				// WPAPSK/... to psk and WPA2PSK/... to psk2.
    				if (securityMode.equals("NONE")){
    					secMode = "disabled";
    					if (compare < 0){
    						System.out.println("use old seting");
    						Device.setNoneSecurityWISP(selectedItem);
    					} else {
    						System.out.println("use new seting");
    						Device.setWISPNew(selectedItem, secMode, "", "");
    					}
    				} else if (securityMode.equals("WEP")){
    					secMode = "wep";
    					System.out.println("use new seting");
    					Device.setWISPNew(selectedItem, secMode, key, "");
    				} else if (securityMode.equals("WPAPSK/TKIP") || securityMode.equals("WPAPSK/AES") || securityMode.equals("WPAPSK/TKIPAES")) {
    					secMode = "psk";
    					// The cipher is the lowercased part after the slash. WPAPSK/TKIPAES gives
    					// tkipaes, which is replaced by mixed; WPAPSK/AES gives aes.
    					encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
    					if(encryptMethod.equals("tkipaes")) encryptMethod = "mixed";
    					System.out.println("encryptMethod="+encryptMethod);
    					System.out.println("use new seting");
    					Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
    				} else if (securityMode.equals("WPA2PSK/TKIP") || securityMode.equals("WPA2PSK/AES") || securityMode.equals("WPA2PSK/TKIPAES")){	
    					secMode = "psk2";
    					encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
    					if(encryptMethod.equals("tkipaes")) encryptMethod = "mixed";
    					System.out.println("encryptMethod="+encryptMethod);
    					System.out.println("use new seting");
    					Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
    				} else {
    					// Any other mode is sent as psk2. Its cipher stays aes or tkip and
    					// otherwise becomes mixed. With no slash, indexOf gives -1, so the whole
    					// lowercased mode is taken, and it becomes mixed.
    					secMode = "psk2";
    					encryptMethod = securityMode.substring(securityMode.indexOf("/") + 1).toLowerCase();
    					if(!encryptMethod.equals("aes") && !encryptMethod.equals("tkip")) encryptMethod = "mixed";
    					Device.setWISPNew(selectedItem, secMode, key, encryptMethod);
    				}		
    				// recheck connection
    				int count = 0;
    				String currentSSID;
    				do {
    					try {
    						Thread.sleep(7000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					currentSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    					count++;
    					System.out.println ("count=" + count + " currentSSID=" + currentSSID);
    				} while (!currentSSID.equals(deviceSSID) && count < 3);
    				if (currentSSID.equals("")){
    					currentSSID = Utilities.getCurrentSsid(SettingBridgeActivity.this);
    				}
    				final String s;
    				if (count >= 3 && !currentSSID.equals(deviceSSID)) {
    					s = getString(R.string.cannot_communicate);
    				} else {
    					s = getString(R.string.done);					
    				}
    				// Unlike forgetNetwork, the result is shown as soon as polling ends.
    				handle.post(new Runnable() {
    					public void run() {
    						myProgress.cancel();
    						CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(SettingBridgeActivity.this);
    						alert.setMessage(s);
    						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    							@Override
    							public void onClick(DialogInterface dialog, int which) {
    								dialog.cancel();
    								SettingBridgeActivity.this.finish();
    							}
    						});
    						alert.show();
    					}
    				});
    			}
    		}).start();
    		started = true;
    	}
		return started;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TopActivity.context = this;
		// Only a cancelled result for request code 20 closes this screen; other results are
		// ignored.
		if (resultCode == RESULT_CANCELED && requestCode == 20){
			finish();
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
	}
}
