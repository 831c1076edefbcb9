/*
 * Main screen of the app: it prepares cache folders, takes the user through licence, intro and
 * storage-notice dialogs, then finds the drive on the Wi-Fi network and builds the card, USB and
 * phone tabs with their fragments. It finds the drive first by probing the default gateway and
 * otherwise by mDNS discovery with JmDNS. Discovery runs on background threads that fill the
 * shared driveList, ip and TOGODriveFlag fields and post results back through handlers to the UI
 * thread, where loadContent rebuilds the tabs and checks firmware. Toolbar buttons reach the
 * fragments only by broadcasts, and two receivers take back the current address list, path and
 * fragment type. Timers poll the device battery in 30- or 15-minute cycles, and startUpgrade
 * pushes firmware bundled in assets to the device.
 */
package com.draratro.pwsmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.StorageOptions;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

public class TopActivity extends SherlockFragmentActivity implements
View.OnClickListener 
{

	Utilities config = new Utilities();

	/**
	 * True until loadContent completes or the not-found path gives up; onResume checks it,
	 * together with isSearching, before re-checking the device.
	 */
	boolean isStarting = true;
	
	/**
	 * Keeps dlNotFound from being shown more than once: every path that shows it sets this true,
	 * and only its two buttons set it back to false.
	 */
	boolean isShowingDialog = false;
	
	/**
	 * Actions of the broadcasts this activity sends. PRESSING carries the toolbar button id in
	 * "pressed_button". ADDRESSBAR carries the "addresslist" and "path" lists after going up a
	 * level. SORTING signals that SORTINGMODE changed. LOW_MEMORY is the action lowMemoryReceiver
	 * listens for.
	 */
	public static final String	BROADCAST_PRESSING			= "com.draratro.pwsmanager.pressing";
	public static final String	BROADCAST_ADDRESSBAR			= "com.draratro.pwsmanager.addressbar";
	public static final String	BROADCAST_SORTING			= "com.draratro.pwsmanager.sorting";
	public static final String	BROADCAST_LOW_MEMORY			= "com.draratro.pwsmanager.lowmemory";
	
	/**
	 * Set in onCreate to the application context, so it stays valid beyond this activity instance.
	 */
	public static Context appContext;
	
	/**
	 * mDNS service types, both handed to the one DriveServiceListener; serviceResolved tells them
	 * apart by the resolved type and stores router data as web_* entries and drive data as drive_*
	 * entries.
	 */
	private static final String DRIVE_TYPE = "_drive._tcp.local.";
	private static final String ROUTER_TYPE = "_router._tcp.local.";
	
	/**
	 * Host name passed to JmDNS.create when discovery starts.
	 */
	public final static String HOSTNAME = "TOGODrive";
		
	 /**
	  * Preference handles that each preference helper reassigns; saveNewIP writes through editor
	  * without creating it, relying on isFirstTimeLoad having run first in onCreate.
	  */
	 private SharedPreferences.Editor editor;
	 private SharedPreferences settings;
	 
	 /**
	  * Non-cancellable dialog with a looping animation shown while a search runs;
	  * setEnalbeSearchingDialog shows or dismisses it from isSearching whenever the options menu
	  * is rebuilt.
	  */
	 Dialog searching;
	 
	 TextView txtSearch;
	 TextView txtText;
	 
	 FragmentCard	cardFragment;
	 
	 FragmentPhone	phoneFragment;
	 FragmentUsb		usbFragment;
	
	 /**
	  * Static busy flag for copy and delete: onClick sets it before broadcasting those buttons and
	  * ignores refresh, copy and delete taps while it is set; the low-memory dialog clears it.
	  */
	 public static boolean isPressing;
	 
	 /**
	  * Row index picked in the sort list, in the order initTopView adds the rows: 0 for name, 1
	  * for date, 2 for file type.
	  */
	 public static int SORTINGMODE = 0;

	 MenuItem mProgressItem;
	 MenuItem mAudio;

	 /**
	  * Static reference to the last activity created or restarted; the timer tasks and the
	  * low-memory alert build their dialogs on it.
	  */
	 static Context context;
	
	/**
	 * Kind of fragment that last reported its location: "usb", "phone", or anything else for the
	 * card. setActionbarTab picks the selected tab from it. actionbarReceiver uses it to decide
	 * whether folder names are URL-decoded.
	 */
	static String fragmentType = "";
	LinearLayout mAddressBar;
	AssetManager assetManager;
	ActionBar actionBar;
	TextView txtRoot;
	ArrayList<String> listItems;
	FileAdapter adapte;
	/**
	 * Breadcrumb of the browsed folder as reported by the fragments: element 0 is the root and
	 * each later element a folder, so a size of 1 means the root is shown. path is kept in step
	 * with it; both are replaced only by the broadcast receivers and trimmed by
	 * returnParentDirectory.
	 */
	ArrayList<String> addressList;
	ArrayList<String> path;
	ActionBar.Tab CardTab;
	ActionBar.Tab UsbTab;
	ActionBar.Tab PhoneTab;
	Intent addressBarIntent;
	RelativeLayout dropdownlist;
	boolean sortingclicked;
	ListView sortList;
	Intent sortIntent;
	Intent pressingIntent;
	Intent lowMemoryIntent;
	Bundle savedInstanceState;
	/**
	 * Battery polling: timer30 fires every 1800000 ms (30 minutes) and timer15 every 900000 ms (15
	 * minutes). runningTimer holds 30 or 15 to tell the tasks which cycle is active. All are
	 * static, so they are shared by every instance of the activity.
	 */
	static Handler timerHandler;
	static Timer timer30;
	static TimerTask timerTask30;
	static Timer timer15;
	static TimerTask timerTask15;
	static int runningTimer = 0;
	
	/**
	 * One-shot timer that sets showDialogFlag back to true 300000 ms (5 minutes) after a
	 * low-battery alert on copy or delete.
	 */
	static Timer timerTurnOnDialogFlag;
	static TimerTask timerTaskTurnOnDialogFlag;
	
	/**
	 * Last battery level read from the device, starting at 100; showDialogFlag allows the
	 * copy/delete low-battery alert and is false during the 5-minute quiet period.
	 */
	static int batteryLevel = 100;
	static CustomAlertDialogBuilder batteryAlert;
	static boolean showDialogFlag = true;
	
	CustomAlertDialogBuilder newFirmwareDialog;
	CustomAlertDialogBuilder update_finish_dialog;
	Dialog myProgress;
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;

	/**
	 * Firmware versions compared by checkAndUpgradeFirmware. upgradeResult is false only while an
	 * upgrade runs; whichever of the completion callback and the time-out runs first sets it true,
	 * so the other does nothing.
	 */
	String currentFirmware = "";
	String deviceFirmware = "";
	boolean upgradeResult = true;

	/**
	 * Startup order matters: cache paths and the static context are set before initTopView builds
	 * its dialogs, and the tabs exist before initTopView gives them listeners. Only then does the
	 * chain of licence, intro and storage dialogs lead to startSearch or load.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		
		// Cache and help folders live under the app's external cache directory; the Utilities
		// paths must be set here before anything builds a file path from them, and mkdirs also
		// creates missing parents.
		Utilities.MOSRA_CACHE = getExternalCacheDir().getAbsolutePath() + Utilities.MOSRA_CACHE_NAME;
		Utilities.MOSRA_HELP = getExternalCacheDir().getAbsolutePath() + Utilities.MOSRA_HELP_NAME;
		File mosra_cache = new File(Utilities.MOSRA_CACHE);
		
		if(!mosra_cache.exists())
		{
			mosra_cache.mkdirs();
		}
		
		File mosra_help = new File(Utilities.MOSRA_HELP);
		
		if(!mosra_help.exists())
		{
			mosra_help.mkdirs();
		}
		
		// The thumbnail folder is derived from the cache path, so it has to come after it.
		Utilities.MOSRA_THUMBNAILS = Utilities.MOSRA_CACHE + Utilities.MOSRA_THUMBNAILS_NAME;
		
		System.out.println("MOSRA_CACHE="+Utilities.MOSRA_CACHE);
		System.out.println("MOSRA_HELP="+Utilities.MOSRA_HELP);
		
		// 52 dp converted to pixels, truncated by the cast, plus one: at density 2.0 that is 104 +
		// 1 = 105 px, at density 1.5 it is 78 + 1 = 79 px.
		Utilities.THUMBNAIL_SIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics()) + 1;
		
		System.out.println("THUMBNAIL_SIZE="+Utilities.THUMBNAIL_SIZE);
		
		// Fills StorageOptions.count, paths and labels, which are only logged here along with each
		// path's free space.
		StorageOptions.determineStorageOptions();
		
		System.out.println("count="+StorageOptions.count);
		
		for (int i = 0; i < StorageOptions.count; i++) {
			File path = new File(StorageOptions.paths[i]);
			System.out.println("path="+StorageOptions.paths[i]+" label="+StorageOptions.labels[i]+"; FreeSpace="+path.getFreeSpace());
		}
		
		assetManager = getAssets();

		// context must be set before initTopView, which builds dlIndex on it.
		context = this;
		// The thread policy only logs disk and network use on the main thread, but the VM policy
		// kills the process when a leaked SQLite object is detected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy vmpolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build();
		StrictMode.setVmPolicy(vmpolicy);

	    // Runs any pending fragment transactions, then commits an empty transaction.
	    FragmentManager fragMgr = getSupportFragmentManager();
	    fragMgr.executePendingTransactions();
		FragmentTransaction ft = fragMgr.beginTransaction();

	    ft.commit();
	    
		// Keeps Wi-Fi in high-performance mode while the activity lives; onDestroy releases the
		// lock.
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "My Tag");
		if (wifiLock != null) {
			if (!wifiLock.isHeld()) {
			wifiLock.acquire();
			}
		}

		this.searching = new Dialog(this);
	    searching.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    searching.setContentView(R.layout.dialog_searching);
	    searching.setCancelable(false);
	    
	    txtSearch = (TextView)searching.findViewById(R.id.txtSearching);
	    
	    ImageView imgView = (ImageView)searching.findViewById(R.id.img_loading);
	    imgView.setBackgroundResource(R.drawable.progressbar_anim);
		final AnimationDrawable loadingAnimation = (AnimationDrawable) imgView.getBackground();
		 
		// The animation is started from a posted Runnable because an AnimationDrawable cannot
		// start before its view is attached to a window.
		imgView.post(new Runnable() {
	             public void run() {
	                    if(loadingAnimation != null)
	                    	loadingAnimation.start();
	             }
	        });
		
		appContext = getApplicationContext();
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setIcon(R.drawable.m_a_object_list_app_icon);
		actionBar.setTitle(getString(R.string.app_name));
		
		// The stacked bar behind the tabs gets its own drawable, while the main bar uses the
		// address-bar bitmap repeated along x.
		actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.drawable.m_a_1st_layer_switch_storage_bar));
		 Bitmap bmp = BitmapFactory.decodeResource(getResources(),
	     R.drawable.m_a_address_bar);
	     BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
	     
	     bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
		
		 actionBar.setBackgroundDrawable(bitmapDrawable);

		// Tabs get only icons here; initTopView adds them, and setActionbarTab later gives them
		// listeners with real fragments.
		CardTab = actionBar.newTab().setIcon(R.drawable.m_a_switch_storage_bar_card_tab0);
		UsbTab = actionBar.newTab().setIcon(R.drawable.m_a_switch_storage_bar_usb_tab0);
		PhoneTab = actionBar.newTab().setIcon(R.drawable.m_a_switch_storage_bar_local_tab0);

		// Phones are locked to portrait and use the phone layout; tablets use their own layout and
		// keep any orientation.
		if(!Utilities.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.activity_top);
		}
		else
		{
			setContentView(R.layout.activity_top_tablet);
		}
		
		initTopView();
		
		isStarting = true;
		
		// First run: the licence page cannot be dismissed. Agreeing stores isFirstTimeLoad = false
		// and goes on to the intro dialog, or else to the storage notice or startSearch. Declining
		// finishes the activity.
		if(isFirstTimeLoad())
		{
			System.out.println("First Time Load");
			final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
			alert.setTitle(R.string.end_user_license_agreement);

			WebView wv = new WebView(this);
			System.out.println("EULA file="+Utilities.getEULAFileName());
			wv.loadUrl(Utilities.getEULAFileName());

			alert.setView(wv);
			alert.setCancelable(false);
			alert.setNegativeButton(R.string.agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					editor.putBoolean("isFirstTimeLoad", false);
					editor.commit();
					
					dialog.cancel();
					
					 if(!isDontShowDialogChecked("DontShowDialogCheckeBox"))
					 {
						 dlIndex.show();
					 }
					 else
					 {
						 if(!checkStoragePermissionForMarshmallow())
						 {
						 startSearch();
						 }
					 }

				}
			});
			alert.setPositiveButton(R.string.not_agree, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			alert.show();
		}
		else
		{
			// Later runs show the intro dialog unless its box was ticked, otherwise the storage
			// notice on API 23+ or load. When the notice is shown, its OK button calls
			// startSearch, not load.
			if(!isDontShowDialogChecked("DontShowDialogCheckeBox"))
			{
				dlIndex.show();
			}
			else
			{
				if(!checkStoragePermissionForMarshmallow())
				{
				load();
				}
			}
		}
	}
	
	/**
	 * Tries the quick path first. It derives the default gateway from the phone's Wi-Fi address
	 * and, if a device answers there, saves it and loads content at once. If Wi-Fi is off, no
	 * address is set, the probe throws or nothing answers, it shows the searching dialog and falls
	 * back to mDNS discovery.
	 */
	private void startSearch() {
		WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
		int intaddr = manager.getConnectionInfo().getIpAddress();
		
		if( (manager.getWifiState()==WifiManager.WIFI_STATE_DISABLED) || (intaddr==0))
		{
			
		}
		else
		{
			//has WIFIinfo
			try
			{
				InetAddress addr = Utilities.intToDefaultGateway(intaddr);
				// InetAddress.toString gives "/a.b.c.d" when no host name is set, so substring(1)
				// drops the slash; this probe always uses web port 8080 and host port 8081.
				Device.DriveIP = Utilities.HostName = addr.toString().substring(1);
				Device.DriveWebPort = "8080";
				Utilities.HostPort = "8081";
				Utilities.setBaseURI();
				Device.prepareRequests();	
				
				if(Device.isPWSDevice())
				{
					Utilities.notFoundAirDriveFlag = false; 
					Device.notFoundDeviceFlag = false;
					saveNewIP();
				
					loadContent();		

					return;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		searching.show();
		TopActivity.isSearching = true;
		// A fresh listener and an empty driveList keep entries from an earlier search away from
		// the time-out fallback.
		driveList.clear();
		Drive_Listerner=new DriveServiceListener();
		searchDrive();
	}

	/**
	 * Used on later runs: restores the saved address and starts the 30-minute battery timer at
	 * once (delay 0). It searches by mDNS only when the saved device no longer answers.
	 */
	private void load() {
		getSavedIP();
		timerHandler = new Handler();
		timer30 = new Timer();
		timer15 = new Timer();
		timerTask30 = new TimerTask30();
		timer30.schedule(timerTask30,0,1800000);
		runningTimer = 30;
		 
		// The flag task and timer are only created here; onClick schedules fresh ones each time it
		// needs a quiet period.
		timerTaskTurnOnDialogFlag = new TimerTaskTurnOnDialogFlag();
		 timerTurnOnDialogFlag = new Timer();
				
		if (!Device.isPWSDevice()) {
			TopActivity.isSearching = true;
			searching.show();
			System.out.println("Start search");
			driveList.clear();
			Drive_Listerner=new DriveServiceListener();
			searchDrive();

		}
		else
		{
			loadContent();
		}
	}
	
	/**
	 * Returns true when the key has never been stored, and (re)creates settings and editor for the
	 * later preference calls.
	 */
	private boolean isFirstTimeLoad()
	{
		settings = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
		
		editor = settings.edit();
		
		boolean result = settings.getBoolean("isFirstTimeLoad", true);
		
		return result;
	}
	
	/**
	 * Missing keys count as not ticked, so each dialog keeps appearing until the user ticks its
	 * box.
	 */
	private boolean isDontShowDialogChecked(String key)
	{
		settings = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
		
		editor = settings.edit();
		
		boolean result = settings.getBoolean(key, false);
		
		System.out.println("isDontShowDialogChecked="+String.valueOf(result));
		
		return result;
	}
	
	/**
	 * commit writes the value synchronously before returning.
	 */
	private void setDontShowDialogChecked(boolean isDontShowDialogChecked, String key)
	{
		if(settings == null)
			settings = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
		
		editor = settings.edit();
		
		System.out.println("setDontShowDialogChecked="+String.valueOf(isDontShowDialogChecked));
		editor.putBoolean(key, isDontShowDialogChecked);
		
		editor.commit();
	}
	
	/**
	 * Utilities.HostName and Device.DriveIP are both read from the same "HostName" key. Each
	 * missing key keeps the current static value, and the base URI and request objects are rebuilt
	 * afterwards.
	 */
	private void getSavedIP()
	{
		System.out.println("getSavedIP");
		settings = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
		editor = settings.edit();
		

		Utilities.HostName = settings.getString("HostName", Utilities.HostName);
		Utilities.HostPort = settings.getString("HostPort", Utilities.HostPort);
		Device.DriveIP = settings.getString("HostName", Utilities.HostName);
		Device.DriveWebPort = settings.getString("DriveWebPort", Device.DriveWebPort);
		Utilities.setBaseURI();
		Device.prepareRequests();		
	}
	
	/**
	 * Persists the host name and both ports so load can start from them next time. commit writes
	 * synchronously on the calling thread, which can be a discovery thread.
	 */
	private void saveNewIP()
	{
		System.out.println("saveNewIP");
		if(settings == null)
			settings = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
		
		editor.putString("HostName", Utilities.HostName);
		editor.putString("HostPort", Utilities.HostPort);
		editor.putString("DriveWebPort", Device.DriveWebPort);
		editor.commit();
	}
	
	/**
	 * Any exception thrown by the superclass while saving state is swallowed.
	 */
	@Override    
	  protected void onSaveInstanceState(Bundle outState) {    
	    try{
	    super.onSaveInstanceState(outState);
	    }
	    catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * After startup, with no search running and the phone tab not selected, the device is
	 * re-checked. If it no longer answers, ip is cleared so a stale address is not reused by the
	 * time-out fallback, and mDNS discovery restarts.
	 */
	@Override
	protected void onResume() {
		System.out.println("onResume");
		// Rebuilding the menu runs onCreateOptionsMenu, which shows or hides the searching dialog
		// to match isSearching.
		invalidateOptionsMenu();
		
		if(!isSearching && !isStarting && !actionBar.getSelectedTab().equals(PhoneTab))
		{
			if(!Device.isPWSDevice())
			{
				ip="";
				TopActivity.isSearching = true;
				searching.show();
				System.out.println("Start search");
				driveList.clear();
				Drive_Listerner = new DriveServiceListener();
				searchDrive();
				
			}
		}
		
		// The receivers registered here are unregistered in onDestroy.
		try{
			registerReceiver(actionbarReceiver,
	                  new IntentFilter("com.draratro.pwsmanager.actionbar"));
			registerReceiver(lowMemoryReceiver,
	                  new IntentFilter(BROADCAST_LOW_MEMORY));
			
		    FragmentManager fragMgr = getSupportFragmentManager();
			FragmentTransaction ft = fragMgr.beginTransaction();
			
		    ft.commit();
		}
		catch(Exception ex)
		{
		    ex.printStackTrace();
		}
		super.onResume();
	}
	 
	 /**
	  * Hides the sort dropdown and resets its toggle, so the next sort tap opens it again.
	  */
	 private void hideSortingPopup()
	 {
			dropdownlist.setVisibility(View.GONE);
			sortingclicked = false;
	 }
	
	
	/**
	 * Sizes the toolbar buttons, creates the fragments and adds the three tabs with the card tab
	 * selected. It builds the not-found, message and intro dialogs, the sort dropdown and the
	 * broadcast intents. It needs actionBar, the tabs and the content view from onCreate.
	 */
	private void initTopView() {
		final ImageButton btnRefresh = (ImageButton) findViewById(R.id.menu_refresh);
		final ImageButton btnCopy = (ImageButton) findViewById(R.id.menu_copy);
		final ImageButton btnDelete = (ImageButton) findViewById(R.id.menu_delete);
		final ImageButton btnSort = (ImageButton) findViewById(R.id.menu_sorting);
		final ImageButton btnSettings = (ImageButton) findViewById(R.id.menu_setting);
		
		if(!Utilities.isTablet(this))
		{
			// On non-tablet devices with large or extra-large screens, the five toolbar buttons
			// get wider side margins in raw pixels: 65 for extra-large, 45 for large.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) 
			{
			    Log.i("TopActivity", "screen layout x-large");
			    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    	    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    params.setMargins(65, 0, 65, 0);
			    
			    btnRefresh.setLayoutParams(params);
			    btnCopy.setLayoutParams(params);
			    btnDelete.setLayoutParams(params);
			    btnSort.setLayoutParams(params);
			    btnSettings.setLayoutParams(params);
			}
			
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
			{
			   // on a large screen device ... 
			    Log.i("TopActivity", "screen layout large");
			    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    	    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			    params.setMargins(45, 0, 45, 0);
			    
			    btnRefresh.setLayoutParams(params);
			    btnCopy.setLayoutParams(params);
			    btnDelete.setLayoutParams(params);
			    btnSort.setLayoutParams(params);
			    btnSettings.setLayoutParams(params);
			}
		}
		

		cardFragment = new FragmentCard();
		usbFragment = new FragmentUsb();
		phoneFragment = new FragmentPhone();

		// placeholder listeners until a drive has been searched
		CardTab.setTabListener(new MyTabsListener(new SherlockFragment()));
		UsbTab.setTabListener(new MyTabsListener(new SherlockFragment()));
		PhoneTab.setTabListener(new MyTabsListener(new SherlockFragment()));
		
		actionBar.addTab(CardTab, 0, true);
		actionBar.addTab(UsbTab, 1, false);
		actionBar.addTab(PhoneTab, 2, false);
		
		// Tapping the root text in the address bar goes up one folder.
		txtRoot = (TextView) findViewById(R.id.txtroot);
		mAddressBar = (LinearLayout) findViewById(R.id.addressbar);
		mAddressBar.setVisibility(View.GONE);
		
		
		txtRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnParentDirectory();
			}
		});
		
		// Shown when no drive is found. Retry searches again by mDNS if the current device still
		// does not answer, or saves and loads if it does.
		dlNotFound = new CustomAlertDialogBuilder(
				this);
		dlNotFound.setMessage(getResources().getString(R.string.device_not_found)).setCancelable(
				false);
		dlNotFound.setPositiveButton(getString(R.string.retry),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
						isShowingDialog = false;
						if(!Device.isPWSDevice()){
							TopActivity.isSearching = true;
							invalidateOptionsMenu();
							searchDrive();
						}
						else
						{
							saveNewIP();
							loadContent();
						}
					}
				});
		// Cancel first repeats the gateway probe from startSearch. If that fails too, both
		// not-found flags are set, searching and startup end, and the tabs are rebuilt with the
		// phone tab selected. A refresh press is then broadcast.
		dlNotFound.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.cancel();
						isShowingDialog = false;
						
						WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
						int intaddr = manager.getConnectionInfo().getIpAddress();
						
						if( (manager.getWifiState()==WifiManager.WIFI_STATE_DISABLED) || (intaddr==0) )
						{
							
						}
						else
						{
							//has WIFIinfo
							try
							{
								InetAddress addr = Utilities.intToDefaultGateway(intaddr);
								Device.DriveIP = Utilities.HostName = addr.toString().substring(1);
								Device.DriveWebPort = "8080";
								Utilities.HostPort = "8081";
								Utilities.setBaseURI();
								Device.prepareRequests();	
								if(Device.isPWSDevice())
								{
									Utilities.notFoundAirDriveFlag = false; 
									Device.notFoundDeviceFlag = false;
									saveNewIP();
									loadContent();
								    return;
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
						
						
						Device.notFoundDeviceFlag = true;	
						Utilities.notFoundAirDriveFlag=true;
						isSearching = false;
						isStarting = false;
						TopActivity.this.invalidateOptionsMenu();

						setListener();
						setActionbarTab(false, fragmentType, path);
						pressingIntent.putExtra("pressed_button", R.id.menu_refresh);
						sendBroadcast(pressingIntent);
					}
				});
		
		// Message dialog reused by showDialog, which sets its text before each show.
		dialog = new CustomAlertDialogBuilder(this);
		dialog.setCancelable(false);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {		
				dialog.cancel();
			}
		});
		
		// Intro dialog with a local HTML page picked by device kind and language; it is built on
		// the static context set in onCreate.
		dlIndex = new CustomAlertDialogBuilder(context);
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_index, null);
		ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollView);
		WebView webView = (WebView) scrollView.findViewById(R.id.webView);
		String device;
		if(Utilities.isTablet(context))
			device = "tablet";
		else
			device = "smartphone";
			
		// Language codes map to page names: Chinese with country TW or HK becomes "ct", other
		// Chinese "cs", Portuguese "en". For example, a tablet in zh_TW loads
		// index_tablet_ct_utf8.html. If that asset is missing, the English page for the same
		// device kind is used.
		String languare = Locale.getDefault().getLanguage();
		 if(languare.equals("zh"))
		 {
			 if(Locale.getDefault().getCountry().equalsIgnoreCase("tw") || Locale.getDefault().getCountry().equalsIgnoreCase("hk"))
				 languare = "ct";
			 else
				 languare = "cs";
		 }
		 else if(languare.equals("pt") || languare.equals("pt_BR"))
			 languare = "en";
		
		String fileName = "index_"+ device +"_"+languare+"_utf8.html";
		System.out.println("loadFile="+fileName);
		if(!Utilities.checkIndexFileName(getAssets(), fileName))
		{
			 fileName = "index_"+ device +"_en_utf8.html";
		}
		System.out.println("loadFile="+"file:///android_asset/index/"+fileName);
		webView.loadUrl("file:///android_asset/index/"+fileName);
		
		dontShowDialog = (CheckBox)view.findViewById(R.id.checkBox);
		
		dlIndex.setView(view);
		dlIndex.setCancelable(false);
		// OK stores the checkbox so later runs skip this dialog, then shows the storage notice or
		// starts the search.
		dlIndex.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						setDontShowDialogChecked(dontShowDialog.isChecked(), "DontShowDialogCheckeBox");
						
						if(!checkStoragePermissionForMarshmallow())
						{
						startSearch();
						}

					}
				});
		
		
		dropdownlist = (RelativeLayout) findViewById(R.id.dropdownlist);
		
		dropdownlist.setVisibility(View.GONE);
		sortingclicked = false;
		sortList = (ListView) dropdownlist.findViewById(R.id.list_sorting);
		
		ArrayList<String> sortingchoices = new ArrayList<String>();
		sortingchoices.add(getString(R.string.name_a_z));
		sortingchoices.add(getString(R.string.date_old_new));
		sortingchoices.add(getString(R.string.file_type));
		SortingAdapter adapte = new SortingAdapter(this, sortingchoices);
		sortList.setAdapter(adapte);
		sortList.setCacheColorHint(Color.TRANSPARENT);
		sortList.setDivider(getResources().getDrawable(R.drawable.divider));
		sortList.setDividerHeight(1);
		// A pick closes the dropdown, stores the row index in the static SORTINGMODE and
		// broadcasts SORTING, which itself carries no extras.
		sortList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				dropdownlist.setVisibility(View.GONE);
				sortingclicked = false;

				SORTINGMODE = position;
				
				sendBroadcast(sortIntent);
			}
		});
		
		// These intents are created once and reused; extras such as "pressed_button" are
		// overwritten on each send.
		sortIntent = new Intent(BROADCAST_SORTING);
		pressingIntent = new Intent(BROADCAST_PRESSING);
		addressBarIntent = new Intent(BROADCAST_ADDRESSBAR);
		lowMemoryIntent = new Intent(BROADCAST_LOW_MEMORY);
	}
	
	/**
	 * Returns true only when it has shown the storage notice, on API 23 or later while not yet
	 * dismissed for good. Callers then skip their own start because the notice's OK button calls
	 * startSearch itself. Returns false otherwise.
	 */
	private boolean checkStoragePermissionForMarshmallow() {
		boolean result = false;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isDontShowDialogChecked("DontShowDialogCheckeBoxForStorageMarshmallow") )
		{
			String link = "<br/><br/><a href=\"http://www.vendor.example/note_pwsmgr/\">http://www.vendor.example/note_pwsmgr/</a><br/>";
			String message = getString(R.string.storage_permission_marshmallow_message) + link;
			
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(" ");
			dialogBuilder.setMessage(Html.fromHtml(message));
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setCancelable(false);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.dialog_dont_show_again, null);
			final CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox);
			
			dialogBuilder.setView(view);
			
			dialogBuilder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						 dialog.cancel();
						 
						 setDontShowDialogChecked(checkBox.isChecked(), "DontShowDialogCheckeBoxForStorageMarshmallow");
						 
						 startSearch();
					   }
			 });
			
			final AlertDialog dialog = dialogBuilder.create();
			dialog.show();
			
			// The message view exists only after show, and it needs LinkMovementMethod for the
			// HTML link to respond to taps.
			TextView txtMessage = (TextView) dialog.findViewById(android.R.id.message);

			txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
			
			result = true;
		}
		
		return result;
	}

	/**
	 * Pops the last entry from addressList and path, so both must hold at least one item;
	 * onKeyDown calls this only when addressList has more than one. When one entry is left, the
	 * action bar returns and the address bar hides. The trimmed lists are then broadcast on
	 * ADDRESSBAR.
	 */
	public void returnParentDirectory() {
		hideSortingPopup();
		
		addressList.remove(addressList.size() - 1);
		path.remove(path.size() - 1);

		if (addressList.size() == 1) {
			getSupportActionBar().show();
			mAddressBar.setVisibility(View.GONE);
		}
		
		addressBarIntent.putStringArrayListExtra("addresslist", addressList);
		addressBarIntent.putStringArrayListExtra("path", path);
		System.out.println("returnParentDirectory addresslist="+addressList.toString());
		System.out.println("returnParentDirectory path="+path.toString());
		sendBroadcast(addressBarIntent);
	}
	
	@Override
	protected void onPause() {
		System.out.println("onPause");
		super.onPause();
	}
	
	/**
	 * Runs on the UI thread once a device is known. It ends the search state, which hides the
	 * searching dialog through the menu rebuild. It enables the toolbar buttons, rebuilds the tabs
	 * for the last fragmentType, then checks the device and offers a firmware upgrade. isStarting
	 * turns false only at the end.
	 */
	private void loadContent()
	{
		Utilities.setBaseURI();
		System.out.println("host: " + Utilities.baseURI);
		isSearching = false;
		invalidateOptionsMenu();
		setListener();
		System.out.println("TopActivity fragmentType="+fragmentType);
		setActionbarTab(true, fragmentType, path);
		
		Utilities.isSearchedDrive = true;
		Device.checkOutOfDate();
		checkAndUpgradeFirmware();
		isStarting = false;
	}
	
	/**
	 * All tabs are removed and re-added with new fragment listeners, so each call starts from
	 * fresh fragment instances. Without a searched drive, the phone tab is selected and the
	 * address bar hidden. With one, fragmentType picks the selected tab: "usb", "phone", otherwise
	 * card.
	 */
	private void setActionbarTab(boolean isSearchedDrive, String fragmentType, ArrayList<String> path)
	{
		actionBar.removeAllTabs();
		System.out.println("TopActivity fragmentType="+fragmentType);
		 cardFragment = new FragmentCard();
		 usbFragment = new FragmentUsb();
		 phoneFragment = new FragmentPhone();
		CardTab.setTabListener(new MyTabsListener(cardFragment));
		UsbTab.setTabListener(new MyTabsListener(usbFragment));
		PhoneTab.setTabListener(new MyTabsListener(phoneFragment));
	  try
	  { 
		if(!isSearchedDrive)
		{
			actionBar.addTab(CardTab, 0, false);
			actionBar.addTab(UsbTab, 1, false);
			actionBar.addTab(PhoneTab, 2, true);
			
			getSupportActionBar().show();
			mAddressBar.setVisibility(View.GONE);
			actionBar.selectTab(PhoneTab);
			
			phoneFragment = new FragmentPhone();
		}
		else{
			if(fragmentType.equalsIgnoreCase("usb"))
			{
				actionBar.addTab(CardTab, 0, false);
				actionBar.addTab(UsbTab, 1, true);
				actionBar.addTab(PhoneTab, 2, false);
			}
			else if(fragmentType.equalsIgnoreCase("phone"))
			{
				actionBar.addTab(CardTab, 0, false);
				actionBar.addTab(UsbTab, 1, false);
				actionBar.addTab(PhoneTab, 2, true);
			}else
			{
				actionBar.addTab(CardTab, 0, true);
				actionBar.addTab(UsbTab, 1, false);
				actionBar.addTab(PhoneTab, 2, false);
			}
		      

			   System.out.println("fragmentType="+fragmentType);
			   
			   // On the first load with a drive, the device's WLAN settings are read and a warning
			   // is shown when "wl_security_mode" is "disabled". An exception leaves isStartUp
			   // true, so the check runs again on the next load.
			   if(isStartUp)
			   {
				   try
					{
						HashMap<String, Object> ssidObject = Device.getWLANInfo();
						
						if(ssidObject != null)
						{
							if(ssidObject.get("wl_security_mode").toString().equals("disabled"))
							{
								showDialog(getResources().getString(R.string.wifi_security_none));
							}
						}
						
						isStartUp = false;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
			   }
			actionBar.selectTab(CardTab);
			
			cardFragment = new FragmentCard();
		}
	  }
	  catch(Exception ex)
	  {
		  ex.printStackTrace();
	  }
	}
	
	/**
	 * The buttons get this activity as click handler only here, so taps do nothing until a search
	 * ends.
	 */
	private void setListener()
	{
		findViewById(R.id.menu_copy).setOnClickListener(this);
		findViewById(R.id.menu_delete).setOnClickListener(this);
		findViewById(R.id.menu_refresh).setOnClickListener(this);
		findViewById(R.id.menu_setting).setOnClickListener(this);
		findViewById(R.id.menu_sorting).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Refresh is allowed at any time except while a copy or delete is busy.
			case R.id.menu_refresh:
				
				hideSortingPopup();
				
				if(!isPressing)
				{
					pressingIntent.putExtra("pressed_button", R.id.menu_refresh);
					sendBroadcast(pressingIntent);
				}
				break;
			case R.id.menu_copy:
				
				hideSortingPopup();
				
				// Copy needs an answering device. If both storages report free space "-1", the
				// press is dropped and isPressing reset.
				if(!isPressing && Device.isPWSDevice())
				{
					isPressing = true;
					
					HashMap<String, String> freeSpaceObject = Device.getFreeSpace();
					
					if(freeSpaceObject.get("usb").equals("-1") && freeSpaceObject.get("card").equals("-1"))
					{
						isPressing = false;
						break;
					}
					
					// A level from 1 to 20 while not charging, with the flag on, shows one alert
					// and mutes further ones for 5 minutes; the copy is broadcast after OK. For
					// example, at level 15 the first tap alerts and a second tap within 5 minutes
					// broadcasts at once; levels 0 and 21 never alert.
					batteryLevel = Device.getBaterryStatus();

					if(batteryLevel>0 && batteryLevel<=20 && showDialogFlag && !Device.isCharging()){
						showDialogFlag = false;
						timerTurnOnDialogFlag = new Timer();
						timerTaskTurnOnDialogFlag = new TimerTaskTurnOnDialogFlag();
						timerTurnOnDialogFlag.schedule(timerTaskTurnOnDialogFlag,300000);
						
						final CustomAlertDialogBuilder batteryAlert =new CustomAlertDialogBuilder(this);
						batteryAlert.setMessage(getString(R.string.the_battery_level_is_low)+"\n"+"\n"+
								getString(R.string.battery_level).replace("#", batteryLevel+""));
						batteryAlert.setCancelable(false);
						batteryAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								
								pressingIntent.putExtra("pressed_button", R.id.menu_copy);
								sendBroadcast(pressingIntent);
							}
						});
						batteryAlert.show();
						break;
					}
					
					pressingIntent.putExtra("pressed_button", R.id.menu_copy);
					sendBroadcast(pressingIntent);
				}

				break;
			case R.id.menu_delete:
				hideSortingPopup();
				// Delete is broadcast even when no device answers; isPressing and the battery
				// alert only apply when one does, with the same 1 to 20 rule as copy.
				if(!isPressing)
				{
					if(Device.isPWSDevice())
					{
						isPressing = true;
						
						batteryLevel = Device.getBaterryStatus();

						if(batteryLevel>0 && batteryLevel<=20 && showDialogFlag && !Device.isCharging()){
							showDialogFlag = false;
							timerTurnOnDialogFlag = new Timer();
							timerTaskTurnOnDialogFlag = new TimerTaskTurnOnDialogFlag();
							timerTurnOnDialogFlag.schedule(timerTaskTurnOnDialogFlag,300000);
							
							final CustomAlertDialogBuilder batteryAlert =new CustomAlertDialogBuilder(this);
							batteryAlert.setMessage(getString(R.string.the_battery_level_is_low)+"\n"+"\n"+
									getString(R.string.battery_level).replace("#", batteryLevel+""));
							batteryAlert.setCancelable(false);
							batteryAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									
									pressingIntent.putExtra("pressed_button", R.id.menu_delete);
									sendBroadcast(pressingIntent);
								}
							});
							batteryAlert.show();
							break;
						}
					}
					
					pressingIntent.putExtra("pressed_button", R.id.menu_delete);
					sendBroadcast(pressingIntent);
				}

				break;
			case R.id.menu_sorting:
				{
					// Sort toggles the dropdown, while the other buttons always close it.
					if (!sortingclicked) {
						dropdownlist.setVisibility(View.VISIBLE);

						sortingclicked = true;

					} else {
						dropdownlist.setVisibility(View.GONE);
						sortingclicked = false;
					}
				}

				break;
			case R.id.menu_setting:
				hideSortingPopup();
				
					Intent inte = new Intent(this, SettingMainActivity.class);
					startActivity(inte);
				break;
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
           switch (item.getItemId()) 
           {    
	           // Opens playback with "isFromTopView" set, then still passes the item to the
	           // superclass.
	           case R.id.item_audio:

				  Intent inte = new Intent(this, ViewPlaybackActivity.class);
				  inte.putExtra("isFromTopView", true);
				  startActivity(inte);
				 
	            break;
           }
           
           return super.onOptionsItemSelected(item);
    }
	
	
	/**
	 * Menu creation here only syncs the searching dialog with isSearching, so each
	 * invalidateOptionsMenu call shows or dismisses it.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		setEnalbeSearchingDialog();
		
		return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * The audio item is visible only while ViewPlaybackActivity holds a media player.
	 */
	private void setEnalbeAudioItem(MenuItem item)
	{
		
		if(ViewPlaybackActivity.mediaPlayer != null)
		{
			item.setVisible(true);
		}
		else
		{
			item.setVisible(false);
		}
	}
	
	/**
	 * While searching, the item always shows in the bar as an action view running the same
	 * animation as the searching dialog.
	 */
	private void setEnalbeProgressItem(MenuItem item)
	{
		if(isSearching)
		{
			item.setVisible(true);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
			View searchView = inflater.inflate(R.layout.actionbar_item_progress, null);
			searchView.setBackgroundResource(R.drawable.progressbar_anim);
			final AnimationDrawable loadingAnimation = (AnimationDrawable) searchView.getBackground();
			searchView.post(new Runnable() {
		            public void run() {
		                   if(loadingAnimation != null)
		                	   loadingAnimation.start();
		            }
		       });
			item.setActionView(searchView);

		}
		else
		{
			item.setVisible(false);
			
		}
	}
	
	private void setEnalbeSearchingDialog()
	{
		if(isSearching)
		{
			if(searching!=null)
			{
				searching.show();
			}
			
		}
		else
		{
			if(searching!=null)
			{
				searching.dismiss();
			}
		}
	}
	
	/**
	 * Back goes up one folder while below the root. At the root, it stops playback and battery
	 * polling, deletes the cached card and USB folders on a background thread and finishes. Any
	 * exception here also ends in finish(). Every key returns false and super is not called.
	 */
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event) 
		{
			if ((keyCode == KeyEvent.KEYCODE_BACK )) 
			{
				try {
					if(addressList.size()>1)
					{
						returnParentDirectory();
					}
					else
					{
						ViewPlaybackActivity.releaseMediaPlayer();
						if(timer30 != null) timer30.cancel(); // not started on the first-run path (startSearch)

						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try
								{
									Utilities.deleteInternalFile(Utilities.MOSRA_CACHE+Utilities.CARD_BASE);
									Utilities.deleteInternalFile(Utilities.MOSRA_CACHE+Utilities.USB_BASE);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								
							}
						}).start();

						finish();
					}
				} 
				catch(Exception ex)
				{
					ex.printStackTrace();
					finish();
				}
				
			}
			return false;
				
		}
		
		/**
		 * Receivers are unregistered, discovery stopped and the Wi-Fi and wake locks released
		 * before the superclass tears down.
		 */
		@Override
		protected void onDestroy() {
			unregisterReceiver(actionbarReceiver);
			
			unregisterReceiver(lowMemoryReceiver);
			
			StopBonjourDiscover();
			if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
			if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
			
			super.onDestroy();
		}
		
		CustomAlertDialogBuilder dialog;
		CustomAlertDialogBuilder dlNotFound;
		CustomAlertDialogBuilder dlIndex;
		
		CheckBox dontShowDialog;
		
		/**
		 * True while a search runs; it drives the searching dialog, the progress item and
		 * onResume's re-check, and is static.
		 */
		static boolean isSearching;
		/**
		 * Set by serviceResolved once an entry has a drive port, and by the time-out fallback; the
		 * polling thread stops when it sees it.
		 */
		private boolean TOGODriveFlag = false;
		/**
		 * Static multicast lock, held only while JmDNS discovery runs.
		 */
		private static WifiManager.MulticastLock mLock = null;
	    private JmDNS JmDNS_Obj = null;
	    /**
	     * Address from the last resolved service, "" when nothing resolved; this decides the
	     * time-out branch. It is written on the JmDNS thread and read by the polling thread.
	     */
	    String ip = "";
	    private ServiceListener Drive_Listerner=null;
	    /**
	     * Handlers created with the activity on the UI thread, so Runnables posted from discovery
	     * and upgrade threads run there.
	     */
	    Handler DriveListHandler = new Handler();
	    int count = 0;
	    
	    /**
	     * Discovered devices keyed by IP. Router services add ip, name, web_port, web_mac and
	     * web_url; drive services add ip, drive_port, drive_mac and drive_url. A router and a
	     * drive at the same IP therefore merge into one entry.
	     */
	    HashMap<String,HashMap<String, Object>> driveList =  new HashMap<String,HashMap<String, Object>>();
	    Handler searchHandler = new Handler();
	    Handler loadContentHandler = new Handler();
	    
	    /**
	     * Limits the WLAN security warning to the first successful load.
	     */
	    boolean isStartUp = true;
	    
	    /**
	     * Takes the same extras as actionbarReceiver, then posts a non-cancellable "Low Memory"
	     * alert on the static context. Its OK clears isPressing and goes up one folder.
	     */
	    protected BroadcastReceiver lowMemoryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				if(intent.getExtras().getStringArrayList("addresslist")!=null)
					addressList = intent.getExtras().getStringArrayList("addresslist");
				if(intent.getExtras().getStringArrayList("path")!=null)
					path        = intent.getExtras().getStringArrayList("path");
				if(intent.getExtras().getString("fragmentType") != null)
					fragmentType  = intent.getExtras().getString("fragmentType");
				
				final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(TopActivity.context);
				alert.setMessage("Low Memory");
				alert.setCancelable(false);
				alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						isPressing = false; // the fragment that ran out of memory left it set
						returnParentDirectory();
					}
				});
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						alert.show();
					}
				});
			}
		};
	    
	    /**
	     * Replaces addressList, path and fragmentType from whichever extras are present. When
	     * below the root, it hides the action bar, shows the address bar and builds its text. Root
	     * "SD" shows as "PWS_card", "USB" as "PWS_usb", anything else as is. Card and USB names
	     * are URL-decoded, phone names are not: ["SD", "My%20Photos", "Trip"] gives "PWS_card/My
	     * Photos/Trip".
	     */
	    protected BroadcastReceiver actionbarReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				hideSortingPopup();
				
				if(intent.getExtras().getStringArrayList("addresslist")!=null)
					addressList = intent.getExtras().getStringArrayList("addresslist");
				if(intent.getExtras().getStringArrayList("path")!=null)
					path        = intent.getExtras().getStringArrayList("path");
				if(intent.getExtras().getString("fragmentType") != null)
					fragmentType  = intent.getExtras().getString("fragmentType");
				
				Log.i("TopActivity", "actionbarReceiver" + addressList.size() + " " + addressList);
				if(addressList.size()>1)
				{
					getSupportActionBar().hide();
					mAddressBar.setVisibility(View.VISIBLE);
					String tempRoot = "";
					 try {
			                if(addressList.get(0).equals("SD"))
			                    tempRoot = "PWS_card";
			                else if(addressList.get(0).equals("USB"))
			                    tempRoot = "PWS_usb";
			                else{
			                    tempRoot = addressList.get(0);
			                }

			                for(int i=1;i<addressList.size();i++)
			                {
			                	if(fragmentType.equalsIgnoreCase("phone"))
			                	{
			                		// An empty root means no leading slash: ["", "DCIM", "Camera"]
			                		// on the phone gives "DCIM/Camera".
			                		if (tempRoot.equals(""))
				                		tempRoot = addressList.get(i);
  					                else
  					                	tempRoot = tempRoot + "/" + addressList.get(i);
			                	}
			                	else
			                	{
			                		if (tempRoot.equals(""))
			                		tempRoot = URLDecoder.decode(addressList.get(i), "UTF-8");
					                else
					                	tempRoot = tempRoot + "/" + URLDecoder.decode(addressList.get(i), "UTF-8");
			                	}
			                }
			            } catch (UnsupportedEncodingException e) {
			                e.printStackTrace();
			            }

					txtRoot.setText(tempRoot);
				}
			}
	    	
	    };
	    
	    Handler handler = new Handler();
	    
	    /**
	     * Discovery needs network I/O, so it runs on its own thread; the flag is cleared so the
	     * poll does not end at once from an earlier find.
	     */
	    private void searchDrive()
	    {
	    	TOGODriveFlag = false;
	    	System.out.println("thread start running");
	    	new Thread() {
	    		public void run() {
	    			try {
	    				StartBonjourDiscover();
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
	    	}.start();
	    }
	 
	    /**
	     * Runs on the discovery thread, stopping any earlier JmDNS instance first. With no Wi-Fi
	     * address, the not-found dialog is posted to the UI thread instead.
	     */
	    protected void StartBonjourDiscover() throws Exception {
	        if (JmDNS_Obj != null) 
	        {
	            StopBonjourDiscover();
	        }
	        WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
	        WifiInfo wifiinfo = manager.getConnectionInfo();
	        int intaddr = wifiinfo.getIpAddress();
	        if (intaddr != 0)
	        {
	            // WifiInfo holds the address low byte first, so 0x0A01A8C0 becomes the bytes C0 A8
	            // 01 0A, which is 192.168.1.10.
	            byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
	                    (byte) (intaddr >> 24 & 0xff) };
	            InetAddress addr = InetAddress.getByAddress(byteaddr);
	            // Wi-Fi normally filters multicast, so this lock lets mDNS replies through until
	            // StopBonjourDiscover releases it.
	            mLock = manager.createMulticastLock("TunesRemote lock");
	            mLock.setReferenceCounted(true);
	            mLock.acquire();
	            JmDNS_Obj = JmDNS.create(addr, HOSTNAME);
	            //for Switch Router
	            JmDNS_Obj.addServiceListener(ROUTER_TYPE, Drive_Listerner);
	            //for TOGO Drive
	            JmDNS_Obj.addServiceListener(DRIVE_TYPE, Drive_Listerner);
	            System.out.println("Address IP=" + addr);
	            CheckGetBonjourMsg();
	        } 
	        else
	        {
	            System.out.println("No Address IP.");
	            DriveListHandler.post(new Runnable() {
	                public void run()
	                {
	                	isSearching = false;
	                	
			    		if(!isShowingDialog)
			    		{
			    		dlNotFound.show();
			    		isShowingDialog = true;
						searching.dismiss();
			    		}
	                }
	            });
	        }
	    }
	    
	    /**
	     * The poll ends as soon as TOGODriveFlag is set; otherwise each pass sleeps one second.
	     * The counter runs from 0 to 10 over eleven sleeps, and the twelfth pass takes the
	     * time-out branch.
	     */
	    private void CheckGetBonjourMsg() {
	    	// Poll for a resolved drive, giving up after about ten seconds
	        new Thread() {
	            public void run() 
	            {
	                boolean done = false;
	                int CheckCouter=0;
	                while (!done) 
	                {
	                    if (TOGODriveFlag) {
	                        done = true;
	                    }
	                    else if(CheckCouter>10) 
	                    {
	                    	System.out.println("Time out!!");
	                        done = true;
	                        // use the last resolved address, if any
	                        if(!ip.equals(""))
	                        {
	                        	System.out.println("IP not empty");
	                        	Utilities.notFoundAirDriveFlag=false;
	                        	Device.notFoundDeviceFlag = false;
	                        	
	        						// An entry that came only from a router service has no drive
	        						// data, so the host port falls back to 8081, the web port to
	        						// 8080 and the web URL to one built from them.
	        						HashMap<String,Object> driveItem = driveList.get(ip);
	        				        Utilities.HostName = driveItem.get("ip").toString();
	        				        Utilities.HostPort=(driveItem.get("drive_port")!=null)?driveItem.get("drive_port").toString():"8081";
	        				        System.out.println(Utilities.HostName+":"+Utilities.HostPort);
	        				        Device.DriveIP=driveItem.get("ip").toString();
	        				        Device.DriveWebPort=(driveItem.get("web_port")!=null)?driveItem.get("web_port").toString():"8080";
	        				        Device.DriveWebURL=(driveItem.get("web_url")!=null)?driveItem.get("web_url").toString():"http://"+Device.DriveIP+":"+Device.DriveWebPort;
	        				        
	        				        saveNewIP();
	        				        
	        				        StopBonjourDiscover();
	        						
	        						// If the device answers, content loads on the UI thread;
	        						// otherwise the not-found dialog is posted and search and
	        						// startup end.
	        						if(Device.isPWSDevice())
	        						{
	        							TOGODriveFlag = true;
		        						loadContentHandler.post(new Runnable() {
		        							
		        							@Override
		        							public void run() {
		        								loadContent();
		        								
		        							}
		        						});
	        						}
	        						else
	        						{
	        							// not TOGO Drive;
		        						DriveListHandler.post(new Runnable() {
		        		                    
		        		                    public void run() {
		        		        		if(!isShowingDialog)
					    		    		{
		        		        		dlNotFound.show();
		        		        		searching.dismiss();
		        		        		isShowingDialog = true;
		        		        		isSearching = false;
		        								isStarting = false;
		        								invalidateOptionsMenu();
					    		   			}
		        		                    }
		        		                });
	        						}
	                        }
	                        else
	                        {
	                        	// With nothing resolved at all, discovery stops, the Wi-Fi state
	                        	// is logged and the not-found dialog is posted.
	                        	DriveListHandler.post(new Runnable() {
		                            public void run() {
		                             
		                            	System.out.println("Drive List is empty!!");
		                            	StopBonjourDiscover();
		                            	checkWifiState();
		                            	
		                            	if(!isShowingDialog)
					    		    		{
				                            dlNotFound.show();
				                            searching.dismiss();
				                            
				                            isShowingDialog = true;
				                            isSearching = false;
		                						isStarting = false;
		                						invalidateOptionsMenu();
		                                }
		                            }
		                            });
	                        }
	                    }
	                    else
	                    {
	                        try {
	                        	System.out.println("Keep checking!!");
	                            sleep(1000);
	                        } catch (InterruptedException e) {
	                            e.printStackTrace();
	                        }
	                    }
	                    CheckCouter++;
	                }
	               
	            }
	        }.start();
	    }
	 
	    /**
	     * Called from the UI thread, the discovery thread, the poll thread and the JmDNS listener,
	     * hence synchronized. The field is cleared before closing, and close runs on its own
	     * thread so the caller does not wait for it. The multicast lock is released and dropped,
	     * so a second call does nothing.
	     */
	    protected synchronized void StopBonjourDiscover() {
	        if (JmDNS_Obj != null) {
	            JmDNS_Obj.removeServiceListener(ROUTER_TYPE, Drive_Listerner);
	            JmDNS_Obj.removeServiceListener(DRIVE_TYPE, Drive_Listerner);
	            final JmDNS jmdns = JmDNS_Obj;
	            JmDNS_Obj = null;
	            new Thread() {
	                public void run() {
	                    try {
	                        jmdns.close();
	                    } catch (IOException e) {
	                    }
	                }
	            }.start();
	        }
	        if (mLock != null) {
	            mLock.release();
	            mLock = null;
	        }
	        
	    }
	    
	    /**
	     * Only logs which Wi-Fi state applies and changes nothing.
	     */
	    public void checkWifiState()
	    {
	    	WifiManager manager = (WifiManager) getSystemService(WIFI_SERVICE);
			int intaddr = manager.getConnectionInfo().getIpAddress();
			
	    	if(manager.getWifiState()==WifiManager.WIFI_STATE_DISABLED){
	    		//wifi is disable;
	    		System.out.println("Wifi is disable");
	    	}else{
	    		//wifi is enable but no network connection; 
	    		if(intaddr==0){
	    			System.out.println("Wifi is enabled, but no network connection.");
	    		}else{
	    			System.out.println("Wifi is enabled and there's a network.");
	    		}
	    	}
	    	
		}
	    
	    /**
	     * Stops discovery and the searching dialog before posting the message, so no search keeps
	     * running behind it.
	     */
	    private void showDialog(final String message)
	    {
	    	StopBonjourDiscover();
	    	
	    	if(searching.isShowing())
	    	{
	    		searching.dismiss();
	    	}
	    	
	    	DriveListHandler.post(new Runnable() {
	    		public void run() {
	    			dialog.setMessage(message);
	    			dialog.show();
	    		}
	    	});
	    }
	    
	    /**
	     * Points the static context back at this activity when it returns.
	     */
	    @Override
	    protected void onRestart() {
	    	System.out.println("onRestart");
	    	super.onRestart();
	    	context = this;
	    }
	    
	    /**
	     * Reads the firmware version bundled in assets and the one the device reports; an empty
	     * device version skips the check. A positive compareFirmwareVersion result offers the
	     * bundled version, and two confirmations lead to startUpgrade.
	     */
	    private void checkAndUpgradeFirmware()
	    {
	    	currentFirmware = Utilities.getCurrentFirmwareVersion(getAssets());
	    	deviceFirmware = Device.getFirmwareVersion();
	    	System.out.println("currentFirmware="+currentFirmware);
	    	System.out.println("deviceFirmware="+deviceFirmware);
	    	
	    	if(!deviceFirmware.equals(""))
	    	{
	    		int compare = Utilities.compareFirmwareVersion(currentFirmware, deviceFirmware);
	    		System.out.println("compare="+compare);
	    		
	    		if(compare > 0)
	    		{
	    			newFirmwareDialog = new CustomAlertDialogBuilder(this);
	    			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    			View view = inflater.inflate(R.layout.dialog_fir_new, null);
	    			TextView txtFirmware = (TextView)view.findViewById(R.id.txt_firmware_version);
	    			txtFirmware.setText(currentFirmware);
	    			newFirmwareDialog.setView(view);
	    			newFirmwareDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    				}
	    			});
	    			newFirmwareDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    				
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					dialog.cancel();
	    					
	    					CustomAlertDialogBuilder comfirmDialog = new CustomAlertDialogBuilder(TopActivity.this);
	    					comfirmDialog.setMessage(R.string.begin_update_right_now);
	    					comfirmDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	    						
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							dialog.cancel();
	    						}
	    					});
	    					comfirmDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    						
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							dialog.cancel();
	    							startUpgrade();
	    						}
	    					});
	    					comfirmDialog.show();
	    				}
	    			});
	    			newFirmwareDialog.show();
	    		}
	    	}
	    }
	    
	    /**
	     * Refuses at levels 1 to 59 while not charging, showing the level. Otherwise it runs the
	     * upgrade on a background thread, under a screen-dim wake lock and a non-cancellable
	     * progress dialog.
	     */
	    private void startUpgrade()
	    {
	    	batteryLevel = Device.getBaterryStatus();
	    	
	    	if(batteryLevel>0 && batteryLevel<60 && !Device.isCharging())
	    	{
	    		CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
	    		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	    		View view = inflater.inflate(R.layout.dialog_baterry_level, null);
	    		TextView txtLevel = (TextView)view.findViewById(R.id.txt_baterry_level);
	    		txtLevel.setText(getString(R.string.battery_level).replace("#", batteryLevel+""));
	    		alert.setView(view);
	    		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.cancel();
	    			}
	    		});
	    		alert.show();
	    	}
	    	else
	    	{
	    		myProgress = new Dialog(this);
	    		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		myProgress.setContentView(R.layout.dialog_fir_updating);
	    		myProgress.setCancelable(false);
	    		
	    		update_finish_dialog = new CustomAlertDialogBuilder(this);
	    		update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
	    		update_finish_dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
	    			
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.cancel();
	    				finish();
	    			}
	    		});
	    		
	    		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
	    		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
	    		if (wakeLock != null) {
	    			if (!wakeLock.isHeld()) {
	    			wakeLock.acquire();
	    			}
	    		}
	    		
	    		// Cleared before any callback can run; both the completion post and the 210000 ms
	    		// (3.5-minute) time-out check it.
	    		upgradeResult = false;
	    		myProgress.show();
	    		
	    		new Thread(new Runnable() {
	    			
	    			@Override
	    			public void run() {
	    				// The firmware file is named after the bundled version; when it is
	    				// missing, the whole firmware asset folder is copied into the cache first.
	    				File firmwareFile = new File(Utilities.MOSRA_CACHE+"/firmware/"+currentFirmware+".bin");
	    				System.out.println("firmwareFile.getAbsoluteFile()="+firmwareFile.getAbsolutePath()+" exist="+firmwareFile.exists());
	    				
	    				if(!firmwareFile.exists())
	    				{
	    					Utilities.copyFolderFromAssets(getAssets(), Utilities.MOSRA_CACHE, "firmware");
	    				}
	    				
	    				long startTime = new Date().getTime();
	    				final boolean result = Device.upgradeFirmware(firmwareFile);
	    				System.out.println("processTime="+(new Date().getTime()-startTime)/1000);
	    				
	    				// Result handling goes back to the UI thread and releases the wake lock. A
	    				// failure shows the cannot-communicate message; success shows the reboot
	    				// notice, whose OK finishes the activity.
	    				handler.post(new Runnable() {
	    					
	    					@Override
	    					public void run() {
	    						if (wakeLock.isHeld()) wakeLock.release();
	    						if (upgradeResult) return; // the time-out below has shown the reboot message
	    						upgradeResult = true;
	    						myProgress.cancel();
	    						if (!result)
	    						{
	    							showDialog(getString(R.string.cannot_communicate));
	    							return;
	    						}
	    						update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
	    						update_finish_dialog.show();
	    					}
	    				});
	    			}
	    		}).start();
	    		
	    		// show the reboot message anyway if the upgrade has not returned in time
	    		handler.postDelayed(new Runnable() {
	    			
	    			@Override
	    			public void run() {
	    				if(!upgradeResult)
	    				{
	    					upgradeResult = true;
	    					System.out.println("time out");
	    					try
	    					{
	    						myProgress.cancel();
	    						update_finish_dialog.setMessage(R.string.wg_c10_will_reboot);
	    						update_finish_dialog.show();
	    					}
	    					catch(Exception ex)
	    					{
	    						ex.printStackTrace();
	    					}
	    				}
	    			}
	    		}, 210000);
	    	}
	    }
	    
	    public interface OnLowMemoryListener {
	    	void onLowMemory();
	    }
	    
	    /**
	     * Handles resolved JmDNS services; added and removed events are ignored.
	     */
	    class DriveServiceListener implements ServiceListener {
	        public void serviceAdded(ServiceEvent ev) {
	        }

	        public void serviceRemoved(ServiceEvent ev) {
	        }

	        public void serviceResolved(ServiceEvent ev) {
	            ip = ev.getInfo().getPropertyString("ip");
	            String name=ev.getName();
	            String port=ev.getInfo().getPropertyString("port");
	            String mac=ev.getInfo().getPropertyString("mac");
	            String url="http://"+ip+":"+port;
	            String config=ev.getInfo().getPropertyString("config");
	            System.out.println("count="+ count++);
	            System.out.println("ev.getInfo()="+ev.getInfo().toString());
	            System.out.println("IP = " + ip);
	            System.out.println("port = " + port);
	            System.out.println("Mac = " + mac);
	            System.out.println("Config = " + config);
	            //for Switch Router
	            if(ev.getInfo().getType().equals(ROUTER_TYPE)){
	            	if(!driveList.containsKey(ip)){
	            		 HashMap<String,Object> driveItem = new HashMap<String,Object>();
					     driveItem.put("ip", ip);
				         driveItem.put("name", name);
				         driveItem.put("web_port", port);
					     driveItem.put("web_mac", mac);
					     driveItem.put("web_url", url);
	            		 driveList.put(ip, driveItem);
	            	}else{
	            		HashMap<String,Object> driveItem = driveList.get(ip);
	            		driveItem.put("ip", ip);
				        driveItem.put("name", name);
				        driveItem.put("web_port", port);
					    driveItem.put("web_mac", mac);
					    driveItem.put("web_url", url);
	            		driveList.put(ip, driveItem);
	            	}
	            	
	            }
	            //for TOGO Drive
	            if(ev.getInfo().getType().equals(DRIVE_TYPE)){
	            	if(!driveList.containsKey(ip)){
	            		 HashMap<String,Object> driveItem = new HashMap<String,Object>();
					     driveItem.put("ip", ip);
				         driveItem.put("drive_port", port);
					     driveItem.put("drive_mac", mac);
					     driveItem.put("drive_url", url);
	            		 driveList.put(ip, driveItem);
	            	}else{
	            		HashMap<String,Object> driveItem = driveList.get(ip);
	            		driveItem.put("ip", ip);
				        driveItem.put("drive_port", port);
					    driveItem.put("drive_mac", mac);
					    driveItem.put("drive_url", url);
	            		driveList.put(ip, driveItem);
	            	}
	            }
	            
	            // A router-only entry has no drive port, so it waits for the poll's time-out
	            // fallback.
	            if(!ip.equals("")){
	            	System.out.println("IP not empty");
	            	if(driveList.get(ip).get("drive_port")!=null)
		            	{
		            		System.out.println("Has drive port");
		            		StopBonjourDiscover();
					        Utilities.notFoundAirDriveFlag=false;
				            Device.notFoundDeviceFlag = false;
		        				HashMap<String,Object> driveItem = driveList.get(ip);
		    					Utilities.HostName = driveItem.get("ip").toString();
						        Utilities.HostPort=driveItem.get("drive_port").toString();
						        System.out.println(Utilities.HostName+":"+Utilities.HostPort);
						        Device.DriveIP=driveItem.get("ip").toString();
						        Device.DriveWebPort=(driveItem.get("web_port")!=null)?driveItem.get("web_port").toString():"8080";
						        Device.DriveWebURL=(driveItem.get("web_url")!=null)?driveItem.get("web_url").toString():"http://"+Device.DriveIP+":"+Device.DriveWebPort;
						        saveNewIP();
						        TOGODriveFlag = true;

								loadContentHandler.post(new Runnable() {
									
									@Override
									public void run() {
										loadContent();
										
									}
								});
		            	}
	            }
	            
	            
	        }

	    }
	    
	    /**
	     * Runs every 15 minutes on its timer thread. While the battery is at 1 to 20 and not
	     * charging, it posts an alert, except on its first run after a switch from the 30-minute
	     * cycle, when it only sets runningTimer to 15. Once the level recovers or charging starts,
	     * it cancels itself and restarts the 30-minute cycle.
	     */
	    class TimerTask15 extends TimerTask {
			@Override
			public void run() {
				System.out.println("TimerTask15");
				batteryLevel = Device.getBaterryStatus();
		    	
		    	if(batteryLevel>0 && batteryLevel<=20 && !Device.isCharging()){
		    		batteryAlert =new CustomAlertDialogBuilder(context);
		    		batteryAlert.setMessage(getString(R.string.the_battery_level_is_low)+"\n"+"\n"+
		    				getString(R.string.battery_level).replace("#", batteryLevel+""));
		    		batteryAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						
							
						}
					});
		    		timerHandler.post(new Runnable() {
						public void run() {
							if(runningTimer==30)
							{
								runningTimer = 15;
							}
							else
							{
								batteryAlert.show();
							}
							
						}
					});
		    		
		    		
		    	}else{      
		    		
		    		if(runningTimer==15){
		    			timer15.cancel();
		    			
		    			timer30 = new Timer();
						
						timerTask30 = new TimerTask30();
						timer30.schedule(timerTask30,0,1800000);
		    			   
		    			runningTimer = 30;
		    		}
		    		
		    		
		    		
		    	}
			}
		}
		
		/**
		 * Runs every 30 minutes. At 1 to 20, charging or not, it posts an alert whose OK cancels
		 * this timer and starts the 15-minute one with no delay. For example, at level 18: alert,
		 * then OK; timer15 runs at once but stays silent because runningTimer was 30, then alerts
		 * every 15 minutes while low.
		 */
		class TimerTask30 extends TimerTask {
			@Override
			public void run() {
				System.out.println("TimerTask30");
		    	batteryLevel = Device.getBaterryStatus();
		    	
		    	if(batteryLevel>0 && batteryLevel<=20){
		    		batteryAlert =new CustomAlertDialogBuilder(context);
		    		batteryAlert.setMessage(getString(R.string.the_battery_level_is_low)+"\n"+"\n"+
		    				getString(R.string.battery_level).replace("#", batteryLevel+""));
		    		batteryAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
							timer30.cancel();
							
		            		if(runningTimer==30){
		                    	timer15 = new Timer();
		                    	timerTask15 = new TimerTask15();
		                		timer15.schedule(timerTask15,0,900000);
		                	}
						}
					});
		    		timerHandler.post(new Runnable() {
						public void run() {
							batteryAlert.show();
						}
					});
		    		
		    		
		    	}  
			}
		}
		
		/**
		 * Logs the available memory for the static context each time it runs.
		 */
		static class TimerTaskCheckAvaiableMemory extends TimerTask {
			@Override
			public void run() {
				System.out.println("AvaiableMemoryInByte="+Utilities.getAvailableMemory(context));
			}
		}
		
		/**
		 * Ends the 5-minute quiet period for copy and delete alerts and cancels its own one-shot
		 * timer.
		 */
		static class TimerTaskTurnOnDialogFlag extends TimerTask {
			@Override
			public void run() {
				System.out.println("TimerTaskTurnOnDialogFlag");
				showDialogFlag = true;
				timerTurnOnDialogFlag.cancel();
			}
		}

}
