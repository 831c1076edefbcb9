/*
 * Browses a USB drive served over WebDAV at Utilities.baseURI, one folder at a time, and opens
 * files in viewer activities or in other apps. The path stack `path` names the current folder.
 * Worker threads list that folder; the first response is stored as `firstitem`, and addToLists
 * sorts every later entry into the folder, file and category lists. On the handler, setSortingMode
 * merges those lists into `items` and an index-aligned `listFileType`, then installs a new
 * LazyAdapter. Broadcast receivers for sorting, menu presses and the address bar re-run these
 * steps, and TopActivity.isPressing makes taps be ignored while a listing is in flight.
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

public class FragmentUsb extends SherlockFragment{
	/**
	 * Base URL put in front of every entry of the path stack to form request URLs.
	 */
	String host;
	/**
	 * Response being read in a listing loop; both listing threads write it.
	 */
	MultiStatusResponse currResponse;
	/**
	 * items is the order shown on screen; folders and files split names by kind; listmodifieddate
	 * holds "name</>date" pairs; the five category lists feed the viewer activities; listFileType
	 * holds one tag per entry of items.
	 */
	ArrayList<String> items, folders, files, contenttypes, listmodifieddate, listaudio, listvideo, listphoto, listfiles, listunsupported, listFileType = null;
	/**
	 * One address-bar label per entry of path, sent to the action bar together with it.
	 */
	ArrayList<String> addressList=null;
	public static final String PREFS_NAME = "MyPrefsFile";
	/**
	 * Number of folders in the last listing; it is passed to CdeActivity for copy and delete.
	 */
	int count_folders = 0;
	ListView lv;
	Activity activity;
	LazyAdapter adapte;
	/**
	 * Encoded path of the folder being opened: the top of the stack plus the encoded name that was
	 * tapped.
	 */
	String resourcePath = "";
	/**
	 * Decoded href of the listed folder itself. Child hrefs are cut by its length to get bare
	 * names, and downloads put it in front of the file name.
	 */
	String firstitem = "";
	/**
	 * Both intents are reused, and their extras are overwritten before each send.
	 */
	Intent actionBarIntent = new Intent("com.draratro.pwsmanager.actionbar");
	Intent lowMemoryIntent = new Intent("com.draratro.pwsmanager.lowmemory");
	/**
	 * Bound to the looper of the thread that builds the fragment. Every posted runnable touches
	 * views, so that thread must be the UI thread.
	 */
	Handler handle = new Handler();
	CustomAlertDialogBuilder alertDialog,unsupported_dialog;
	/**
	 * Stack of encoded folder paths relative to host. The last entry is the current folder, and
	 * the size is the depth, which is 1 at the drive root.
	 */
	ArrayList<String> path;
	Dialog waiting;
	String separated_str;
	SharedPreferences settings;
	/**
	 * Cleared by the cancel button of the download dialog; the download loop checks it on every
	 * read.
	 */
	boolean downloadFlag;
	/**
	 * Set by checkUSBStatus; while it is false, checkNumberOfItems rejects every listing.
	 */
	boolean isInserted = true;

	/**
	 * Extensions joined by dots. AddToFileLists and setFileType test them with contains, so ".png"
	 * matches; SetActivity adds a trailing dot to both sides so that only a whole extension
	 * matches.
	 */
	String imageExt = ".gif.jpg.png.bmp.webp.jpeg";
	String musicExt = ".mp3.aac.wav.m4a";
	String videoExt = ".mp4.3gp";
	String suportExt = ".txt.doc.docx.ppt.pptx.xls.xlsx.pdf.xml.apk.zip.html.key.numbers.pages.rtf";

	/**
	 * Runs when the user picks an address-bar entry: it adopts the trimmed address list and path
	 * sent by the activity, then reloads the folder now at the top of the stack. It is ignored
	 * while isPressing is set, so it can't change the stack under a listing in progress.
	 */
	protected BroadcastReceiver broadcastAddressbarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!TopActivity.isPressing) {
				addressList = intent.getExtras().getStringArrayList("addresslist");
				path = intent.getExtras().getStringArrayList("path");
				Log.i("FragmentPhone", addressList.toString());

				int tempIndex = 0;
				String tempPath = "";
				for (int i=0;i<addressList.size();i++) {
					tempPath = tempPath+"/"+addressList.get(i);
				}

				if (path.contains(tempPath)) {
					for (int i=0;i<path.size();i++) {
						if (path.get(i).equalsIgnoreCase(tempPath)) {
							tempIndex = i;
							break;
						}
					}
				}
				Log.i("FragmentPhone", "tempPath: "+tempPath+", tempIndex: "+tempIndex+ " paths: "+path.toString());
				// refreshAction lists path's last entry, which is the folder chosen in the address
				// bar.
				refreshAction();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentusb, container, false);
		lv = (ListView) view.findViewById(R.id.list_file_usb);
		lv.setClickable(true);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(1);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged (AbsListView view, int scrollState) {
				
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		items = new ArrayList<String>();
		folders = new ArrayList<String>();
		files = new ArrayList<String>();
		contenttypes = new ArrayList<String>();
		listmodifieddate = new ArrayList<String>();
		addressList = new ArrayList<String>();
		// path is still set when the view is rebuilt for the same fragment instance, so the labels
		// are rebuilt from the last segment of each entry, e.g. "/usb/Music%20Box" gives
		// "Music%20Box".
		if (path != null) {
			for (int i = 0; i < path.size(); i++) {
				String tempString = path.get(i).substring(path.get(i).lastIndexOf("/")+1, path.get(i).length());
				addressList.add(tempString);
			}
			Log.i("FragmentUSB", "path not null: " + path.size());
		} else {
			// On first creation the stack starts with USB_BASE, but only when that is non-empty;
			// the label "USB" is added either way.
			path = new ArrayList<String>();
			if (!Utilities.USB_BASE.equals("")) {
                path.add(Utilities.USB_BASE);
			}

			addressList.add("USB");
		}
		
		listaudio = new ArrayList<String>();
		listvideo = new ArrayList<String>();
		listphoto = new ArrayList<String>();
		listfiles = new ArrayList<String>();
		listunsupported = new ArrayList<String>();
		listFileType = new ArrayList<String>();
		// The three receivers registered here are unregistered in onDestroy.
		getActivity().registerReceiver(broadcastSortingReceiver,
				new IntentFilter("com.draratro.pwsmanager.sorting"));
		getActivity().registerReceiver(broadcastPressingReceiver,
				new IntentFilter("com.draratro.pwsmanager.pressing"));
		getActivity().registerReceiver(broadcastAddressbarReceiver, new IntentFilter("com.draratro.pwsmanager.addressbar"));
		// The thread policy logs disk and network access on this thread; the VM policy kills the
		// process when a SQLite object is leaked.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			    .detectDiskReads()
			    .detectDiskWrites()
			    .detectNetwork()   // or .detectAll() for all detectable problems
			    .penaltyLog()
			    .build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
			    .detectLeakedSqlLiteObjects()
			    .penaltyLog()
			    .penaltyDeath()
			    .build());
		host = Utilities.baseURI;
		// Shared busy dialog that the user can't cancel, so every path that shows it must dismiss
		// it.
		waiting = new Dialog(getActivity());
		waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waiting.setContentView(R.layout.dialog_waiting);		
    	waiting.setCancelable(false);
    	
    	// Built once and shown again for every "cannot open this file" case.
    	unsupported_dialog = new CustomAlertDialogBuilder(getActivity());
		unsupported_dialog.setMessage(R.string.cannot_open_this_file);
		unsupported_dialog.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
					}
				});				
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View view,
					final int position, long id) {
                // Pending thumbnail loads for the list about to be replaced are stopped first.
                adapte.thumbnailsLoader.stopQueue();
				// Taps that arrive while another action holds isPressing are dropped.
				if (!TopActivity.isPressing) {
					if (!Utilities.isUsbAvailable()) {
						alertDialog = new CustomAlertDialogBuilder(
								getActivity());
						alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
						alertDialog.setNegativeButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						alertDialog.show();
					} else {
						Utilities.clearCache(adapte);
						try {
							// A name counts as a folder when folders holds it; the names there
							// have had their trailing slash stripped.
							if (folders.contains(items.get(position))) {
								waiting.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											// Set on the worker thread, so taps and address-bar
											// changes are ignored until the new list is shown.
											TopActivity.isPressing = true;
											// URLEncoder form-encodes a space as "+", which a URL
											// path reads as a plus sign, so it is turned into
											// "%20": "My Files" becomes "My+Files", then
											// "My%20Files".
											String tempPath = URLEncoder.encode(items.get(position),"UTF-8").replace("+", "%20");
											resourcePath = path
													.get(path.size() - 1);
											resourcePath = resourcePath + "/"
													+ tempPath;
											System.out.println(resourcePath);
											MultiStatusResponse [] responses = Utilities.findMethod(host+ resourcePath);
											if (responses == null || responses.length == 0) { // listing failed: stay in this folder
												handle.post(new Runnable() {
													@Override
													public void run() {
														waiting.cancel();
														TopActivity.isPressing = false;
														alertDialog = new CustomAlertDialogBuilder(getActivity());
														alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
														alertDialog.setNegativeButton("OK",
																new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int id) {
																		dialog.cancel();
																	}
																});
														alertDialog.show();
													}
												});
												return;
											}
											// The stack and its labels are pushed only after a
											// listing succeeds, so a failed open leaves the
											// current folder in place.
											path.add(resourcePath);
											addressList.add(tempPath);
											// Clears the collected lists now and queues the
											// clearing of items on the handler ahead of the
											// sorting runnable posted below. The handler runs them
											// in order, so sorting never sees the old items.
											removeItems();
											if (responses != null) {
												// iterate through all the responses
												if (responses.length != 0) {
													for (int i = 0; i < responses.length; i++) {
													   // Free memory is checked before each entry; when it
													   // is low, the listing stops and onLowMemoryAlert
													   // hands over to the activity.
													   if (!Utilities.checkFreeMemory()) {
													       onLowMemoryAlert();
                                                           return;
                                                       }
														currResponse = responses[i];
														// The status code of the first propstat selects
														// which property set is read.
														int status = currResponse.getStatus()[0].getStatusCode();
														DavPropertySet propSet = currResponse.getProperties(status);
														String mContentType = getContentType(propSet);
														String lastmodified = getLastModified(propSet);

														String href = currResponse.getHref();
														href = URLDecoder.decode(href, "UTF-8");
														// The requested collection comes first in the
														// responses; it is kept as firstitem and not shown
														// as an entry.
														if (i == 0)
															firstitem = href;
														else
															addToLists(href, mContentType, lastmodified);
														// contenttypes gets one value per response, the
														// first one included.
														contenttypes.add(mContentType);
													}
												}
												// UI work runs in order: the address bar is updated,
												// items are built and the adapter set, the viewer
												// lists are sorted, and the busy dialog is closed.
												handle.post(new Runnable() {
													@Override
                                                    public void run() {
														actionBarIntent.putStringArrayListExtra(
																"addresslist", addressList);
														actionBarIntent.putStringArrayListExtra(
																"path", path);
														actionBarIntent.putExtra("fragmentType","usb");
														activity = getActivity();
														if (activity != null) {
															activity.sendBroadcast(actionBarIntent);
														}
														setSortingMode();

														System.out.println(path.toString());

														sortFileLists();
														waiting.cancel();
														// Taps stay ignored for 500 ms more after the new
														// list appears.
														handle.postDelayed(new Runnable() {
															@Override
															public void run() {
																TopActivity.isPressing = false;
															}
														},500);
													}
												});
											}
										} catch (IOException e) {
											Log.d("Mylog", "DavException=" + e);
										}
									}
								}).start();
							} else {
								// Files: the encoded filepath is only printed; SetActivity gets
								// the raw name and the encoded folder at the top of the stack.
								String selectedItem = items.get(position);
								String filepath = null;
								try {
									filepath =
											path.get(path.size()-1) + "/" + URLEncoder.encode(selectedItem, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								filepath=filepath.replace("+", "%20");
								System.out.println("Path:" + filepath);
								SetActivity(selectedItem , path.get(path.size() - 1), position);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View view, final int position, long id) {
				ViewPlaybackActivity.pauseMediaPlayer();
				String selectedItem = items.get(position);
				// The open-in-app dialog appears only for non-folder audio, photo or video names;
				// for anything else, false lets the long press go unhandled.
				if (!folders.contains(selectedItem) && (listaudio.contains(selectedItem)
						|| listphoto.contains(selectedItem) || listvideo.contains(selectedItem))) {
					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_confirm_open_app);
					dialog.findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
							downloadAndOpenAppFunction(position);
						}
					});
					dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
					// Returning true consumes the long press.
					return true;
				}
				return false;
			}
		});
		return view;
	}
	/**
	 * Copies a remote file into the local cache, under its decoded folder path, then opens it in
	 * another app through openAppFunction. A cached copy whose size matches the remote file is
	 * opened directly. Otherwise the file is streamed on a worker thread behind a progress dialog
	 * that the user can cancel.
	 */
	private void downloadAndOpenAppFunction(final int position) {
		final String selectedItem = items.get(position);
        String folderpath = path.get(path.size() - 1);
        // The folder path is decoded so the cache holds real names, e.g. "%20" becomes a space.
        File folder = new File(Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath));
        // Both the folder and the file must resolve inside MOSRA_CACHE; a name containing ".."
        // that leads outside is refused with the unsupported dialog before anything is created.
        if (!isInsideCache(folder)
                || !isInsideCache(new File(Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + selectedItem))) {
            unsupported_dialog.show();
            return;
        }
        if (!folder.exists())
            folder.mkdirs();
		// Open app
		ViewPlaybackActivity.pauseMediaPlayer();
		final String internalFile = Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + selectedItem;
		File f = new File(internalFile);
		// A cached copy is reused only when its length equals the remote size; a file of any other
		// size is downloaded again over it.
		if (f.exists()) {
			long remoteSize = Utilities.getFileSize (host + URLDecoder.decode(folderpath)+"/"+selectedItem);
			System.out.println("remoteSize=" + Utilities.getFileSize (host + URLDecoder.decode(folderpath)+"/"+selectedItem));
			System.out.println("localSize=" + f.length());
			if (remoteSize == f.length()) {
			openAppFunction(internalFile);
			return;
			}
		}
		final Dialog myProgress = new Dialog(getActivity());
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_download);
		final ProgressBar progress_dl = (ProgressBar)myProgress.findViewById(R.id.progressbar_copy);
		progress_dl.setMax(100);
		TextView txtfilename = (TextView)myProgress.findViewById(R.id.txtfilename);
		txtfilename.setText(getString(R.string.loading) + " " + selectedItem);
		final TextView textcount = (TextView) myProgress.findViewById(R.id.txtcountfile);
		textcount.setText("0%");
		// Set before the worker starts, so a cancel from an earlier download doesn't stop this
		// one.
		downloadFlag = true;
		myProgress.findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadFlag = false;
				System.out.println("Stop download");
			}
		});
		myProgress.show();
		// Back can't dismiss the dialog; only the cancel button stops the download.
		myProgress.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileOutputStream out = null;
				InputStream is = null;
				try {
					// The request URL is firstitem, the decoded href of the folder, plus the name,
					// passed through Utilities.encode.
					HashMap<String, Object> hm = Utilities.getMethod(Utilities.encode(firstitem+selectedItem));
					is = (InputStream) hm.get("inputStream");
					out = new FileOutputStream(internalFile);
					long len;
					// fileLength may be missing, and 0 then stands for an unknown length.
					if (hm.get("fileLength") != null)
						len = (Long) hm.get("fileLength");
					else
						len = 0;
					byte[] bytes = new byte[1024];

			        int read; long total = 0;
			        // The flag is checked after each read, so a cancel stops the loop at the next
			        // 1 KB block, and that block is not written.
			        while ((read = is.read(bytes)) != -1 && downloadFlag) {
			        	total += read;
			        	// unknown length leaves the progress at 0
			        	final int progressAmt = len > 0 ? (int) (total * 100 / len) : 0;
			        	// The percentage is total*100/len, e.g. 256000 of 1024000 bytes gives 25.
			        	// A UI update is queued only when the value differs from the bar, not once
			        	// for each block.
			        	if (progressAmt!=progress_dl.getProgress()) {
				        	handle.post(new Runnable() {
								public void run() {
									textcount.setText(String.valueOf(progressAmt)+"%");
									progress_dl.setProgress(progressAmt);
								}
							});
			        	}
			            out.write(bytes, 0, read);
			        }
			        // A finished download is flushed and opened; a cancelled one has its partial
			        // file deleted.
			        if (downloadFlag)
			        	out.flush();
					myProgress.cancel();
			        if (downloadFlag)
						openAppFunction(internalFile);
			        else
			        	Utilities.deleteInternalFile(internalFile);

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
						if (is != null)
							is.close();
						if (out != null)
							out.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
		}).start();
	}
	/**
	 * Canonical paths resolve ".", ".." and symbolic links before the comparison. The separator is
	 * appended so that a base of "/x/cache" does not admit "/x/cache2/a", while the base itself is
	 * accepted. Any failure to resolve the paths counts as outside.
	 */
	private boolean isInsideCache(File target) {
		try {
			String base = new File(Utilities.MOSRA_CACHE).getCanonicalPath();
			String resolved = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return resolved.equals(base) || resolved.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	@Override
	public void onResume() {
        // The current folder is reloaded on every resume, except while a search is active.
        if (!TopActivity.isSearching) {
            refreshAction();
        }
		super.onResume();
	}
	/**
	 * Called from listing threads: the busy dialog is dismissed on the UI thread, and the activity
	 * gets the current labels and path with the low-memory broadcast.
	 */
	private void onLowMemoryAlert() {
        handle.post(new Runnable() {
            @Override
            public void run() {
                waiting.cancel();
            }
        });
        lowMemoryIntent.putStringArrayListExtra("addresslist", addressList);
        lowMemoryIntent.putStringArrayListExtra("path", path);
        lowMemoryIntent.putExtra("fragmentType","usb");
        getActivity().sendBroadcast(lowMemoryIntent);
	}
	/**
	 * Reloads the folder at the top of the stack, after the current lists have been cleared.
	 */
	private void refreshAction() {
		System.out.println("refreshAction usb");
		waiting.show();
		removeItems();
		// Devices that aren't PWS devices get no listing, only an address-bar update.
		if (!Device.isPWSDevice()) {
			actionBarIntent.putStringArrayListExtra("addresslist",addressList);
			actionBarIntent.putStringArrayListExtra("path", path);					
			actionBarIntent.putExtra("fragmentType","usb");
			activity = getActivity();
			System.out.println("Device is not PWS Device");
			if (activity != null) {
				activity.sendBroadcast(actionBarIntent);
			}
			waiting.cancel();
		} else {
			new Thread(new Runnable() { // waiting for an inserted USB drive runs off the UI thread
				@Override
				public void run() {
					final boolean usbAvailable = checkUSBStatus();
					handle.post(new Runnable() {
						@Override
						public void run() {
							// A free space of -1 together with status 1 gives the "not supported"
							// message, and any other failure gives "not connected". The same test
							// is applied again when the drive is available.
							if (!usbAvailable) {
								String message = "";
								if (Device.getFreeSpace("usb") == -1
										&& Device.getStatus("usb") == 1) {
									message = getString(R.string.this_usb_device_is_not_supported);
								} else {
									message = getString(R.string.usb_device_is_not_connected);
								}
								alertDialog = new CustomAlertDialogBuilder(getActivity());
								alertDialog.setMessage(message);
								alertDialog.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												dialog.cancel();
											}
										});
								waiting.cancel();
								alertDialog.show();
							} else if (Device.getFreeSpace("usb") == -1 && Device.getStatus("usb") == 1) {
								String message = getString(R.string.this_usb_device_is_not_supported);
								alertDialog = new CustomAlertDialogBuilder(getActivity());
								alertDialog.setMessage(message);
								alertDialog.setNegativeButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								waiting.cancel();
								alertDialog.show();
					        } else {
								// A further worker lists the current folder. When the responses
								// are null, no entries are added, but sorting still runs, so at
								// the root the "no data" dialog appears.
								new Thread(new Runnable() {
									@Override
									public void run() {
					                    TopActivity.isPressing = true;
										MultiStatusResponse [] responses = Utilities.findMethod(host + path.get(path.size()-1));
										if (responses != null) {
											// iterate through all the responses
											for (int i = 0; i < responses.length; i++) {
					                            if (!Utilities.checkFreeMemory()) {
					                                onLowMemoryAlert();
					                                return;
					                            }
					                            currResponse = responses[i];
												int status = currResponse.getStatus()[0].getStatusCode();
												DavPropertySet propSet = currResponse.getProperties(status);
												String mContentType = getContentType(propSet);
												String lastmodified = getLastModified(propSet);

												String href = currResponse.getHref();
												try {
													href = URLDecoder.decode(href, "UTF-8");
												} catch (IOException e) {
													Log.d("Mylog", "DavException=" + e);
												}
												if (i == 0)
													firstitem = href;
												else 
													addToLists(href, mContentType, lastmodified);
												contenttypes.add(mContentType);
											}
										}
										handle.post(new Runnable(){
					                        @Override
											public void run() {
												actionBarIntent.putStringArrayListExtra("addresslist",addressList);
												actionBarIntent.putStringArrayListExtra("path", path);					
												actionBarIntent.putExtra("fragmentType","usb");
												activity = getActivity();
												if (activity != null) {
													activity.sendBroadcast(actionBarIntent);
												}
												setSortingMode();
												sortFileLists();
												waiting.cancel();
											}
										});
										handle.postDelayed(new Runnable(){
					                        @Override
											public void run(){
					                            TopActivity.isPressing = false;
											}
										}, 500);
									}
								}).start();

								// Creates the cache root with mkdir, a single directory level.
								File folderCache = new File(Utilities.MOSRA_CACHE);
								if (!folderCache.exists())
									folderCache.mkdir();
							}
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Returns an empty string when the response has no content-type property.
	 */
	private String getContentType(DavPropertySet propSet){
		String mContentType = "";
		DavProperty<?> prop = propSet.get(DavPropertyName.GETCONTENTTYPE);
		if (prop != null) {
			mContentType = (String) prop.getValue();
		}
		return mContentType;
	}
	/**
	 * Removes the comma after the weekday in the HTTP date so the value fits the pattern. The
	 * output has fixed-width, zero-padded fields, so comparing the strings in sortByLastModified
	 * orders them by time. An unparsable date gives an empty string.
	 */
	private String getLastModified(DavPropertySet propSet){
		String lastmodified = "";
		String dateUpload="";
		DavProperty<?> lastmodifiedprop = propSet
				.get(DavPropertyName.GETLASTMODIFIED);
		if (lastmodifiedprop != null) {
			dateUpload = (String) lastmodifiedprop.getValue();
			dateUpload = dateUpload.replace(",", "");
			DateFormat formatter = new SimpleDateFormat(
					"EEE dd MMM yyyy HH:mm:ss zzzz", Locale.US);
			Date time = null;
			try {
				time = formatter.parse(dateUpload);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (time == null) {
				lastmodified = "";
			} else {
				lastmodified =(String) android.text.format.DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", time);
			}
		}
		return lastmodified;
	}
	/**
	 * The name is the href minus the firstitem prefix: firstitem "/usb/Music/" and href
	 * "/usb/Music/Live/" give "Live/", then "Live". Names whose first dot is at index 0 are
	 * skipped; names with no dot or a later dot are kept. The content type "httpd/unix-directory"
	 * marks a folder.
	 */
	private void addToLists(String href, String mContentType, String lastmodified){
		separated_str = href.substring(firstitem.length(), href.length());
		if (separated_str.lastIndexOf(".") == -1
				|| separated_str.indexOf(".") != 0) {
			if (separated_str.substring(separated_str.length() - 1,
					separated_str.length()).equals("/"))
				separated_str = separated_str.substring(0,
						separated_str.length() - 1);
			if (mContentType.equals("httpd/unix-directory")) {
				Log.d("Mylog", "GETCONTENTTYPE-Folder name=" + href + "##"
						+ mContentType);
				folders.add(separated_str);
				listmodifieddate
						.add(separated_str + "</>" + lastmodified);
				count_folders += 1;
			} else {
				Log.d("Mylog", "GETCONTENTTYPE-File name=" + href + "##"
						+ mContentType);
				files.add(separated_str);
				listmodifieddate
						.add(separated_str + "</>" + lastmodified);
				AddToFileLists(href);
			}
		}
	}

	/**
	 * The extension is the lowercased text from the last dot. A name with no dot makes
	 * substring(-1) throw; the exception is swallowed, and the file goes into no category list.
	 */
	private void AddToFileLists(String href) {
		String selectedItem = href.substring(firstitem.length());
		String fileExt = "";
		try {
			fileExt = selectedItem.substring(selectedItem.lastIndexOf("."))
					.toLowerCase();
		} catch (Exception e) {

		}
		if (!fileExt.equals("")) {
			// The first category whose string contains the extension wins.
			if (imageExt.contains(fileExt))
				listphoto.add(selectedItem);
			else if (musicExt.contains(fileExt))
				listaudio.add(selectedItem);
			else if (videoExt.contains(fileExt))
				listvideo.add(selectedItem);
			else if (suportExt.contains(fileExt))
				listfiles.add(selectedItem);
			else
				listunsupported.add(selectedItem);
		}
	}

	/**
	 * Rebuilds listFileType with one tag per entry of items, in the same order; LazyAdapter and
	 * CdeActivity get both lists together.
	 */
	private void setListFileType() {
		listFileType.removeAll(listFileType);
		for (int i = 0; i < items.size(); i++) {
			String name = items.get(i);
			if (folders.contains(name)) {
				listFileType.add("folder");
			} else {
				setFileType(items.get(i));
			}
		}
	}
	/**
	 * Appends one tag for a name. A missing or unknown extension gives "unsupport"; supported
	 * documents get their own tag, or "support" when none fits.
	 */
	private void setFileType(String selectedItem) {
		System.out.println("start set file type");
		String fileExt = "";
		try {
			fileExt = selectedItem.substring(selectedItem.lastIndexOf("."))
					.toLowerCase();
		} catch (Exception e) {

		}
		if (fileExt.equals(""))
			listFileType.add("unsupport");
		else if (imageExt.contains(fileExt))
			listFileType.add("photo");
		else if (musicExt.contains(fileExt))
			listFileType.add("audio");
		else if (videoExt.contains(fileExt))
			listFileType.add("video");
		else if (suportExt.contains(fileExt)) {
			if (fileExt.equals(".doc") || fileExt.equals(".docx"))
				listFileType.add("doc");
			else if (fileExt.equals(".ppt") || fileExt.equals(".pptx"))
				listFileType.add("ppt");
			else if (fileExt.equals(".xls") || fileExt.equals(".xlsx"))
				listFileType.add("xls");
			else if (fileExt.equals(".key"))
				listFileType.add("key");
			else if (fileExt.equals(".numbers"))
				listFileType.add("numbers");
			else if (fileExt.equals(".pages"))
				listFileType.add("pages");
			else if (fileExt.equals(".pdf"))
				listFileType.add("pdf");
			else if (fileExt.equals(".txt"))
				listFileType.add("txt");
			else if (fileExt.equals(".rtf"))
				listFileType.add("rtf");
			else
				listFileType.add("support");
			} else
			listFileType.add("unsupport");
	}

	/**
	 * Chooses an action by extension. Videos, audio and images open in viewer activities, which
	 * get the folder, the name and the sorted list of that category. Anything else goes through
	 * the download-and-open path, and a name with no extension gets the unsupported dialog.
	 */
	public void SetActivity(String selectedItem, String folderpath, int position) {
		String extName = "";
		try {
			int lastIndexoOfDot = selectedItem.lastIndexOf(".");
			if (lastIndexoOfDot != -1)
				extName = selectedItem.substring(lastIndexoOfDot)
						.toLowerCase();
		} catch (IndexOutOfBoundsException e) {

		}
		if (extName.equals(""))
		    unsupported_dialog.show();
		else if ((videoExt + ".").contains(extName + ".")) {
			ViewPlaybackActivity.pauseMediaPlayer();
			Intent inte = new Intent(getActivity(), ViewVideoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("fragmentType", "Usb");
			inte.putExtra("name", selectedItem);
			inte.putExtra("isFromTopView", true);
			inte.putStringArrayListExtra("listfiles", listvideo);
			startActivity(inte);
			
		} 
		else if ((musicExt + ".").contains(extName + ".")) {
			Intent inte = new Intent(getActivity(), ViewPlaybackActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Usb");
			inte.putStringArrayListExtra("listfiles", listaudio);
			startActivity(inte);
		} 
		else if ((imageExt + ".").contains(extName + ".")) {
			Intent inte = new Intent(getActivity(), ViewPhotoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Usb");
			inte.putStringArrayListExtra("listfiles", listphoto);
			startActivity(inte);
		} else {
			downloadAndOpenAppFunction(position);
		}
	}
	/**
	 * May run on the download worker. The MIME type is found here, and starting the activity is
	 * posted to the UI thread.
	 */
	private void openAppFunction(String filePath) {
		File file = new File(filePath);
		final Uri selectedUri = Uri.fromFile(file);
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(selectedUri
				.toString());
		// When MimeTypeMap finds no extension, the lowercased text after the last dot is used
		// instead.
		if (fileExtension.equals("")) {
			fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1)
					.toLowerCase();
		}
		final String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(fileExtension);
		System.out.println("fileExtension=" + fileExtension);
		System.out.println("mimeType=" + mimeType);
		handle.post(new Runnable() {
            @Override
			public void run() {
				// No known MIME type, or no app accepting the ACTION_VIEW intent, both lead to the
				// unsupported dialog.
				if (mimeType == null) {
				    unsupported_dialog.show();
				} else {
					Intent i = new Intent();
					i.setAction(android.content.Intent.ACTION_VIEW);
					i.setDataAndType(selectedUri, mimeType);
					try {
						startActivity(i);
						waiting.cancel();
					} catch (Exception e) {
						System.out.println("Can't open file");
						unsupported_dialog.show();
					}
				}
			}
		});
	}
	/**
	 * Re-sorts the lists already collected, with no network request. items is cleared first
	 * because sortByAtoZ and sortByFile append to it.
	 */
	protected BroadcastReceiver broadcastSortingReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {
			items.removeAll(items);		
			setSortingMode();
		}

	};
	/**
	 * Modes 0, 1 and 2 pick a sort; any other value leaves items and the adapter untouched.
	 */
	private void setSortingMode() {
		switch (TopActivity.SORTINGMODE) {
		case 0:
			sortByAtoZ();
			break;
		case 1:
			sortByLastModified();
			break;
		case 2:
			sortByFile();
			break;
		default:
			break;
		}

	}
	/**
	 * Folders and files are merged and sorted together, ignoring case, so they appear interleaved.
	 */
	private void sortByAtoZ() {

		items.addAll(folders);
		items.addAll(files);

		if (checkNumberOfItems(items)) {
			Collections.sort(items, new Comparator<String>() {
				@Override
				public int compare(String first, String second) {
					return first.compareToIgnoreCase(second);
				}
			});
			System.out.println("sort by AtoZ");
			setListFileType();
			handle.post(new Runnable() {
                @Override
				public void run() {
					// The adapter is replaced only while the USB fragment is the one in front.
					if (TopActivity.fragmentType.equalsIgnoreCase("usb")) {
						adapte = new LazyAdapter(getActivity(), items,host
								+ path.get(path.size() - 1), path.size(), "usb", listFileType);
						lv.setAdapter(adapte);
					}
				}
			});
		}
	}

	/**
	 * Folders come first, sorted by name, then files sorted by extension. Collections.sort is
	 * stable, so files with the same extension keep their listing order: "b.txt", "a.pdf", "c.txt"
	 * becomes "a.pdf", "b.txt", "c.txt".
	 */
	private void sortByFile() {
		Collections.sort(folders, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});

		Collections.sort(files, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				String ext_a = GetFileExt(first);
				String ext_b = GetFileExt(second);
				return ext_a.compareToIgnoreCase(ext_b);
			}
		});
		items.addAll(folders);
		items.addAll(files);
		if (checkNumberOfItems(items)) {
			setListFileType();
			handle.post(new Runnable() {
				public void run() {
					if (TopActivity.fragmentType.equalsIgnoreCase("usb")) {
						adapte = new LazyAdapter(getActivity(), items, host + path.get(path.size() - 1),path.size(), "Usb", listFileType);
						lv.setAdapter(adapte);
					}
				}
			});
		}
	}

	/**
	 * Sorts the pairs by the text after "</>", oldest first, with empty dates at the front, and
	 * rebuilds items from the name parts. Folders and files appear interleaved.
	 */
	private void sortByLastModified() {
		Collections.sort(listmodifieddate, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				String sub_a, sub_b;
				try{
					sub_a = first.substring(first.lastIndexOf("</>") + 3,				    
	            		        first.length());
					sub_b = second.substring(second.lastIndexOf("</>") + 3,				    
						second.length());
				}
				catch(Exception e){
					sub_a=first;
					sub_b=second;
				}
				
				return sub_a.compareToIgnoreCase(sub_b);
			}
		});
		System.out.println("sort by lasmodified");
		items.removeAll(items);		
		for (int i = 0; i < listmodifieddate.size(); i++) {
			String sortedname = listmodifieddate.get(i).substring(0,
					listmodifieddate.get(i).lastIndexOf("</>"));		
            items.add(sortedname);
		}
		if (checkNumberOfItems(items)) {
			System.out.println("sort by lasmodified");
			setListFileType();
			handle.post(new Runnable() {
				public void run() {
					if (TopActivity.fragmentType.equalsIgnoreCase("usb")) {
						adapte = new LazyAdapter(getActivity(), items, host + path.get(path.size() - 1),path.size(), "Usb", listFileType);
						lv.setAdapter(adapte);
					}
				}
			});
		}
	}
	/**
	 * Returns the text after the last dot, e.g. "report.final.pdf" gives "pdf". With no dot,
	 * lastIndexOf gives -1 and +1 makes 0, so the whole name comes back.
	 */
	public String GetFileExt(String FileName) {
		return FileName.substring(FileName.lastIndexOf(".") + 1,
				FileName.length());
	}
	/**
	 * Handles action-bar buttons: refresh reloads the folder, while copy and delete open
	 * CdeActivity; other button ids are ignored.
	 */
	protected BroadcastReceiver broadcastPressingReceiver = new BroadcastReceiver() {
        @Override
		public void onReceive(Context context, Intent intent) {

			int pressedButtonID = intent.getIntExtra("pressed_button", 0);
			switch (pressedButtonID) {

			case R.id.menu_refresh:
				adapte.thumbnailsLoader.stopQueue();
				refreshAction();
				break;
			case R.id.menu_copy:
				// Copy and delete both pass the folder URL, the depth, the folder count, items and
				// the index-aligned listFileType, then clear isPressing one second later.
				String folderpath = host
						+ path.get(path.size() - 1);
				Intent copyIntent = new Intent(getActivity(), CdeActivity.class);
				copyIntent.putExtra("value", "copy");
			    copyIntent.putExtra("pathnumber", path.size());
			    copyIntent.putExtra("fragmentType", "Usb");
			    copyIntent.putExtra("folderpath", folderpath);
			    copyIntent.putExtra("count_folder", count_folders);
			    copyIntent.putStringArrayListExtra("listfiles", items);
			    copyIntent.putStringArrayListExtra("listfiletype", listFileType);
                adapte.thumbnailsLoader.stopQueue();
    	        startActivity(copyIntent);
				handle.postDelayed(new Runnable(){
        			public void run(){
        				TopActivity.isPressing = false;
        			}        			
        		}, 1000);
				break;
			case R.id.menu_delete:		                
				Intent deleteIntent = new Intent(getActivity(), CdeActivity.class);
			    deleteIntent.putExtra("value", "delete");
				deleteIntent.putExtra("count_folder", count_folders);
			    deleteIntent.putExtra("fragmentType", "Usb");
			    deleteIntent.putExtra("folderpath", host + path.get(path.size() - 1));
				deleteIntent.putExtra("pathnumber", path.size());				
			    deleteIntent.putStringArrayListExtra("listfiles", items);
			    deleteIntent.putStringArrayListExtra("listfiletype", listFileType);
                adapte.thumbnailsLoader.stopQueue();
    	        startActivity(deleteIntent);
    	        handle.postDelayed(new Runnable(){
        			public void run(){
        				TopActivity.isPressing = false;
        			}        			
        		}, 1000);			
				break;
			}
			
		}
		};	
	/**
	 * The category lists are sorted by name, ignoring case, whatever order is on screen, so the
	 * viewers move through files alphabetically.
	 */
	private void sortFileLists(){
		Collections.sort(listaudio, new Comparator<String>() {
			@Override
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});
		Collections.sort(listvideo, new Comparator<String>() {
			@Override		
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});

		Collections.sort(listphoto, new Comparator<String>() {
			@Override		
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}		
		});
		Collections.sort(listfiles, new Comparator<String>() {
			@Override		
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}		
		});
		Collections.sort(listunsupported, new Comparator<String>() {
			@Override		
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}		
		});
	}
	/**
	 * The lists filled by listing are cleared at once on the calling thread, which may be a
	 * worker. items, listFileType and the empty adapter are reset through the handler because the
	 * adapter is bound to the ListView.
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
        handle.post(new Runnable(){
            @Override
            public void run(){
                items.removeAll(items);
                listFileType.removeAll(listFileType);
                adapte = new LazyAdapter(getActivity(), new ArrayList<String>(),null, path.size(), "", listFileType);
                lv.setAdapter(adapte);
            }
        });
	}
	@Override
	public void onPause() {
		// Thumbnail threads are told to stop before the cache is cleared.
		if (adapte != null){
			adapte.thumbnailsLoader.stopThreads = true;
		}
		Utilities.clearCache(adapte);		
		super.onPause();
	}
	@Override
	public void onDestroy() { 
		super.onDestroy();
		// Unregisters the three receivers registered in onCreateView.
		getActivity().unregisterReceiver(broadcastSortingReceiver);
		getActivity().unregisterReceiver(broadcastPressingReceiver);
		getActivity().unregisterReceiver(broadcastAddressbarReceiver);
	}

	/**
	 * Blocks for up to 10 seconds, so it runs only on worker threads. When the drive is
	 * unavailable and the status is 1, it waits 5 s and reads the status again. If the status is
	 * still 1 and the drive is still unavailable, it waits 5 s more and records the last
	 * availability check in isInserted. Every other case returns false, and isInserted is left as
	 * it was.
	 */
	private boolean checkUSBStatus() {
		if (!Utilities.isUsbAvailable()) {
			int status = Device.getStatus("usb");
			if (status == 1) {
				try {
					Thread.sleep(5000);
					status = Device.getStatus("usb");
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println("wait fail");
				}
			}
			if (status == 1 && !Utilities.isUsbAvailable()) {
				try {
					Thread.sleep(5000);
                    if (Utilities.isUsbAvailable()) {
                        isInserted = true;
                        return true;
                    }
                    isInserted = false;
                    return false;
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.out.println("wait fail");
				}
			}
			return false;
		}
		isInserted = true;
		return true;
	}
    /**
     * Returns true when there is something to show. An empty list at the root (depth 1) of an
     * inserted drive shows the "no data" dialog and returns false. An empty subfolder returns true
     * and gets an empty adapter, and every call returns false while isInserted is false.
     */
    private boolean checkNumberOfItems(ArrayList<String> items) {
        if (isInserted) {
            if (items.size() < 1 && path.size() == 1) {
                CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(TopActivity.context);
                alert.setMessage(R.string.no_data_in_the_usb_device);
                alert.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alert.show();
            } else {
                return true;
            }
        }
        return false;
    }

}
