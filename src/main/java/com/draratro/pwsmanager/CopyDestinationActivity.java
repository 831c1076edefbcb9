/*
 * Lets the user browse a destination location (phone storage, memory card or usb device) and copy
 * the items chosen in a source location into the folder on screen, then optionally delete the
 * sources. Phone folders are listed with java.io.File, and card and usb folders through
 * Utilities.findMethod responses. In both cases a worker thread calls removeItems, passes each
 * entry to addToListItems and posts sortByAtoZ, which rebuilds items and the adapter on the main
 * thread. The path and addressList fields act as parallel stacks for the current folder and its
 * title: a folder tap pushes onto them and the '...' row pops them. Copying runs on a worker
 * thread through copyAction and then deleteAction, and checkConnection and stopThreadFlag can end
 * it early; on KitKat and later, a root storage that is not writable sends a single file through
 * the document picker and onActivityResult instead.
 */
package com.draratro.pwsmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.Item;
import com.draratro.pwsmanager.utils.StorageOptions;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

/**
 * Gets its settings from the launching intent's extras. It finishes with RESULT_OK once a result
 * dialog is dismissed or deleting is stopped, and with RESULT_CANCELED when the copy is cancelled.
 */
public class CopyDestinationActivity extends SherlockActivity implements View.OnClickListener{
	
	/**
	 * Mode value passed to every FileItemAdapter this activity builds.
	 */
	public static int COPYDESTINATION=1;	
	
	/**
	 * Stack of destination resource paths whose last element is the folder on screen. onCreate
	 * sets its root from fragmentTypeTo: Utilities.CARD_BASE, Utilities.USB_BASE or "" for the
	 * phone. Card and usb entries hold URL-encoded names.
	 */
	ArrayList<String> path;
	/**
	 * items is what the list view shows: folders first, then files, both filled by addToListItems
	 * and merged by sortByAtoZ.
	 */
	ArrayList<Item> items,folders,files;
	
	FileItemAdapter adapte;
	ListView lv;
	Dialog waiting,myProgress,deleting_dialog;
	/**
	 * count_folders is the number of entries in folders, including the '...' row, so a tapped list
	 * position below it is a folder. copyIndex is the selection index being copied.
	 */
	int copyIndex,count_folders=0,progress;
	
	/**
	 * Path of the folder being entered or relisted. onActivityResult also reads it to get the free
	 * space at the chosen storage.
	 */
	String resourcePath="";
	MultiStatusResponse currResponse;
	/**
	 * Decoded href of the first listing response. Its length is cut from the front of every later
	 * href to get the child's name.
	 */
	String firstitem="";
	/**
	 * deleteSource comes from the "deletesource" extra, which defaults to false, and decides
	 * whether deleteAction removes the copied sources.
	 */
	boolean deleteSrouce,deleteSource;
	/**
	 * Each holds "phone", "card" or "usb", or "" when the extra is missing. Most checks ignore
	 * case, but initCopyProgressDialog, copyAction and deleteAction compare fragmentTypeFrom with
	 * the exact "Phone".
	 */
	String fragmentTypeFrom,fragmentTypeTo;
	String separated_str;
	/**
	 * Created while the activity is constructed, so runnables posted here run on the main thread.
	 * Worker threads use it for every view update.
	 */
	Handler handle = new Handler();
	Handler progressHandler=new Handler();
	/**
	 * Runs parallel to items: one type string per entry, in the same order, rebuilt by
	 * setListFileType.
	 */
	ArrayList<String> listFileType;
	TextView txtCount,txtfilename,txtPercent;
	AlertDialog.Builder dlCompletedCopy,dlFailCopy,dlNotEnoughSpace,dlReadOnly;
	/**
	 * Names of the items chosen in the source folder. Each copy and delete loop walks them in
	 * order.
	 */
	ArrayList<String> selectedItems;
	String folderPath;

	
	/**
	 * Extension lists are single strings that setFileType searches with contains, so every entry
	 * keeps its leading dot.
	 */
	String imageExt=".gif.jpg.png.bmp.webp.jpeg";
	String musicExt=".mp3.aac.wav.m4a";
	String videoExt=".mp4.3gp";
	String suportExt=".txt.doc.docx.ppt.pptx.xls.xlsx.pdf.xml.apk.zip.html.key.numbers.pages.rtf";
	ProgressBar progressCount,progressPercent;	
	
	/**
	 * Title text built by setAddress from addressList.
	 */
	String tempRoot="";
	/**
	 * One title label per level of path. The first entry is the root label ("PWS_card", "PWS_usb",
	 * or the tablet or smartphone string).
	 */
	ArrayList<String> addressList;
	CustomAlertDialogBuilder alertDialog;
	
	/**
	 * Used only when neither side is the phone, to run CheckConnectionTask during the copy.
	 */
	Timer checkConnectionTimer;	
	TimerTask checkConnectionTask;	
	
	//! Add header title by tab and button back
	TextView txtTitle;
	
	/**
	 * Touches a view, so callers on worker threads reach it through a posted runnable.
	 */
	private void setTitleText(String newTitle)
	{
		txtTitle.setText(newTitle);
	}
	/**
	 * Joins addressList with '/'. Before each append, the tablet or smartphone label in the text
	 * built so far is replaced by Utilities.SDDIR. Example: [smartphone label, "DCIM", "Camera"]
	 * with SDDIR "/mnt/sdcard" gives "/mnt/sdcard/DCIM/Camera". When SDDIR is "", the text becomes
	 * empty after the replace, so the next name starts it without a leading '/'. A single entry is
	 * shown unchanged.
	 */
	private void setAddress(){
		tempRoot=addressList.get(0);
		
		for(int i=1;i<addressList.size();i++){
			if(tempRoot.contains(getString(R.string.tablet))){
				tempRoot=tempRoot.replace(getString(R.string.tablet), Utilities.SDDIR);
			}
			if(tempRoot.contains(getString(R.string.smartphone))){
				tempRoot=tempRoot.replace(getString(R.string.smartphone), Utilities.SDDIR);
			}
			tempRoot=tempRoot.equals("")?addressList.get(i):tempRoot+"/"+addressList.get(i);
		}
		// setAddress is called from listing threads, so the title is set on the main thread.
		handle.post(new Runnable() {
			
			@Override
			public void run() {
				setTitleText(tempRoot);
			}
		});		
	}
	
	/**
	 * Builds a new progress dialog each time it is called (onCreate, onActivityResult and
	 * startCopyThread), so counts and bars start from zero. The percent bar shows only when one
	 * side is the phone.
	 */
	private void initCopyProgressDialog() {
		myProgress = new Dialog(CopyDestinationActivity.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_copy);
		progressCount=(ProgressBar) myProgress.findViewById(R.id.progressbar_count);
		// The count bar's range is the number of selected items; copy loops set its progress to
		// copyIndex.
		progressCount.setMax(selectedItems.size());
		txtPercent=(TextView) myProgress.findViewById(R.id.txtpercent);
		progressPercent=(ProgressBar) myProgress.findViewById(R.id.progressbar_percent);
		progressPercent.setMax(100);
		txtfilename=(TextView) myProgress.findViewById(R.id.txtcopytitle);
		txtCount=(TextView) myProgress.findViewById(R.id.txtcountfile);
		txtCount.setText("0/"+String.valueOf(selectedItems.size()));
		myProgress.setCancelable(false);
		// Cancel sets stopThreadFlag through onClick and finishes the activity.
		myProgress.findViewById(R.id.cancel_copy).setOnClickListener(this);
		if(fragmentTypeTo.equalsIgnoreCase("phone")||fragmentTypeFrom.equals("Phone")){
			progressPercent.setVisibility(ProgressBar.VISIBLE);
			txtPercent.setVisibility(TextView.VISIBLE);
		}else{
			progressPercent.setVisibility(ProgressBar.GONE);
			txtPercent.setVisibility(TextView.GONE);						
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//! Check out expired
		TopActivity.context = this;
		// TopActivity.context is set first, before Device.checkOutOfDate runs.
		Device.checkOutOfDate();
		
		// Phones stay in portrait; tablets may rotate.
		if(!Utilities.isTablet(CopyDestinationActivity.this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}			
		
		setContentView(R.layout.copy_destination);
		
		//! Set title by tab and button back
		ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        // allow customize view
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayShowTitleEnabled(false);
        // inflate view from xml
        txtTitle = (TextView) getLayoutInflater().inflate(R.layout.actionbar_title, null);
        actionbar.setCustomView(txtTitle);
		
		// The extras must exist. The two type strings fall back to "" so the many equalsIgnoreCase
		// calls below cannot hit null. selectedItems and folderpath have no fallback.
		Bundle bundel=getIntent().getExtras();
		fragmentTypeTo=bundel.getString("fragmentTypeTo")!=null?bundel.getString("fragmentTypeTo"):"";
		fragmentTypeFrom=bundel.getString("fragmentTypeFrom")!=null?bundel.getString("fragmentTypeFrom"):"";
		deleteSource=bundel.getBoolean("deletesource", false);
		selectedItems=bundel.getStringArrayList("selectedItems");
		folderPath = bundel.getString("folderpath");
		
		listFileType=new ArrayList<String>();
		addressList=new ArrayList<String>();
		
		// With exactly one storage, SDDIR is its path and local paths are built under it. With
		// none or several, SDDIR is "", and the phone root lists one "Memory n" entry per storage
		// instead of files.
		StorageOptions.determineStorageOptions();
		if(StorageOptions.count==1)
			Utilities.SDDIR = StorageOptions.paths[0];
		else
			Utilities.SDDIR = "";
		
		System.out.println("deletesource="+deleteSource);
		// Root title label for the destination; setAddress swaps the device label for SDDIR once a
		// deeper level is added.
		if(fragmentTypeTo.equalsIgnoreCase("card")){
			addressList.add("PWS_card");
		}else if(fragmentTypeTo.equalsIgnoreCase("usb")){
			addressList.add("PWS_usb");
		}else{			
			addressList.add(getString(Utilities.isTablet(CopyDestinationActivity.this)?R.string.tablet:R.string.smartphone));
		}
		setAddress();
		
		items=new ArrayList<Item>();
		folders=new ArrayList<Item>();
		files=new ArrayList<Item>();
		path=new ArrayList<String>();
		// Root of the path stack. For any other fragmentTypeTo, path stays empty.
		if(fragmentTypeTo.equalsIgnoreCase("card"))
			path.add(Utilities.CARD_BASE);
		else if(fragmentTypeTo.equalsIgnoreCase("usb"))
			path.add(Utilities.USB_BASE);		
		else if(fragmentTypeTo.equalsIgnoreCase("phone"))
			path.add("");		
		
		
		lv=(ListView)findViewById(R.id.list_file_des);		
		lv.setCacheColorHint(Color.TRANSPARENT);		
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(1);			
		
		// Non-cancelable wait dialog. Every listing thread closes it from the runnable it posts
		// after sortByAtoZ.
		waiting=new Dialog(this);
		waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waiting.setContentView(R.layout.dialog_waiting);
		waiting.setCancelable(false);
		
		initCopyProgressDialog();
		
		// All four result dialogs lead to directToDestinationFolder from OK, which sets RESULT_OK
		// and finishes.
		dlCompletedCopy=new AlertDialog.Builder(this);
		dlCompletedCopy.setMessage(getString(R.string.done)).setCancelable(false).setNegativeButton("OK",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						directToDestinationFolder();
					}
			});		
		
		dlFailCopy=new AlertDialog.Builder(this);
		dlFailCopy.setMessage(getString(R.string.failed_to_copy)).setCancelable(false).setNegativeButton("OK",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						directToDestinationFolder();
					}
			});		
		
		dlNotEnoughSpace=new AlertDialog.Builder(this);
		dlNotEnoughSpace.setMessage(R.string.there_is_not_enough_free_space_in_the_copy_destination).setCancelable(false).setNegativeButton("OK",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						directToDestinationFolder();
					}
			});			
		
		dlReadOnly=new AlertDialog.Builder(this);
		dlReadOnly.setMessage(R.string.device_is_read_only).setCancelable(false).setNegativeButton("OK",
			new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						directToDestinationFolder();
					}
			});			
		
		//Dialog deleting 
		deleting_dialog=new Dialog(this);
		deleting_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		deleting_dialog.setContentView(R.layout.dialog_deleting);
		progress_del= (ProgressBar)deleting_dialog.findViewById(R.id.progressbar_copy);
		progress_del.setMax(selectedItems.size());
		txtCountFile_del=(TextView) deleting_dialog.findViewById(R.id.txtcountfile);
		txtCountFile_del.setText("0/"+selectedItems.size());
		txtFileName_del=(TextView) deleting_dialog.findViewById(R.id.txtdeletetitle);
		deleting_dialog.setCancelable(false);
		deleting_dialog.findViewById(R.id.cancel_deleting).setOnClickListener(this);
				
		findViewById(R.id.copy_back).setOnClickListener(this);	
		findViewById(R.id.copy_ok).setOnClickListener(this);
		
		// If the card or usb destination is unavailable, an alert is shown. Otherwise position 0
		// below the root goes up one level and positions under count_folders open that folder;
		// taps on files do nothing. The phone and card/usb branches differ only in how a folder is
		// listed.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				if((fragmentTypeTo.equalsIgnoreCase("card")&&!Utilities.isSdAvailable())
				||(fragmentTypeTo.equalsIgnoreCase("usb")&&!Utilities.isUsbAvailable())){
					alertDialog = new CustomAlertDialogBuilder(CopyDestinationActivity.this);			
					alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();
				}else{
					if(!(fragmentTypeTo.equalsIgnoreCase("card")||fragmentTypeTo.equalsIgnoreCase("usb"))){
						// sortByAtoZ puts the '...' row at position 0 only when path has more than
						// one entry, which is why both conditions are needed.
						if(position==0&&path.size()>1 ){
							waiting.show();
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Pops the path and title stacks before listing, so the
									// listing and the title show the parent folder.
									path.remove(path.size()-1);
									addressList.remove(addressList.size()-1);
									setAddress();

									ArrayList<Item> files = new ArrayList<Item>();
									// Back at the root with several storages, each storage becomes
									// a "Memory n" item whose path is its absolute storage path,
									// instead of listing files.
									if (StorageOptions.count > 1 && path.size() == 1) {
										for (int i = 0; i < StorageOptions.count; i++) {
											String label = getString(R.string.memory) + " " + (i + 1);
											Item item = new Item(label, StorageOptions.paths[i]);
											files.add(item);
										}
									} else {
										File file = new File(Utilities.SDDIR + "/" + path.get(path.size() - 1));
										// Utilities.getItemList builds Items that keep their File,
										// which the loop reads for isDirectory.
										files = Utilities.getItemList(file.listFiles());
									}
									
									// Clears folders and files now and posts the clear of items.
									// That runnable is queued before the sortByAtoZ runnable
									// below, so the main thread empties items before refilling it.
									removeItems();
									for(int i=0;i<files.size();i++){
										// The directory flag becomes the string "true" or "false";
										// addToListItems counts "true" as a folder.
										Boolean isDirectory = files.get(i).getFile().isDirectory();

										long lastmodified_long = files.get(i).getFile().lastModified();

										// The formatted date is only printed to the log.
										Calendar calendar = Calendar.getInstance();
										calendar.setTimeInMillis(lastmodified_long);
										String lastmodified = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar);
										System.out.println(lastmodified);

										String Name = files.get(i).getName();
										// Decode URL-encoded name
										if(!fragmentTypeTo.equalsIgnoreCase("phone")){
											try{
												URLDecoder.decode(Name, "UTF-8");
											}catch(IOException e){
												Log.d("Mylog","DavException=" + e);
											}
										}
										
										// Passes the Item from getItemList, which still carries
										// its File, rather than a new name-only Item.
										addToListItems(files.get(i), String.valueOf(isDirectory));
									}
									handle.post(new Runnable() {
										
										@Override
										public void run() {
											sortByAtoZ();
											waiting.cancel();
										}
									});

								}
							}).start();
						}else if(position<count_folders){
							waiting.show();
							new Thread(new Runnable() {
								@SuppressLint("InlinedApi")
								@Override
								public void run() {
									try {
										// Builds the child path from the current path and the
										// tapped folder entry. Any '+' in the result becomes
										// "%20".
										resourcePath=path.get(path.size()-1);
										resourcePath=resourcePath+"/"+folders.get(position);
										resourcePath=resourcePath.replace("+","%20");
										
										// At the root on KitKat and later, a storage that direct
										// file access cannot write to is not opened. The copy goes
										// through the Storage Access Framework instead, and only
										// one file can go that way.
										if(path.size()==1 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
											if(!Utilities.checkStorageIsWritableForKitKat(resourcePath)){
												waiting.cancel();
												boolean showAlert=false;
												// The alert appears when several items are selected,
												// or when the only selected name contains the marker
												// suffix the copy loops strip.
												// ACTION_CREATE_DOCUMENT creates one document named
												// after selectedItems.get(0).
												if(selectedItems.size()!=1)
													showAlert=true;
												else{
													if(selectedItems.get(0).contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
														showAlert=true;
													else
														showAlert=false;
												}
												if(showAlert){
													//! Folder is not allow to select 1 and multi files
													handle.post(new Runnable(){
														@Override
														public void run(){
															CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(CopyDestinationActivity.this);
															alertDialogBuilder.setTitle(R.string.copy);
															alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
															alertDialogBuilder.setMessage(R.string.storage_not_accept_multi_files);
															alertDialogBuilder.setPositiveButton(R.string.ok, null);
															alertDialogBuilder.setCancelable(false);
															alertDialogBuilder.show();
														}
													});
													// Leaves run without pushing path, so the listing
													// stays at the root.
													return;
												}
												
												//! Turn off flag Note Storage Access Framework in preference if user change setting
												final SharedPreferences sharedPreferences = getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
												boolean showNoteSAF=sharedPreferences.getBoolean("Note_Storage_Access_Framework", true);
												if(showNoteSAF){
													handle.post(new Runnable(){
														@Override
														public void run(){
															final CheckBox checkBox=new CheckBox(CopyDestinationActivity.this);
															checkBox.setText(R.string.dont_show_again);
															
															LinearLayout linearlayout=new LinearLayout(CopyDestinationActivity.this);
															linearlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
															linearlayout.addView(checkBox);
															
															CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(CopyDestinationActivity.this);
															alertDialogBuilder.setView(linearlayout);
															alertDialogBuilder.setTitle(R.string.note);
															alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
															alertDialogBuilder.setMessage(R.string.note_saf_for_kitkat);
															alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
																@Override
																public void onClick(DialogInterface dialog, int which){
																	dialog.cancel();
																	
																	SharedPreferences.Editor editor = sharedPreferences.edit();
																	editor.putBoolean("Note_Storage_Access_Framework", !checkBox.isChecked());
																	editor.commit();
																	
																	String fileExtension=selectedItems.get(0).substring(selectedItems.get(0).lastIndexOf(".")+1, selectedItems.get(0).length()).toLowerCase();
																	String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
																	
																	// Use Storage Access Framework on KitKat
																	Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
																	intent.addCategory(Intent.CATEGORY_OPENABLE);
																	if(type!=null){
																		intent.setType(type);
																	}else{
																		intent.setType("*/*");
																	}
																	intent.putExtra(Intent.EXTRA_TITLE, selectedItems.get(0));
																	// The picker's answer comes back in onActivityResult
																	// under request code 200.
																	startActivityForResult(intent, ACTIVITY_RESULT_FOR_COPY_FILE);	
																}
															});
															alertDialogBuilder.setCancelable(false);
															alertDialogBuilder.show();															
														}
													});
												}else{
													String fileExtension=selectedItems.get(0).substring(selectedItems.get(0).lastIndexOf(".")+1, selectedItems.get(0).length()).toLowerCase();
													String type=MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
													
													// Use Storage Access Framework on KitKat
													Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
													intent.addCategory(Intent.CATEGORY_OPENABLE);
													if(type!=null){
														intent.setType(type);
													}else{
														intent.setType("*/*");
													}
													intent.putExtra(Intent.EXTRA_TITLE, selectedItems.get(0));
													startActivityForResult(intent, ACTIVITY_RESULT_FOR_COPY_FILE);													
												}
												// The picker branch also returns here without
												// changing path.
												return;
											}
										}
										
										// Push the new level only after the KitKat check, so path
										// and addressList change together.
										path.add(resourcePath);
										addressList.add(folders.get(position).getName());
										setAddress();

																	
										System.out.println(resourcePath);
										
										// listFiles returns null for a folder that cannot be read;
										// the null check leaves the list empty in that case.
										File file = new File(Utilities.SDDIR + "/" + path.get(path.size() - 1));
										File[] files = file.listFiles();										
										removeItems();
										if (files != null && files.length != 0) {
											for (int i = 0; i < files.length; i++) {
												System.out.println("for++");
												Boolean isDirectory = files[i].isDirectory();
												String Name = files[i].getName();
												// Decode URL-encoded name
												if(!fragmentTypeTo.equalsIgnoreCase("phone")){
													try {
														Name = URLDecoder.decode(Name, "UTF-8");
													} catch (IOException e) {
														e.printStackTrace();
													}
												}
												// Here each entry is a name-only Item built from the
												// file's name.
												addToListItems(new Item(Name), String.valueOf(isDirectory));
											}
										}
										handle.post(new Runnable() {
											
											@Override
											public void run() {
												sortByAtoZ();
												waiting.cancel();
											}
										});
									} catch (Exception e) {
										e.printStackTrace();
									}													
								}
							}).start();
						}
					}else{
						if(position==0&&path.size()>1 ){
							waiting.show();
							new Thread(new Runnable() {

								@Override
								public void run() {
									path.remove(path.size()-1);
									addressList.remove(addressList.size()-1);
									setAddress();
									
									// Lists the parent through the WebDAV helper. The first
									// response's href is kept as firstitem and not listed; each
									// later href minus that prefix is a child name.
									MultiStatusResponse [] responses = Utilities.findMethod(Utilities.baseURI+path.get(path.size()-1));                            
									removeItems();
									
									for(int i=0;i<responses.length;i++){
										String mContentType;
										currResponse=responses[i];

										// Properties are read under the first status code of each
										// response. getContentType returns "" when the type is
										// missing, and such entries go to files.
										int status = currResponse.getStatus()[0].getStatusCode();
										DavPropertySet propSet = currResponse.getProperties(status);

										mContentType = getContentType(propSet);                    	

										String href= currResponse.getHref();
										// Decode URL-encoded name
										try {
											href = URLDecoder.decode(href, "UTF-8");
										} catch (IOException e) {
											Log.d("Mylog","DavException=" + e);
										}

										if(i==0){
											firstitem= href;                    	                             	                            
										}else{                        	
											// Example: firstitem "/dav/Music/" and href
											// "/dav/Music/Live/" give "Live/", whose trailing '/'
											// addToListItems removes.
											String name= href.substring(firstitem.length(),href.length());

											Item item=new Item(name);

											addToListItems(item, mContentType);

										}
									}
									handle.post(new Runnable() {
										
										@Override
										public void run() {
											sortByAtoZ();
											waiting.cancel();
										}
									});
								}
							}).start();
						}else if(position<count_folders){
							waiting.show();
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										resourcePath=path.get(path.size()-1);
										// Encodes the tapped folder name, then turns '+' into
										// "%20": "My Music" becomes "My+Music", then "My%20Music".
										// path keeps the encoded form, and addressList gets the
										// plain name for the title.
										resourcePath=resourcePath+"/"+URLEncoder.encode(folders.get(position).getName(),"UTF-8");
										resourcePath=resourcePath.replace("+","%20");
										
										System.out.println(resourcePath);

										MultiStatusResponse [] responses = Utilities.findMethod(Utilities.baseURI+resourcePath);                            

										// Pushed only after findMethod has returned. If an
										// encoding or decoding IOException is thrown first, the
										// stacks keep their previous state.
										path.add(resourcePath);
										addressList.add(folders.get(position).getName());
										setAddress();

										removeItems();
										for(int i=0;i<responses.length;i++){
											String mContentType;
											currResponse=responses[i];

											int status = currResponse.getStatus()[0].getStatusCode();
											DavPropertySet propSet = currResponse.getProperties(status);

											mContentType = getContentType(propSet);                    	

											String href = URLDecoder.decode(currResponse.getHref(),"UTF-8");

											if(i==0){
												firstitem= href;   		                        		
											}else{
                        	                    String name= href.substring(firstitem.length(),href.length());
												Item item=new Item(name);

												addToListItems(item, mContentType);
												
											}
										}
										handle.post(new Runnable() {
											
											@Override
											public void run() {
												sortByAtoZ();
												waiting.cancel();
											}
										});
									} catch (IOException e) {
										Log.d("Mylog","DavException=" + e);
									}									
								}
							}).start();

						}
					}					
				}
			}
		});
	}
	
	/**
	 * Request code that links the ACTION_CREATE_DOCUMENT intent to onActivityResult.
	 */
	final int ACTIVITY_RESULT_FOR_COPY_FILE=200;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_FOR_COPY_FILE && data!=null) {						
			initCopyProgressDialog();
			myProgress.show();
			new Thread(new Runnable(){
				@Override
				public void run(){
					// Clears both stop flags so an earlier cancel or lost connection does not end
					// this copy.
					stopThreadFlag=false;
					Utilities.stopThreadFlag=false;
					progressCount.setMax(selectedItems.size());
					if(checkConnection(fragmentTypeFrom,fragmentTypeTo)){
						// Only one file is copied on this route: the selection at index copyIndex.
						final String fileName = selectedItems.get(copyIndex);
						handle.post(new Runnable(){
							public void run(){
								txtfilename.setText(getString(R.string.copying) + " " + fileName);
								txtCount.setText(copyIndex+"/"+selectedItems.size());
								progressCount.setProgress(copyIndex);
							}
						});
						String tmpStr;

						// Collapses "//" so the free space is read from a usable local path, and
						// passes it to the download.
						tmpStr=resourcePath.replace("//", "/");
						File file=new File(tmpStr);
						
						int result = Utilities.downloadWithProcessAndCheck(CopyDestinationActivity.this, URLDecoder.decode(folderPath), data.getData(), fileName, txtfilename, txtPercent, progressPercent, handle,file.getFreeSpace());
						
						//! Scan copied file/folder
						String relativePath=data.getData().getPath();
						relativePath=relativePath.substring(data.getData().getPath().indexOf(":")+1,relativePath.length());
						ArrayList<String> arrPath = new ArrayList<String>();
						arrPath.add(data.getDataString());
						if("com.android.externalstorage.documents".equals(data.getData().getAuthority())){
							// Empties arrPath so only the resolved file paths are scanned.
							arrPath.removeAll(arrPath);
							for(String path:StorageOptions.paths){
								if(new File(path+"/"+relativePath).exists())
									arrPath.add(path+"/"+relativePath);
							}
						}
						for(String path:arrPath){
							MediaScannerConnection.scanFile(CopyDestinationActivity.this, new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {
								public void onScanCompleted(String path, Uri uri) {
								}
							});
						}
						
						myProgress.cancel();
						// Results: 1 means copied, -1 means not enough space, 0 means failed. The
						// failure dialog is skipped when stopThreadFlag was set by a cancel or by
						// checkConnection, and its '#' becomes 1 because this route copies one
						// file.
						if(result==1){
							// deleteAction runs on this worker thread, and the done dialog appears
							// only when it returns true.
							if(deleteAction())
							handle.post(new Runnable(){
								public void run(){
									dlCompletedCopy.show();
								}
							});
						}else if(result==-1){
							handle.post(new Runnable(){
								public void run(){
									dlNotEnoughSpace.show();
								}
							});
						}else if(result==0 && !stopThreadFlag){
							handle.post(new Runnable(){
								public void run(){
									dlFailCopy.setMessage(getString(R.string.files_could_not_be_copied).replace("#", "1"));
									dlFailCopy.show();
								}
							});
						}
					}
				}
			}).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if((fragmentTypeTo.equalsIgnoreCase("card")&&!Utilities.isSdAvailable())
				||(fragmentTypeTo.equalsIgnoreCase("usb")&&!Utilities.isUsbAvailable())){
			alertDialog = new CustomAlertDialogBuilder(CopyDestinationActivity.this);			
			alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
			alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alertDialog.show();
		}else{
			// Emptied before the wait dialog appears, so no stale rows remain while the listing
			// thread runs.
			removeItems();
			
			waiting.show();
			if(!(fragmentTypeTo.equalsIgnoreCase("card") || fragmentTypeTo.equalsIgnoreCase("usb"))){
				new Thread(new Runnable() {					
					@Override
					public void run() {
						ArrayList<Item> files = new ArrayList<Item>();
						if (StorageOptions.count > 1 && path.size() == 1) {
							for (int i = 0; i < StorageOptions.count; i++) {
								String label = getString(R.string.memory) + " " + (i + 1);
								Item item = new Item(label, StorageOptions.paths[i]);
								files.add(item);
							}
						} else {
							File file = new File(Utilities.SDDIR + "/" + path.get(path.size() - 1));
							files = Utilities.getItemList(file.listFiles());
						}
						
						System.out.println(Utilities.SDDIR+"/"+path.get(path.size()-1) + ", " + String.valueOf(files.size()));						
						for(int i=0;i<files.size();i++){
							Boolean isDirectory = files.get(i).getFile().isDirectory();

							long lastmodified_long = files.get(i).getFile().lastModified();

							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(lastmodified_long);
							String lastmodified = (String) DateFormat.format("yyyy-MM-dd kk:mm:ss", calendar);
							System.out.println(lastmodified);


							String Name = files.get(i).getFile().getName();

							// Decode URL-encoded name
							if(!fragmentTypeTo.equalsIgnoreCase("phone")){
								try {
									URLDecoder.decode(Name, "UTF-8");
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							
							addToListItems(files.get(i), String.valueOf(isDirectory));
						}		
						
						handle.post(new Runnable() {							
							@Override
							public void run() {
								sortByAtoZ();
								waiting.cancel();
							}
						});
					}
				}).start();
			}else{
				new Thread(new Runnable() {					
					@Override
					public void run() {
						// removeItems already ran before this thread started, so the responses are
						// added straight to the cleared folders and files.
						MultiStatusResponse [] responses = Utilities.findMethod(Utilities.baseURI+path.get(path.size()-1));				
						
						for(int i=0;i<responses.length;i++){
							String mContentType;					
							currResponse=responses[i];
							int status = currResponse.getStatus()[0].getStatusCode();
							DavPropertySet propSet = currResponse.getProperties(status);				
							mContentType = getContentType(propSet);                        	                        	                    
							
							String href = currResponse.getHref();					
							// Decode URL-encoded name
							try {
								href = URLDecoder.decode(href, "UTF-8");
							} catch (IOException e) {
								Log.d("Mylog","DavException=" + e);
							}

							if(i==0){
								firstitem= href;
								System.out.println(firstitem);
							}else{                        	
								String name= href.substring(firstitem.length(),href.length());                           

								Item item=new Item(name);

								addToListItems(item, mContentType);
							}
						}
						handle.post(new Runnable() {							
							@Override
							public void run() {
								sortByAtoZ();
								waiting.cancel();
							}
						});
					}
				}).start();
			}			
		}		
	}
	
	/**
	 * Returns the WebDAV getcontenttype value, or "" when the property is missing, so callers can
	 * compare with equals without a null check.
	 */
	private String getContentType(DavPropertySet propSet){
		DavProperty<?> prop = propSet.get(DavPropertyName.GETCONTENTTYPE);
		    	return prop != null ? (String)prop.getValue() : "";                	                    	            	                    	
	}
	
	/**
	 * Skips any name that starts with '.'; names without a dot or with a later dot are kept.
	 * Example: ".nomedia" is skipped and "a.txt" is kept. A trailing '/' is cut and the entry
	 * becomes a name-only Item. Types "httpd/unix-directory" (WebDAV) and "true" (local directory
	 * flag) go to folders and raise count_folders; everything else goes to files.
	 */
	private void addToListItems(Item item,String mContentType){
		separated_str= item.getName();
		if(separated_str.lastIndexOf(".") == -1 ||
			   		separated_str.indexOf(".") != 0){
			   	if(separated_str.substring(separated_str.length()-1, separated_str.length()).equals("/")){
	                     separated_str=separated_str.substring(0,separated_str.length()-1);                                  
	                     item=new Item(separated_str);
	         }

			if(mContentType.equals("httpd/unix-directory")||mContentType.equals("true")){
   	    	 	folders.add(item);
	    	 	count_folders++;
			}else{
	    	 	files.add(item);            	 		
			 } 		
		}
	}
	
	/**
	 * Rebuilds listFileType in items order. A folder is found by building a name-only Item and
	 * relying on Item's equals to match it in folders.
	 */
	private void setListFileType(){
		listFileType.removeAll(listFileType);
		
		System.out.println("folder="+folders);
		for(int i=0;i<items.size();i++){
			String name=items.get(i).getName();
			Item item=new Item(name);
			if(folders.contains(item)){
				listFileType.add("folder");
			}else{
				setFileType(items.get(i).getName());
			}
		}
	}
	
	/**
	 * Extension is the text from the last dot, lowercased. With no dot, substring(-1) throws, the
	 * catch leaves "", and the type is "unsupport". Example: "Song.MP3" gives ".mp3", found in
	 * musicExt, so "audio". ".zip" is in suportExt but has no own branch, so "support".
	 */
	private void setFileType(String fileName){			
		String fileExt = "";
	    try {
	        fileExt = fileName.substring(fileName.lastIndexOf("."));
	        fileExt = fileExt.toLowerCase();
	        System.out.println("card: "+fileExt);
	    } catch (Exception ex) {
	             
	    }
	    if (fileExt.equals("")) {
	           listFileType.add("unsupport");
	    } else if (imageExt.contains(fileExt)) {
	           listFileType.add("photo");
	    } else if (musicExt.contains(fileExt)) {
	           listFileType.add("audio");
	    } else if (videoExt.contains(fileExt)) {
	           listFileType.add("video");
	    } else if (suportExt.contains(fileExt)) {
	    	if(fileExt.equals(".doc")||fileExt.equals(".docx")){
	    		listFileType.add("doc");    		
	    	}else if(fileExt.equals(".ppt")||fileExt.equals(".pptx")){
	    		listFileType.add("ppt");
	    	}else if(fileExt.equals(".xls")||fileExt.equals(".xlsx")){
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
	    	}else{
		    	listFileType.add("support");	    		
	    	}	        
	    } else{
	           listFileType.add("unsupport");
	    }          
	}
	
	/**
	 * Returns the text after the last dot, e.g. "a.tar.gz" gives "gz". A name without a dot is
	 * returned whole.
	 */
	public String GetFileExt(String FileName) {
        return FileName.substring(
               FileName.lastIndexOf(".") + 1, FileName.length());
	}
	
	/**
	 * Must run on the main thread after removeItems' posted clear. Folders are sorted by label
	 * ignoring case. Files are sorted only by extension, and because Collections.sort is stable,
	 * files with the same extension keep their listing order. Below the root a '...' folder goes
	 * first and counts as a folder. items then gets folders followed by files, and a new adapter
	 * is built.
	 */
	private void sortByAtoZ(){
		Collections.sort(folders,new Comparator<Item>(){
			@Override
			public int compare(Item a, Item b){
				return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});
		
		Collections.sort(files,new Comparator<Item>(){
			@Override
			public int compare(Item a, Item b){
				String ext_a = GetFileExt(a.getLabel());
				String ext_b = GetFileExt(b.getLabel());
				return ext_a.compareToIgnoreCase(ext_b);
			}
		});
		
		if(path.size()>1){
			folders.add(0, new Item("..."));
			count_folders++;
		}
		items.addAll(folders);
		items.addAll(files);		
		
		setListFileType();
		// The phone adapter gets the bare path; card and usb adapters get Utilities.baseURI plus
		// the path, the same choice removeItems makes.
		if(fragmentTypeTo.equalsIgnoreCase("phone")){
			adapte=new FileItemAdapter(CopyDestinationActivity.this, items,listFileType, COPYDESTINATION, false, fragmentTypeTo,path.get(path.size()-1));
	   	}else{
	   		adapte=new FileItemAdapter(CopyDestinationActivity.this, items,listFileType, COPYDESTINATION, false, fragmentTypeTo, Utilities.baseURI+path.get(path.size()-1));
	   	}
		lv.setAdapter(adapte);        									
	}
	
	/**
	 * folders and files are cleared on the calling thread, which is often a worker thread. items
	 * and the adapter are reset on the main thread.
	 */
	private void removeItems(){
		// Reset so the next listing counts its folders from zero before addToListItems raises the
		// count again.
		count_folders=0;	    
	    // folders and files are cleared on the calling thread, before the new entries are added on
	    // that same thread.
	    files.removeAll(files);
	    folders.removeAll(folders);
	    handle.post(new Runnable() {
			
			@Override
			public void run() {
				// The list view reads items, so it changes only on the main thread.
				items.removeAll(items);
				// An empty adapter is set at once so the list shows no rows until sortByAtoZ
				// supplies the new ones.
				if(fragmentTypeTo.equalsIgnoreCase("phone")){
					adapte=new FileItemAdapter(CopyDestinationActivity.this, items,listFileType, COPYDESTINATION, false, fragmentTypeTo,path.get(path.size()-1));
				}else{
					adapte=new FileItemAdapter(CopyDestinationActivity.this, items,listFileType, COPYDESTINATION, false, fragmentTypeTo,Utilities.baseURI+path.get(path.size()-1));				
				}
				lv.setAdapter(adapte);										
			}
	    	
	    });	
	    
	}		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_createfolder, menu);
		return true;
	}
	
	/**
	 * The timer in copyAction fires first with no delay. This flag makes that first tick skip its
	 * check, since copyAction checks before each file anyway.
	 */
	boolean isFirstTime = true;
	/**
	 * Each tick starts a thread that runs checkConnection. On a lost device it sets
	 * stopThreadFlag, and the copy loop stops before its next file.
	 */
	class CheckConnectionTask extends TimerTask{
		@Override
		public void run() {
			System.out.println("CheckConectionTask");
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(!isFirstTime){
						checkConnection(fragmentTypeFrom, fragmentTypeTo);
					}
					isFirstTime = false;
				}
			}).start();
		}
	}
	
	/**
	 * Starts true. copyAction, deleteAction and onActivityResult set it false before their loops.
	 * cancel_copy, cancel_deleting and checkConnection set it true.
	 */
	boolean stopThreadFlag=true;
	/**
	 * Returns false, shows an alert and sets stopThreadFlag (at once, before the copy thread
	 * reads it) when a non-phone side reports -1. The copy and delete loops then stop and the
	 * failure dialog is not shown.
	 * When neither side is the phone, the usb entry is checked before the card entry.
	 */
	private boolean checkConnection(String fragmentTypeFrom, String fragmentTypeTo){
		// -1 is what Device.getFreeSpace returns for a side that is no longer reachable.
		long freeSpace = -1;
		HashMap<String, String> status = null;
		int cardRemovedMessage = R.string.the_memory_card_has_been_removed;
		
		// The alert is built on the calling thread, which is often a worker, and shown only
		// through handle.
		final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CopyDestinationActivity.this);
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		//! Check connection when neither side is the phone
		if (!fragmentTypeTo.equalsIgnoreCase("phone") && !fragmentTypeFrom.equalsIgnoreCase("phone")) {
			// The map holds "usb" and "card" entries; a value of "-1" marks that device as gone.
			status = Device.getFreeSpace();
			if (status.get("usb").equals("-1")) {
				alert.setMessage(R.string.the_connection_to_the_usb_device_has_ended);
				stopThreadFlag = true;
				handle.post(new Runnable() {
					@Override
					public void run() {
						stopThreadFlag = true;
						alert.show();
					}
				});
				return false;
			} else if (status.get("card").equals("-1")) {
				alert.setMessage(R.string.the_memory_card_has_been_removed);
				stopThreadFlag = true;
				handle.post(new Runnable() {
					@Override
					public void run() {
						stopThreadFlag = true;
						alert.show();
					}
				});
				return false;
			}
		} else {
			// The destination is checked before the source. A type other than "card" gets the usb
			// message.
			if (!fragmentTypeTo.equalsIgnoreCase("phone")) {
				freeSpace = Device.getFreeSpace(fragmentTypeTo.toLowerCase());
				if (freeSpace == -1) {
					alert.setMessage(fragmentTypeTo.equalsIgnoreCase("card") ? cardRemovedMessage
							: R.string.the_connection_to_the_usb_device_has_ended);
					stopThreadFlag = true;
					handle.post(new Runnable() {
						@Override
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}

			if (!fragmentTypeFrom.equalsIgnoreCase("phone")) {
				freeSpace = Device.getFreeSpace(fragmentTypeFrom.toLowerCase());
				if (freeSpace == -1) {
					alert.setMessage(fragmentTypeFrom.equalsIgnoreCase("card") ? cardRemovedMessage
							: R.string.the_connection_to_the_usb_device_has_ended);
					stopThreadFlag = true;
					handle.post(new Runnable() {
						@Override
						public void run() {
							stopThreadFlag = true;
							alert.show();
						}
					});
					return false;
				}
			}
		}
		return true;
	}
	
	Thread thread;
	PowerManager.WakeLock wl;
	/**
	 * Copies selectedItems one by one into the folder on screen and returns the first result other
	 * than 1, or 1 when all succeed. copyIndex stays at the failed file. It holds a screen-dim
	 * wake lock that startCopyThread releases. There are three routes: upload from "Phone",
	 * download to the phone, and card/usb to card/usb. A failed connection check returns 0, and an
	 * empty selection also returns 0.
	 */
	private int copyAction(){		
		
		//! Dont turn off when copying or dwl to internal
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Held across the whole copy so the screen does not turn off; startCopyThread releases it
		// after copyAction returns.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");		
		if(wl!=null && !wl.isHeld())
			wl.acquire();
		
		int result = 0;		
		stopThreadFlag = false;
		// copyIndex is a field. The progress runnables read it when they run, and startCopyThread uses it
		// after a failure to count uncopied files: with 5 selected and a failure at copyIndex=2, the
		// message says 3.
		copyIndex = 0;
		// Each progress runnable reads copyIndex when it runs, not when it was posted.
		progressCount.setMax(selectedItems.size());
		if(fragmentTypeFrom.equals("Phone")){					
			System.out.println("Upload");
			while(copyIndex<selectedItems.size()&&!stopThreadFlag){
				if(checkConnection(fragmentTypeFrom, fragmentTypeTo)){
					final String fileName=selectedItems.get(copyIndex);
					
					//! Show filename on txtfilename
					handle.post(new Runnable() {
						@Override
						public void run() {							
							txtfilename.setText(getString(R.string.copying) + " " +fileName);
							txtCount.setText(copyIndex+"/"+selectedItems.size());
							progressCount.setProgress(copyIndex);
						}
					});
									
					// The destination URI is decoded before use, the source is SDDIR plus
					// folderPath, and the names currently listed at the destination are passed
					// along.
					result=Utilities.uploadWithProcess(URLDecoder.decode(Utilities.baseURI+path.get(path.size()-1)), Utilities.SDDIR+folderPath, fileName, fragmentTypeTo, Utilities.getNameItemList(items), txtfilename, txtPercent, progressPercent, handle);
					
					System.out.println("upload result="+result);
					if(result!=1){
						return result;
					}
				}else{
					return 0;
				}
				copyIndex++;
			}
		}else if(fragmentTypeTo.equalsIgnoreCase("phone")){
			while(copyIndex<selectedItems.size()&&!stopThreadFlag){
				if(checkConnection(fragmentTypeFrom, fragmentTypeTo)){
					final String fileName=selectedItems.get(copyIndex);
					
					//! Show filename on txtfilename
					handle.post(new Runnable() {
						@Override
						public void run() {							
							txtfilename.setText(getString(R.string.copying) + " " +fileName);	
							
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders")){
								txtfilename.setText(getString(R.string.copying) + " " +fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders",""));
							}
							
							txtCount.setText(copyIndex+"/"+selectedItems.size());																					
							progressCount.setProgress(copyIndex);
						}
					});
					
					// On KitKat and later, names carrying the marker suffix have it removed before
					// they are shown or copied.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
						result=Utilities.downloadWithProcessAndCheck(URLDecoder.decode(folderPath),Utilities.SDDIR+path.get(path.size()-1), fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders", ""), txtfilename, txtPercent, progressPercent, handle);
					else
						result=Utilities.downloadWithProcessAndCheck(URLDecoder.decode(folderPath),Utilities.SDDIR+path.get(path.size()-1),fileName, txtfilename, txtPercent, progressPercent, handle);					
				}else{
					return 0;
				}
				
				// A failed download ends the loop at once and returns the code, so later files are
				// not tried.
				if(result!=1){
					return result;
				}
				copyIndex++;
			}
		}else{
			System.out.println("Copy");			
			// Check the connection periodically while copying
			checkConnectionTimer=new Timer();
			checkConnectionTask=new CheckConnectionTask();
			// Runs the task at once and then every 60 000 ms. Every exit from this branch cancels
			// the timer so no check outlives the copy.
			checkConnectionTimer.schedule(checkConnectionTask, 0, 60*1000);
			while(copyIndex<selectedItems.size()&&!stopThreadFlag){
				System.out.println("startCopy "+copyIndex);
				if(checkConnection(fragmentTypeFrom, fragmentTypeTo)){
					final String fileName=selectedItems.get(copyIndex);
					System.out.println("copyFile="+fileName);					
					
					//! Show filename on txtfilename		
					handle.post(new Runnable() {
						@Override
						public void run() {
							txtfilename.setText(getString(R.string.copying) + " " + fileName);		
							
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
								txtfilename.setText(getString(R.string.copying) + " " + fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders", ""));							
							txtCount.setText(copyIndex+"/"+selectedItems.size());
							progressCount.setProgress(copyIndex);
						}
					});
					
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
						result=Utilities.copy(URLDecoder.decode(folderPath), URLDecoder.decode(Utilities.baseURI+path.get(path.size()-1)), fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders", ""), fragmentTypeTo, Utilities.getNameItemList(items));
					else
						result=Utilities.copy(URLDecoder.decode(folderPath), URLDecoder.decode(Utilities.baseURI+path.get(path.size()-1)), fileName, fragmentTypeTo, Utilities.getNameItemList(items));
					
					System.out.println("copyResult="+result);
					if(result!=1){
						checkConnectionTimer.cancel();
						return result;
					}
				}else{
					checkConnectionTimer.cancel();
					return 0;
				}
				
				copyIndex++;
			}
			checkConnectionTimer.cancel();
		}				
		return result;
	}
	

	ProgressBar progress_del;
	TextView txtCountFile_del,txtFileName_del;
	
	/**
	 * Runs only when deleteSource is set; otherwise it returns true. If the source is read-only it
	 * shows dlReadOnly and returns false. Otherwise it deletes each selected item after a
	 * one-second pause and returns true only when the loop reached every item. A stop from
	 * cancel_deleting or from a failed check ends it early with false.
	 */
	private boolean deleteAction(){
		if(deleteSource){
			if(!Device.isReadOnly(fragmentTypeFrom)){
				handle.post(new Runnable() {							
					@Override
					public void run() {												
						deleting_dialog.show();
					}
				});
		    	
		    	// Cleared again because copyAction's run may have left it set.
		    	stopThreadFlag=false;
		    	int i;
		    	for(i=0;i<selectedItems.size()&&!stopThreadFlag;i++){
		    		if(checkConnection(fragmentTypeFrom,fragmentTypeTo)){
		    			final String fileName= selectedItems.get(i);
		    			// One-based, so the second of three items shows "2/3" with the bar at 2.
		    			final int index=i+1;
		    			handle.post(new Runnable() {							
							@Override
							public void run() {								
								txtFileName_del.setText(getString(R.string.deleting)+" "+fileName);
								
								if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
									txtFileName_del.setText(getString(R.string.deleting)+" "+fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders",""));
								
								progress_del.setProgress(index);
								txtCountFile_del.setText(index+"/"+selectedItems.size());
							}
						});
		    			
		    			try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
							System.out.println("Sleep error");
						}
		    			
		    			// A "Phone" source is deleted from local storage under SDDIR plus
		    			// folderPath; card and usb sources go through Utilities.delete with the
		    			// decoded folder path.
		    			if(fragmentTypeFrom.equals("Phone")){
							System.out.println(Utilities.SDDIR+folderPath+"/"+fileName);
						
							Utilities.deleteInternalFile(Utilities.SDDIR+folderPath+"/"+fileName);
						}else{
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT && fileName.contains(" .#!^%&$*!:.dummy_PWS_manager_folders"))
								Utilities.delete(URLDecoder.decode(folderPath)+"/"+fileName.replace(" .#!^%&$*!:.dummy_PWS_manager_folders", ""));							
							else
								Utilities.delete(URLDecoder.decode(folderPath)+"/"+fileName);
						}
		    			
		    		}else{
		    		    return false;
		    		}
		    	}
		    	handle.post(new Runnable() {
					
					@Override
					public void run() {
						deleting_dialog.cancel();
					}
				});
		    	// Equals the selection size only when no stop or check failure ended the loop
		    	// early.
		    	return (i==selectedItems.size());
			}else{
				handle.post(new Runnable() {
					
					@Override
					public void run() {
						dlReadOnly.show();
					}
				});
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Builds a fresh progress dialog, runs copyAction and then deleteAction on one worker thread,
	 * and shows one result dialog. The failure count is the number of files not copied: with 5
	 * selected and a failure at copyIndex 2, the message says 3.
	 */
	private void startCopyThread() {
		initCopyProgressDialog();
		myProgress.show();
		new Thread(new Runnable(){
			@Override
			public void run(){
				int result = copyAction();
				// The wake lock was acquired in copyAction, which always runs first on this
				// thread.
				if(wl.isHeld())
					wl.release();
				myProgress.cancel();
				if (result == 1) {
					// The done dialog is skipped while the activity is finishing, since a cancel
					// may already have closed it.
					if (deleteAction() && !isFinishing()) {
						handle.post(new Runnable() {
							public void run() {
								dlCompletedCopy.show();
							}
						});
					}
				} else if (result == -1) {
					handle.post(new Runnable() {
						public void run() {
							dlNotEnoughSpace.show();
						}
					});
				} else if (result == 0 && !stopThreadFlag) {
					handle.post(new Runnable() {
						public void run() {
							dlFailCopy.setMessage(getString(R.string.files_could_not_be_copied).replace("#", String.valueOf(selectedItems.size() - copyIndex)));
							dlFailCopy.show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Handles the back, OK and both cancel buttons; all clicks arrive on the main thread.
	 */
	public void onClick(View v) {
		switch(v.getId()){					
			case R.id.copy_back:{
				finish();
				break;
			}
			case R.id.copy_ok:{
				// Storage is detected again so the multi-storage check uses the current count. At
				// the phone root with several storages no folder is chosen yet, so OK does
				// nothing.
				StorageOptions.determineStorageOptions();
				if(StorageOptions.count > 1 && path.size() == 1 && fragmentTypeTo.equalsIgnoreCase("phone")){
					break;
				}
				// Thumbnail loading is stopped before the copy starts. There is no list yet when the
				// card or usb was missing at resume.
				if(adapte!=null){
				adapte.thumbnailsLoader.stopThreads = true;
				adapte.thumbnailsLoader.stopQueue();
				}

				// The copy starts only when the card or usb destination is still present;
				// otherwise the same alert as in onResume appears.
				if(!(fragmentTypeTo.equalsIgnoreCase("card") && !Utilities.isSdAvailable())
				&&!(fragmentTypeTo.equalsIgnoreCase("usb") && !Utilities.isUsbAvailable())){
					
					startCopyThread();
				}else{
					alertDialog = new CustomAlertDialogBuilder(CopyDestinationActivity.this);
					alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();				
				}
				break;
			}	
			//Copy dialog			
			case R.id.cancel_copy:{
				System.out.println("Cancel copy");
				myProgress.cancel();
				// Both flags are set so this activity's loops and the transfer code in Utilities
				// stop. An upload from the phone is also stopped directly.
				stopThreadFlag=true;
				Utilities.stopThreadFlag=true;
				if (fragmentTypeFrom.equalsIgnoreCase("phone")) {
					Utilities.stopUpload();
				}
				//Return default after cancelling
				setResult(RESULT_CANCELED);
				finish();
				break;
			}			
			case R.id.cancel_deleting:{
				System.out.println("Stop thread");
				// Stops the delete loop before its next item and leaves with RESULT_OK, because
				// the copy itself finished.
				deleting_dialog.cancel();
				stopThreadFlag=true;
				directToDestinationFolder();
				break;
			}		
			default:
				break;
			 }				
		}

	/**
	 * Reports RESULT_OK and closes the screen. The four result dialogs and cancel_deleting use it.
	 */
	private void directToDestinationFolder(){
		System.out.println("directToDestinationFolder");
		setResult(RESULT_OK);
		finish();
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){			
			// Creates a folder inside the one on screen. At the phone root with several storages
			// nothing is created, because no storage is chosen yet.
			case R.id.copy_plus:{
				StorageOptions.determineStorageOptions();
				if(StorageOptions.count > 1 && path.size() == 1 && fragmentTypeTo.equalsIgnoreCase("phone")){
					return false;
				}
				CustomAlertDialogBuilder dlCreateFolder = new CustomAlertDialogBuilder(this);
		        final EditText editText = new EditText(this);
		        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		        dlCreateFolder.setView(editText);
		        dlCreateFolder.setTitle(getString(R.string.create_folder));
		        
		        dlCreateFolder.setPositiveButton("OK", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						// The name is trimmed, so a name of only spaces counts as empty.
						String newFolderName = editText.getText().toString().trim();
						

						if(newFolderName.equals("")){
							CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CopyDestinationActivity.this);							
							alert.setMessage(R.string.please_input_folder_name);

							alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	dialog.cancel();
						        }
						    });
							alert.show();
						}else{
							// Names that Utilities.checkValidName rejects get the illegal-name
							// alert and nothing is created.
							if(!Utilities.checkValidName(newFolderName)){
								CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CopyDestinationActivity.this);
								alert.setMessage(R.string.illigal_name);
								
								alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        	dialog.cancel();
							        }
							    });
								alert.show();								
							}else{
								if(fragmentTypeTo.equalsIgnoreCase("phone")){
									// For the phone, the existence check uses the same SDDIR plus
									// current path that createInternalFolder receives.
									File f=new File(Utilities.SDDIR+path.get(path.size()-1)+"/"+newFolderName);
									if(f.exists()){
										alertDialog=new CustomAlertDialogBuilder(CopyDestinationActivity.this);
										
										alertDialog.setMessage(getResources().getString(R.string.the_folder_name_you_specified_already_exists));

										alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
										alertDialog.show();
										return;									
									}else{
										dialog.cancel();
									}	
								}else{
									//If folder name startwith '#', it will not encode at first time								
									String fullPath;
									// A name starting with '#' is joined to the encoded base with
									// Utilities.encode. Other names are joined in plain form to
									// the decoded base path.
									if(newFolderName.startsWith("#")){
										fullPath=Utilities.baseURI + path.get(path.size()-1)+"/"+Utilities.encode(newFolderName);
									}else{
										fullPath=URLDecoder.decode(Utilities.baseURI + path.get(path.size()-1))+"/"+newFolderName;
									}
									System.out.println("fullPath=" + fullPath);
									// An existing file or folder with that name shows an alert and
									// returns before anything is created.
									if(Utilities.existsFile(fullPath)||Utilities.isDirectory(fullPath)){
										alertDialog=new CustomAlertDialogBuilder(CopyDestinationActivity.this);
										
										alertDialog.setMessage(getResources().getString(R.string.the_folder_name_you_specified_already_exists));

										alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
										alertDialog.show();
										return;									
									}else{
										dialog.cancel();
									}								
								}								
								System.out.println("newFolderName="+newFolderName);
								System.out.println("fragmentTypeFrom="+fragmentTypeFrom);
								System.out.println("fragmentTypeTo="+fragmentTypeTo);
								System.out.println("folderPath="+folderPath);								
								System.out.println("path="+path);								
								if(fragmentTypeTo.equalsIgnoreCase("phone")){
									Utilities.createInternalFolder(Utilities.SDDIR+path.get(path.size() - 1), newFolderName);					    				
			                    }else{
			                    	Utilities.createFolder(Utilities.baseURI+path.get(path.size()-1),newFolderName);		                    			
			                    }
								
								// After creating the folder, the current level is relisted so the
								// new folder appears. Local listings use SDDIR plus the path; card
								// and usb use findMethod.
								if(!(fragmentTypeTo.equalsIgnoreCase("card")||fragmentTypeTo.equalsIgnoreCase("usb"))){								
									waiting.show();								
									new Thread(new Runnable() {
										

										@Override
										public void run() {
											try {
												resourcePath=path.get(path.size()-1);
												System.out.println(resourcePath);							
												File file = new File(Utilities.SDDIR + "/" + path.get(path.size() - 1));
												File[] files = file.listFiles();										
												removeItems();
												// The null test sits in the loop condition, so an
												// unreadable folder gives an empty list.
												for (int i = 0; files != null && i < files.length; i++) {
													System.out.println("for++");
													Boolean isDirectory = files[i].isDirectory();
													String Name = files[i].getName();
													// Decode URL-encoded name
													if(!fragmentTypeTo.equalsIgnoreCase("phone")){
														try {
															Name = URLDecoder.decode(Name, "UTF-8");
														} catch (IOException e) {
															e.printStackTrace();
														}
													}													
													addToListItems(new Item(Name), String.valueOf(isDirectory));
												}			
												handle.post(new Runnable() {		
													@Override
													public void run() {
														sortByAtoZ();
														waiting.cancel();
													}
												});
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									}).start();
								}else{
									waiting.show();								
									new Thread(new Runnable() {							
										@Override
										public void run() {
											try {
												resourcePath=path.get(path.size()-1);
												
												System.out.println(resourcePath);
												
												MultiStatusResponse [] responses = Utilities.findMethod(Utilities.baseURI+resourcePath);				
												
												removeItems();
												
												// The first response is taken as the folder itself
												// and only sets firstitem, as in the other WebDAV
												// listings.
												for(int i=0;i<responses.length;i++){
													String mContentType;					
													currResponse=responses[i];
													int status = currResponse.getStatus()[0].getStatusCode();
													DavPropertySet propSet = currResponse.getProperties(status);				
													mContentType = getContentType(propSet);                        	                        	                    											
													
													String href = URLDecoder.decode(currResponse.getHref(),"UTF-8");
											        
													if(i==0){
														firstitem= href;
													}else{                        	
			                                            String name= href.substring(firstitem.length(),href.length());                                                                             
			                                            Item item=new Item(name);
			                                            addToListItems(item, mContentType);
													}
												}
												handle.post(new Runnable() {		
													@Override
													public void run() {
														sortByAtoZ();
														waiting.cancel();
													}
												});
											}catch(IOException e){
												Log.d("Mylog","DavException=" + e);
											}
										}
									}).start();
								}	
							}
						}												
					}
				});						

		        dlCreateFolder.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});			

		        dlCreateFolder.show();				
			}
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	
	@Override
	protected void onRestart() {
		// Makes this activity TopActivity.context again when it comes back to the front, as
		// onCreate did at start.
		super.onRestart();
		
		//! Set the context is current activity of this class
		TopActivity.context = this;
	}
}
