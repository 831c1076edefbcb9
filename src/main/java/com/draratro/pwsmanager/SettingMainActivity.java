/*
 * Lists the settings categories and opens the screen or dialog for the tapped one. onCreate builds
 * the labels from string resources and shows them with a plain ArrayAdapter. onListItemClick finds
 * the target by comparing the tapped label with each resource string. The Security, Internet
 * connection, System and Power management entries open their activities only when
 * Device.isPWSDevice() returns true. Help always opens SettingHelpActivity, and the two license
 * entries open a dialog whose web view loads a Japanese or English HTML asset.
 */
package com.draratro.pwsmanager;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.util.Locale;

public class SettingMainActivity extends ListActivity {
    Intent intent;
    String[] options;
    ArrayAdapter<String> adapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TopActivity.context = this;
        
        // Phones are held in portrait; tablets may rotate.
        if(!Utilities.isTablet(this))
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	
        getListView().setCacheColorHint(Color.TRANSPARENT);
        getListView().setDivider(getResources().getDrawable(R.drawable.divider));
        getListView().setDividerHeight(1);
        
        // Left-aligns the window title text and centres it vertically.
        TextView txtLeft = (TextView)findViewById(android.R.id.title);
        txtLeft.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

	// The array order sets the list order; clicks are matched by label text, not by position, so
	// reordering the array keeps every entry working.
	options = new String[] {getString(R.string.help), getString(R.string.security), getString(R.string.internet_connection), getString(R.string.power_management), getString(R.string.system), getString(R.string.pws_manager_license),getString(R.string.system_software_license)};
        adapter = new ArrayAdapter<String>(this, R.layout.setting_main, options);
        getListView().setAdapter(adapter);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        //Security
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.security))) {
        	// On a device that is not a PWS device the tap does nothing; the same check guards the
        	// next three entries.
        	if (!Device.isPWSDevice()){
        		return;
        	} else {
        		intent = new Intent(this, SettingSercurityActivity.class);
        		startActivity(intent);
        	}
        }
        //Internet Connection
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.internet_connection))) {
        	if (!Device.isPWSDevice()){
        		return;
        	} else {
        		intent = new Intent(this, SettingBridgeActivity.class);
        		// This entry alone is started for a result, with request code 2.
        		startActivityForResult(intent, 2);
        	}
        }
        //System
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.system))) {
        	if (!Device.isPWSDevice()){
        		return;
        	} else {
        		intent = new Intent(this, SettingSystemActivity.class);
        		startActivity(intent);
        	}
        }
        //Power Management
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.power_management))) {
        	if (!Device.isPWSDevice()){
        		return;
        	} else {
        		intent = new Intent(this, SettingPowerActivity.class);
        		startActivity(intent);
        	}
        }
        //Help
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.help))) {
        	// Help opens on any device, unlike the four entries above.
        	intent = new Intent(this, SettingHelpActivity.class);
        	startActivity(intent);
        }
        //PWS Manager License
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.pws_manager_license))) {
        	CustomAlertDialogBuilder alert= new CustomAlertDialogBuilder(this);
            alert.setTitle(R.string.software_license_information);
            WebView webView = new WebView(this);
            alert.setView(webView);
            // Only Japanese gets the JP asset; every other language, French included, gets the
            // English one.
            if (Locale.getDefault().getLanguage().equals("ja")) {
            	webView.loadUrl("file:///android_asset/JP_Android_PWSManager.htm");
			} else {
				webView.loadUrl("file:///android_asset/EN_Android_PWSManager.htm");
			} 
            alert.show();
        }
        //PWS System Software License
        if(adapter.getItem(position).toString().equalsIgnoreCase(getString(R.string.system_software_license))) {
        	CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
            alert.setTitle(R.string.software_license_information);
            WebView webView = new WebView(this);
            alert.setView(webView);
            if (Locale.getDefault().getLanguage().equals("ja")) {
            	webView.loadUrl("file:///android_asset/JP_Android_PWS_System.htm");
			} else {
				webView.loadUrl("file:///android_asset/EN_Android_PWS_System.htm");
			}
            alert.show();
        }
        
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Stores this activity again when the user comes back from a child screen, because those
    	// screens store themselves in onCreate.
    	TopActivity.context = this;
    }
}
