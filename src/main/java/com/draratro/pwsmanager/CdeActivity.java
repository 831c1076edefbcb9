/*
 * Shows a checkable list of files handed in through the launching intent and lets the user copy or
 * delete the checked entries from an action mode started in onStart. Intent extras name the
 * storage, the folder, the item names and types, and whether the action mode offers copy or
 * delete. Row clicks, the select-all checkbox and the title dropdown all edit the static
 * SelectedItems list and refresh the count shown in the action mode title. Copying hands the
 * selection to CopySelectionActivity and finishes once it reports success. Deletion runs on a
 * background thread that updates a progress dialog through the Handler and stops if the external
 * device disappears.
 */
package com.draratro.pwsmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.net.URLDecoder;
import java.util.ArrayList;

public class CdeActivity extends SherlockActivity{
	
	/**
	 * Passed to every FileAdapter built here as its mode argument.
	 */
	public static int CDE_ACTIVITY = 0;
	TextView txtTitle, fromFragment, txtSelectAll;
	ArrayList<String> ListItems;
	ArrayList<String> listFileType;
	/**
	 * Static and public, so the selection is reachable outside this activity; onCreate replaces it
	 * with a new list on each creation, and it is also the list passed to CopySelectionActivity.
	 */
	public static ArrayList<String> SelectedItems;
	ListView lv, selectList;
	FileAdapter mAdapter;
	String value, fragmentType, folderPath;
	Thread thread;
	/**
	 * stopThreadFlag ends the delete loop when true, selectAllListenerEnabled mutes the select-all
	 * checkbox listener while code sets it, and isBack is toggled by onRestart and
	 * onDestroyActionMode to decide whether closing the action mode finishes the activity.
	 */
	boolean stopThreadFlag = true,selectAllListenerEnabled=true,isBack=true;
	Dialog deleting_dialog;
	ProgressBar progress_del;
	TextView txtCountFile_del, txtFileName_del;
	ActionMode.Callback mActionModeCallback;
	ActionMode mActionMode = null;
	Handler handle = new Handler();
	RelativeLayout dropdownlist;
	boolean selectClicked;
	CheckBox chkSelectAll;
	
	String imageExt = ".gif.jpg.png.bmp.webp.jpeg";
	String musicExt = ".mp3.aac.wav";
	String videoExt = ".mp4.3gp.m4a";
	String suportExt = ".txt.doc.docx.pdf.xml.apk.zip.html";
	
	/**
	 * Read from the intent into CountFolder and PathNumber.
	 */
	int CountFolder, PathNumber;
	int i = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Phones are locked to portrait, while tablets keep free rotation.
		if(!Utilities.isTablet(this)) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
		setContentView(R.layout.activity_cde);
		
		lv = (ListView) findViewById(R.id.list_file);
		// The selection starts empty, which is why onStart's title reads as the single-item form
		// with a count of 0.
		SelectedItems = new ArrayList<String>();
		
		Bundle extras = getIntent().getExtras();
		
		// The string extras fall back to an empty string when absent, so the equals and
		// equalsIgnoreCase calls below work on a non-null value; the two list extras have no
		// fallback.
		CountFolder = extras.getInt("count_folder", 0);
		if(extras.getString("folderpath") != null){
			folderPath = extras.getString("folderpath");
		}else {
			folderPath = "";
		}
		System.out.println(folderPath);
    	if(extras.getString("value") != null){ 
    		value = extras.getString("value");
    	}else {
    		value = "";
    	}
    	PathNumber = extras.getInt("pathnumber", 0);
    	if(extras.getString("fragmentType") != null){
    		fragmentType = extras.getString("fragmentType");
    	}else {
    		fragmentType = "";
    	}
    	ListItems = extras.getStringArrayList("listfiles");
    	listFileType = extras.getStringArrayList("listfiletype");
		
		fromFragment = (TextView) findViewById(R.id.txtFragmentType);
		// The internal storage source arrives as "phone" and is shown as the tablet or smartphone
		// label; any other source name is shown as given.
		if(fragmentType.equalsIgnoreCase("phone")) {
			fromFragment.setText( Utilities.isTablet(this) ? getString(R.string.tablet): getString(R.string.smartphone) );
		} else {
			fromFragment.setText(fragmentType);
		}
		
		txtSelectAll = (TextView) findViewById(R.id.txtSelectAll);
		txtSelectAll.setText(getString(R.string.select_all));
		chkSelectAll = (CheckBox) findViewById(R.id.chkSelectAll);
		chkSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skipped while the row click handler syncs the checkbox, so that the sync does
				// not rebuild the whole selection.
				if(selectAllListenerEnabled) {
					// The selection is cleared first, so checking replaces it with every item and
					// unchecking leaves it empty.
					SelectedItems.removeAll(SelectedItems);
					if(chkSelectAll.isChecked()) {
						txtSelectAll.setText(R.string.deselect_all);
						SelectedItems.addAll(ListItems);
					} else {
						txtSelectAll.setText(R.string.select_all);
						SelectedItems.removeAll(ListItems);
					}
					// The plural string is used for counts above 1, and its "#i" placeholder
					// becomes the count; txtTitle is assigned in onStart, which runs before any
					// click can reach this listener.
					txtTitle.setText(  ( (SelectedItems.size() > 1)?getResources().getString(R.string.items_selected):getResources().getString(R.string.item_selected) ).replace("#i", ""+ SelectedItems.size()) );
					// A new adapter is built with the checked state so every visible row redraws
					// checked or unchecked.
					mAdapter = new FileAdapter(CdeActivity.this, ListItems, listFileType, CDE_ACTIVITY, chkSelectAll.isChecked(), fragmentType, folderPath);
					lv.setAdapter(mAdapter);
				}
			}
		});
		
		// Built once here and shown by the delete thread after the last item; its OK button closes
		// the activity.
		final CustomAlertDialogBuilder deleted_dialog = new CustomAlertDialogBuilder(this);
		deleted_dialog.setMessage(getString(R.string.done)).setCancelable(false)
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		
		mAdapter = new FileAdapter(CdeActivity.this, ListItems, listFileType, CDE_ACTIVITY, false, fragmentType, folderPath);
		lv.setAdapter(mAdapter);
		
		lv.setCacheColorHint(Color.TRANSPARENT);
        lv.setDivider(getResources().getDrawable(R.drawable.divider));
        lv.setDividerHeight(1);
        
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's own checkbox is read to decide whether this click adds or removes the
				// item.
				CheckBox chk =(CheckBox) view.findViewById(R.id.checkbox_file);
				String itemclicked = ListItems.get(position);
				String itemtype = listFileType.get(position);
				// folders on external storage are tagged with a marker suffix on API 19+
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && itemtype.equalsIgnoreCase("folder") && !fragmentType.equalsIgnoreCase("phone")) {
					itemclicked = ListItems.get(position) + " .#!^%&$*!:.dummy_PWS_manager_folders";
				}
				
				// Adding uses the possibly suffixed name, so a marked folder selected this way is
				// deleted through the marker branch of the delete loop.
				if(!chk.isChecked()){
					SelectedItems.add(itemclicked);
					System.out.println(SelectedItems.contains(itemclicked));
					chk.setChecked(true);
				} else {
					SelectedItems.remove(itemclicked);
					// Select all adds the folder's plain name, without the marker
					SelectedItems.remove(ListItems.get(position));
					chk.setChecked(false);
				}
				
				// The checkbox is set programmatically here, with its listener muted so the
				// selection is not reset. It is checked once more than half the items are
				// selected: with 5 items, 3 selected gives 3 > 5/2 = 2, so it is checked, while 2
				// selected leaves it unchecked.
				selectAllListenerEnabled = false;
				if(SelectedItems.size() > ListItems.size()/2) {
					txtSelectAll.setText(getString(R.string.deselect_all));
					chkSelectAll.setChecked(true);
				} else {
					txtSelectAll.setText(getString(R.string.select_all));
					chkSelectAll.setChecked(false);
				}
				selectAllListenerEnabled = true;
				
				txtTitle.setText(  ( (SelectedItems.size() > 1)?getResources().getString(R.string.items_selected):getResources().getString(R.string.item_selected) ).replace("#i", ""+ SelectedItems.size()) );
			}
		});
		
		mActionModeCallback = new ActionMode.Callback() {
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				// The value extra decides which menu the action mode shows: "copy" inflates the
				// copy menu, and any other value, including the empty default, inflates the delete
				// menu.
				if(value.equals("copy")) {
					inflater.inflate(R.menu.menu_copy, menu);
				} else {
					inflater.inflate(R.menu.menu_delete, menu);
				}
				
				return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// With nothing selected, the menu items do nothing.
				if(SelectedItems.size()!=0) {
					switch(item.getItemId()) {
						
						case R.id.cde_copy:
							this.moveToCopyDestination();
							break;
							
						case R.id.cde_delete:
							// Thumbnail loading is stopped before the confirmation dialog so it
							// does not run alongside the deletion.
							mAdapter.thumbnailsLoader.stopQueue();
							CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(CdeActivity.this);
							
							if(SelectedItems.size() > 1) {
								dialog.setMessage(getString(R.string.files_will_be_deleted));
							} else {
								// With one item, its name replaces "#s" in the message, with the
								// folder marker removed for display.
								dialog.setMessage( getString(R.string.will_be_deleted).replace("#s", SelectedItems.get(0)) );
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SelectedItems.get(0).contains(" .#!^%&$*!:.dummy_PWS_manager_folders") ) {
									dialog.setMessage( getString(R.string.will_be_deleted).replace("#s", SelectedItems.get(0).replace(" .#!^%&$*!:.dummy_PWS_manager_folders", "")) );
								}
							}
							dialog.setCancelable(false);
							dialog.setNegativeButton("OK",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Non-phone storage that Device reports as read-only only gets
									// a notice; otherwise the delete thread starts.
									if(!fragmentType.equalsIgnoreCase("phone") && Device.isReadOnly(fragmentType)){
										CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CdeActivity.this);
										alert.setMessage(R.string.device_is_read_only);
										alert.setPositiveButton("OK",new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										});
										alert.show();
									}
									else startDeleteThread();
								}
							});
							dialog.setPositiveButton( getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							dialog.show();
							break;
					}
				}
				// Returns false whichever item was handled.
				return false;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// onRestart flips isBack first when the activity comes back into view, so the
				// destroy that follows toggles it back to true and keeps the activity open.
				// Otherwise the flip leaves false, and closing the action mode finishes the
				// activity.
				isBack = !isBack;
				if(!isBack) {
					finish();
				}
				
			}
			
			private void moveToCopyDestination() {
				System.out.println(SelectedItems + "," + SelectedItems.size());
				Intent inte = new Intent(CdeActivity.this, CopySelectionActivity.class);
				inte.putExtra("fragmentType", fragmentType);
				// The selection list is sent as an extra, and request code 30 is the code
				// onActivityResult checks.
				inte.putStringArrayListExtra("selectedItems", SelectedItems);
				inte.putExtra("folderpath", folderPath);
				startActivityForResult(inte, 30);
			}
			
			// Called from the delete thread before each item, so the failure alert is posted to
			// the UI thread instead of shown directly.
			private boolean checkConnection(String fragmentType)
			{
				final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(CdeActivity.this);
				alert.setNegativeButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Closing the alert also removes the progress dialog and leaves the
						// activity.
						if(deleting_dialog.isShowing()) {
							deleting_dialog.dismiss();
						}
						finish();
					}
				});
				
				if(!fragmentType.equalsIgnoreCase("phone")) {
					// A free-space result of -1 counts as the card or USB device being gone; the
					// card source gets its own message and any other source gets the USB message.
					if(Device.getFreeSpace(fragmentType.toLowerCase()) == -1)
					{
						alert.setMessage( fragmentType.equalsIgnoreCase("card") ? 
								R.string.the_memory_card_has_been_removed:
								R.string.the_connection_to_the_usb_device_has_ended);
						
						handle.post(new Runnable() {
							public void run()
							{
								// Sets the stop flag and shows the alert on the UI thread; the
								// false return makes the delete thread return at once.
								stopThreadFlag = true;
								alert.show();
							}
						});
						return false;
					}
				} 
				return true;
			}
			
			private void startDeleteThread()
			{
				// The flag stays true until the thread actually starts, and the cancel button sets
				// it back to true to end the loop after the current item.
				stopThreadFlag = true;
				deleting_dialog = new Dialog(CdeActivity.this);
				deleting_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                                   
				deleting_dialog.setContentView(R.layout.dialog_deleting);
				progress_del = (ProgressBar)deleting_dialog.findViewById(R.id.progressbar_copy);
				// Progress runs from 0 to the selection size, one step per item.
				progress_del.setMax(SelectedItems.size()); // -> Number of Selected 
				
				txtCountFile_del = (TextView) deleting_dialog.findViewById(R.id.txtcountfile);
				txtCountFile_del.setText("0/" + SelectedItems.size()); // -> 0/FilesCount
				txtFileName_del = (TextView) deleting_dialog.findViewById(R.id.txtdeletetitle); 
				
				deleting_dialog.setCancelable(false);
				deleting_dialog.findViewById(R.id.cancel_deleting).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						stopThreadFlag = true;
						deleting_dialog.cancel();
						finish();
					}
				});
				deleting_dialog.show();
				
				
				thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Cleared at thread start, so a cancel pressed before this line would
							// be overwritten.
							stopThreadFlag = false;
							int i=0;
							for(i=0; i < SelectedItems.size() && !stopThreadFlag;i++) {
									// Shadows the field with a local copy that is used for the
									// connection check and the storage branch.
									String fragmentType = CdeActivity.this.fragmentType;
									if(!checkConnection(fragmentType)) return;
									final String fileName = SelectedItems.get(i);
									// The 1-based index drives the progress bar and the
									// "index/total" counter: for the second of 5 items it shows
									// 2/5.
									final int index = i+1;
									handle.post(new Runnable()
									{
										public void run()
										{
											txtFileName_del.setText(getString(R.string.deleting) + " " + fileName);
											if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fileName.contains( " .#!^%&$*!:.dummy_PWS_manager_folders" )) {
												txtFileName_del.setText(getString(R.string.deleting) + " "
														+ fileName.replace( " .#!^%&$*!:.dummy_PWS_manager_folders", "" ));
											}
											progress_del.setProgress(index);
											txtCountFile_del.setText(index + "/" + SelectedItems.size());
										}
									});
									try
									{
										// A 500 ms pause per item, so deleting 10 items takes at
										// least 5 seconds.
										Thread.sleep(500);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
										System.out.println("Sleep error");
									}
									
									// The comparison here is case-sensitive: internal deletes only
									// run when the source is exactly "Phone", and they join SDDIR,
									// the folder path and the name.
									if(fragmentType.equals("Phone")) {
										/* delete files in internal storage */
										System.out.println(Utilities.SDDIR + folderPath + "/" + fileName);
										Utilities.deleteInternalFile(Utilities.SDDIR + folderPath +"/"+ fileName);
									} else {
										/* delete files in external storage */
										if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && fileName.contains( " .#!^%&$*!:.dummy_PWS_manager_folders" )) {
											// External paths use the URL-decoded folder path, and
											// marked folder names have the marker removed before
											// deletion.
											Utilities.delete(URLDecoder.decode(folderPath)+"/"+ fileName.replace( " .#!^%&$*!:.dummy_PWS_manager_folders", "" ));
										} else 
										Utilities.delete(URLDecoder.decode(folderPath)+"/"+ fileName); 
										
										System.out.println("Deteted:" + URLDecoder.decode(folderPath)+"/"+ fileName);
									}
							}
							// i equals the size only if the loop ran to the end, and the flag
							// check excludes a cancel, so the done dialog appears only after a
							// full uninterrupted run.
							if(i == SelectedItems.size() && !stopThreadFlag) {
									handle.post(new Runnable() {
										@Override
										public void run() {
											deleted_dialog.show();
										}
									});
							}
						}
					});
				thread.start();
				
				
			}
		};
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TopActivity.context = this;
		// Only a successful return from the copy screen (request 30) passes RESULT_OK up and
		// closes this screen.
		if(resultCode == RESULT_OK && requestCode == 30) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
    protected void onStart() {
    
        super.onStart();
        
        TopActivity.context = this;
        
        // The action mode is started on every onStart, so returning to this activity recreates it
        // along with the title view and dropdown.
        mActionMode = startActionMode(mActionModeCallback); 
        View v = getLayoutInflater().inflate(R.layout.actionbar_cde_activity, null);
        txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        
        mActionMode.setCustomView(v);
        customizeActionModeCloseButton();
        // The title text is rebuilt from the current selection, which survives a return because
        // the list is kept in the static field.
        txtTitle.setText(  ( (SelectedItems.size() > 1)?getResources().getString(R.string.items_selected):getResources().getString(R.string.item_selected) ).replace("#i", ""+ SelectedItems.size()) );
		
		dropdownlist = (RelativeLayout) findViewById(R.id.dropdownlist);
		dropdownlist.setVisibility(View.GONE);
		selectClicked = false;
		RelativeLayout.LayoutParams paramUp = (RelativeLayout.LayoutParams) dropdownlist.getLayoutParams();
		// The dropdown is anchored under the title view, with an extra 100-pixel left margin on
		// tablets.
		paramUp.addRule(RelativeLayout.BELOW, txtTitle.getId() );
		if(Utilities.isTablet(this)) {
			paramUp.setMargins(paramUp.leftMargin + 100, paramUp.topMargin , paramUp.rightMargin, paramUp.bottomMargin);
		}
		dropdownlist.setLayoutParams(paramUp);
		// Tapping the title toggles the Select all / Deselect all dropdown, and selectClicked
		// tracks whether it is open.
		txtTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!selectClicked) {
					dropdownlist.setVisibility(View.VISIBLE);
					selectClicked = true;
				} else {
					dropdownlist.setVisibility(View.GONE);
					selectClicked = false;
				}
			}
		});
		
		selectList = (ListView) dropdownlist.findViewById(R.id.list_select);
		ArrayList<String> selectChoice = new ArrayList<String>();
		selectChoice.add( getString(R.string.select_all) );
		selectChoice.add( getString(R.string.deselect_all) );
		// Position 0 is Select all and position 1 is Deselect all, which the item click handler
		// relies on.
		SortingAdapter adapte = new SortingAdapter(this, selectChoice);
		selectList.setAdapter(adapte);
		selectList.setCacheColorHint(Color.TRANSPARENT);
		selectList.setDivider(getResources().getDrawable(R.drawable.divider));
		selectList.setDividerHeight(1);
		
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dropdownlist.setVisibility(View.GONE);
				selectClicked = false;
				// As with the checkbox, the selection is cleared first, then filled with every
				// plain item name for position 0 or left empty for position 1.
				SelectedItems.removeAll(SelectedItems);
				if(position == 0) {
					SelectedItems.addAll( ListItems );
				} else {
					SelectedItems.removeAll( ListItems );
				}
				
	        	txtTitle.setText(  ( (SelectedItems.size() > 1)?getResources().getString(R.string.items_selected):getResources().getString(R.string.item_selected) ).replace("#i", ""+ SelectedItems.size()) );
	        	// position==0 sets the adapter's checked state, so all rows redraw to match.
	        	mAdapter = new FileAdapter(CdeActivity.this, ListItems, listFileType, CDE_ACTIVITY, position==0, fragmentType, folderPath);
				lv.setAdapter(mAdapter);
			}
		});
	}

    @Override
	protected void onRestart() {
		super.onRestart();
        // Paired with the toggle in onDestroyActionMode so the action mode closing after a return
        // does not finish the activity.
        isBack = !isBack;
        TopActivity.context = this;
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
	
	@Override
	protected void onResume() {
		// Thumbnail threads may run while the activity is in the foreground and are flagged to
		// stop on pause; mAdapter is always set by onCreate before these run.
		mAdapter.thumbnailsLoader.stopThreads = false;
		super.onResume();
	}

	@Override
	protected void onPause() {
		mAdapter.thumbnailsLoader.stopThreads = true;
		super.onPause();
	}
	
	private void customizeActionModeCloseButton() {
		// Looks up the platform's action mode close button first and falls back to
		// ActionBarSherlock's own id when it is not found.
		int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View v = findViewById(buttonId);
		if(v == null) {
			buttonId = R.id.abs__action_mode_close_button;
			v = findViewById(buttonId);
		}
		if(v != null){
				// The button is cast to a LinearLayout, and its second child, when present, is
				// cast to a TextView whose label becomes the cancel string.
				LinearLayout ll = (LinearLayout) v;
				if(ll.getChildCount() > 1) {
					if (ll.getChildAt(1) != null) {
	                	((TextView)ll.getChildAt(1)).setText(R.string.cancel);
	                }
	                
				}
		}
    }
	
}
