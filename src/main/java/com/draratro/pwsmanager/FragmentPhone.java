/*
 * Android fragment that browses device storage one folder at a time. It keeps a navigation stack
 * of folder paths and a parallel list of display names. Each folder is listed on a background
 * thread, its entries are split into folders, files and per-type name lists, then sorted by a
 * shared sorting mode and handed to a fresh list adapter on the UI thread. The fragment reacts to
 * broadcasts for sorting, action-bar buttons and address-bar jumps, and it broadcasts its own
 * location after every load. TopActivity.isPressing is set while a load runs and blocks item taps
 * and address-bar jumps until it is cleared again.
 */
package com.draratro.pwsmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.Item;
import com.draratro.pwsmanager.utils.StorageOptions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class FragmentPhone extends SherlockFragment {

	/**
	 * Reused for every location broadcast. Extras put on it stay on the same Intent object until
	 * they are overwritten.
	 */
	Intent					actionBarIntent	= new Intent(
													"com.draratro.pwsmanager.actionbar");
	/**
	 * Sent by onLowMemoryAlert with the current path and addresslist when listing stops because
	 * free memory ran out.
	 */
	Intent					lowMemoryIntent = new Intent(
													"com.draratro.pwsmanager.lowmemory");
	/**
	 * Bound to the looper of the thread that constructs the fragment. All the posted adapter,
	 * dialog and broadcast work depends on that being the UI thread.
	 */
	Handler					handle			= new Handler();
	/**
	 * Holds whatever getActivity() returns at construction. It is reassigned from getActivity()
	 * before the location broadcast and in sortByAtoZ. The delete dialogs and onActivityResult use
	 * this cached value as they find it.
	 */
	Activity				activity		= getActivity();
	/**
	 * Counts the folders added by addToLists for the current listing. It is reset in removeItems
	 * and passed to CdeActivity for copy and delete.
	 */
	int						count_folders	= 0;

	/**
	 * items is the list the adapter shows. folders and files hold the same entries split by kind
	 * before sorting merges them back into items.
	 */
	ArrayList<Item>			items;
	ArrayList<Item>			folders;
	ArrayList<Item>			files;
	ArrayList<String>		contenttypes;
	/**
	 * One entry per listed folder or file, in the form name + "</>" + formatted last-modified
	 * time. sortByLastModified parses it.
	 */
	ArrayList<String>		listmodifieddate;
	/**
	 * Navigation stack. Entry 0 is "", and each deeper entry is the previous one plus "/" plus a
	 * folder name, for example "", "/Music", "/Music/Rock". The last entry is always the folder on
	 * screen.
	 */
	ArrayList<String>		path;
	/**
	 * Parallel to path. Entry 0 is the single storage root or "", and each later entry is one
	 * folder name, such as "Rock" for "/Music/Rock".
	 */
	ArrayList<String>		addressList;

	/**
	 * Scratch value used while descending into a folder: the current path plus the tapped item.
	 */
	String					resourcePath	= "";
	/**
	 * Its length is the number of leading characters cut from a name before the extension is read,
	 * in addToFileLists and setFileType.
	 */
	String					firstitem		= "";
	/**
	 * Scratch field that addToLists reuses for the entry name with any trailing slash removed.
	 */
	String					separated_str;

	LazyAdapterPhone		adapte;
	ListView				lv;

	public static final String	PREFS_NAME		= "MyPrefsFile";
	SharedPreferences			settings;

	Dialog						waiting;
	/**
	 * Set true only by sortByLastModified and false by the other two sorts.
	 */
	Boolean						isDateSorting	= false;
	CustomAlertDialogBuilder					unsupported_dialog;
	/**
	 * Dot-joined extension lists matched by substring search. For example ".png" is found inside
	 * the image list, while ".txt" falls through to suportExt.
	 */
	String						imageExt		= ".gif.jpg.png.bmp.webp.jpeg";
	String						musicExt		= ".mp3.aac.wav.m4a";
	String						videoExt		= ".mp4.3gp";
	String						suportExt		= ".txt.doc.docx.ppt.pptx.xls.xlsx.pdf.xml.apk.zip.html.key.numbers.pages.rtf";
	/**
	 * Names of the files in the current folder, sorted case-insensitively by sortFileLists.
	 * SetActivity passes them to the viewer activities.
	 */
	ArrayList<String>			listaudio;
	ArrayList<String>			listvideo;
	ArrayList<String>			listphoto;
	ArrayList<String>			listfiles;
	ArrayList<String>			listunsupported;
	/**
	 * One type tag per entry of items, in the same order, such as "folder", "photo", "pdf" or
	 * "unsupport". It is rebuilt by setListFileType.
	 */
	ArrayList<String>			listFileType;

	/**
	 * Must run before onCreateView to restore a deeper location; otherwise onCreateView starts a
	 * new stack at the root. The list is stored as given, not copied.
	 */
	public void loadPath(ArrayList<String> path){
		this.path = path;
	}
	/**
	 * Builds the list view, sets up the navigation stack and storage root, registers the three
	 * receivers that onDestroy unregisters, and wires tap and long-press handling. With exactly
	 * one storage device, Utilities.SDDIR becomes that device's path. With several, SDDIR is ""
	 * and the root screen lists the devices.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmentphone, container, false);
		lv = (ListView) view.findViewById(R.id.list_file_phone);
		lv.setClickable(true);
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setDivider(getResources().getDrawable(R.drawable.divider));
		lv.setDividerHeight(1);

		items = new ArrayList<Item>();
		folders = new ArrayList<Item>();
		files = new ArrayList<Item>();
		contenttypes = new ArrayList<String>();
		listmodifieddate = new ArrayList<String>();
		addressList = new ArrayList<String>();

		StorageOptions.determineStorageOptions();

		if (StorageOptions.count == 1) {
			Utilities.SDDIR = StorageOptions.paths[0];
		} else {
			Utilities.SDDIR = "";
		}

		// Rebuilds addressList from a stack given to loadPath. For ["", "/Music", "/Music/Rock"]
		// it yields [root, "Music", "Rock"], since each later entry keeps only the text after its
		// last "/".
		if (path != null) {
			for (int i = 0; i < path.size(); i++) {
				String tempString = path.get(i).substring(
						path.get(i).lastIndexOf("/") + 1, path.get(i).length());
				if (i == 0) {
					if (StorageOptions.count == 1) {
						addressList.add(StorageOptions.paths[0]);
					} else
						addressList.add("");
				} else {
					addressList.add(tempString);
				}

			}
			Log.i("FragmentPhone", "path not null: " + path.size());
		} else {
			path = new ArrayList<String>();
			path.add("");
			if (StorageOptions.count == 1) {
				addressList.add(StorageOptions.paths[0]);
			} else
				addressList.add("");
		}

		listaudio = new ArrayList<String>();
		listvideo = new ArrayList<String>();
		listphoto = new ArrayList<String>();
		listfiles = new ArrayList<String>();
		listunsupported = new ArrayList<String>();
		listFileType = new ArrayList<String>();

		// use BroadcastReceiver to receive broadcast when
		// user clicks sorting options
		getActivity().registerReceiver(broadcastSortingReceiver,
				new IntentFilter("com.draratro.pwsmanager.sorting"));

		// use BroadcastReceiver to receive broadcast when
		// user clicks buttons on the actionbar
		getActivity().registerReceiver(broadcastPressingReceiver,
				new IntentFilter("com.draratro.pwsmanager.pressing"));

		getActivity().registerReceiver(broadcastAddressbarReceiver,
				new IntentFilter("com.draratro.pwsmanager.addressbar"));

		// Disk, network and leaked-SQLite checks apply to this thread and the VM. The VM policy's
		// penaltyDeath ends the process when a leaked SQLite object is detected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());

		// indicate that application is loading
		waiting = new Dialog(getActivity());
		waiting.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waiting.setContentView(R.layout.dialog_waiting);
		waiting.setCancelable(false);

		unsupported_dialog = new CustomAlertDialogBuilder(getActivity());

		// alert dialog use for unsupport file
		unsupported_dialog.setMessage(R.string.cannot_open_this_file);

		unsupported_dialog.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// Taps are ignored while TopActivity.isPressing is set. Any running thumbnail queue is
		// stopped first so it does not keep working on the old folder.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {			
				adapte.thumbnailsLoader.stopQueue();
				if (!TopActivity.isPressing) {
					Utilities.clearCache(adapte);
					
					// Built from the storage root, the current folder and the tapped entry, and
					// used only to decide between opening a folder and opening a file.
					File f = new File(
							Utilities.SDDIR
									+ path.get(path.size() - 1)
									+ "/"
									+ items.get(position));
					
					System.out.println("path=" + f.getAbsolutePath());

					// if selected item is the folder
					if (f.isDirectory()) {
						waiting.show();
						
						// The worker pushes the new folder onto path and addressList, then lists
						// it. removeItems runs on this worker thread, but the clearing of items
						// that it posts is queued before the sort posted below, so the old entries
						// are gone before the new ones are added.
						new Thread(new Runnable() {
							public void run() {
								TopActivity.isPressing = true;
								resourcePath = path.get(path.size() - 1);
								resourcePath = resourcePath
										+ "/"
										+ items.get(position);
								path.add(resourcePath);
								addressList.add(items.get(position).getName());

								File file = new File(
										Utilities.SDDIR
												+ "/"
												+ path.get(path.size() - 1));
								System.out.println(file.getAbsolutePath());
								ArrayList<Item> entries = Utilities.getItemList(file.listFiles());
								removeItems();
								
								if (entries != null && entries.size() != 0) {
									for (int i = 0; i < entries.size(); i++) {
										if (!Utilities.checkFreeMemory()) {
											onLowMemoryAlert();
											return;
										}
										
										// only add folder that have write and read
										// permission 
										if (entries.get(i).getFile().canRead()
												&& entries.get(i).getFile()
														.canWrite()) {
											Boolean isDirectory = entries.get(i)
													.getFile().isDirectory();
											long lastmodified_long = entries
													.get(i).getFile()
													.lastModified();
											Calendar calendar = Calendar
													.getInstance();
											calendar.setTimeInMillis(lastmodified_long);
											// Fixed-width fields, most significant first, so
											// comparing these strings as text follows the time
											// order in sortByLastModified.
											String lastmodified = (String) DateFormat
													.format("yyyy-MM-dd kk:mm:ss",
															calendar);
											// add item to the lists with its
											// last modified date
											addToLists(entries.get(i),isDirectory,lastmodified);
										}
									}
								}

								// UI-thread part of the load: announce the location, sort, rebuild
								// the adapter and close the waiting dialog. isPressing is cleared
								// only 500 ms later, so taps that arrive during the rebuild are
								// still ignored.
								handle.post(new Runnable() {
									public void run() {
										actionBarIntent.putExtra("fragment",
												"phone");
										actionBarIntent.putStringArrayListExtra("addresslist",addressList);
										actionBarIntent.putExtra("fragmentType","phone");
										activity = getActivity();
										if (activity != null) {
											activity.sendBroadcast(actionBarIntent);
										}
										setSortingMode();
										sortFileLists();
										waiting.cancel();
										
										handle.postDelayed(
												new Runnable() {
													public void run() {
														TopActivity.isPressing = false;
													}
												}, 500);
									}
								});
							}
						}).start();
					}

					// if selected item is the file, open it
					else {
						// Files are opened by name from the current folder. SetActivity picks a
						// viewer or an external app from the extension.
						String selectedItem = items.get(position).getName();
						SetActivity(selectedItem, path.get(path.size() - 1));
					}
				}
			}
			
			
		});

		// Pauses playback, then offers to open an audio, photo or video file in another app.
		// Returning true consumes the long press for those files; folders and other files return
		// false and leave the event unconsumed.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {			

				boolean handled = true;
				// get the audio name and position
				ViewPlaybackActivity.pauseMediaPlayer();

				final String selectedItem = items.get(position).getName();
				final File f = new File(
						Utilities.SDDIR
								+ path.get(path.size() - 1)
								+ "/"
								+ items.get(position));

				// if selected item is the folder
				if (f.isDirectory()) {
					handled = false;
				} else if (listaudio.contains(selectedItem)
						|| listphoto.contains(selectedItem)
						|| listvideo.contains(selectedItem)) {

					final Dialog dialog = new Dialog(getActivity());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.dialog_confirm_open_app);
					dialog.findViewById(R.id.btn_open).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									dialog.cancel();
									openAppFunction(f.getAbsolutePath());
								}
							});
					dialog.findViewById(R.id.btn_cancel).setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									dialog.cancel();
								}
							});
					dialog.show();
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});

		return view;
	}
	/**
	 * Receives a whole navigation state from the address bar, replaces path and addressList with
	 * it, and reloads. It is ignored while a load is running. The intent must carry both
	 * "addresslist" and "path" extras, or the calls below fail.
	 */
	protected BroadcastReceiver broadcastAddressbarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!TopActivity.isPressing) {
				addressList = intent.getExtras().getStringArrayList("addresslist");
				path = intent.getExtras().getStringArrayList("path");				
				
				Log.i("FragmentPhone", path.toString());
				
				String joinedPath = "";
				int tempIndex = 0;

				for (int i = 1; i < path.size(); i++) {
					joinedPath += "/" + path.get(i);
				}

				if (path.contains(joinedPath)) {
					for (int i = 0; i < path.size(); i++) {
						if (path.get(i).equalsIgnoreCase(joinedPath)) {
							tempIndex = i;
							break;
						}
					}
				}

				System.out.println("tempPath: " + joinedPath + ", tempIndex: "
						+ tempIndex + " paths: " + path.toString());
				System.out.println("addressList "
						+ addressList.get(addressList.size() - 1) + " at path"
						+ path.get(path.size() - 1));
				refreshAction();
			}
		}
	};
	
	/**
	 * On the multi-storage root screen only A-to-Z ordering is applied, because that screen shows
	 * one entry per storage device. Elsewhere the mode in TopActivity.SORTINGMODE decides. items
	 * is emptied first because every sort appends to it.
	 */
	protected BroadcastReceiver broadcastSortingReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {			
			if (StorageOptions.count > 1 && path.size() == 1) {
				items.removeAll(items);
				sortByAtoZ();
			} else {
				// get sorting mode
				items.removeAll(items);
				setSortingMode();
			}
		}
	};

	protected BroadcastReceiver broadcastPressingReceiver = new BroadcastReceiver() {
		// Dispatches on the "pressed_button" extra; an unknown id or a missing extra (0) matches
		// no case. Every case stops the thumbnail queue first. Copy and delete do nothing on the
		// storage-device list except clear isPressing.
		@SuppressLint("InlinedApi")
		@Override
		public void onReceive(Context context, Intent intent) {


			// get context - which button is pressed on the top action bar

			switch (intent.getIntExtra("pressed_button", 0)) {

			case (R.id.menu_refresh):
				adapte.thumbnailsLoader.stopQueue();
				// Storage devices are detected again only on the device list, so a newly mounted
				// card shows up on refresh.
				if (StorageOptions.count > 1 && path.size() == 1) {
					StorageOptions.determineStorageOptions();
				}
				refreshAction();
				break;

			// if "copy" button is pressed, then CDE will be invoked
			case (R.id.menu_copy):
			{
				adapte.thumbnailsLoader.stopQueue();
				if (StorageOptions.count > 1 && path.size() == 1) {
					TopActivity.isPressing = false;
					break;
				} else {
					// CdeActivity receives the current folder, the stack depth, the folder count,
					// and the item names with their matching type tags. isPressing is cleared one
					// second after the start.
					Intent inte = new Intent(getActivity(), CdeActivity.class);
					inte.putExtra("value", "copy");
					inte.putExtra("pathnumber", path.size());
					inte.putExtra("fragmentType", "Phone");
					inte.putExtra("folderpath", path.get(path.size() - 1));
					inte.putExtra("count_folder", count_folders);
					inte.putStringArrayListExtra("listfiles",
							Utilities.getNameItemList(items));
					inte.putStringArrayListExtra("listfiletype", listFileType);
					startActivity(inte);

					handle.postDelayed(new Runnable() {
						public void run() {
							TopActivity.isPressing = false;
						}
					}, 1000);
					break;
				}
			}

			// if "delete" button is pressed, then CDE will be invoked
			case (R.id.menu_delete):
			{
				adapte.thumbnailsLoader.stopQueue();
				if (StorageOptions.count > 1 && path.size() == 1) {
					TopActivity.isPressing = false;
					break;
				} 
				else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) && !Utilities.checkStorageIsWritableForKitKat(path.get(path.size() - 1))) {
					// On KitKat and later, when the current folder fails the writability check,
					// deletion goes through the system document picker instead. The
					// "mosra_preferences" flag decides whether the explanatory note is shown
					// first. It defaults to true and is stored as the inverse of the "don't show
					// again" box.
					final SharedPreferences sharedPreferences = activity.getSharedPreferences("mosra_preferences",Context.MODE_PRIVATE);
					boolean result = sharedPreferences.getBoolean("Note_Storage_Access_Framework", true);
					if (result) {
						handle.post(new Runnable() {
							public void run() {
								final CheckBox checkBox = new CheckBox(activity);
								checkBox.setText(R.string.dont_show_again);
								LinearLayout linearLayout = new LinearLayout(activity);
								linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
								linearLayout.addView(checkBox);

								CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(activity);
								alertDialogBuilder.setView(linearLayout);
								alertDialogBuilder.setTitle(R.string.note);
								alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
								alertDialogBuilder.setMessage(R.string.note_saf_for_kitkat);
								alertDialogBuilder.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@TargetApi(Build.VERSION_CODES.KITKAT)
											@Override
											public void onClick(DialogInterface dialog,int which) {
												dialog.cancel();
												SharedPreferences.Editor editor = sharedPreferences.edit();
												editor.putBoolean("Note_Storage_Access_Framework",!checkBox.isChecked());
												editor.commit();
												Intent tmpIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
												tmpIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
												tmpIntent.addCategory(Intent.CATEGORY_OPENABLE);
												tmpIntent.setType("*/*");
												// The picker allows several documents to be chosen.
												// Its result comes back to onActivityResult under
												// ACTIVITY_RESULT_FOR_DELETE_FILE.
												startActivityForResult(tmpIntent, ACTIVITY_RESULT_FOR_DELETE_FILE);
											}
										});
								alertDialogBuilder.setCancelable(false);
								alertDialogBuilder.show();
							}
						});
					}else{
						Intent tmpIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						tmpIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);
						tmpIntent.addCategory(Intent.CATEGORY_OPENABLE);
						tmpIntent.setType("*/*");
						startActivityForResult(tmpIntent,ACTIVITY_RESULT_FOR_DELETE_FILE);
					}
					TopActivity.isPressing = false;
					break;
				}else{

					// Writable folders hand deletion to CdeActivity with the same extras as copy,
					// but with "value" set to "delete".
					Intent inte = new Intent(getActivity(), CdeActivity.class);
					inte.putExtra("value", "delete");
					inte.putExtra("count_folder", count_folders);
					inte.putExtra("fragmentType", "Phone");
					inte.putExtra("folderpath", path.get(path.size() - 1));
					inte.putExtra("pathnumber", path.size());
					inte.putStringArrayListExtra("listfiles",
							Utilities.getNameItemList(items));
					inte.putStringArrayListExtra("listfiletype", listFileType);
					startActivity(inte);
					handle.postDelayed(new Runnable() {
						public void run() {
							TopActivity.isPressing = false;
						}
					}, 1000);
					break;
				}
			}


			}
		}
	};



	/**
	 * Request code that links the document-picker launch to its handling in onActivityResult.
	 */
	final int				ACTIVITY_RESULT_FOR_DELETE_FILE	= 200;
	/**
	 * Set by the cancel button of the deleting dialog and read by the delete worker loop before
	 * each document. It is reset to false each time a deletion starts.
	 */
	boolean cancelDeleteFlag = false;
	String[] ListPhoToExt = new String[0];
	@Override
	public void onResume()
    {
		if(StorageOptions.count > 1 && path.size() == 1)
		{
			StorageOptions.determineStorageOptions();
		}
        refreshAction();
        super.onResume();
    }
	/**
	 * Stops a load that ran out of memory. The waiting dialog is closed on the UI thread, and the
	 * current path and address names are broadcast so another component can react. Callers return
	 * right after this, leaving the partial lists as they are.
	 */
	private void onLowMemoryAlert(){
		handle.post(new Runnable() {
			public void run() {
				waiting.cancel();

			}
		});
		lowMemoryIntent.putStringArrayListExtra("addresslist", addressList);
		lowMemoryIntent.putStringArrayListExtra("path", path);
		lowMemoryIntent.putExtra("fragmentType", "phone");
		getActivity().sendBroadcast(lowMemoryIntent);
	}
	/*
	 * Reload the items of the current location; stops early if memory runs
	 * out
	 */
	private void refreshAction() {
		// Shown and cleared here on the calling thread, before the worker starts. The clearing of
		// items posted by removeItems is therefore queued ahead of the sort that the worker posts
		// later.
		waiting.show();

		// first, remove all current items in the list
		removeItems();

		// Creates the cache folder if it is missing. Only the last level is created, by mkdir.
		File folderCache = new File(Utilities.MOSRA_CACHE);
		if (!folderCache.exists()) {
			folderCache.mkdir();
		}

		// then add items from the new location
		new Thread(new Runnable() {
			public void run() {
				TopActivity.isPressing = true;

				ArrayList<Item> entries = new ArrayList<Item>();
				// if having more than one storage devices and user is the
				// phone screen, show all available storage devices
				if (StorageOptions.count > 1 && path.size() == 1) {
					for (int i = 0; i < StorageOptions.count; i++) {
						String label = getString(R.string.memory) + " "
								+ (i + 1);
						Item item = new Item(label, StorageOptions.paths[i]);
						entries.add(item);
					}
				} else {
					File file = new File(Utilities.SDDIR + "/"
							+ path.get(path.size() - 1));
					System.out.println("file=" + file.getAbsolutePath());
					entries = Utilities.getItemList(file.listFiles());
				}

				if (entries != null && entries.size() != 0) {					
					for (int i = 0; i < entries.size(); i++) {
						if (!Utilities.checkFreeMemory()) {
							onLowMemoryAlert();
							return;
						}
						// only add folder that have write and read permission
						if (entries.get(i).getFile().canRead()
								&& entries.get(i).getFile().canWrite()) {
							Boolean isDirectory = entries.get(i).getFile()
									.isDirectory();
							long lastmodified_long = entries.get(i).getFile()
									.lastModified();
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(lastmodified_long);
							String lastmodified = (String) DateFormat.format(
									"yyyy-MM-dd kk:mm:ss", calendar);
							// add item to the lists with its last modified date
							addToLists(entries.get(i),isDirectory,lastmodified);
						}
					}
				}

				// Unlike the tap path, this broadcast also carries the full path stack.
				handle.post(new Runnable() {
					public void run() {
						actionBarIntent.putExtra("fragment", "phone");
						actionBarIntent.putStringArrayListExtra("addresslist",addressList);
						actionBarIntent.putStringArrayListExtra("path", path);
						actionBarIntent.putExtra("fragmentType", "phone");
						
						activity = getActivity();
						if (activity != null) {
							activity.sendBroadcast(actionBarIntent);
						}
						setSortingMode();
						sortFileLists();
						waiting.cancel();
					}
				});

				handle.postDelayed(new Runnable() {
					public void run() {

						TopActivity.isPressing = false;
					}
				}, 500);
			}
		}).start();
	}

	/**
	 * Handles the documents picked for deletion. Several picks arrive as ClipData, and a single
	 * pick as the data string. After confirmation, a progress dialog starts a worker when it
	 * appears. The worker deletes the documents one by one, stops at the first failure or on
	 * cancel, shows a closing dialog and reloads the folder. OK is registered as the negative
	 * button and starts the deletion; the positive button carries the cancel label.
	 */
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_RESULT_FOR_DELETE_FILE && data != null) {
			final ArrayList<String> selectedUris = new ArrayList<String>();
			if (data.getClipData() != null) {
				for (int i = 0; i < data.getClipData().getItemCount(); i++) {
					selectedUris.add(data.getClipData().getItemAt(i).getUri()
							.toString());
				}
			}else{
				selectedUris.add(data.getDataString());
			}
			CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity);
			if (selectedUris.size() > 1) {
				dialog.setMessage(getString(R.string.files_will_be_deleted));
			} else {
				// For one document the "#s" marker in the message is replaced by its decoded file
				// name, for example "a.jpg".
				dialog.setMessage(getString(R.string.will_be_deleted).replace(
						"#s", getFileName(selectedUris.get(0))));
			}
			dialog.setCancelable(false);
			dialog.setNegativeButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							cancelDeleteFlag = false;
							final Dialog deleting_dialog = new Dialog(activity);
							deleting_dialog
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							deleting_dialog
									.setContentView(R.layout.dialog_deleting);
							final ProgressBar progress_del = (ProgressBar) deleting_dialog
									.findViewById(R.id.progressbar_copy);
							progress_del.setMax(selectedUris.size());
							final TextView txtCountFile_del = (TextView) deleting_dialog
									.findViewById(R.id.txtcountfile);
							txtCountFile_del.setText("0/" + selectedUris.size());

							final TextView txtFileName_del = (TextView) deleting_dialog
									.findViewById(R.id.txtdeletetitle);
							deleting_dialog.setCancelable(false);

							deleting_dialog
									.findViewById(R.id.cancel_deleting)
									.setOnClickListener(
											new View.OnClickListener() {
												@TargetApi(Build.VERSION_CODES.KITKAT)
												public void onClick(final View v) {
													cancelDeleteFlag = true;
													deleting_dialog.cancel();
												}
											});
							// The worker starts from onShow, so the progress dialog is already
							// visible before the first document is deleted.
							deleting_dialog
									.setOnShowListener(new DialogInterface.OnShowListener() {

										public void onShow(
												DialogInterface dialogInterface) {

											new Thread(
													new Runnable() {

														@TargetApi(Build.VERSION_CODES.KITKAT)
														public void run() {
															try {
																int i = 0;
																boolean stopFlag = false;
																while (i < selectedUris
																		.size()
																		&& !stopFlag && !cancelDeleteFlag) {
																	// A final copy of i + 1 for the posted UI update,
																	// since i itself changes on the worker thread. With
																	// three documents the labels go 1/3, 2/3, 3/3.
																	final int index = i + 1;
																	handle.post(new Runnable() {
																		public void run() {
																			txtFileName_del
																					.setText(getString(R.string.deleting)
																							+ " "
																							+ getFileName(selectedUris
																									.get(index - 1)));
																			progress_del
																					.setProgress(index);
																			txtCountFile_del.setText(index
																					+ "/"
																					+ selectedUris
																							.size());
																		}
																	});

																	try {
																		// Each document waits 500 ms after its progress
																		// update and before it is deleted.
																		Thread.sleep(500); // delay per each file
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}

																	Uri uri = Uri
																			.parse(selectedUris
																					.get(i));
																	String relativePath = uri.getPath();
																	// Keeps the part after the first ":" of the document
																	// path. A path "/document/primary:DCIM/a.jpg" gives
																	// "DCIM/a.jpg".
																	relativePath = relativePath.substring(uri.getPath().indexOf(":") + 1,relativePath.length());
																	ArrayList<String> list = new ArrayList<String>();
																	list.add(selectedUris.get(i));
																	// For external-storage documents the raw URI is
																	// replaced by every storage root + "/" + relative
																	// path that exists. This check runs before the
																	// delete, while the file is still there. Those file
																	// paths are then passed to the media scanner.
																	if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
																		list.removeAll(list);
																		for (String path : StorageOptions.paths) {
																			if (new File(path + "/"+ relativePath).exists()) {
																				list.add(path + "/"+ relativePath);
																			}
																		}
																	}
																	// Advances only on a successful delete. A failed
																	// delete sets stopFlag, which ends the loop after
																	// the scan of this document's paths.
																	if (DocumentsContract.deleteDocument(activity.getContentResolver(),Uri.parse(selectedUris.get(i)))) {
																		i++;
																	} else {
																		stopFlag = true;
																	}
																	for (String path : list) {
																		MediaScannerConnection.scanFile(	activity,new String[] { path },null,new MediaScannerConnection.OnScanCompletedListener() {
																			public void onScanCompleted(String path,Uri uri) {
																			}
																		});
																	}
																}
																handle.post(new Runnable() {
																	public void run() {
																		deleting_dialog.cancel();
																	}
																});

																final CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(activity);
																alertDialogBuilder.setCancelable(false);
																alertDialogBuilder.setPositiveButton(R.string.ok, null);
																// The "done" message is set only when every document
																// was deleted and the user did not cancel; in any
																// other case the dialog is shown without one.
																if (i == selectedUris.size() && !cancelDeleteFlag) {
															       alertDialogBuilder.setMessage(R.string.done);
														        } 
															    handle.post(new Runnable() {
															        public void run() {
														                alertDialogBuilder.show();
															        }
														        });
																handle.post(new Runnable(){
																	public void run(){
																		refreshAction();
																	}
																});
														}catch(Throwable thrown){
																// A Throwable caught here leaves run() unchanged, so
																// the worker thread ends with it.
																throw rethrow(thrown);
															}
														}

														// rethrows any exception unchanged without declaring it
														@SuppressWarnings("unchecked")
														private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
															throw (T) thrown;
														}
													}).start();
										}
									});
							deleting_dialog.show();
						}
					});
			dialog.setPositiveButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog.show();
		}
	}

	/**
	 * Gets a display name from a document URI string. It URL-decodes the string, keeps the text
	 * after the last ":", drops one trailing "]", then keeps the text after the last "/". For
	 * example "…primary%3ADCIM%2Fa.jpg" decodes to "…primary:DCIM/a.jpg" and yields "a.jpg". On a
	 * decoding error it returns "".
	 */
	private String getFileName(String filePath) {
		String fileName = "";
		try {
			filePath = URLDecoder.decode(filePath, "UTF-8");
			fileName = filePath.substring(filePath.lastIndexOf(':') + 1,
					filePath.length());
			if (fileName.lastIndexOf("]") == fileName.length() - 1) {
				fileName = fileName.substring(0, fileName.length() - 1);
			}
			fileName = fileName.substring(fileName.lastIndexOf('/') + 1,
					fileName.length());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fileName;
	}

	/**
	 * Files one listed entry under folders or files, along with its date record. Names that begin
	 * with a dot are skipped, so ".git" is dropped while "a.txt" and "README" are kept. The date
	 * record and the type lists use the name without a trailing slash.
	 */
	private void addToLists(Item item, Boolean isDirectory, String lastmodified) {
		separated_str = item.getName();

		// prevent hidden folder
		if (separated_str.lastIndexOf(".") == -1
				|| separated_str.indexOf(".") != 0) {

			// strip a trailing slash from the name
			if (separated_str.substring(separated_str.length() - 1,
					separated_str.length()).equals("/")) {
				separated_str = separated_str.substring(0,
						separated_str.length() - 1);
			}

			if (isDirectory) {
				folders.add(item);
				listmodifieddate.add(separated_str + "</>" + lastmodified);
				count_folders++;
			} else {
				files.add(item);
				listmodifieddate.add(separated_str + "</>" + lastmodified);
				addToFileLists(separated_str);
			}
		}
	}

	/**
	 * The extension is the text from the last dot, lowercased, so "Song.MP3" gives ".mp3" and
	 * lands in listaudio. With no dot, substring(-1) throws, typefile stays "", and the name joins
	 * no type list.
	 */
	private void addToFileLists(String selectedItem) {
		String typefile = "";
		String fileName = selectedItem.substring(firstitem.length());
		try {
			typefile = fileName.substring(fileName.lastIndexOf("."));
			typefile = typefile.toLowerCase();
		} catch (Exception e) {

		}
		if (!typefile.equals("")) {
			if (imageExt.contains(typefile))
				listphoto.add(selectedItem);
			else if (musicExt.contains(typefile))
				listaudio.add(selectedItem);
			else if (videoExt.contains(typefile))
				listvideo.add(selectedItem);
			else if (suportExt.contains(typefile))
				listfiles.add(selectedItem);
			else
				listunsupported.add(selectedItem);
		}
	}

	/**
	 * Mode 0 sorts A to Z, mode 1 by last-modified time and mode 2 by extension. Any other value
	 * leaves items as it is.
	 */
	private void setSortingMode() {
		// check sorting mode and then display items as wanted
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
	 * Rebuilds listFileType so that it has one tag per entry of items, in the same order. Folder
	 * detection compares a name-only Item with the entries in folders, so it depends on Item's
	 * equals.
	 */
	private void setListFileType() {
		listFileType.removeAll(listFileType);

		for (int i = 0; i < items.size(); i++) {
			String name = items.get(i).getName();
			Item item = new Item(name);
			if (folders.contains(item)) {
				listFileType.add("folder");
			} else {
				setFileType(items.get(i).getName());
			}
		}
	}

	/**
	 * Appends exactly one tag per call. No extension gives "unsupport", and the image, audio and
	 * video lists give their own tags. Supported documents get a tag per format, with "support"
	 * for the rest, such as ".zip". Any other extension gives "unsupport".
	 */
	private void setFileType(String selectedItem) {
		String typefile = "";
		String fileName = selectedItem.substring(firstitem.length());
		try {
			typefile = fileName.substring(fileName.lastIndexOf("."));
			typefile = typefile.toLowerCase();
		} catch (Exception e) {

		}
		if (typefile.equals(""))
			listFileType.add("unsupport");
		else if (imageExt.contains(typefile))
			listFileType.add("photo");
		else if (musicExt.contains(typefile))
			listFileType.add("audio");
		else if (videoExt.contains(typefile))
			listFileType.add("video");
		else if (suportExt.contains(typefile)) {
			if (typefile.equals(".doc") || typefile.equals(".docx"))
				listFileType.add("doc");
			else if (typefile.equals(".ppt") || typefile.equals(".pptx"))
				listFileType.add("ppt");
			else if (typefile.equals(".xls") || typefile.equals(".xlsx"))
				listFileType.add("xls");
			else if (typefile.equals(".key"))
				listFileType.add("key");
			else if (typefile.equals(".numbers"))
				listFileType.add("numbers");
			else if (typefile.equals(".pages"))
				listFileType.add("pages");
			else if (typefile.equals(".pdf"))
				listFileType.add("pdf");
			else if (typefile.equals(".txt"))
				listFileType.add("txt");
			else if (typefile.equals(".rtf"))
				listFileType.add("rtf");
			else
				listFileType.add("support");
		} else
			listFileType.add("unsupport");
	}

	// sort items by A to Z
	private void sortByAtoZ() {

		// sort folders base on label
		Collections.sort(folders, new Comparator<Item>() {
			// Compares labels, not names. On the device list the labels are the "Memory N" texts.
			public int compare(Item a, Item b) {
				return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});

		// sort files base on label
		Collections.sort(files, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});

		// The final sort of the merged list puts folders and files together by label.
		// Collections.sort is stable, so for equal labels a folder still comes before a file.
		items.addAll(folders);
		items.addAll(files);

		// sort all items base on label
		Collections.sort(items, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return a.getLabel().compareToIgnoreCase(b.getLabel());
			}
		});

		// The adapter is rebuilt only while the fragment is attached, and only when the phone
		// screen is the active fragment type.
		activity = getActivity();
		if (activity != null) {
			handle.post(new Runnable() {
				@SuppressWarnings("unused")
				public void run() {
					setListFileType();
					// check if current fragment is phone screen, reset the
					// lazy adapter
					if (TopActivity.fragmentType.equalsIgnoreCase("phone")) {
						// Each sort builds a new adapter over items and the current folder. The
						// last argument is false only on the multi-storage device list.
						adapte = new LazyAdapterPhone(
								activity,
								items,
								Utilities.SDDIR + path.get(path.size() - 1),
								path.size(),
								"Phone",
								listFileType,
								!(StorageOptions.count > 1 && path.size() == 1));
						lv.setAdapter(adapte);
						lv.requestLayout();
						adapte.notifyDataSetChanged();
					}
				}
			});
		}
		isDateSorting = false;
	}

	// sort items by ext
	private void sortByFile() {

		// sort folders base on name
		Collections.sort(folders, new Comparator<Item>() {
			// Folders are ordered by name and come before all files. Files are grouped by the text
			// after their last dot, compared without case.
			public int compare(Item a, Item b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		// sort files base on extension
		Collections.sort(files, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				String ext_a = GetFileExt(a.getName());
				String ext_b = GetFileExt(b.getName());
				return ext_a.compareToIgnoreCase(ext_b);
			}
		});

		// Appended, not replaced, so callers empty items before sorting.
		items.addAll(folders);
		items.addAll(files);

		handle.post(new Runnable() {
			@SuppressWarnings("unused")
			public void run() {
				setListFileType();
				// check if current fragment is phone screen, reset the lazy
				// adapter
				if (TopActivity.fragmentType.equalsIgnoreCase("phone")) {
					adapte = new LazyAdapterPhone(
							getActivity(),
							items,
							Utilities.SDDIR + path.get(path.size() - 1),
							path.size(),
							"Phone",
							listFileType,
							!(StorageOptions.count > 1 && path.size() == 1));
					lv.setAdapter(adapte);
					lv.requestLayout();
					adapte.notifyDataSetChanged();
				}
			}
		});
		isDateSorting = false;
	}

	// sort items by last modified date
	private void sortByLastModified() {
		// Orders the date records by the text after their last "</>", oldest first. The date
		// format makes text order match time order.
		Collections.sort(listmodifieddate, new Comparator<String>() {

			public int compare(String a, String b) {
				String sub_a;
				String sub_b;
				try {
					sub_a = a.substring(a.lastIndexOf("</>") + 3, a.length());
					sub_b = b.substring(b.lastIndexOf("</>") + 3, b.length());
				} catch (Exception e) {
					sub_a = a;
					sub_b = b;
				}
				return sub_a.compareToIgnoreCase(sub_b);
			}
		});
		// items is rebuilt as name-only Items in date order, so folders and files are mixed
		// together and any label set on the originals is not carried over.
		items.removeAll(items);
		for (int i = 0; i < listmodifieddate.size(); i++) {
			String sortedname = listmodifieddate.get(i).substring(0,
					listmodifieddate.get(i).lastIndexOf("</>"));

			Item item = new Item(sortedname);
			items.add(item);
		}

		handle.post(new Runnable() {
			@SuppressWarnings("unused")
			public void run() {
				setListFileType();
				// check if current fragment is phone screen, reset the lazy
				// adapter
				if (TopActivity.fragmentType.equalsIgnoreCase("phone")) {
					adapte = new LazyAdapterPhone(
							getActivity(),
							items,
							Utilities.SDDIR + path.get(path.size() - 1),
							path.size(),
							"Phone",
							listFileType,
							!(StorageOptions.count > 1 && path.size() == 1));
					lv.setAdapter(adapte);
					lv.requestLayout();
					adapte.notifyDataSetChanged();
				}
			}
		});
		isDateSorting = true;
	}

	/**
	 * Returns the text after the last dot: "a.tar.gz" gives "gz". With no dot, lastIndexOf is -1
	 * and the whole name comes back.
	 */
	public String GetFileExt(String FileName) {
		return FileName.substring(FileName.lastIndexOf(".") + 1,
				FileName.length());
	}

	// sort play list base on name
	private void sortFileLists() {
		// Keeps each per-type name list in case-insensitive order. The viewers receive these lists
		// from SetActivity.
		Collections.sort(listaudio, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});

		Collections.sort(listvideo, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});

		Collections.sort(listphoto, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});

		Collections.sort(listfiles, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});

		Collections.sort(listunsupported, new Comparator<String>() {
			public int compare(String a, String b) {
				return a.compareToIgnoreCase(b);
			}
		});
	}

	// method used to clear all item lists
	private void removeItems() {
		// Clears the working lists on the calling thread, which may be the worker in the tap path.
		// items is cleared later through the handler.
		count_folders = 0;
		files.removeAll(files);
		folders.removeAll(folders);
		// the list the adapter shows changes on the UI thread
		handle.post(new Runnable() {
			public void run() {
				items.removeAll(items);
				if (adapte != null) {
					adapte.notifyDataSetChanged();
				}
			}
		});
		contenttypes.removeAll(contenttypes);
		listmodifieddate.removeAll(listmodifieddate);
		listaudio.removeAll(listaudio);
		listfiles.removeAll(listfiles);
		listvideo.removeAll(listvideo);
		listphoto.removeAll(listphoto);
		listunsupported.removeAll(listunsupported);
	}

	// when clicking on correspond item of list views, open it base on its
	// extension
	public void SetActivity(String selectedItem, String folderpath) {
		// Matches the lowercased extension as a whole dot-delimited token. ".mp4" is found in
		// ".mp4.3gp.", but ".mp" is not, because ".mp." does not occur there. Names with no dot
		// show the unsupported dialog.
		String extName = "";
		try {
			int lastIndexoOfDot = selectedItem.lastIndexOf(".");
			if (lastIndexoOfDot != -1) {
				extName = selectedItem.substring(lastIndexoOfDot).toLowerCase();
			}
		} catch (IndexOutOfBoundsException e) {
		}
		if (extName.equals("")) {
			unsupported_dialog.show();
		} else if ((videoExt + ".").contains(extName + ".")) {
			// Videos go to ViewVideoActivity with the sorted video names of this folder and
			// isFromTopView set. Playback is paused first, as it is for the external-app branch.
			ViewPlaybackActivity.pauseMediaPlayer();
			Intent inte = new Intent(getActivity(),
					ViewVideoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Phone");
			inte.putExtra("isFromTopView", true);
			inte.putStringArrayListExtra("listfiles", listvideo);
			startActivity(inte);
		} else if ((musicExt + ".").contains(extName + ".")) {
			Intent inte = new Intent(getActivity(),
					ViewPlaybackActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Phone");
			inte.putStringArrayListExtra("listfiles", listaudio);
			startActivity(inte);
		} else if ((imageExt + ".").contains(extName + ".")) {

			Intent inte = new Intent(getActivity(),
					ViewPhotoActivity.class);
			inte.putExtra("folderpath", folderpath);
			inte.putExtra("name", selectedItem);
			inte.putExtra("fragmentType", "Phone");
			inte.putStringArrayListExtra("listfiles", listphoto);
			startActivity(inte);
		} else {
			ViewPlaybackActivity.pauseMediaPlayer();
			// Documents and other files go to an external app through openAppFunction, using the
			// full path under the storage root.
			String internalFile = new File(Utilities.SDDIR
						+ path.get(path.size() - 1) + "/" + selectedItem)
						.getAbsolutePath();
			openAppFunction(internalFile);
		}
	}

	/**
	 * Finds a MIME type for the file's extension and asks another app to view the file with
	 * ACTION_VIEW. When MimeTypeMap gives no extension for the URI, the text after the last dot,
	 * lowercased, is used instead. No MIME type, or no app that can take the intent, shows the
	 * unsupported dialog. The dialog and the launch are posted so that they run on the handler's
	 * thread.
	 */
	private void openAppFunction(final String path) {
		System.out.println("openAppFunction path=" + path);
		File file = new File(path);
		final Uri selectedUri = Uri.fromFile(file);
		String fileExtension = MimeTypeMap.
				getFileExtensionFromUrl(selectedUri.toString());
		if (fileExtension.equals("")) {
			fileExtension = path
					.substring(path.lastIndexOf(".") + 1).toLowerCase();
		}
		final String mimeType = MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(fileExtension);
		System.out.println("fileExtension=" + fileExtension);
		System.out.println("mimeType=" + mimeType);
		handle.post(new Runnable() {
			public void run() {
				if (mimeType == null) {
					unsupported_dialog.show();
				} else {
					Intent i = new Intent();
					i.setAction(android.content.Intent.ACTION_VIEW);
					i.setDataAndType(selectedUri, mimeType);
					try {
						startActivity(i);
					} catch (Exception e) {
						System.out.println("Can't open file");
						unsupported_dialog.show();
					}
				}
			}
		});
	}

	/**
	 * Tells the thumbnail loader to stop its threads and clears the cache before pausing.
	 */
	public void onPause() {
		if (adapte != null) {
			adapte.thumbnailsLoader.stopThreads = true;
		}
		Utilities.clearCache(adapte);
		super.onPause();

	}

	/**
	 * Unregisters the three receivers that onCreateView registered.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(broadcastSortingReceiver);
		getActivity().unregisterReceiver(broadcastPressingReceiver);
		getActivity().unregisterReceiver(broadcastAddressbarReceiver);

	}
}
