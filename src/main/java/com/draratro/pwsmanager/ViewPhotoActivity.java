/*
 * Shows one image from a list of file names full screen and lets the user swipe through the list,
 * or copy, edit or delete the shown file. For "Usb" and "Card" sources, downloadFile fetches each
 * image into a cache folder under Utilities.MOSRA_CACHE on a background thread, while getNextImage
 * and getPreImage prefetch both neighbours and report progress through nextProgressPercent and
 * preProgressPercent. Other sources read the file directly under Utilities.SDDIR. handleImage,
 * posted to the main thread, decodes the file with a sample size chosen from its byte size, fits
 * or rotates it, and restarts a 100 ms poll. That poll turns the TouchImageView's touch mode into
 * swipes, which move currentpos around the list with wraparound, or into a toggle of the top and
 * bottom bars.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles clicks on the four menu buttons itself; the dialog buttons use their own anonymous
 * listeners.
 */
public class ViewPhotoActivity extends Activity implements View.OnClickListener{

	TouchImageView myImage;
	File imgFile;
	/**
	 * The Foreward pair is played for left swipes with showNext, and the Backward pair for right
	 * swipes with showPrevious.
	 */
	Animation animFlipInForeward,animFlipInBackward,animFlipOutBackward,animFlipOutForeward;
	ViewFlipper page;
	RelativeLayout bottom;
	RelativeLayout top;
	TextView txtfilename, textcount;
	TextView filename;
	Dialog myProgress;
	ProgressBar progress_dl;
	String folderPath, fragmentType, currentName, encodedName;
	ArrayList<String> listfiles;
	/**
	 * Captured once in onCreate; every wraparound of currentpos, leftPos and rightPos uses it.
	 */
	int listLenght;
	/**
	 * Index of currentName in listfiles; it stays 0 if the name is not found in the list.
	 */
	int currentpos;
	String host;
	/**
	 * True while the top and bottom bars are visible; touch mode 4 flips it.
	 */
	boolean isDisplayed = true;
	/**
	 * A gif must reach this size in both width and height before a shrunk copy is made in the
	 * cache.
	 */
	int maxTextureSize = 0;
	Utilities config;
	TextView countFile;
	String decodedFolderPath = "";
	/**
	 * -1 means no flip is pending; 0 (left) or 1 (right) is read once by handleImage to play the
	 * matching flip, then reset.
	 */
	int isSwipe = -1;
	/**
	 * Compared with the value of myImage.TouchMode() in handleSwiping.
	 */
	final int RIGHTSWIPE = 1;
	final int LEFTSWIPE = 0;
	
	CustomAlertDialogBuilder dlConfirmDelete;
	CustomAlertDialogBuilder dlCompletedDelete;
	/**
	 * The bitmap on screen; it is recycled before the next real decode, on back and in onDestroy.
	 */
	Bitmap myBitmap;
	/**
	 * Source of the shown image: host plus the encoded name, which is a network path for Usb/Card
	 * and a local file path otherwise.
	 */
	String url;
	/**
	 * preName/preUrl and nextName/nextUrl are filled by getPreImage and getNextImage, and a
	 * Usb/Card swipe takes them over as the current image.
	 */
	String preName;
	String nextName;
	String preUrl;
	String nextUrl;

	ArrayList<Bitmap> nextBitmap;
	ArrayList<Bitmap> preBitmap;

	/**
	 * Neighbour indexes computed with wraparound by getNextImage and getPreImage.
	 */
	int rightPos;
	int leftPos;
	
	/**
	 * Each handler is created on the main thread with the activity, so work the download threads
	 * post to them runs on the UI thread.
	 */
	Handler downloadHandler = new Handler();
	Handler imageHandler = new Handler();
	Handler progressHandler = new Handler();
	Handler swipeHandler = new Handler();
	/**
	 * -1 means the prefetch is not tracked. 0..100 is written by the download thread for the next
	 * or previous image; 100 also means it failed or ended short.
	 */
	int nextProgressPercent = -1;
	int preProgressPercent = -1;

	/**
	 * Refreshed in onConfigurationChanged; handleImage compares image sizes with it.
	 */
	int screenWidth = 0, screenHeight = 0;
	int imageWidth = 0, imageHeight = 0;

	HashMap<String, String> sizes = null;

	/**
	 * Set by the dialog's cancel button just before finish(); running download loops then stop,
	 * drop their partial file and post nothing.
	 */
	boolean stopDownloadFlag = false;
	
	@Override
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Set again in onRestart, so it points at this activity whenever it comes back to the
		// front.
		TopActivity.context = this;
		setContentView(R.layout.photo_view);
		
		// The screen size decides in handleImage whether an image is fitted to the screen or left
		// as decoded.
		android.graphics.Point size = new android.graphics.Point();
		WindowManager w = getWindowManager();

		// Get screen size with non-deprecated function
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			w.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
		System.out.println("screenWidth=" + screenWidth + " screenHeight="
				+ screenHeight);

		maxTextureSize = Utilities.getMaximumTextureSize();

		filename = (TextView) this.findViewById(R.id.filename);
		countFile = (TextView) this.findViewById(R.id.countfile);
		myImage = (TouchImageView) this.findViewById(R.id.image_photo_view);
		
		animFlipInForeward = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		animFlipOutForeward = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		page = (ViewFlipper) findViewById(R.id.flipper);
		
		bottom = (RelativeLayout) findViewById(R.id.popup_window);
		top = (RelativeLayout) findViewById(R.id.popup_window_top);
		
		// One progress dialog shared by the current image's download and by a swipe that waits for
		// a prefetch.
		myProgress = new Dialog(this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_download);

		progress_dl = (ProgressBar) myProgress.findViewById(R.id.progressbar_copy);
		txtfilename = (TextView) myProgress.findViewById(R.id.txtfilename);
		textcount = (TextView) myProgress.findViewById(R.id.txtcountfile);
		
		// The flag is raised before finish() so the download thread leaves its read loop and
		// deletes its partial cache file.
		myProgress.findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("Cancel download");
				stopDownloadFlag = true;
				finish();
			}
		});

		dlConfirmDelete = new CustomAlertDialogBuilder(ViewPhotoActivity.this);
		// On OK the delete is refused with cannot_communicate when the source device is gone.
		// Since && binds tighter than ||, the test reads (card and no SD) or (usb and no USB).
		dlConfirmDelete.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				System.out.println("folderpath=" + folderPath);
				System.out.println("url=" + url);
				System.out.println("fragmentType=" + fragmentType);
				if (fragmentType.equalsIgnoreCase("card") && !Utilities.isSdAvailable() || 
					fragmentType.equalsIgnoreCase("usb") && !Utilities.isUsbAvailable()) {
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewPhotoActivity.this);
					alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));       
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					
					alertDialog.show();							
				}
				else {
					// A phone file is deleted by its path. For other sources the remote file
					// (decoded url) is deleted first, and the cached copy in imgFile only if that
					// worked, so result is true only when both are deleted.
					boolean result = false;
					if(fragmentType.toLowerCase().equals("phone")) {
						result = Utilities.deleteInternalFile(url);
					}
					else {
						if(Utilities.delete(URLDecoder.decode(url))) {
							result = Utilities.deleteInternalFile(imgFile.getPath());
						}
					}
					if (result) {
						dlCompletedDelete.show();
					}
				}
			}
		});

		dlConfirmDelete.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		
		// Its OK closes the viewer, because the shown file no longer exists.
		dlCompletedDelete = new CustomAlertDialogBuilder(this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		dlCompletedDelete.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();				
			}
		});
		
		this.findViewById(R.id.menu_back).setOnClickListener(this);
		this.findViewById(R.id.menu_copy).setOnClickListener(this);
		this.findViewById(R.id.menu_delete).setOnClickListener(this);	
		this.findViewById(R.id.menu_edit).setOnClickListener(this);	

		nextBitmap = new ArrayList<Bitmap>();
		preBitmap = new ArrayList<Bitmap>();
		
		// Requires extras holding at least "listfiles"; missing strings fall back to "".
		Intent viewIntent = this.getIntent();
		Bundle bundle = viewIntent.getExtras();

		// Get folderpath, fragment type from previous activity
		folderPath = (bundle.getString("folderpath") != null) ? bundle.getString("folderpath") : "";
		fragmentType = (bundle.getString("fragmentType") != null) ? bundle.getString("fragmentType") : "";
		currentName = (bundle.getString("name") != null) ? bundle.getString("name") : "";

		listfiles = bundle.getStringArrayList("listfiles");
		listLenght = listfiles.size();
		// On KitKat and later, a phone folder that fails the writability check loses its delete
		// button.
		if(fragmentType.equalsIgnoreCase("phone") && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			if(!Utilities.checkStorageIsWritableForKitKat(folderPath)) {
				this.findViewById(R.id.menu_delete).setVisibility(View.GONE);
			}
		}

		// These comparisons are case-sensitive, while the delete check in the OK listener ignores
		// case.
		if (fragmentType.equals("Usb") || fragmentType.equals("Card")) {
			host = Utilities.baseURI + folderPath;
		} else {
			host = Utilities.SDDIR + "/" + folderPath;
		}

		// Takes the first entry equal to the name, so with duplicate names the first one wins.
		for (int i = 0; i < listfiles.size(); i++) {
			if (listfiles.get(i).equals(currentName)) {
				currentpos = i;
				break;
			}
		}

		encodedName = encodeName(currentName);

		// Load current image
		url = host + "/" + encodedName;
		System.out.println("path:" + url);
		System.out.println("currentname=" + currentName);

		// The current image downloads with position 0, and then both neighbours are prefetched
		// with positions 1 and -1. Each downloadFile call that misses the cache starts its own
		// thread.
		if (fragmentType.equals("Usb") || fragmentType.equals("Card")) {
			downloadFile(currentName, url, true, 0);
			getNextImage();
			getPreImage();
		} else {
			// A phone file that does not exist leaves the view empty and shows no message.
			imgFile = new File(url);
			if (imgFile.exists()) {
				HashMap<String, Integer> dimension = Utilities.getImageDimensions(imgFile);
				if (dimension != null) {
					System.out.println("width=" + String.valueOf(dimension.get("width")) + " height=" + String.valueOf(dimension.get("height")));
					imageWidth = dimension.get("width");
					imageHeight = dimension.get("height");						
					System.out.println("fileExtention=" + Utilities.getFileExtension(url));
					
					// A gif at least maxTextureSize in both dimensions is copied into the cache
					// under url.hashCode() and shrunk there. The copy is reused on later views,
					// and the original is shown if copying fails.
					if (imageWidth >= maxTextureSize && imageHeight >= maxTextureSize && Utilities.getFileExtension(url).equalsIgnoreCase("gif")) {
						File cacheFile = new File(Utilities.MOSRA_CACHE, String.valueOf(url.hashCode()));
						try {
							if (!cacheFile.exists()) {
								Utilities.copyInternal(imgFile, cacheFile);
								Utilities.decreaseImage(cacheFile);
							}
							handleImage(cacheFile, myImage);
						} catch (IOException e) {
							e.printStackTrace();
							handleImage(imgFile, myImage);
						}
					}
					else {
						handleImage(imgFile, myImage);
					}
				}
				else {
					handleImage(imgFile, myImage);	
				}
			}
		}
	}
	
	/**
	 * For Usb/Card the name is URL-encoded as UTF-8 and spaces become %20, e.g. "my photo #1.jpg"
	 * gives "my%20photo%20%231.jpg". A literal '+' is already %2B, so the replace cannot touch it.
	 * Other sources get the name unchanged.
	 */
	private String encodeName(String name)
	{
		String encoded = "";
		if (fragmentType.equals("Usb") || fragmentType.equals("Card")) {
			try {
				encoded = URLEncoder.encode(name,"UTF-8");
				// URLEncoder turns spaces into '+', encode them as %20 instead
				encoded = encoded.replace("+", "%20"); 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			encoded = name;
		}
		
		return encoded;
	}
	
	/**
	 * Downloads or reuses the cached copy of mName. isCurrentImage decides whether it is displayed
	 * and whether the progress dialog shows. imagePosition picks the progress field to update: 1
	 * for next, -1 for previous, 0 for none. A prefetch that finds its file already cached returns
	 * without touching its progress field.
	 */
	public void downloadFile(final String mName, final String filepath, final boolean isCurrentImage, final int imagePosition) {
		try {
			// The cache folder mirrors the decoded folder name, so cached files keep readable
			// paths.
			decodedFolderPath = URLDecoder.decode(folderPath,"UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		File folder = new File(Utilities.MOSRA_CACHE + decodedFolderPath);
		if(folder == null || !folder.exists()) {
			folder.mkdirs();
		}
		
		System.out.println("folder=" + Utilities.MOSRA_CACHE + decodedFolderPath + "/" + mName);
		// A local copy that shadows the field; the delete listener later gets the shown file
		// through handleImage.
		final File imgFile = new File(Utilities.MOSRA_CACHE + decodedFolderPath + "/" + mName);
		if(imgFile.exists()) {
			if (isCurrentImage) {
				HashMap<String, Integer> dimension = Utilities.getImageDimensions(imgFile);
				if (dimension != null) {
					System.out.println("width=" + String.valueOf(dimension.get("width")) + " height=" + String.valueOf(dimension.get("height")));
					imageWidth = dimension.get("width");
					imageHeight = dimension.get("height");						
					
					if (imageWidth >= maxTextureSize && imageHeight >= maxTextureSize && Utilities.getFileExtension(url).equalsIgnoreCase("gif")) {
						File cacheFile = new File(Utilities.MOSRA_CACHE, String.valueOf(url.hashCode()));
						try {
							if (!cacheFile.exists()) {
								Utilities.copyInternal(imgFile, cacheFile);
								Utilities.decreaseImage(cacheFile);
							}
							handleImage(cacheFile, myImage);
						} catch (IOException e) {
							e.printStackTrace();
							handleImage(imgFile, myImage);
						}
					}
					else {
						handleImage(imgFile, myImage);
					}
				}
				else {
					handleImage(imgFile, myImage);
				}
			}
		}
		else {
			// The dialog cannot be closed with back; only its cancel button stops the download.
			if(isCurrentImage) {
				progress_dl.setMax(100);
				txtfilename.setText(this.getString(R.string.loading) + " " + mName);
				textcount.setText("0%");
				myProgress.setCancelable(false);
				myProgress.show();
			} 
			new Thread(new Runnable() {
				public void run() {
				// A download that failed or ended short: the image being opened shows the placeholder
				// icon, and a prefetch counts as ended, so a swipe waiting on it goes on and downloads
				// the image again.
				final Runnable failed = new Runnable() {
					@Override
					public void run() {
						if(imagePosition == 1) {
							nextProgressPercent = 100;
						} else if(imagePosition == -1) {
							preProgressPercent = 100;
						}
						if(isCurrentImage) {
							myProgress.cancel();
							filename.setText(currentName);
							countFile.setText(String.valueOf(currentpos + 1) + "/"
									+ String.valueOf(listLenght));
							myImage.setImageResource(R.drawable.m_a_object_list_photo_icon);
							myImage.setVisibility(View.VISIBLE);
						}
					}
				};
				FileOutputStream out = null;
				InputStream is = null;
				try {
						// Utilities.getMethod returns a map whose "inputStream" is read to the end
						// and whose "fileLength" is the expected byte count.
						HashMap<String, Object> hm = Utilities.getMethod(filepath);
						out = new FileOutputStream(Utilities.MOSRA_CACHE + decodedFolderPath + "/" + mName);
						is = (InputStream) hm.get("inputStream");
						
						long fileLength = (Long) hm.get("fileLength");
						
						byte[] bytes = new byte[1024];

						int read;
						long total = 0;
						while ((read = is.read(bytes)) != -1 && !stopDownloadFlag) {
							// Written before the percentage goes out, so at 100 the file is complete.
							out.write(bytes, 0, read);
							total += read;
							// Percentage of the expected length, e.g. 153600 of 307200 bytes gives
							// 50.
							final int progressAmt = (int) ((total * 100) / fileLength);
							if(imagePosition == 1) {
								nextProgressPercent = progressAmt;
							} else if(imagePosition == -1){
								preProgressPercent = progressAmt;
							}
							// Posts to the UI only when the percentage differs from the bar, so
							// each step is posted about once.
							if(progressAmt != progress_dl.getProgress() && isCurrentImage)
							{
								downloadHandler.post(new Runnable() {
									@Override
									public void run() {
										textcount.setText(String.valueOf(progressAmt) + "%");
										progress_dl.setProgress(progressAmt);
									}
								});
							}
						}

						
						is.close();
						out.flush();
						out.close();
						
						// The download counts as complete only when it was not cancelled and the
						// byte count matches fileLength.
						if(!stopDownloadFlag && total == fileLength) {
							out.flush();
						}
						else {
							// A cancelled or short download leaves no partial file behind in the cache,
							// so the next visit downloads it again.
							Utilities.deleteInternalFile(Utilities.MOSRA_CACHE + decodedFolderPath + "/" + mName);
						}
						is.close();
						out.close();
						
						// A complete prefetch stops here and leaves its file in the cache for a
						// later swipe; only the current image is decoded. A short read posts
						// failed for prefetches as well, so their progress field reaches 100.
						if(!stopDownloadFlag && (isCurrentImage || total != fileLength))
						{
							// A short read means the transfer ended early.
							if (total != fileLength) {
								imageHandler.post(failed);
							} 
							else {
								// Same large-gif handling as in onCreate, applied to the freshly
								// cached file before it is shown.
								HashMap<String, Integer> dimension = Utilities.getImageDimensions(imgFile);
								if (dimension != null) {
									System.out.println("width=" + String.valueOf(dimension.get("width")) + " height=" + String.valueOf(dimension.get("height")));
									imageWidth = dimension.get("width");
									imageHeight = dimension.get("height");						
									
									if (imageWidth >= maxTextureSize && imageHeight >= maxTextureSize && Utilities.getFileExtension(url).equalsIgnoreCase("gif")) {
										File cacheFile = new File(Utilities.MOSRA_CACHE, String.valueOf(url.hashCode()));
										try {
											if (!cacheFile.exists()) {
												Utilities.copyInternal(imgFile, cacheFile);
												Utilities.decreaseImage(cacheFile);
											}
											myProgress.cancel();
											handleImage(cacheFile, myImage);
										} catch (IOException e) {
											e.printStackTrace();
											myProgress.cancel();
											handleImage(imgFile, myImage);
										}
									}
									else {
										myProgress.cancel();
										handleImage(imgFile, myImage);
									}
								}
								else {
									myProgress.cancel();
									handleImage(imgFile, myImage);
								}
							}
						}

					} catch (IOException e) {
						// On a read or write error the streams are closed and the partial file is
						// removed. failed is posted unless the user cancelled, which also ends any
						// swipe that is waiting on this prefetch.
						e.printStackTrace();
						try {
							if(is != null) {
								is.close();
							}
							if(out != null) {
								out.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						Utilities.deleteInternalFile(Utilities.MOSRA_CACHE + decodedFolderPath + "/" + mName);
						if(!stopDownloadFlag) {
							imageHandler.post(failed);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Does all its work on the main thread: it updates the labels, restarts the swipe poll and
	 * plays a pending flip before decoding. The file is decoded once as a test, and the old bitmap
	 * is recycled only when that test succeeds, so a file without data leaves the placeholder and
	 * a toast.
	 */
	private void handleImage(final File imgFile, final TouchImageView myImage) {
		imageHandler.post(new Runnable() {
			@Override
			public void run() {
				filename.setText(currentName);
				countFile.setText(String.valueOf(currentpos + 1) + "/"
						+ String.valueOf(listLenght));
				System.out.println("IMG1:" + imgFile.getAbsolutePath());

				setupHandler();
				
				if (isSwipe == 1) {
					page.setInAnimation(animFlipInBackward);
					page.setOutAnimation(animFlipOutBackward);

					page.showPrevious();
					isSwipe = -1;
				} else if (isSwipe == 0) {
					page.setInAnimation(animFlipInForeward);
					page.setOutAnimation(animFlipOutForeward);
					page.showNext();
					isSwipe = -1;
				}

				if (imgFile.exists()) {
						// Remembered so the delete listener removes the file that is actually
						// shown.
						ViewPhotoActivity.this.imgFile = imgFile;
						File tempFile = imgFile;
						HashMap<String, Integer> dimension = Utilities.getImageDimensions(imgFile);
						if (dimension != null) {
							System.out.println("width=" + String.valueOf(dimension.get("width")) + " height=" + String.valueOf(dimension.get("height")) + " Extension=" + Utilities.getFileExtension(url));
							imageWidth = dimension.get("width");
							imageHeight = dimension.get("height");						
							
							if (imageWidth >= maxTextureSize && imageHeight >= maxTextureSize && Utilities.getFileExtension(url).equalsIgnoreCase("gif")) {
								File cacheFile = new File(Utilities.MOSRA_CACHE, String.valueOf(url.hashCode()));
								try {
									if (!cacheFile.exists()) {
										Utilities.copyInternal(imgFile, cacheFile);
										Utilities.decreaseImage(cacheFile);
									}
									tempFile = cacheFile;
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						double fileSizeByMB = (double) imgFile.length()
								/ Utilities.MEGABYTE;

						// The sample size comes from the file's byte size. At 1 MB or more it is 4
						// when both sides are at least 2000 px, otherwise 2. From 0.3 MB it is 2,
						// and below that 1. Example: a 1.5 MB 4000x3000 photo is decoded at
						// 1000x750.
						int sampleSize = 1;
						if(fileSizeByMB >= 1) {

							if (imageWidth >= 2000 && imageHeight >= 2000) {
								options.inSampleSize = 4;
								sampleSize = 4;
							} else {
								options.inSampleSize = 2;
								sampleSize = 2;
							}
						} else if (fileSizeByMB >= 0.3) {
							options.inSampleSize = 2;
							sampleSize = 2;
							System.out.println("2, MB size = " + fileSizeByMB);
						} else {
							options.inSampleSize = 1;
							sampleSize = 1;
							System.out.println("1, MB size = " + fileSizeByMB);
						}

						options.inPurgeable = true;
						
						// test decode
						Bitmap tempBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
						if(tempBitmap == null) {
							Toast.makeText(ViewPhotoActivity.this, currentName + " has no data", Toast.LENGTH_SHORT).show();

							filename.setText(currentName);
							countFile.setText(String.valueOf(currentpos + 1) + "/"
									+ String.valueOf(listLenght));
							myImage.setImageResource(R.drawable.m_a_object_list_photo_icon);
							myImage.setVisibility(View.VISIBLE);
						}
						else {
							tempBitmap.recycle();

							// recycle bitmap to reduce memory consumption
							if(myBitmap != null) {
								myBitmap.recycle();
								myImage.clear();
							}
							
							// real decode
							myBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
	
							filename.setText(currentName);
							countFile.setText(String.valueOf(currentpos + 1) + "/"
									+ String.valueOf(listLenght));
						
							if(myBitmap != null) {
								System.out.println("width=" + imageWidth + " height=" + imageHeight + " sampleSize=" + sampleSize);
								// imageWidth and imageHeight are the stored pixel sizes, not the
								// decoded ones. Only an image larger than the screen on both sides
								// keeps its decoded bitmap.
								if(imageWidth > screenWidth && imageHeight > screenHeight) {
									if((imageWidth * sampleSize >= 200) && 
										imageHeight * sampleSize >= 200) {
										System.out.println("setScaleEnabled true");
										myImage.setScaleEnabled(true);
										myImage.setDoubleTapToZoomEnabled(true);
									}
									else {
										System.out.println("setScaleEnabled false");
										myImage.setScaleEnabled(false);
										myImage.setDoubleTapToZoomEnabled(false);
									}
								}
								else {
									// Calculate proportion by width and height
									float ratio = Math.min((float)screenWidth / imageWidth, (float)screenHeight / imageHeight);
									myBitmap = Utilities.scaleBitmap(myBitmap, imageWidth * ratio, imageHeight * ratio);
									myImage.setScaleEnabled(true);
									myImage.setDoubleTapToZoomEnabled(true);
								}
								
								// Rotation comes after scaling and reads the EXIF data of the file
								// that was actually decoded.
								myBitmap = rotateImage(tempFile.getAbsolutePath(), myBitmap);
								myImage.setImageBitmap(myBitmap);
								myImage.setVisibility(View.VISIBLE);
							}
							else {
								myImage.setImageResource(R.drawable.m_a_object_list_photo_icon);
								myImage.setVisibility(View.VISIBLE);
							}
						}
				}
			}
		});
	}

	/**
	 * Only EXIF orientations 90, 180 and 270 rotate the bitmap; every other value, including
	 * mirrored ones, leaves it as it is. A rotated result is a new mutable ARGB_8888 copy. If
	 * reading EXIF fails, the input comes back unchanged.
	 */
	private Bitmap rotateImage(String imagePath, Bitmap bitmap) {
		try {
			ExifInterface ei = new ExifInterface(imagePath);
			int orientation = ei.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			int rotate = 0;

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_NORMAL:
			default:
				rotate = 0;
				break;
			}

			System.out.println("rotate=" + rotate);
			
			if (rotate != 0) {

				// Getting width & height of the given image.
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				// Setting pre rotate
				Matrix mtx = new Matrix();
				mtx.preRotate(rotate);

				// Rotating Bitmap
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, false);
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				System.out.println("rotate successfully");
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("rotate fail");
		}
		
		return bitmap;
	}
	
	@Override
	public void onClick(View v) {
		// Copy and edit both start activities with request code 1, so onActivityResult cannot tell
		// them apart.
		switch (v.getId()) {
		case R.id.menu_copy:
			ArrayList<String> SelectedItems = new ArrayList<String>();
			
			SelectedItems.add(currentName);
			
			Intent inten = new Intent(this, CopySelectionActivity.class);
			inten.putExtra("fragmentType", fragmentType);
			inten.putStringArrayListExtra("selectedItems", SelectedItems);
			inten.putExtra("folderpath", folderPath);
			startActivityForResult(inten, 1);	
			break;
		case R.id.menu_delete:
			// The read-only check applies only to sources other than phone; "#s" in the confirm
			// text is replaced by the file name.
			if(!fragmentType.equalsIgnoreCase("phone") && Device.isReadOnly(fragmentType)) {
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
				
				alert.setMessage(R.string.device_is_read_only);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.cancel();
		            }
		         });
				alert.show();	
				return;
			}
			
			dlConfirmDelete.setMessage(getString(R.string.will_be_deleted).replace("#s", currentName));
			dlConfirmDelete.show();					
			break;
		case R.id.menu_back:
			// The poll is stopped first so it cannot touch the view while the bitmap is recycled.
			swipeHandler.removeCallbacks(mRunnable);
			
			if(myBitmap != null) {
				myBitmap.recycle();
				myImage.clear();
			}
			finish();
			break;
		case R.id.menu_edit:
			Intent inte = new Intent(this, EditActivity.class);
			inte.putExtra("filename", currentName);
			System.out.println("host=" + host);
			// EditActivity receives the full host path as "folderpath", not the folderPath
			// received in onCreate.
			inte.putExtra("folderpath", host);
			inte.putExtra("fragmentType", fragmentType);
			inte.putExtra("isMedia", true);
			inte.putExtra("fileType", "photo");
			startActivityForResult(inte, 1);
			break;
		}
	}
	
	/**
	 * On RESULT_OK from request 1 the current list entry takes the returned "fileName", or keeps
	 * its name if none came back. Any exception, such as null data, is printed and leaves the
	 * state as it was.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try
		{
			switch (resultCode) {
			case Activity.RESULT_OK:
				switch (requestCode) {
				case 1:
					Bundle bundle = data.getExtras();
					currentName = bundle.getString("fileName") != null ? bundle.getString("fileName") : listfiles.get(currentpos);
					listfiles.set(currentpos, currentName);
					filename.setText(currentName);
					
					System.out.println(host + "/" + listfiles.get(currentpos));
					// Rebuilt from the raw name, without encodeName.
					url = host + "/" + listfiles.get(currentpos);
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Removing the runnable before posting it keeps a single polling chain, since mRunnable
	 * reposts itself.
	 */
	private void setupHandler() {
		swipeHandler.removeCallbacks(mRunnable); 
	    swipeHandler.postDelayed(mRunnable, 100);
	}

	/**
	 * Every 100 ms it reads the view's touch mode, acts on it and posts itself again. It stops
	 * only through removeCallbacks on back or in onDestroy.
	 */
	protected Runnable mRunnable = new Runnable() {
	    @Override
	    public void run() {
	        swipemode = myImage.TouchMode();
			handleSwiping(swipemode);
	        
	        swipeHandler.postDelayed(this, 100);
	    }
	};
	
	int swipemode = -1;
	/**
	 * Modes 0 and 2 lead to a left swipe, 1 and 3 to a right swipe, and 4 toggles both bars. The
	 * handlers reset the touch mode, so the next tick does not act on the same gesture again.
	 */
	private void handleSwiping(int swipemode) {
		switch (swipemode) {
		case LEFTSWIPE:
			onLeftSwipe();
			break;
		case RIGHTSWIPE:
			onRightSwipe();
			break;
		case 2:
			onLeftSwipe();
			break;
		case 3:
			onRightSwipe();
			break;
		case 4:
			System.out.println("Single tap photo viewer");
			if (isDisplayed) {
				bottom.setVisibility(View.GONE);
				top.setVisibility(View.GONE);
				isDisplayed = false;
			} else {
				bottom.setVisibility(View.VISIBLE);
				top.setVisibility(View.VISIBLE);
				isDisplayed = true;
			}
			myImage.setDefaultTouchMode();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Moves to the next image. For Usb/Card it takes rightPos, nextName and nextUrl, so
	 * getNextImage must already have run for the present position; it has, in onCreate and after
	 * each earlier swipe. The neighbours are then recomputed around the new position.
	 */
	private void onLeftSwipe() {
		System.out.println("handle swipe");
		isSwipe = 0;
	
		System.out.println(url + ", " + String.valueOf(currentpos));
		if (fragmentType.equals("Usb") || fragmentType.equals("Card")) {
			currentpos = rightPos;
			currentName = nextName;
			url = nextUrl;
			System.out.println("url=" + url);
			
			// A prefetch of the next image is still running (0..99). Show its progress and poll
			// every 100 ms until it reaches 100. Then downloadFile finds the finished file in the
			// cache and displays it, or downloads it again if the prefetch failed or ended short.
			if(nextProgressPercent < 100 && nextProgressPercent >= 0) {
				progress_dl.setMax(100);
				txtfilename.setText(this.getString(R.string.loading) + " " + currentName);
				myProgress.show();
				myProgress.setCancelable(false);
				progressHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The values come from the download thread, so the bar follows the
						// prefetch until it reports 100.
						textcount.setText(String.valueOf(nextProgressPercent) + "%");
						progress_dl.setProgress(nextProgressPercent);
						
						if(nextProgressPercent == 100) {
							// Reset to -1 so this prefetch is no longer tracked; the getNextImage
							// call below starts tracking a new one.
							nextProgressPercent = -1;
							myProgress.cancel();
							progressHandler.removeCallbacks(this);
							
							downloadFile(currentName, url, true, 0);
							getNextImage();
							getPreImage();
						}
						else {
							progressHandler.postDelayed(this, 100);
						}
					}
				}, 100);
			}
			else {
				downloadFile(currentName, url, true, 0);
				getNextImage();
				getPreImage();
			}
		} else {
			// Phone images flip here, so handleImage must not flip again.
			isSwipe = -1;
			// Past the last entry it wraps to the first.
			if(currentpos == listLenght - 1)
				currentpos = 0;
			else
				currentpos++;
			currentName = listfiles.get(currentpos);
			
			encodedName = encodeName(currentName);
			url = host + "/" + encodedName;
			imgFile = new File(url);
			// If the file is missing, the position still advances but the screen keeps the
			// previous image.
			if (imgFile.exists()) {
				page.setInAnimation(animFlipInForeward);
				page.setOutAnimation(animFlipOutForeward);
				page.showNext();
				handleImage(imgFile, myImage);
			}
		}
		myImage.setDefaultTouchMode();
	}
	
	/**
	 * The previous index wraps, e.g. position 0 of 5 gives 4; with one file it is the current one.
	 * The prefetch runs with position -1, and encodedName is overwritten as a side effect.
	 */
	private void getPreImage()
	{
		if(currentpos == 0)
		{
			leftPos = listLenght - 1;
		}
		else {
			leftPos = currentpos - 1;
		}
			
		preName = listfiles.get(leftPos);
		encodedName = encodeName(preName);
		preUrl = host + "/" + encodedName;
		System.out.println("preUrl:" + preUrl);
		System.out.println("preName=" + preName);

		downloadFile(preName, preUrl, false, -1);
	}

	/**
	 * The next index wraps, e.g. position 4 of 5 gives 0. The prefetch runs with position 1.
	 */
	private void getNextImage()
	{
		if(currentpos == listLenght - 1)
			rightPos = 0;
		else
			rightPos = currentpos + 1;
		
		nextName = listfiles.get(rightPos);
		encodedName = encodeName(nextName);
		nextUrl = host + "/" + encodedName;
		System.out.println("nextUrl:" + nextUrl);
		System.out.println("nextName=" + nextName);
		
		downloadFile(nextName, nextUrl, false, 1);
	}

	/**
	 * Mirror of onLeftSwipe toward the previous image, using leftPos, preName, preUrl and
	 * preProgressPercent.
	 */
	private void onRightSwipe() {
		System.out.println("handle swipe");
		isSwipe = 1;

		System.out.println(url + ", " + String.valueOf(currentpos));

		if (fragmentType.equals("Usb") || fragmentType.equals("Card")) {
			currentpos = leftPos;
			currentName = preName;
			url = preUrl;
			
			if(preProgressPercent < 100 && preProgressPercent >= 0) 
			{
				progress_dl.setMax(100);
				txtfilename.setText(this.getString(R.string.loading) + " " + currentName);
				myProgress.show();
				myProgress.setCancelable(false);
				progressHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						textcount.setText(String.valueOf(preProgressPercent) + "%");
						progress_dl.setProgress(preProgressPercent);
						
						if(preProgressPercent == 100) {
							preProgressPercent = -1;
							myProgress.cancel();
							progressHandler.removeCallbacks(this);
							
							downloadFile(currentName, url, true, 0);
							getNextImage();
							getPreImage();
						}
						else {
							progressHandler.postDelayed(this, 100);
						}
					}
				}, 100);
			}
			else {
				downloadFile(currentName, url, true, 0);
				getNextImage();
				getPreImage();
			}
		} else {
			isSwipe = -1;
			// Before the first entry it wraps to the last.
			if(currentpos == 0)
				currentpos = listLenght - 1;
			else
				currentpos--;
			currentName = listfiles.get(currentpos);
			encodedName = encodeName(currentName);
			url = host + "/" + encodedName;
			imgFile = new File(url);

			if (imgFile.exists()) {
				page.setInAnimation(animFlipInBackward);
				page.setOutAnimation(animFlipOutBackward);

				page.showPrevious();
				handleImage(imgFile, myImage);
			}
		}
		myImage.setDefaultTouchMode();
	}

	/**
	 * Pins the bottom bar to the bottom and the top bar to the top at full width, and refreshes
	 * the screen size for the next decode. The bitmap already shown is not decoded again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottom.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams layoutParams_top = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams_top.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		top.setLayoutParams(layoutParams_top);
		
		android.graphics.Point size = new android.graphics.Point();
		WindowManager w = getWindowManager();

		// Get screen size with non-deprecated function
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			w.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
		System.out.println("screenWidth=" + screenWidth + " screenHeight="
				+ screenHeight);
	}
	
	@Override
	protected void onDestroy() {
		swipeHandler.removeCallbacks(mRunnable);
		// Ends a wait on a prefetch, which would otherwise poll on after the screen is gone.
		progressHandler.removeCallbacksAndMessages(null);
		
		// Recycled after both handlers are cleared, so no queued callback touches it.
		if(myBitmap != null) {
			myBitmap.recycle();
			myImage.clear();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
	}
}
