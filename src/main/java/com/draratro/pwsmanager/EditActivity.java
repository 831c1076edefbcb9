/*
 * Shows one file or folder, either local storage or a WebDAV server, and lets the user rename or
 * delete it, then hands the outcome back to the calling activity. onCreate reads the name, folder
 * path and source type from the intent extras, splits the name into a base name and an extension,
 * and then calls getProperties. getProperties gathers dates and size on a worker thread and posts
 * them to the views through the shared Handler. Rename and delete each run on their own thread
 * behind a progress dialog that cannot be cancelled. Their results go back through setResult
 * before finish.
 */
package com.draratro.pwsmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.draratro.pwsmanager.thumnail.ThumbnailsLoader;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

// edit properties activity
public class EditActivity extends SherlockActivity implements View.OnClickListener {
	EditText edit;
	TextView txtLastModified, txtfilename, txtCreationDate, txtSize, txtLbSize;
	/**
	 * The full new name, built on OK from the edited base name plus the unchanged extName.
	 */
	String newName = "";
	/**
	 * The current full name, extension included. Every path is built as folderPath + "/" +
	 * oldName, and a successful rename updates this field.
	 */
	String oldName;
	String folderPath;
	/**
	 * The source of the item, compared against "phone" to choose between java.io.File and the
	 * server helpers. Some checks compare it case-insensitively and others compare it exactly
	 * against "Phone".
	 */
	String fragmentType;
	String strLastModifiedDate, strDeleting, strCreationDate, strSize;
	Dialog myProgress;
	ImageView imgIcon;
	ThumbnailsLoader thumbnailsLoader;
	/**
	 * Parallel lists filled by addToLists from one server listing. Entry i in each list describes
	 * the same child of folderPath.
	 */
	ArrayList<String> items;
	ArrayList<String> listCreationDate;
	ArrayList<String> listLastModified;
	ArrayList<String> listSize;
	/**
	 * The position of this item within those lists, chosen by name in getProperties.
	 */
	int selectedIndex;
	/**
	 * oldName is split at its last dot. nameNoExt goes into the edit box and extName is put back
	 * on save. For folders, or names with no dot, nameNoExt is the whole name and extName stays
	 * empty.
	 */
	String nameWithExt = "";
	String nameNoExt = "";
	String extName = "";
	boolean isMedia;
	/**
	 * One dialog reused for name clashes, refused renames and connection errors. Its message is
	 * set just before each show.
	 */
	CustomAlertDialogBuilder existedDialog;
	/**
	 * firstitem holds the decoded href of the listed folder itself, the prefix stripped from each
	 * child href. separated_str is working space for that stripping.
	 */
	String firstitem, separated_str;
	boolean isDirectory = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it from
	 * worker threads update the views on the UI thread.
	 */
	Handler handle = new Handler();
	/**
	 * Cleared in onCreate when the local folder fails the KitKat writability check.
	 * onCreateOptionsMenu reads it to hide delete.
	 */
	boolean isStorageWriteable = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this activity as TopActivity's current context. onRestart does the same when the
		// user comes back.
		TopActivity.context = this;
		// Phones are locked to portrait, while tablets keep free rotation.
		if (!Utilities.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_edit);
		Bundle extras = getIntent().getExtras();

		if (extras.getString("filename") != null) {
			nameWithExt = extras.getString("filename");
		}
		// Both names are the full name until the extension split below.
		nameNoExt = nameWithExt;
		oldName = nameWithExt;

		setTitle(oldName);
		System.out.println(nameNoExt);
		if (extras.getString("folderpath") != null) {
			folderPath = extras.getString("folderpath");
		} else {
			folderPath = "";
		}
		if (extras.getString("fragmentType") != null) {
			fragmentType = extras.getString("fragmentType");
		} else {
			fragmentType = "";
		}
		isMedia = extras.getBoolean("isMedia", false);
		String fileType = "unsupport";
		if (extras.getString("fileType") != null) {
			fileType = extras.getString("fileType");
		}

		// Local items are checked with File. Every other source asks Utilities, given the same
		// folder-plus-name path.
		if (fragmentType.equalsIgnoreCase("phone")) {
			File f = new File(folderPath + "/" + oldName);
			isDirectory = f.isDirectory();
		} else {
			isDirectory = Utilities.isDirectory(folderPath + "/" + oldName);
		}

		if (!isDirectory) {
			// With no dot, lastIndexOf gives -1 and substring throws. The empty catch then leaves
			// extName empty and nameNoExt whole. For "report.final.pdf" the result is extName
			// ".pdf" and nameNoExt "report.final".
			try {
				extName = oldName.substring(oldName.lastIndexOf("."));
				nameNoExt = oldName.substring(0, oldName.lastIndexOf("."));
			} catch (Exception e) {

			}

		}
		thumbnailsLoader = new ThumbnailsLoader(this, folderPath);
		items = new ArrayList<String>();
		listCreationDate = new ArrayList<String>();
		listSize = new ArrayList<String>();
		listLastModified = new ArrayList<String>();
		txtCreationDate = (TextView) findViewById(R.id.txtcreationdate);
		txtLastModified = (TextView) findViewById(R.id.txtlastmodified);
		txtSize = (TextView) findViewById(R.id.txtsize);
		txtLbSize = (TextView) findViewById(R.id.lblsize);
		edit = (EditText) findViewById(R.id.filename);
		// Suggestions are turned off so the keyboard does not offer corrections to the file name.
		edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setText(nameNoExt);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		imgIcon = (ImageView) findViewById(R.id.edit_img_icon);
		setEditIcon(imgIcon, fileType, oldName);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		findViewById(R.id.edit_back).setOnClickListener(this);
		findViewById(R.id.edit_ok).setOnClickListener(this);
		// On KitKat and later, a local folder that fails the writability check makes the screen
		// read-only: OK is hidden and the edit box is disabled.
		if (fragmentType.equalsIgnoreCase("phone")) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (!Utilities.checkStorageIsWritableForKitKat(folderPath)) {
					findViewById(R.id.edit_ok).setVisibility(View.GONE);
					edit.setEnabled(false);
					isStorageWriteable = false;
				}
			}
		}
		// A progress dialog shared by rename and delete, with txtfilename as its text line.
		// Because it cannot be cancelled, the user waits until the worker thread dismisses it.
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_fir_checking);
		txtfilename = (TextView) myProgress.findViewById(R.id.txtdialogdelete);
		myProgress.setCancelable(false);
		existedDialog = new CustomAlertDialogBuilder(EditActivity.this);
		existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists);
		existedDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		// Called last because its posted runnables write to the views looked up above.
		getProperties();

	}

	/**
	 * Picks the icon by fileType. The checks run independently, so an unknown type leaves the
	 * layout's default image. A photo gets a thumbnail from ThumbnailsLoader instead, with the
	 * image view tagged by its full path before loading.
	 */
	private void setEditIcon(ImageView imgIcon, String fileType, String fileName) {
		if (fileType.equalsIgnoreCase("folder")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_folder_icon_string);
		}
		if (fileType.equalsIgnoreCase("photo")) {
			imgIcon.setTag(folderPath + "/" + fileName);
			thumbnailsLoader.DisplayImage(folderPath + "/" + fileName, this,
					imgIcon);
		}
		if (fileType.equalsIgnoreCase("audio")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_music_icon);
		}
		if (fileType.equalsIgnoreCase("video")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_video_icon);
		}
		if (fileType.equalsIgnoreCase("doc")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_doc_icon);
		}
		if (fileType.equalsIgnoreCase("ppt")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_ppt_icon);
		}
		if (fileType.equalsIgnoreCase("xls")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_xls_icon);
		}
		if (fileType.equalsIgnoreCase("key")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_key_icon);
		}
		if (fileType.equalsIgnoreCase("numbers")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_numbers_icon);
		}
		if (fileType.equalsIgnoreCase("pages")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_pages_icon);
		}
		if (fileType.equalsIgnoreCase("pdf")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_pdf_icon);
		}
		if (fileType.equalsIgnoreCase("txt")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_txt_icon);
		}
		if (fileType.equalsIgnoreCase("rtf")) {
			imgIcon.setImageResource(R.drawable.m_a_object_rtf_key_icon);
		}
		if (fileType.equalsIgnoreCase("support")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_general_file_icon);
		}
		if (fileType.equalsIgnoreCase("unsupport")) {
			imgIcon.setImageResource(R.drawable.m_a_object_list_unsupported_file_icon);
		}
	}

	/**
	 * Runs on a new thread so the server listing stays off the main thread. The finished strings
	 * are posted back through handle.
	 */
	private void getProperties() {
		new Thread(new Runnable() {
			public void run() {
				// Removing a list from itself empties it, so a repeated call starts from clean
				// lists.
				listCreationDate.removeAll(listCreationDate);
				listLastModified.removeAll(listLastModified);
				listSize.removeAll(listSize);
				items.removeAll(items);

				// A local file gives no creation time here, so both date fields show its
				// last-modified time as yyyy-MM-dd HH:mm:ss.
				if (fragmentType.equalsIgnoreCase("phone")) {
					System.out.println("fullName=" + folderPath + "/"
							+ oldName);
					File f = new File(folderPath + "/" + oldName);
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					final String lasmodified = dateFormat.format(f
							.lastModified());
					final String size = Utilities.readableFileSize(f.length());
					isDirectory = f.isDirectory();
					handle.post(new Runnable() {
						public void run() {
							txtCreationDate.setText(lasmodified);
							txtLastModified.setText(lasmodified);
							txtSize.setText(size);
							// Folders hide both size labels and the size value, and files show
							// them.
							if (isDirectory) {
								txtLbSize.setVisibility(View.INVISIBLE);
								txtSize.setVisibility(View.INVISIBLE);
								findViewById(R.id.lblsize2).setVisibility(
										View.INVISIBLE);
							} else {
								txtLbSize.setVisibility(View.VISIBLE);
								txtSize.setVisibility(View.VISIBLE);
								findViewById(R.id.lblsize2).setVisibility(
										View.VISIBLE);
							}
						}
					});

				} else {
					// Lists folderPath on the server. Each response holds a href and the property
					// set for its status.
					MultiStatusResponse[] responses = Utilities
							.findMethod(folderPath);
					System.out.println("folderPath=" + folderPath);
					for (int i = 0; i < responses.length; i++) {
						MultiStatusResponse currResponse = responses[i];
						// Only the first status of each response decides which property set is
						// read.
						int status = currResponse.getStatus()[0]
								.getStatusCode();

						DavPropertySet propSet = currResponse
								.getProperties(status);

						String size = getSize(propSet);
						String mCreationDate = getCreationDate(propSet);
						mCreationDate = mCreationDate.replace("T", " ");
						mCreationDate = mCreationDate.replace("Z", "");
						String lastmodified = getLastModified(propSet);
						// The creation date stands in when the modified date is missing or cannot
						// be parsed, since getLastModified returns an empty string in those cases.
						if (lastmodified.equals("")) {
							lastmodified = mCreationDate;

						}

						String href = currResponse.getHref();
						try {
							// The href is decoded so that it compares with plain file names, for
							// example "my%20file.txt" becomes "my file.txt".
							href = URLDecoder.decode(href, "UTF-8");
						} catch (IOException e) {
							Log.d("Mylog", "DavException=" + e);
						}

						System.out.println(i + " " + href + " CreationDate="
								+ mCreationDate + " lastmodified="
								+ lastmodified + " " + size);
						// the first response describes the folder itself
						if (i == 0) {
							firstitem = href;
						} else {
							addToLists(href, mCreationDate, lastmodified, size);
						}
					}

					// Finds this item among the children by an exact, case-sensitive match on its
					// full name. If nothing matches, selectedIndex keeps its earlier value, which
					// is 0 on the first run.
					for (int i = 0; i < items.size(); i++) {

						if (nameWithExt.equals(items.get(i))) {
							selectedIndex = i;
							break;
						}
					}

					isDirectory = Utilities.isDirectory(folderPath + "/"
							+ oldName);
					final String mCreationDate = listCreationDate
							.get(selectedIndex);
					final String mLastModified = listLastModified
							.get(selectedIndex);
					System.out
							.println("size="
									+ listSize
											.get(selectedIndex));
					// The size string is parsed as a long. getSize gives "0" when the server sends
					// no length.
					final String mSize = Utilities.readableFileSize(Long
							.valueOf(listSize
									.get(selectedIndex)));
					handle.post(new Runnable() {
						public void run() {
							txtCreationDate.setText(mCreationDate);
							txtLastModified.setText(mLastModified);
							txtSize.setText(mSize);
							if (isDirectory) {
								txtLbSize.setVisibility(View.INVISIBLE);
								txtSize.setVisibility(View.INVISIBLE);
								findViewById(R.id.lblsize2).setVisibility(
										View.INVISIBLE);
							} else {
								txtLbSize.setVisibility(View.VISIBLE);
								txtSize.setVisibility(View.VISIBLE);
								findViewById(R.id.lblsize2).setVisibility(
										View.VISIBLE);
							}
						}
					});

				}

			}

		}).start();

	}

	/**
	 * Turns a child href into a bare name by removing the folder's href prefix and one trailing
	 * slash, then appends that child's data at the same index in all four lists. It needs
	 * firstitem, which is set from response 0 before any child is seen. For example, firstitem
	 * "/dav/Docs/" and href "/dav/Docs/Photos/" give "Photos".
	 */
	private void addToLists(String href, String mcreationDate,
			String mLastModified, String mSize) {

		separated_str = href.substring(firstitem.length(), href.length());
		if (separated_str
				.substring(separated_str.length() - 1, separated_str.length())
				.equals("/")) {
			separated_str = separated_str.substring(0, separated_str.length() - 1);

		}

		items.add(separated_str);
		listCreationDate.add(mcreationDate);
		listSize.add(mSize);
		listLastModified.add(mLastModified);

	}

	/**
	 * Media items get no menu at all. Other items get delete, unless onCreate found the storage
	 * read-only.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		if (!isMedia) {
			inflater.inflate(R.menu.menu_edit, menu);
			if (!isStorageWriteable) {
				menu.findItem(R.id.item_delete).setVisible(false);
			}

		}
		return true;
	}

	/**
	 * Only delete is handled here. It passes a read-only device check, then a confirmation, then a
	 * check that the medium is present, and only then deletes.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(EditActivity.this);

		switch (item.getItemId()) {

		case R.id.item_delete:
			// The read-only device check applies to non-local sources only.
			if (!fragmentType.equalsIgnoreCase("phone")
					&& Device.isReadOnly(fragmentType)) {
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(EditActivity.this);
				alert.setMessage(R.string.device_is_read_only);
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

				alert.show();
			} else {
				// The "#s" placeholder in the message is replaced by the item's name.
				dialog.setMessage(getString(R.string.will_be_deleted).replace(
						"#s", oldName));

				// The confirming OK sits in the negative button slot and cancel sits in the
				// positive slot.
				dialog.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();

								// A card or usb source must still be available, otherwise an error
								// is shown and nothing is deleted.
								if ((fragmentType.equalsIgnoreCase("card") && !Utilities
										.isSdAvailable())
										|| (fragmentType
												.equalsIgnoreCase("usb") && !Utilities
												.isUsbAvailable())) {
									CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(
											EditActivity.this);
									alertDialog.setMessage(getResources()
											.getString(R.string.cannot_communicate));
									alertDialog.setNegativeButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.cancel();
												}
											});
									alertDialog.show();
								} else {
									txtfilename.setText(getResources()
											.getString(R.string.deleting)
											+ " " + oldName);
									System.out.println("Deleting " + oldName);
									myProgress.show();
									new Thread(new Runnable() {
										public void run() {
											// This branch is taken only for the exact value
											// "Phone"; any other spelling goes to the server
											// delete with a decoded folder path.
											if (fragmentType.equals("Phone")) {
												Utilities.deleteInternalFile(folderPath
														+ "/" + oldName);
											} else {
												Utilities
														.delete(URLDecoder
																.decode(folderPath)
																+ "/" + oldName);

											}
											// The worker thread closes the progress dialog and the
											// activity once the delete call returns, with no
											// setResult beforehand.
											myProgress.cancel();
											finish();

										}

									}).start();
								}
							}
						});

				dialog.setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				dialog.show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Handler for Back key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent result = getIntent();
			result.putExtra("fileName", oldName);
			result.putExtra("folderPath", folderPath);
			result.putExtra("fragmentType", fragmentType);
			setResult(RESULT_CANCELED, result);
			finish();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View view) {
		Intent result;

		switch (view.getId()) {

		case R.id.edit_back:
			result = getIntent();
			result.putExtra("fileName", oldName);
			result.putExtra("folderPath", folderPath);
			result.putExtra("fragmentType", fragmentType);
			setResult(RESULT_CANCELED, result);
			finish();
			break;

		case R.id.edit_ok:

			// A blank or whitespace-only base name gets a prompt worded for either a folder or a
			// file.
			if (edit.getText().toString().trim().equals("")) {

				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(EditActivity.this);
				if (isDirectory) {
					alert.setMessage(R.string.please_input_folder_name);
				} else {
					alert.setMessage(R.string.please_input_file_name);
				}
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

				alert.show();
			} else {
				// The typed text is used untrimmed, with the old extension added. For example,
				// "notes" with ".txt" becomes "notes.txt".
				newName = edit.getText().toString() + extName;
				System.out.println(newName);
				// An unchanged name closes the screen as cancelled without touching storage.
				if (newName.equals(oldName)) {
					setResult(RESULT_CANCELED);
					finish();
					break;
				}

				// Non-local sources are checked for being read-only using the lowercased type.
				if (!fragmentType.equalsIgnoreCase("phone")
						&& Device.isReadOnly(fragmentType.toLowerCase())) {
					CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(EditActivity.this);
					alert.setMessage(R.string.device_is_read_only);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});
					alert.show();

					break;
				}

				if (!Utilities.checkValidName(newName)) {

					CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(EditActivity.this);
					alert.setMessage(R.string.illigal_name);
					alert.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							});

					alert.show();
				} else {
					txtfilename.setText(R.string.renaming);
					Device.checkOutOfDate();
					myProgress.show();
					// The rename runs on a worker thread. Every exit path cancels the progress
					// dialog, and dialogs are shown through handle.
					new Thread(new Runnable() {
						public void run() {
							try {

								boolean result = false;

								if (fragmentType.equals("Phone")) {
									File f = new File(folderPath + "/" + newName);

									// The target must not exist and must differ from the old name
									// ignoring case. A case-only change such as "a.txt" to "A.txt"
									// therefore takes the clash branch.
									if (!f.exists() && !newName.equalsIgnoreCase(oldName)) {
										result = Utilities.renameInternalFile(
												folderPath + "/" + oldName,
												folderPath + "/" + newName);

									} else {
										if (isDirectory) {
											existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists);
										} else {
											existedDialog.setMessage(R.string.the_file_name_you_specified_already_exists);
										}
										
										myProgress.cancel();
										handle.post(new Runnable() {
											public void run() {
												existedDialog.show();
											}
										});
										// Returning here leaves the activity open, so the user can
										// try another name.
										return;

									}

								} else {

									// On the server, the encoded new name must match neither a
									// file nor a folder before the move runs.
									if (!Utilities.existsFile(URLDecoder.decode(folderPath)
											+ "/"
											+ Utilities.encode(newName))
											&& !Utilities.isDirectory(URLDecoder
													.decode(folderPath)
													+ "/"
													+ Utilities.encode(newName) )
													&& !newName.equalsIgnoreCase(oldName)
													){

										// Moves within the same decoded folder, using the plain
										// old and new names.
										result = Utilities.move(
												URLDecoder.decode(folderPath)
														+ "/" + oldName,
												URLDecoder.decode(folderPath)
														+ "/" + newName);
									} else {
										
										
										if (isDirectory) {
											existedDialog.setMessage(R.string.the_folder_name_you_specified_already_exists);
										} else {
											existedDialog.setMessage(R.string.the_file_name_you_specified_already_exists);
										}
										myProgress.cancel();
										handle.post(new Runnable() {
											public void run() {
												existedDialog.show();
											}
										});
										return;

									}
								}
								if (result) {

									// The fields and title are refreshed on the UI thread.
									// Meanwhile the worker thread goes on to set RESULT_OK with
									// the new name and finish.
									handle.post(new Runnable() {
										public void run() {
											oldName = newName;
											nameWithExt = newName;
											nameNoExt = newName;
											if (!isDirectory) {
												try {
													extName = oldName
															.substring(oldName
																	.lastIndexOf("."));
													nameNoExt = oldName
															.substring(0,
																	oldName.lastIndexOf("."));
												} catch (Exception e) {

												}

											}
											setTitle(oldName);
											edit.setText(nameNoExt);
										}
									});

									myProgress.cancel();

									Intent returnIntent = new Intent();
									returnIntent.putExtra("fileName", newName);
									setResult(RESULT_OK, returnIntent);
									finish();
								} else {
									// The rename or move was refused: the name stays as it was.
									existedDialog.setMessage(R.string.failed_to_rename);
									myProgress.cancel();
									handle.post(new Runnable() {
										public void run() {
											existedDialog.show();
										}
									});
								}
							} catch (IOException e) {
								e.printStackTrace();
								existedDialog.setMessage(R.string.cannot_communicate);
								myProgress.cancel();
								handle.post(new Runnable() {
									public void run() {
										existedDialog.show();
									}
								});
							}

						}
					}).start();
				}
			}
			break;
		}
	}

	/**
	 * Reads getcontentlength as a string. A missing property gives "0", so the later Long.valueOf
	 * still parses.
	 */
	private String getSize(DavPropertySet propSet) {
		DavProperty<?> prop = propSet
				.get(DavPropertyName.GETCONTENTLENGTH);

		return prop != null ? (String) prop.getValue() : "0";
	}

	/**
	 * Parses the form yyyy-MM-ddTHH:mm:ssZ as UTC and reformats it as yyyy-MM-dd HH:mm:ss in the
	 * device's default time zone. For example, 11:07:12Z shows as 12:07:12 on a UTC+1 device. A
	 * missing property or a parse failure gives an empty string, and so does the exact "Phone"
	 * source.
	 */
	private String getCreationDate(DavPropertySet propSet) {
		String createDate = "";
		if (fragmentType.equals("Phone")) {
			return "";
		}
		DavProperty<?> prop = propSet.get("creationdate");
		if (prop != null) {

			createDate = (String) prop.getValue();

			String formattedDate;
			// Commas are removed before parsing, as in getLastModified.
			createDate = createDate.replace(",", "");
			System.out.println("createDate=" + createDate);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = null;

			try {

				date = formatter.parse(createDate);
				System.out.println("createDate=" + date.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (date == null) {
				createDate = "";
			} else {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);
				formattedDate = format.format(date);
				System.out.println("createDate=" + formattedDate);

				createDate = formattedDate;
			}

		}
		return createDate;
	}

	/**
	 * For the exact "Phone" source, returns the last-modified time of folderPath itself. Otherwise
	 * it parses getlastmodified from the server and returns yyyy-MM-dd HH:mm:ss in the default
	 * time zone, or an empty string when the property is missing or unparseable.
	 */
	private String getLastModified(DavPropertySet propSet) {
		String lastmodified;

		if (fragmentType.equals("Phone")) {
			File file = new File(folderPath);
			long lastmodified_long = file.lastModified();
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(lastmodified_long);
			lastmodified = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss",
					calendar);

			return lastmodified;
		}

		DavProperty<?> lastmodifiedprop = propSet
				.get(DavPropertyName.GETLASTMODIFIED);
		if (lastmodifiedprop != null) {

			lastmodified = (String) lastmodifiedprop.getValue();

			System.out.println("lastmodified=" + lastmodified);
			// Removing the comma after the day name lets the value match the pattern below, and
			// zzzz accepts the zone text such as GMT.
			lastmodified = lastmodified.replace(",", "");

			// e.g. Tue 27 Jan 2009 11:07:12 GMT
			SimpleDateFormat formatter = new SimpleDateFormat(
					"EEE dd MMM yyyy HH:mm:ss zzzz", Locale.US);

			Date time = null;
			try {

				time = formatter.parse(lastmodified);
				System.out.println("time=" + time);
			} catch (ParseException e1) {

				e1.printStackTrace();
			}

			if (time == null) {
				lastmodified = "";
			} else {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.US);
				lastmodified = format.format(time);
			}
		} else {
			lastmodified = "";
		}

		return lastmodified;
	}

	@Override
	protected void onRestart() {
		// Restores this activity as TopActivity's context after another screen had the foreground.
		super.onRestart();
		TopActivity.context = this;
	}

}
