/*
 * Lists one folder of a remote store that the jackrabbit WebDAV multi-status responses describe,
 * and lets the user browse into subfolders, open media in the app's own viewers, or download other
 * files into a local cache and hand them to another app. The path stack in path and addressList
 * marks the folder on screen. Each load first runs removeItems, then sends every response through
 * addToLists into the folder, file and per-kind lists, then setSortingMode merges them into items
 * and rebuilds the adapter. Network work and waits run on worker threads, and handle.post brings
 * results back to the UI thread. TopActivity.isPressing blocks clicks and address-bar events while
 * a listing is loading.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class FragmentCard extends SherlockFragment {

	/**
	 * One intent object is reused for every action-bar broadcast, and its extras are overwritten
	 * each time, so it always carries the latest path and addressList.
	 */
	Intent actionBarIntent = new Intent("com.draratro.pwsmanager.actionbar");
	Intent lowMemoryIntent = new Intent("com.draratro.pwsmanager.lowmemory");
	Activity activity;
	Handler handle = new Handler();
	SharedPreferences settings ;
	public static final String PREFS_NAME = "MyPrefsFile" ;
	/**
	 * Holds the response being parsed, written by whichever listing loop ran last.
	 */
	MultiStatusResponse currResponse;
	/**
	 * path holds server-relative folder paths, and its last element is the folder shown;
	 * addressList holds the segment labels shown in the address bar.
	 */
	ArrayList<String> path,addressList;
	/**
	 * items is what the adapter displays, listFileType holds a type tag for each items entry at
	 * the same index, and listmodifieddate entries have the form name + "</>" + formatted date.
	 */
	ArrayList<String> items,folders,files,contenttypes,listaudio,listfiles,listphoto,listvideo,listunsupported,listFileType,listmodifieddate;
	LazyAdapter adapte;
	ListView lv;
	Dialog waiting;
	/**
	 * firstitem is the decoded href of the first response of a listing, taken as the listed folder
	 * itself; every later href has this prefix cut off to give the child's name.
	 */
	String host,separated_str,resourcePath="",firstitem="";
	/**
	 * isInserted is set by checkCardStatus and read by checkNumberOfItems; downloadFlag is cleared
	 * by the download dialog's cancel button to stop the copy loop.
	 */
	boolean isInserted=true,downloadFlag;
	CustomAlertDialogBuilder alertDialog,unsupported_dialog;
	/**
	 * Counted in addToLists, reset in removeItems and passed to the copy and delete screens.
	 */
	int count_folders = 0;

	/*Support extension */
	String imageExt = ".gif.jpg.png.bmp.webp.jpeg";
	String musicExt = ".mp3.aac.wav.m4a";
	String videoExt = ".mp4.3gp";
	String suportExt = ".txt.doc.docx.ppt.pptx.xls.xlsx.pdf.xml.apk.zip.html.key.numbers.pages.rtf";

	/*receive intent of addressbar*/
	protected BroadcastReceiver broadcastAddressbarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The lists are ignored while a listing is loading. Otherwise the path stack is
			// replaced with the one sent, and the current folder is reloaded.
			if(!TopActivity.isPressing) {
				addressList = intent.getExtras().getStringArrayList("addresslist");
				path = intent.getExtras().getStringArrayList("path");
				Log.i("FragmentPhone",addressList.toString());
				String tempPath="";
				int tempIndex=0;
				// Joins the labels into one path, e.g. ["SD","Music"] gives "/SD/Music", and then
				// finds its case-insensitive match in path; the index found is only logged.
				for (int i=0; i<addressList.size();i++){
					tempPath=tempPath+"/"+addressList.get(i);
				}
				if (path.contains(tempPath)){
					for (int i=0; i<path.size();i++){
						if (path.get(i).equalsIgnoreCase(tempPath)){
							tempIndex=i;
							break;
						}
					}
				}
				Log.i("FragmentPhone","tempPath: "+tempPath+", tempIndex: "+tempIndex+" paths: "+path.toString());
				refreshAction();
			}
		}
	};
	/*receive intent of sorting mode*/
	protected BroadcastReceiver broadcastSortingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// sortByAtoZ and sortByFile append folders and files to items, so items must be
			// emptied first or every entry would appear twice.
			items.removeAll(items);
			setSortingMode();
		}
	};
	/*receive intent of pressing button*/
	protected BroadcastReceiver broadcastPressingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The default 0 matches no case, so a broadcast without a button id does nothing.
			int button = intent.getIntExtra("pressed_button", 0);
			switch(button) {
			case R.id.menu_refresh:
				refreshAction();break;
			case R.id.menu_copy:	
				// Hands over the current folder URL, the stack depth, the folder count, and the
				// displayed names with their type tags at matching indexes; isPressing is cleared
				// on the UI thread one second later.
				final Intent copyIntent = new Intent(getActivity(), CdeActivity.class);
				copyIntent.putExtra("value", "copy");
				copyIntent.putExtra("pathnumber", path.size());
				copyIntent.putExtra("fragmentType", "Card");
				copyIntent.putExtra("folderpath", host+path.get(path.size()-1));
				copyIntent.putExtra("count_folder", count_folders);
				copyIntent.putStringArrayListExtra("listfiles", items);
				copyIntent.putStringArrayListExtra("listfiletype", listFileType);				
				startActivity(copyIntent);
				handle.postDelayed(new Runnable() {
					public void run() {
						TopActivity.isPressing = false;
					}
				},1000);
				break;
			case R.id.menu_delete:
				final Intent deleteIntent = new Intent(getActivity(), CdeActivity.class);
				deleteIntent.putExtra("value", "delete");
				deleteIntent.putExtra("count_folder", count_folders);
				deleteIntent.putExtra("fragmentType", "Card");
				deleteIntent.putExtra("folderpath", host+path.get(path.size()-1));
				deleteIntent.putExtra("pathnumber", path.size());
				deleteIntent.putStringArrayListExtra("listfiles", items);
				deleteIntent.putStringArrayListExtra("listfiletype", listFileType);				
				startActivity(deleteIntent);
				handle.postDelayed(new Runnable() {
					public void run() {
						TopActivity.isPressing = false;
					}
				},1000); 
				break;
			}
		}
	};
	/**
	 * Blocks for up to ten seconds, so it runs only on a worker thread. If the SD card is
	 * available it returns true at once. If not, and Device reports status 1, it waits 5 s and
	 * reads the status again. If the status is still 1 and no card is available, it waits 5 s more
	 * and returns whether one appeared, recording that in isInserted. For example: absent, status
	 * 1, wait, status 1, wait, present gives true.
	 */
	private boolean checkCardStatus() {
		boolean isCardAvaiable = true;
		if (!Utilities.isSdAvailable()) {
			int status = Device.getStatus("card");
			if (status == 1) {
				try {
					Thread.sleep(5000);
					status = Device.getStatus("card");
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println("wait fail");
				}
			}
			if (status == 1 &&
					!Utilities.isSdAvailable()) {
				try {
					Thread.sleep(5000);
					if (Utilities.isSdAvailable()) {
						isInserted = true;
						return isCardAvaiable;
					}else {
						isInserted = false;
						return false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println("wait fail");
				}
			}
			// Reached when the status is not 1 or a sleep was interrupted; isInserted keeps its
			// previous value.
			isCardAvaiable = false;
		}else {
			isInserted = true;
		}
		return isCardAvaiable;
	}

	/**
	 * The fields outlive the view, so a path kept from an earlier view is reused, and addressList
	 * is rebuilt from the last segment of each entry (e.g. "/card/Music" gives "Music"). Otherwise
	 * browsing starts at CARD_BASE with the label "SD".
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("FragmentCard","create card fragment");
		View view = inflater.inflate(R.layout.fragmentcard, container, false);
		lv = (ListView) view.findViewById(R.id.list_file);
		lv.setClickable(true);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(1);
		lv.setOnScrollListener(new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState) {}
			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem,
					int visibleItemCount,
					int totalItemCount) {
			}
		});
		items = new ArrayList<String>();		
		folders = new ArrayList<String>();
		files = new ArrayList<String>();
		contenttypes  = new ArrayList<String>();
		listmodifieddate = new ArrayList<String>();
		addressList = new ArrayList<String>();
		if (path!=null){
			for (int i=0; i<path.size();i++){
				String tempString= path.get(i).substring(path.get(i).lastIndexOf("/")+1,path.get(i).length());
				addressList.add(tempString);
			}			
			Log.i("FragmentCard", "path not null: "+path.size());
		}else {
			path = new ArrayList<String>();
			if (!(Utilities.CARD_BASE.equals("")))
				path.add(Utilities.CARD_BASE);
			addressList.add("SD");
			Log.i("FragmentCard", "path null: "+path.size());
		}
		Log.i("FragmentCard", "address list: "+addressList.toString());
		listaudio = new ArrayList<String>();
		listvideo = new ArrayList<String>();
		listphoto = new ArrayList<String>();
		listfiles = new ArrayList<String>();
		listunsupported = new ArrayList<String>();
		listFileType = new ArrayList<String>();
		//monitor event for action bar
		getActivity().registerReceiver(broadcastSortingReceiver, new IntentFilter("com.draratro.pwsmanager.sorting"));
		getActivity().registerReceiver(broadcastPressingReceiver, new IntentFilter("com.draratro.pwsmanager.pressing"));	
		getActivity().registerReceiver(broadcastAddressbarReceiver, new IntentFilter("com.draratro.pwsmanager.addressbar"));
		// Logs disk and network access on the main thread; the VM policy kills the process when a
		// SQLite object leaks.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
		//custom waiting dialog
		waiting = new Dialog(getActivity());
		waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waiting.setContentView(R.layout.dialog_waiting);
		waiting.setCancelable(false);

		//alert dialog not supported
		unsupported_dialog=new CustomAlertDialogBuilder(getActivity());
		unsupported_dialog.setMessage(R.string.cannot_open_this_file);		
		unsupported_dialog.setNegativeButton("OK", new  DialogInterface.OnClickListener() {	  
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if(!TopActivity.isPressing) {  
					Utilities.clearCache(adapte);				
					try {	
						//Folder							
						if(folders.contains(items.get(position))){//check item that click is folder		
							waiting.show(); //show dialog
							new Thread(new Runnable() {
								public void run() {
									try {
										TopActivity.isPressing = true; 	
										//URI name is items.get(position)
										String tempPath="";
										//use URLEncoder to encode the folder name
										tempPath = items.get(position);
										// URLEncoder uses form encoding, which turns spaces into
										// "+"; replacing these with "%20" gives a path segment,
										// e.g. "My Music" becomes "My%20Music".
										tempPath=URLEncoder.encode(tempPath,"UTF-8").replace("+", "%20");
										//set resourcePath
										resourcePath=path.get(path.size()-1);
										resourcePath=resourcePath+"/"+tempPath;
										System.out.println(resourcePath);
										//call findMethod()										
										MultiStatusResponse response[] = Utilities.findMethod(host+resourcePath);
										// On a failed listing path is not changed, so the user
										// stays in the current folder and only an alert is shown.
										if(response == null || response.length == 0){ //listing failed: stay in this folder
											handle.post(new Runnable() {
												public void run() {
													waiting.cancel();
													TopActivity.isPressing = false;
													alertDialog = new CustomAlertDialogBuilder(getActivity());
													alertDialog.setMessage(getString(R.string.cannot_communicate));
													alertDialog.setNegativeButton("OK", new  DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.cancel();
														}
													});
													alertDialog.show();
												}
											});
											return;
										}
										// The folder is pushed only after its listing succeeded;
										// addressList gets the encoded name.
										path.add(resourcePath);
										addressList.add(tempPath);
										System.out.println("click folder 2");
										// Clears the worker-side lists now and posts the clearing
										// of items; that post is queued before the sort posted
										// below, so the old rows are gone before the new ones go
										// in.
										removeItems();
										if(response != null) {
											if(response.length != 0){
												for(int i=0; i < response.length; i++){
													currResponse=response[i];
													// When memory runs low the listing stops partway,
													// and onLowMemoryAlert closes the waiting dialog and
													// broadcasts the current path.
													if(!Utilities.checkFreeMemory()){
														onLowMemoryAlert();
														/*if run out of memory, return immediately */
														return;
													}
													/*read STATUS_CODE, HREF, LAST MODIFIED and CONTENT_TYPE of the response
													 * through getProperties(status)
													 */
													int status = currResponse.getStatus()[0].getStatusCode();
													DavPropertySet propSet = currResponse.getProperties(status);
													String mContentType = getContentType(propSet);
													String lastmodified = getLastModified(propSet);
													//get HREF
													String href = URLDecoder.decode(currResponse.getHref(),"UTF-8");
													// The first response describes the folder itself, so
													// it only sets the prefix and is not listed.
													if(i==0) firstitem = href;				
													else addToLists(href,mContentType,lastmodified);
													contenttypes.add(mContentType);
												}
											}
											// Back on the UI thread: announce the new path, sort
											// and show the items, sort the per-kind lists, and
											// release the click gate 500 ms later.
											handle.post(new Runnable() {
												public void run() {
													actionBarIntent.putStringArrayListExtra("addresslist",addressList);
													actionBarIntent.putStringArrayListExtra("path",path);
													actionBarIntent.putExtra("fragmentType", "card");
													activity = getActivity();																				
													if(activity != null) activity.sendBroadcast(actionBarIntent);																								
													setSortingMode();
													sortFileLists();
													waiting.cancel();	
													handle.postDelayed(new Runnable() {
														public void run() {																						
															TopActivity.isPressing = false; 
														}																					
													}, 500);
												}
											});									
										}
									} catch (IOException e) {
										Log.d("Mylog", "DavException="+e);
									}
								}
							}).start();									
						}//Folder

						//File
						else { //check item that click is file 				
							String selectedItem= items.get(position);
							String filepath = null;
							try {
								filepath = path.get(path.size()-1)+ "/" 
										+ URLEncoder.encode(selectedItem,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							filepath = filepath.replace("+", "%20");
							System.out.println("Path:"+filepath);
							// Media files open in the in-app viewers; any other extension is
							// downloaded and opened in another app.
							SetActivity(selectedItem,path.get(path.size()-1),position);
						}	 //file
					} //Try 					
					catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		});
		// listening to single list item on long click
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// Only audio, photo and video files get the confirm dialog. For folders and other
				// files it returns false, which leaves the event unconsumed.
				ViewPlaybackActivity.pauseMediaPlayer();
				boolean isOpenApp = true; 
				final String selectedItem =items.get(position);
				if(!folders.contains(selectedItem)){
					if(listaudio.contains(selectedItem) ||
							listphoto.contains(selectedItem) ||
							listvideo.contains(selectedItem)){
						// custom dialog
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_confirm_open_app);
						//set button open
						dialog.findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// stop dialog when click button
								dialog.cancel();
								//call function downloadAndOpenAppFunction()
								downloadAndOpenAppFunction(position);
							}
						});
						//set button cancel
						dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// close dialog when click button
								dialog.cancel();
							}
						});
						//show dialog
						dialog.show();
					}else{isOpenApp=false;}
				}else {isOpenApp=false;}
				return isOpenApp;
			}
		});
		return view;
	}
	//start downloadAndOpenAppFunction()

	private void downloadAndOpenAppFunction(final int position){
		final String selectedItem = items.get(position);
		String folderpath = path.get(path.size()-1);
		File folderCache = new File(Utilities.MOSRA_CACHE+URLDecoder.decode(folderpath));
		final String internalFile = Utilities.MOSRA_CACHE+URLDecoder.decode(folderpath)+"/"+selectedItem;
		final File f = new File(internalFile);
		// Canonical paths resolve "..", so a name that would place the file outside the cache
		// directory is refused with the unsupported dialog.
		if(!isInsideCache(folderCache) || !isInsideCache(f)){
			unsupported_dialog.show();
			return;
		}
		if(!folderCache.exists())folderCache.mkdirs();
		ViewPlaybackActivity.pauseMediaPlayer();
		if(f.exists()){ 
			long remoteSize = Utilities.getFileSize(host+URLDecoder.decode(folderpath)+"/"+selectedItem);
			System.out.println("remoteSize="+Utilities.getFileSize(host+URLDecoder.decode(folderpath)+"/"+selectedItem));
			System.out.println("localSize="+f.length());
			// An equal byte count is taken to mean the cached copy is current.
			if(remoteSize == f.length()){
				openAppFunction(internalFile);
				return;
			}
		}
		final Dialog  myProgress = new Dialog(getActivity());
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_download);
		final ProgressBar progress_dl = (ProgressBar) myProgress.findViewById(R.id.progressbar_copy);
		progress_dl.setMax(100);
		TextView txtfilename = (TextView) myProgress.findViewById(R.id.txtfilename);
		txtfilename.setText(getString(R.string.loading)+" "+selectedItem);
		final TextView textcount=(TextView) myProgress.findViewById(R.id.txtcountfile);
		textcount.setText("0%");
		downloadFlag = true;
		myProgress.findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				downloadFlag = false; 
				System.out.println("Stop download");
			}
		});
		myProgress.show();
		// The dialog cannot be dismissed by Back, so the cancel button is the only way to stop the
		// download.
		myProgress.setCancelable(false);       
		new Thread(new Runnable() {
			public void run() {					
				FileOutputStream out = null;
				InputStream is = null;
				try {
					HashMap<String, Object> hm = Utilities.getMethod(Utilities.encode(firstitem+selectedItem));
					is = (InputStream) hm.get("inputStream"); 
					out = new FileOutputStream(internalFile);						
					long  fileLength = 0;
					if(hm.get("fileLength")!=null){
						fileLength = (Long)hm.get("fileLength");
					}					
					long current  = 0;
					int count = 0;
					byte buffer[] = new byte[1024];
					// The read happens before the flag test, so after a cancel one more chunk of
					// at most 1024 bytes is read and discarded before the loop ends.
					while((count = is.read(buffer)) != -1 && downloadFlag) {
						current += count;
						// unknown length gives no progress
						final int progressAmt = fileLength > 0 ? (int)(current*100/fileLength) : 0;
						System.out.println("progressAmt="+progressAmt);
						// Posts only when the percent changes, so a download makes at most about
						// 101 UI updates.
						if(progressAmt!=progress_dl.getProgress()){    
							handle.post(new Runnable() {
								public void run() {
									textcount.setText(String.valueOf(progressAmt)+"%");  
									progress_dl.setProgress(progressAmt);                	   
								}    	                       
							});
						}
						out.write(buffer, 0, count);
					}						
					if(downloadFlag)out.flush();
					myProgress.cancel();
					// openAppFunction posts its own UI work, so it can be called from this worker
					// thread.
					if(downloadFlag) openAppFunction(internalFile);
					else  Utilities.deleteInternalFile(internalFile);
					is.close();					
					out.close();								
				} catch (IOException e) {						
					e.printStackTrace();
					myProgress.cancel();
					handle.post(new Runnable() {
						public void run() {
							unsupported_dialog.show();
						}
					});
					try {
						if(is != null) is.close();
						if(out != null) out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}
	//end downloadAndOpenAppFunction()

	private static boolean isInsideCache(File target) {
		try {
			String base = new File(Utilities.MOSRA_CACHE).getCanonicalPath();
			String child = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return child.equals(base) || child.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onResume() {
		// Reloads the current folder on each resume unless a search is running.
		if(!TopActivity.isSearching) refreshAction();		
		super.onResume();
	}

	/**
	 * Called from listing threads, so the dialog is closed through the handler; the broadcast
	 * carries the current path so the activity can react.
	 */
	private void onLowMemoryAlert(){
		handle.post(new Runnable() {
			@Override
			public void run() {
				waiting.cancel();   	                       
			}    	                       
		});
		lowMemoryIntent.putStringArrayListExtra("addresslist",addressList);
		lowMemoryIntent.putStringArrayListExtra("path",path);
		lowMemoryIntent.putExtra("fragmentType", "card");
		getActivity().sendBroadcast(lowMemoryIntent);
	}

	/**
	 * Clears the lists first. On a device that Device.isPWSDevice does not accept, it only
	 * announces the path with the list left empty. Otherwise a worker thread waits for the card
	 * through checkCardStatus, and the UI thread then shows a "no card" or "not supported" alert,
	 * or starts a second worker that lists the current folder the same way a folder click does.
	 */
	private void refreshAction() {	
		System.out.println("refresh card fragment");
		if(Utilities.isSearchedDrive){
			waiting.show();
		}
		removeItems();
		if(!Device.isPWSDevice()){ //not support pws device
			actionBarIntent.putStringArrayListExtra("addresslist",addressList);
			actionBarIntent.putStringArrayListExtra("path",path);		
			actionBarIntent.putExtra("fragmentType", "card");	
			activity = getActivity();
			System.out.println("Device is not PWS Device");
			if(activity != null) activity.sendBroadcast(actionBarIntent);
			waiting.cancel();
		}else{
			new Thread(new Runnable() { //waiting for an inserted card runs off the UI thread
				public void run() {
					final boolean isCardAvaiable = checkCardStatus();
					handle.post(new Runnable() {
						public void run() {
							if(!isCardAvaiable){ //no card is available
								String message = "";
								// Free space of -1 together with status 1 means a card is present
								// but unusable, which selects the "not supported" message over "no
								// card".
								if(Device.getFreeSpace("card")== -1L && Device.getStatus("card") == 1){
									message = getString(R.string.this_memory_card_is_not_supported);
								}else {
									message = getString(R.string.no_memory_card_is_inserted);
								}			
								alertDialog = new CustomAlertDialogBuilder(getActivity());
								alertDialog.setMessage(message);
								alertDialog.setNegativeButton("OK", new  DialogInterface.OnClickListener() {	  
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();								
									}
								});
								waiting.dismiss();
								alertDialog.show();
							}else if(Device.getFreeSpace("card")== -1L && Device.getStatus("card") == 1){
								//for not support drive
								String message = getString(R.string.this_memory_card_is_not_supported);
								alertDialog = new CustomAlertDialogBuilder(getActivity());
								alertDialog.setMessage(message);
								alertDialog.setNegativeButton("OK", new  DialogInterface.OnClickListener() {	  
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();								
									}
								});
								waiting.cancel(); 
								alertDialog.show();				
							}else { //support pws device				
								host = Utilities.baseURI;
								new Thread(new Runnable() {							
									public void run() { 
										TopActivity.isPressing = true;								
										MultiStatusResponse response [] = Utilities.findMethod(
												host+path.get(path.size()-1)
												);								
										// A null result skips parsing, but the UI update still
										// runs with empty lists, so the root can show the "no
										// data" alert.
										if(response != null) {								
											for(int i=0; i < response.length; i++){
												if(!Utilities.checkFreeMemory()){
													onLowMemoryAlert();
													/*if run out of memory, return immediately */
													return;
												}
												currResponse = response[i];
												// A response without any status ends the listing
												// thread here.
												if(currResponse.getStatus().length == 0) return;
												int status = currResponse.getStatus()[0].getStatusCode();
												DavPropertySet propSet = currResponse.getProperties(status);
												String mContentType = getContentType(propSet);
												String lastmodified = getLastModified(propSet);
												String href = currResponse.getHref();
												try{
													href = URLDecoder.decode(href,"UTF-8");
												}catch (IOException e) {
													Log.d("Mylog", "DavException="+e);
												}
												if(i==0) firstitem = href;				
												else{
													addToLists(href,mContentType,lastmodified);
												}
												contenttypes.add(mContentType);
											}
										} 														
										handle.post(new Runnable() {
											@Override
											public void run() {
												actionBarIntent.putStringArrayListExtra("addresslist",addressList);
												actionBarIntent.putStringArrayListExtra("path",path);		
												actionBarIntent.putExtra("fragmentType", "card");
												activity = getActivity();																				
												if(activity != null) activity.sendBroadcast(actionBarIntent);																								
												setSortingMode();
												sortFileLists();
												waiting.cancel();
												handle.postDelayed(new Runnable() {
													public void run() {																						
														TopActivity.isPressing = false; 
													}																					
												}, 500);		
											}																	
										});							
									}								
								}).start();
								// Makes sure the cache root exists before any download is written
								// into it.
								File folderCache = new File(Utilities.MOSRA_CACHE);
								if(!folderCache.exists()) folderCache.mkdir();					
							}
						}
					});
				}
			}).start();
		}		
	}

	/**
	 * Returns "" when the property is missing; addToLists treats "httpd/unix-directory" as a
	 * folder.
	 */
	private String getContentType(DavPropertySet propSet) {
		String mContentType = ""; 
		DavProperty<?> prop = propSet.get(DavPropertyName.GETCONTENTTYPE);
		if(prop != null) {
			mContentType = (String) prop.getValue();
		}
		return mContentType;
	}
	/**
	 * Removes commas so an HTTP date such as "Tue, 15 Nov ..." matches the pattern, then reformats
	 * it as yyyy-MM-dd kk:mm:ss in the device's time zone. This fixed-width, zero-padded form
	 * sorts as text in time order, which sortByLastModified relies on. A missing or unparsable
	 * date gives "", which sorts first.
	 */
	private String getLastModified(DavPropertySet propSet){
		String lastmodified ="";
		DavProperty<?> lastmodifiedprop = propSet.get(DavPropertyName.GETLASTMODIFIED);			
		if(lastmodifiedprop != null) {
			lastmodified = (String) lastmodifiedprop.getValue();
			lastmodified = lastmodified.replace(",", "");
			DateFormat formatter; 
			Date time = null; 
			formatter = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss zzzz",Locale.US); 
			try {
				time = formatter.parse(lastmodified.trim());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (time==null){
				lastmodified="";
			}else{
				lastmodified = (String) android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", time);
			}
		}
		return lastmodified;
	}
	private void addToLists(String href,String mContentType,String lastmodified) {
		// Cuts off the folder prefix, e.g. firstitem "/card/Music/" and href "/card/Music/Rock/"
		// give "Rock/".
		separated_str = href.substring(firstitem.length(),href.length());
		// Skips only names that start with a dot; names without a dot or with a dot later in the
		// name go on.
		if(separated_str.lastIndexOf(".") == -1 ||
				separated_str.indexOf(".") != 0){
			// Folder hrefs end in "/", so "Rock/" becomes "Rock".
			if( separated_str.substring(separated_str.length() - 1,separated_str.length()).equals("/")){
				separated_str = separated_str.substring(0,separated_str.length() - 1);
			}
			if(mContentType.equals("httpd/unix-directory")){
				Log.d("Mylog", "GETCONTENTTYPE-Folder name="+href+"##"+mContentType);
				folders.add(separated_str);
				listmodifieddate.add (separated_str+"</>"+lastmodified);
				count_folders++;
			}else{
				Log.d("Mylog", "GETCONTENTTYPE-File name="+href+"##"+mContentType);
				files.add(separated_str);
				listmodifieddate.add (separated_str+"</>"+lastmodified);
				AddToFileLists(href);
			}
		}
	}
	/**
	 * Sorts a file into exactly one kind list by its lowercased last extension, testing image,
	 * music, video and supported in that order. A name without a dot makes substring throw, the
	 * extension stays "", and the file goes into no kind list.
	 */
	private void AddToFileLists(String href){		
		String selectedItem =href.substring(firstitem.length());
		String fileExt = "";
		try{
			fileExt = selectedItem.substring(selectedItem.lastIndexOf(".")).toLowerCase();	
		}catch(Exception e){}
		if(!fileExt.equals(""))
		{
			if(imageExt.contains(fileExt)){
				listphoto.add(selectedItem);
			}else if(musicExt.contains(fileExt)){
				listaudio.add(selectedItem);
			}else if(videoExt.contains(fileExt)){
				listvideo.add(selectedItem);
			}else if(suportExt.contains(fileExt)){
				listfiles.add(selectedItem);
			}else 
			{
				listunsupported.add(selectedItem);
			}
		}
	}
	/**
	 * Rebuilds listFileType in the same order as items, tagging names found in folders as "folder"
	 * and giving every other name a tag from its extension.
	 */
	private void setListFileType(){
		listFileType.removeAll(listFileType);
		System.out.println("folder=" + folders);
		for(int i = 0; i < items.size(); i++){
			String name = items.get(i);			
			if(folders.contains(name)){
				listFileType.add("folder");
			}else {
				setFileType(items.get(i));
			}				
		}
	}
	/**
	 * Maps an extension to the tag the adapter uses; office and text formats get their own tags,
	 * other supported ones get "support", and no extension or an unknown one gets "unsupport".
	 */
	private void setFileType(String selectedItem){
		String fileExt = "";
		try{
			fileExt = selectedItem.substring(selectedItem.lastIndexOf(".")).toLowerCase();
			System.out.println("card: "+fileExt);
		}catch(Exception e){
		}		
		if(fileExt.equals("")){
			listFileType.add("unsupport");
		}else {
			if(imageExt.contains(fileExt)){
				listFileType.add("photo");
			}else if(musicExt.contains(fileExt)){
				listFileType.add("audio");
			}else if(videoExt.contains(fileExt)){
				listFileType.add("video");
			}else if(suportExt.contains(fileExt)){
				if(fileExt.equals(".doc") || fileExt.equals(".docx")){
					listFileType.add("doc");
				}else if(fileExt.equals(".ppt") || fileExt.equals(".pptx")){
					listFileType.add("ppt");
				}else if(fileExt.equals(".xls") || fileExt.equals(".xlsx")){
					listFileType.add("xls");
				}else if(fileExt.equals(".key")){
					listFileType.add("key");
				}else if(fileExt.equals(".numbers")){
					listFileType.add("numbers");
				}else if(fileExt.equals(".pages")){
					listFileType.add("pages");
				}else if(fileExt.equals(".pdf")){
					listFileType.add("pdf");
				}else if(fileExt.equals(".txt")){
					listFileType.add("txt");
				}else if(fileExt.equals(".rtf")){
					listFileType.add("rtf");
				}else {
					listFileType.add("support");
				}
			}else{
				listFileType.add("unsupport");
			}
		}
	}
	/**
	 * Mode 0 sorts by name, 1 by last modified, 2 by type, and any other value by name.
	 */
	private void setSortingMode() {
		switch(TopActivity.SORTINGMODE) {
		case 0 :  sortByAtoZ(); break;
		case 1 : sortByLastModified(); break;
		case 2 : sortByFile(); break;
		default: sortByAtoZ(); break;
		}
	}
	/**
	 * Folders and files are mixed in one case-insensitive name order; the adapter is rebuilt on
	 * the UI thread only when the card view is the active one.
	 */
	private void sortByAtoZ(){
		items.addAll(folders);
		items.addAll(files);
		if(checkNumberOfItems(items)){
			Collections.sort(items, new Comparator<String>(){
				public int compare(String first, String second){
					return first.compareToIgnoreCase(second);
				}
			});
			System.out.println("sort by AtoZ");
			setListFileType();
			handle.post(new Runnable() {
				public void run() {
					if (TopActivity.fragmentType.equalsIgnoreCase("card")){
						adapte=new LazyAdapter(getActivity(),items,host+path.get(path.size()-1),path.size(),"Card",listFileType);
						lv.setAdapter(adapte);							
						adapte.notifyDataSetChanged();												
						System.out.println("lv.setAdapter(adapte)");
					}
				}
			});
		}
	}
	/**
	 * Folders come first by name, then files by the text after their last dot. Collections.sort is
	 * stable, so files with the same extension keep their listing order, e.g.
	 * "b.txt","a.pdf","c.pdf" become a.pdf, c.pdf, b.txt.
	 */
	private void sortByFile(){
		Collections.sort(folders, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(files, new Comparator<String>(){
			public int compare(String first, String second){
				String ext_a =GetFileExt(first);
				String ext_b =GetFileExt(second);
				return ext_a.compareToIgnoreCase(ext_b);
			}
		});
		items.addAll(folders);
		items.addAll(files);
		if(checkNumberOfItems(items)){
			System.out.println("sort by file");
			setListFileType();
			handle.post(new Runnable() {
				public void run() {
					if (TopActivity.fragmentType.equalsIgnoreCase("card")){
						adapte=new LazyAdapter(getActivity(),items,host+path.get(path.size()-1),path.size(),"Card",listFileType);
						lv.setAdapter(adapte);							
						adapte.notifyDataSetChanged();												
						System.out.println("lv.setAdapter(adapte)");
					}
				}
			});
		}
	}
	/**
	 * Sorts the name</>date pairs by the date text, oldest first, with folders and files mixed,
	 * then strips the suffix to rebuild items. lastIndexOf splits at the final marker, so a name
	 * that itself contains "</>" stays whole.
	 */
	private void sortByLastModified(){
		Collections.sort(listmodifieddate, new Comparator<String>(){
			public int compare(String first, String second){
				String sub_a,sub_b;
				try{
					sub_a = first.substring(first.lastIndexOf("</>") + 3,first.length());					
					sub_b = second.substring(second.lastIndexOf("</>") + 3,second.length());
				}catch(Exception e){
					sub_a = first;
					sub_b = second;					
				}
				return sub_a.compareToIgnoreCase(sub_b);
			}
		});
		System.out.println("sort by lasmodified");
		items.removeAll(items);
		for(int i = 0; i < listmodifieddate.size(); i++){
			String sortedname = listmodifieddate.get(i).substring(0,listmodifieddate.get(i).lastIndexOf("</>"));
			items.add(sortedname);
		}
		if(checkNumberOfItems(items)){
			System.out.println("sort by lasmodified");
			setListFileType();
			handle.post(new Runnable() {
				public void run() {
					if (TopActivity.fragmentType.equalsIgnoreCase("card")){
						adapte=new LazyAdapter(getActivity(),items,host+path.get(path.size()-1),path.size(),"Card",listFileType);
						lv.setAdapter(adapte);							
						adapte.notifyDataSetChanged();												
						System.out.println("lv.setAdapter(adapte)");
					}
				}
			});
		}		
	}
	public String GetFileExt(String FileName)
	{
		// For a name without a dot, lastIndexOf gives -1, so the whole name is returned.
		return FileName.substring(FileName.lastIndexOf(".")+1,FileName.length());
	}

	/**
	 * These per-kind lists go to the viewers as their browse lists, so they are kept in name
	 * order.
	 */
	private void sortFileLists(){
		Collections.sort(listaudio, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(listvideo, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(listphoto, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(listfiles, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(listunsupported, new Comparator<String>(){
			public int compare(String first, String second){
				return first.compareToIgnoreCase(second);
			}
		});
	} 
	/**
	 * The worker-built lists are cleared at once, but items and listFileType, which the adapter
	 * reads, are cleared on the UI thread along with the swap to an empty adapter.
	 */
	private void removeItems(){
		count_folders = 0;
		files.removeAll(files);
		folders.removeAll(folders);
		contenttypes.removeAll(contenttypes);
		listmodifieddate.removeAll(listmodifieddate);
		listaudio.removeAll(listaudio);
		listfiles.removeAll(listfiles);
		listvideo.removeAll(listvideo);
		listphoto.removeAll(listphoto);
		listunsupported.removeAll(listunsupported);

		handle.post(new Runnable() {
			public void run() {  
				items.removeAll(items);
				listFileType.removeAll(listFileType);
				adapte=new LazyAdapter(getActivity(),new ArrayList<String>(),null,path.size(),"",listFileType);
				lv.setAdapter(adapte);
				adapte.notifyDataSetChanged();
				System.out.println("lv.setAdapter(adapte)");
			}
		});
	}
	//start setActivity() that select file extension
	/*if found match file extension set activity
	 * else call downloadAndOpenAppFunction(position) for open application
	 */
	public void SetActivity(String selectedItem,String folderpath,int position) {
		int lastIndexoOfDot;
		String extName = "";
		try {
			lastIndexoOfDot = selectedItem.lastIndexOf(".");
			if (lastIndexoOfDot != -1) {
				extName = selectedItem.substring(lastIndexoOfDot)
						.toLowerCase();
			}
		} catch (IndexOutOfBoundsException e) {

		}
		if(extName.equals("")){
			unsupported_dialog.show();
		}else if((videoExt+".").contains(extName+".")){
			ViewPlaybackActivity.pauseMediaPlayer();
			Intent inte = new Intent(getActivity(),ViewVideoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("fragmentType", "Card");
			inte.putExtra("name", selectedItem);
			inte.putExtra("isFromTopView", true);
			inte.putStringArrayListExtra("listfiles",listvideo);
			startActivity(inte);				
		}else if ((musicExt+".").contains(extName+"."))
		{
			Intent inte = new Intent(getActivity(),ViewPlaybackActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Card");
			inte.putStringArrayListExtra("listfiles",listaudio);
			startActivity(inte);
		}
		else if((imageExt+".").contains(extName+"."))
		{
			Intent inte = new Intent(getActivity(),ViewPhotoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Card");
			inte.putStringArrayListExtra("listfiles",listphoto);
			startActivity(inte);
		}else
		{
			downloadAndOpenAppFunction(position);
		}
	}
	//start openAppFunction()
	private void openAppFunction(String filePath) {
		final File file = new File(filePath);
		final Uri selectedUri = Uri.fromFile(file); 
		String fileExtension
		= MimeTypeMap.getFileExtensionFromUrl(selectedUri.toString());					
		if(fileExtension.equals("")){
			fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
		}
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
		System.out.println("fileExtension="+fileExtension);
		System.out.println("mimeType="+mimeType);
		handle.post(new Runnable() {
			@Override
			public void run() {   
				//open application
				if(mimeType==null){
					unsupported_dialog.show();
				}else{
					Intent i = new Intent(); 
					i.setAction(android.content.Intent.ACTION_VIEW); 
					i.setDataAndType(selectedUri, mimeType);
					try{
						startActivity(i);
						waiting.cancel();
					}catch(Exception e){
						System.out.println("Can't open file");
						//show dialog can't open file
						unsupported_dialog.show();
					}							
				}							
			}  
		});
		//end openAppFunction() 
	}
	@Override
	public void onPause(){   
		// Stops the adapter's thumbnail threads so they do not keep loading while the fragment is
		// hidden.
		if(adapte != null)adapte.thumbnailsLoader.stopThreads = true;
		Utilities.clearCache(adapte);
		super.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		//remove event monitoring action bar
		getActivity().unregisterReceiver(broadcastSortingReceiver);
		getActivity().unregisterReceiver(broadcastPressingReceiver);
		getActivity().unregisterReceiver(broadcastAddressbarReceiver);
	}

	/**
	 * Returns false without an alert when no card was found. At the root (path size 1) an empty
	 * list shows the "no data" alert and returns false, so the adapter is not rebuilt. In
	 * subfolders an empty list still returns true.
	 */
	private boolean checkNumberOfItems(ArrayList<String> items){
		boolean isContinue = false;
		if(isInserted){
			if(items.size()<1&&path.size()==1){
				CustomAlertDialogBuilder alert=new CustomAlertDialogBuilder(TopActivity.context);
				alert.setMessage(R.string.no_data_in_the_memory_card);	
				alert.setNegativeButton("OK", new  DialogInterface.OnClickListener() {	  
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});		   //Show warning
				alert.show();
			}else isContinue = true;
		}
		return isContinue;
	}
}
