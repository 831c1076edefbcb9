/*
 * Lets the user pick the wireless security mode of the connected device and, for any mode other
 * than none, a new key. onCreate builds the views and the reusable dialogs. onStart reads the
 * current SSID and mode from Device.getWLANInfo and checks the matching radio button, and onClick
 * tracks the chosen mode in secMode. Done leads through an enter-key dialog and a retype dialog,
 * both checked by Utilities, before submitChangeWireless sends the SSID, mode and Base64 key to
 * Device.setWLAN on a worker thread. The Handler brings the result back to the UI thread, where
 * the OK of changedDialog closes the activity.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class SettingSercurityActivity extends Activity implements View.OnClickListener{
	TextView txtSSIDName,txtHint;
	CustomAlertDialogBuilder alertDialog;
	RadioButton rdbNone,rdbWEP,rdbWPA,rdbWPA2;
	CustomAlertDialogBuilder passwordDialog;
	CustomAlertDialogBuilder retypePasswordDialog;
	String ssidName="";
	/**
	 * Holds one of "disabled", "wep", "psk" or "psk2", the same strings the device reports and
	 * onClick assigns for each radio button.
	 */
	String secMode="disabled";
	/**
	 * Mode read from the device in onStart; Done with "disabled" submits nothing when this was
	 * already "disabled".
	 */
	String oldSecMode="disabled";
	String password="";
	boolean isAlive=false;
	HashMap<String,Object> wirelessInfo;
	EditText edtKey;
	/**
	 * Base64 form of the first key entry, cleared each time Done opens a new key dialog and
	 * compared with retypeKey.
	 */
	String key="";
	String retypeKey;
	CustomAlertDialogBuilder changedDialog;
	Dialog myProgress;
	Base64 base64;
	Handler handle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks this activity as the current one in TopActivity; onResume and onRestart repeat
		// this whenever it comes back to the front.
		TopActivity.context=this;
		if(!Utilities.isTablet(SettingSercurityActivity.this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.setting_sercurity);
		base64=new Base64();
		handle=new Handler();
		txtSSIDName=(TextView)findViewById(R.id.edtSSIDName);
		rdbNone=(RadioButton)findViewById(R.id.rdbNone);
		rdbWEP=(RadioButton)findViewById(R.id.rdbWEP);
		rdbWPA=(RadioButton)findViewById(R.id.rdbWPA);
		rdbWPA2=(RadioButton)findViewById(R.id.rdbWPA2);
		findViewById(R.id.ser_Done).setOnClickListener(this);
		findViewById(R.id.ser_back).setOnClickListener(this);
		rdbNone.setOnClickListener(this);
		rdbWEP.setOnClickListener(this);
		rdbWPA.setOnClickListener(this);
		rdbWPA2.setOnClickListener(this);
		// Built once and shown after every started submit; it is not cancelable, so its OK is the
		// only way out, and that finishes the activity.
		changedDialog=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
        changedDialog.setMessage(R.string.reestablish_wireless_lan_message_security)
		       .setCancelable(false)
		       .setNegativeButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   finish();
					} 
				});
        // Untitled, non-cancelable progress dialog kept open while the background Device.setWLAN
        // call runs; its txtdialogdelete view is hidden.
        myProgress=new Dialog(SettingSercurityActivity.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_checking);
		TextView tx=(TextView)myProgress.findViewById(R.id.txtdialogdelete);
		tx.setVisibility(View.GONE);
		myProgress.setCancelable(false);
	}
	protected void onStart() {
		super.onStart();

	try {

		// onStart runs on each return to the screen, so the fields and radio button are reset from
		// the device and any radio choice not yet sent is dropped.
		wirelessInfo=Device.getWLANInfo();
		ssidName=wirelessInfo.get("wl_ssid").toString();
		// Both fields take the device value, so a later Done can tell whether "disabled" is a
		// change.
		oldSecMode=secMode=wirelessInfo.get("wl_security_mode").toString();
		password=wirelessInfo.get("wl_password").toString();
		txtSSIDName.setText(ssidName);
		isAlive=true;
	} catch (Exception e) {
		e.printStackTrace();
		// Done does nothing until the WLAN info has been read.
		isAlive=false;
		alertDialog=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
		alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
		alertDialog.setNegativeButton("OK", null);
		alertDialog.show();
	}
		// If reading failed, secMode keeps its earlier value ("disabled" on the first start) and
		// None is checked; a mode string matching none of the four checks no button.
		if(secMode.equals("wep")) {
			rdbWEP.setChecked(true);
		}else
		if(secMode.equals("psk")) {
			rdbWPA.setChecked(true);
		}else 
			if(secMode.equals("psk2")) {
			rdbWPA2.setChecked(true);
			}else 
				if(secMode.equals("disabled")) {
				rdbNone.setChecked(true);
				}
		
	}
	/**
	 * Radio clicks only change secMode; nothing reaches the device until Done.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rdbNone:
			secMode="disabled";
			break;
		case R.id.rdbWEP:
			secMode="wep";
			break;
		case R.id.rdbWPA:
			secMode="psk";
			break;
		case R.id.rdbWPA2:
			secMode="psk2";
			break;
		case R.id.ser_back:
			finish();
			break;
		case R.id.ser_Done:
			if(isAlive) {
				// Turning security off needs no key, so it submits directly, and only when the
				// device was not already "disabled".
				if(secMode.equals("disabled")) {
					if(!secMode.equals(oldSecMode))
					submitChangeWireless();
				}else {
				// Reset so an earlier, abandoned entry cannot match the retype.
				key="";	
				passwordDialog=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		        View content = inflater.inflate(R.layout.dialog_enterpassword_security, null);
		        edtKey=(EditText)content.findViewById(R.id.edit_enterpassword);
		        edtKey.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		        edtKey.setTransformationMethod(new PasswordTransformationMethod());
		        edtKey.setHint(R.string.enter_password);
				txtHint = (TextView) content.findViewById(R.id.txt_hint);
				if (secMode.equalsIgnoreCase("wep"))
					txtHint.setText(R.string.wep_hint);
				else
					txtHint.setText(R.string.wpa_hint);
		        passwordDialog.setView(content);
				passwordDialog.setTitle( getResources().getString(R.string.enter_a_new_password));
				passwordDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								// Utilities returns an empty string for a valid key; for any other
								// result no key is stored and the retype dialog is not opened.
								String tempKey=edtKey.getText().toString();
								String testResult;
								if(secMode.equals("wep"))
									testResult=Utilities.valid_wl_sec_wep_key(tempKey);
								else
									testResult=Utilities.valid_wl_sec_wpa_psk_key(tempKey);
								if (testResult.equals("")) {
									dialog.cancel();
									// The key is kept only as Base64 of its bytes in the platform
									// default charset; it must be read before
									// showRetypePasswordDialog points edtKey at the retype field.
									key=new String(base64.encode(edtKey.getText().toString().getBytes()));
									showRetypePasswordDialog();
								}
							}
				});	
				passwordDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.cancel(); 
								
							}
				});
				passwordDialog.show();
			}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Builds a second dialog from the same layout; edtKey now refers to this dialog's field, which
	 * its OK handler reads.
	 */
	private void showRetypePasswordDialog() {
		retypePasswordDialog=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.dialog_enterpassword_security, null);
        edtKey=(EditText)content.findViewById(R.id.edit_enterpassword);
        edtKey.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edtKey.setTransformationMethod(new PasswordTransformationMethod());
        edtKey.setHint(R.string.retype_password);
		txtHint = (TextView) content.findViewById(R.id.txt_hint);
		if (secMode.equalsIgnoreCase("wep"))
			txtHint.setText(R.string.wep_hint);
		else
			txtHint.setText(R.string.wpa_hint);
        retypePasswordDialog.setView(content);
        retypePasswordDialog.setTitle( getResources().getString(R.string.retype_password));
        retypePasswordDialog.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						String tempKey=edtKey.getText().toString();
						String testResult;
						if(secMode.equals("wep"))
							testResult=Utilities.valid_wl_sec_wep_key(tempKey);
						else
							testResult=Utilities.valid_wl_sec_wpa_psk_key(tempKey);
						// The retype must pass the same rule as the first entry before the two
						// encoded strings are compared: "abc" typed twice gives equal Base64 and
						// submits, while a different retype shows the mismatch alert and does not
						// submit.
						if (testResult.equals("")) {
							retypeKey=new String(base64.encode(edtKey.getText().toString().getBytes()));
							if(key.equals(retypeKey)) {
								dialog.cancel();
								submitChangeWireless();
							}else {
								CustomAlertDialogBuilder alert=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
								alert.setMessage(R.string.retype_password_not_same);
								alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.cancel();
									}
								});
								alert.show();
							}
						}
					}
				});
        retypePasswordDialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
						dialog.cancel(); 
					}
		});
        retypePasswordDialog.show();
		
	}
	/**
	 * Returns true once the background write has been started, not when the device has applied it;
	 * false when the device is not recognised or the SSID is empty.
	 */
	private boolean submitChangeWireless() {
		boolean isSuccess=false;
		// Device.isPWSDevice is checked on the UI thread before anything is sent.
		if(!Device.isPWSDevice()) {
			alertDialog=new CustomAlertDialogBuilder(SettingSercurityActivity.this);
			alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
			alertDialog.setNegativeButton( "OK",new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog,int which) {
						dialog.cancel();
	
				}
			});
			alertDialog.show();
		}else {
			System.out.println("ssidName="+ssidName);
			// An empty SSID sends nothing and shows no dialog.
			if(!ssidName.equals("")) {
				myProgress.show();
				new Thread(new Runnable(){

					public void run() {
					// The key goes out in its Base64 form, together with the SSID read in onStart
					// and the current secMode.
					Device.setWLAN(ssidName, secMode, key);
					// Views may only be touched on the UI thread, so the progress dialog is closed
					// and the result dialog shown through the Handler created in onCreate.
					handle.post(new Runnable() {
						
						public void run() {
							myProgress.cancel();
							changedDialog.show();

						}
					});
				}
				}).start();
				isSuccess=true;
			}
		}
		return isSuccess;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		TopActivity.context=this;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context=this;
	}
}
