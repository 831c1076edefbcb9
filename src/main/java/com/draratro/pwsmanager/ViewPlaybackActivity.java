/*
 * Plays an audio track from a phone, card or USB folder, treating the folder's file list as a
 * ring. playAudio replaces a shared static MediaPlayer, and a DownloadMusic thread prepares it;
 * onPrepared starts playback and sendUpdatesToUI moves the seek bar. Next, previous and completion
 * start AlbumArtLayout animations; albumArtReceiver then advances currentpos, swaps the cover
 * images and, for button or completion moves, replays after 500 ms. Cover art and tags are read on
 * worker threads into per-url caches, through a downloaded copy when direct reading fails. Static
 * player state lets a reopened instance reach the running player.
 */
package com.draratro.pwsmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.draratro.pwsmanager.albumart.AlbumArtLayout;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.HttpAuthBroker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is the listener for its buttons, its seek bar and every callback of each
 * MediaPlayer it creates, so the static player calls back into whichever instance last built it.
 */
public class ViewPlaybackActivity extends Activity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnBufferingUpdateListener {


	RelativeLayout layoutParent;
	RelativeLayout layoutInfo;
	RelativeLayout bottom, top;
	/**
	 * Set when the next button or onCompletion starts the right-to-left animation;
	 * albumArtReceiver reads it on a next-track broadcast to schedule playback, then clears it.
	 * isOrigionalPrev does the same for the previous direction.
	 */
	static boolean isOrigionalNext = false;
	boolean isOrigionalPrev = false;
	/**
	 * Holds currentpos as of the last onPrepared, so albumArtReceiver can tell whether a play
	 * request is for the track already loaded.
	 */
	int playingPos;
	/**
	 * "play" while playing and "pause" while paused; the play/pause button decides which way to
	 * toggle from this string, not from the player.
	 */
	static String play_pause;
	static TextView mElapsed;
	TextView duration;
	static SeekBar seekBar;
	/**
	 * Shared by every instance and by the static play, pause and release methods; null after
	 * releaseMediaPlayer until createMediaPlayer or a buffer swap stores a new one.
	 */
	static MediaPlayer mediaPlayer;
	/**
	 * Last playback position in milliseconds, written by sendUpdatesToUI and by the long-press
	 * runnables, which step from it instead of asking the player.
	 */
	static int mediaPosition;
	int mediaMax;
	int intSeekPos;
	String sntSeekPos;
	MediaMetadataRetriever mmrArt;
	float screenWidth = 0.0f;
	boolean isFirstSwipeAlbumArt = false;
	Bitmap currentRightImageBitmap;
	Bitmap currentLeftImageBitmap;
	boolean isLoading = false;
	ImageView leftImage;
	ImageView rightImage;
	byte[] albumArt;
	/**
	 * Art bitmaps keyed by track url or local path; a stored default cover counts as a hit too.
	 * Cleared in onPause and once it grows past 20 entries.
	 */
	HashMap<String, Bitmap> albumArtCache = new HashMap<String, Bitmap>();
	/**
	 * Maps a network url to the local path of its downloaded copy, filled by the two AsyncTasks; a
	 * present entry stops further download attempts for that url.
	 */
	HashMap<String, String> tempFileCache = new HashMap<String, String>();
	/**
	 * Title, artist and album per url; synchronized because getSongInfo worker threads write it
	 * while other threads read it.
	 */
	Map<String, HashMap<String,String>> infoCache = Collections.synchronizedMap(new HashMap<String, HashMap<String,String>>());
	Handler songInfoHandler = new Handler();
	Handler albumArtHandler = new Handler();
	Handler longclickhandler = new Handler();
	TextView txtSongTitle;
	TextView txtAlbumName, txtArtist;
	/**
	 * Path or URL of the current track, rebuilt from host and currentName each time the track
	 * changes; getSongInfo compares against it to drop stale results.
	 */
	String folderpath, url = "";
	ArrayList<String> listFiles;
	String folderName;
	int currentpos;
	int listlenght;
	static ImageButton btnPlayPause;
	static Handler handler = new Handler();
	ProgressBar loadingprogress;
	CustomAlertDialogBuilder dlConfirmDelete, dlCompletedDelete, unsupported_dialog;
	String fragmentType;
	static AlbumArtLayout layoutAlbumArt;
	/**
	 * Static so that an instance opened with isFromTopView can show the name of the track the
	 * shared player is still on.
	 */
	private static String currentName = "";
	int requestCode;
	boolean isFromTopView = false;
	String type;
	/**
	 * Guarded by the ViewPlaybackActivity class lock, both in DownloadMusic and in the
	 * synchronized releaseMediaPlayer.
	 */
	private static HttpAuthBroker broker;

	private final String PREFS_NAME = "MyPrefsFile";
	String host;
	File cacheFolder;
	String fileName;
	/**
	 * Holding next waits 200 ms, then NextLongPressed seeks forward 3000 ms and repeats every 500
	 * ms until seekButtonTouchListener removes it on release.
	 */
	private View.OnLongClickListener next_longclick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			longclickhandler.postDelayed(NextLongPressed, 200);
			return true;
		}
	};
	Runnable NextLongPressed = new Runnable() {
		@Override
		public void run() {
			// From mediaPosition 10000 the ticks seek to 13000, 16000, 19000 and so on.
			mediaPosition = mediaPosition + 3000;
			mediaPlayer.seekTo(mediaPosition);
			System.out.println("long pressed");
			longclickhandler.postDelayed(this, 500);
		}
	};
	private View.OnLongClickListener previous_longclick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			longclickhandler.postDelayed(PreLongPressed, 500);
			return true;
		}
	};
	/**
	 * Rewinds 3000 ms per tick while above 4000 ms: from 9000 it goes to 6000, then 3000, and on
	 * the next tick, at 3000, it switches to the previous track and stops repeating.
	 */
	Runnable PreLongPressed = new Runnable() {
		@Override
		public void run() {
			System.out.println("long pressed");
			if (mediaPosition > 4000) {
				mediaPosition = mediaPosition - 3000;
				mediaPlayer.seekTo(mediaPosition);
				longclickhandler.postDelayed(this, 500);
			} else {
				layoutAlbumArt.leftToRightAnimation();
				isOrigionalPrev = true;
			}
		}
	};

	/**
	 * Lifting or cancelling the touch removes both repeating seek runnables; the event then goes
	 * to the view's own handler, so normal clicks and long clicks still fire.
	 */
	private View.OnTouchListener seekButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View pView, MotionEvent pEvent) {
			if (pEvent.getAction() == MotionEvent.ACTION_CANCEL
					|| pEvent.getAction() == MotionEvent.ACTION_UP) {
				longclickhandler.removeCallbacks(NextLongPressed);
				longclickhandler.removeCallbacks(PreLongPressed);
				System.out.println("stop long pressed");
			}
			return pView.onTouchEvent(pEvent);
		}
	};
	
	PowerManager powerManager;
	PowerManager.WakeLock wakeLock;
	WifiManager.WifiLock wifiLock;
	
	/**
	 * Builds the screen, takes the locks, reads where the track list comes from, derives host, url
	 * and currentpos, wires the dialogs and buttons, then either starts playback or, when reopened
	 * from the top view, only refreshes labels and art around the player already running.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TopActivity.context = ViewPlaybackActivity.this;
		setContentView(R.layout.playback_view);
		
		// The screen-dim wake lock and the high-performance Wi-Fi lock are held for the life of
		// the activity; the isHeld checks keep a second acquire from stacking, and onDestroy
		// releases both.
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        if (wakeLock != null && !wakeLock.isHeld())
        	wakeLock.acquire();
        
        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "My Tag"); 
        if (wifiLock != null && !wifiLock.isHeld())
        	wifiLock.acquire();
        // The swipe receiver lives as long as the screen: onDestroy unregisters it.
        registerReceiver(albumArtReceiver, new IntentFilter(
				"com.draratro.pwsmanager.albumart"));
        
		btnPlayPause = (ImageButton) findViewById(R.id.btn_playpause);
		mElapsed = (TextView) findViewById(R.id.pb_collapsed);
		duration = (TextView) findViewById(R.id.pb_duration);
		txtSongTitle = (TextView) findViewById(R.id.filename);
		txtAlbumName = (TextView) findViewById(R.id.albumname);
		txtArtist = (TextView) findViewById(R.id.txtartist);
		seekBar = (SeekBar) findViewById(R.id.seekbar_mp);
		leftImage = (ImageView) findViewById(R.id.imgLeft);
		rightImage = (ImageView) findViewById(R.id.imgRight);
		loadingprogress = (ProgressBar) findViewById(R.id.loading);
		layoutParent = (RelativeLayout) findViewById(R.id.layout_playback_parent);
		bottom = (RelativeLayout) findViewById(R.id.popup_window);
		top = (RelativeLayout) findViewById(R.id.popup_window_top);
		layoutInfo = (RelativeLayout) findViewById(R.id.layout_info);
		layoutAlbumArt = (AlbumArtLayout) findViewById(R.id.layout_album_art);
		layoutAlbumArt.setLeftImage(leftImage);
		layoutAlbumArt.setRightImage(rightImage);
		// The full width goes to AlbumArtLayout first; setOrientationChanged then replaces it with
		// half the width in landscape.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		layoutAlbumArt.setScreenWidth(screenWidth);
		setOrientationChanged(getResources().getConfiguration());
		seekBar.setProgress(0);
		mElapsed.setText("00:00");
		duration.setText("00:00");
		seekBar.setSecondaryProgress(0);
		Bundle extras = getIntent().getExtras();
		// With isFromTopView the static mediaPlayer must already exist, and folderpath,
		// fragmentType and the list come from the preferences that onPause saved.
		isFromTopView = extras.getBoolean("isFromTopView", false);
		if(isFromTopView){
			loadingprogress.setVisibility(View.GONE);
			getPrefs();
			txtSongTitle.setText(currentName);
			// The millisecond duration is formatted as the minutes and seconds of a Date, so
			// 125000 ms shows as 02:05.
			duration.setText(String.format("%1$tM:%1$tS",new Date(mediaPlayer.getDuration())));
			mElapsed.setText(String.format("%1$tM:%1$tS",new Date(mediaPlayer.getCurrentPosition())));
			seekBar.setMax(mediaPlayer.getDuration());
			seekBar.setProgress(mediaPlayer.getCurrentPosition());
			seekBar.setSecondaryProgress(mediaPlayer.getCurrentPosition());
			// Only a playing player restarts the UI update loop; a paused one leaves the bar where
			// it was set above.
			if(mediaPlayer.isPlaying()){
			    btnPlayPause.setImageResource(R.drawable.selector_pause);
			    setupHandler();
			    play_pause = "play";
			}else{
			    btnPlayPause.setImageResource(R.drawable.selector_play);
			    play_pause = "pause";
			}
		}else{
			folderpath = extras.getString("folderpath") != null ? extras.getString("folderpath") : "";
			fragmentType = extras.getString("fragmentType") != null ? extras.getString("fragmentType") : "";
			layoutAlbumArt.setFragmentType(fragmentType);
			currentName = extras.getString("name") != null ? extras.getString("name") : "";
			listFiles = extras.getStringArrayList("listfiles");
		} 
		try {
			// folderName is the last path segment, URL-decoded unless the source is the phone; a
			// segment of SD under Card becomes PWS_Card, and USB under USB becomes PWS_USB.
			if(fragmentType.equalsIgnoreCase("phone"))
				folderName = folderpath.substring(folderpath.lastIndexOf("/") + 1,folderpath.length());
			else
				folderName = URLDecoder.decode(folderpath.substring(folderpath.lastIndexOf("/") + 1,folderpath.length()), "UTF-8");
			if(folderName.equals("SD")&&fragmentType.equalsIgnoreCase("Card"))
				folderName="PWS_Card";
			else if(folderName.equals("USB")&&fragmentType.equalsIgnoreCase("USB"))
				folderName="PWS_USB";
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// listFiles must be non-null here on both paths.
		listlenght = listFiles.size();
		System.out.println("FILE NAME:"+currentName+", Path:"+folderpath+"/"+currentName);
		// This comparison is case-sensitive: only exactly "Usb" or "Card" selects
		// Utilities.baseURI, and any other value, phone included, prefixes Utilities.SDDIR.
		if (fragmentType.equals("Usb")||fragmentType.equals("Card")){
			host = Utilities.baseURI+folderpath;
		}else{
			host = Utilities.SDDIR+folderpath;
		}
		System.out.println("host="+host);
		// A name not found in the list, or an empty list, leaves currentpos at its default of 0.
		for (int i = 0; i < listlenght; i++) {
			if (listFiles.get(i).equals(currentName)) {
				currentpos = i;
				break;
			}
		}
		// Network hosts get the name passed through Utilities.encode; local paths use it as it is.
		if (URLUtil.isNetworkUrl(host)) {
			url = host + "/" + Utilities.encode(currentName);
		} else {
			url = host + "/" + currentName;
		}
		seekBar.setOnSeekBarChangeListener(this);
		dlConfirmDelete = new CustomAlertDialogBuilder(ViewPlaybackActivity.this);
		// Before deleting, the OK handler checks again that the card or USB device is reachable
		// and shows a message instead if not. Phone files go to deleteInternalFile with the raw
		// url, others to Utilities.delete with the decoded url. Only a true result shows the done
		// dialog; false leaves playback paused with no message.
		dlConfirmDelete.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				System.out.println("folderpath="+folderpath);
				System.out.println("url="+url);
				System.out.println("fragmentType="+fragmentType);
				
				if ((fragmentType.equalsIgnoreCase("card") && !Utilities.isSdAvailable())
						|| (fragmentType.equalsIgnoreCase("usb") && !Utilities.isUsbAvailable())) {
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewPlaybackActivity.this);
					alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					alertDialog.show();
					
				} else {
					boolean result = false;
					if (fragmentType.toLowerCase().equals("phone"))
						result = Utilities.deleteInternalFile(url);
					else
						result = Utilities.delete(URLDecoder.decode(url));
					if (result) {
						dlCompletedDelete.show();
					}
				}
			}
		});
		// Cancel resumes the playback that menu_delete paused.
		dlConfirmDelete.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				playMediaPlayer();
			}
		});
		// The done dialog's OK releases the shared player before finishing, since the deleted
		// track can no longer be played.
		dlCompletedDelete = new CustomAlertDialogBuilder(ViewPlaybackActivity.this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		dlCompletedDelete.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				releaseMediaPlayer();
				finish();
			}
		});
		unsupported_dialog = new CustomAlertDialogBuilder(
				ViewPlaybackActivity.this);
		unsupported_dialog
				.setMessage(R.string.cannot_open_this_file);
		unsupported_dialog.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		findViewById(R.id.btn_playpause).setOnClickListener(this);
		findViewById(R.id.btn_previous).setOnClickListener(this);
		findViewById(R.id.btn_previous).setOnLongClickListener(previous_longclick);
		findViewById(R.id.btn_previous).setOnTouchListener(seekButtonTouchListener);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnLongClickListener(next_longclick);
		findViewById(R.id.btn_next).setOnTouchListener(seekButtonTouchListener);
		findViewById(R.id.menu_back).setOnClickListener(this);
		findViewById(R.id.menu_copy).setOnClickListener(this);
		findViewById(R.id.menu_delete).setOnClickListener(this);
		findViewById(R.id.menu_edit).setOnClickListener(this);
		// On KitKat and later, phone folders that Utilities reports as not writable hide the
		// delete action.
		if (fragmentType.equalsIgnoreCase("phone")
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& !Utilities.checkStorageIsWritableForKitKat(folderpath)){
			findViewById(R.id.menu_delete).setVisibility(View.GONE);
		}
		// A fresh open starts playback; from the top view only the labels and the art for the
		// current and next track are loaded.
		if (!isFromTopView){
			playAudio(url);
		}else{
			getSongInfo(url);
			leftImage.setTag(currentName);
			getAlbumArt(leftImage, url, currentName,true);
			// The next index wraps: with 5 files, index 4 is followed by index 0.
			int tempPos = currentpos;
			if (currentpos == listlenght - 1) {
				tempPos = 0;
			} else {
				tempPos++;
			}
			String tempName = listFiles.get(tempPos);
			String tempUrl;
			if (URLUtil.isNetworkUrl(host)) {
				tempUrl = host + "/" + Utilities.encode(tempName);
			} else {
				tempUrl = host + "/" + tempName;
			}
			rightImage.setTag(tempName);
			getAlbumArt(rightImage, tempUrl, tempName,true);
		}
	}


	@Override
	protected void onResume() {
		System.out.println("onResume");
		super.onResume();
	}

	/**
	 * Returns false only for card or USB sources when Device.getFreeSpace reports -1, after
	 * posting the matching removed or disconnected message to the main thread; phone sources
	 * always pass.
	 */
	private boolean checkConnection(final String fragmentType) {
		final CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
				ViewPlaybackActivity.this);
		alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		if (!fragmentType.equalsIgnoreCase("phone")) {
			if (Device.getFreeSpace(fragmentType.toLowerCase()) == -1) {
				alert.setMessage(fragmentType.equalsIgnoreCase("card") ? R.string.the_memory_card_has_been_removed
						: R.string.the_connection_to_the_usb_device_has_ended);
				handler.post(new Runnable() {
					@Override
					public void run() {
						alert.show();
					}
				});
				return false;
			}
		}
		return true;
	}

	/**
	 * Restores the source folder, type and file list that onPause stored, and passes the type on
	 * to AlbumArtLayout.
	 */
	private void getPrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		folderpath = settings.getString("folderpath", folderpath);
		fragmentType = settings.getString("fragmentType", fragmentType);
		layoutAlbumArt.setFragmentType(fragmentType);
		listFiles = Utilities.getStringArrayPref(this, "listfiles");
	}
	
	@Override
	public void onClick(View view) {
		// Copy, delete and edit pause playback first. Copy uses request code 1 and edit 10;
		// onActivityResult resumes after any cancel and after a successful edit, so a successful
		// copy leaves playback paused.
		switch (view.getId()) {
		case R.id.menu_copy:
			pauseMediaPlayer();
			ArrayList<String> SelectedItems = new ArrayList<String>();
			SelectedItems.add(currentName);
			Intent inten = new Intent(ViewPlaybackActivity.this,CopySelectionActivity.class);
			inten.putExtra("fragmentType",fragmentType);
			inten.putStringArrayListExtra("selectedItems", SelectedItems);
			inten.putExtra("folderpath", folderpath);
			startActivityForResult(inten, 1);
			break;
		case R.id.menu_delete:
			// Read-only card or USB devices get a message and the delete dialog is skipped, so
			// playback is not paused.
			if (!fragmentType.equalsIgnoreCase("phone")
					&& Device.isReadOnly(fragmentType)){
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(
						ViewPlaybackActivity.this);
				alert.setMessage(R.string.device_is_read_only);
				alert.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				alert.show();
				break;
			}
			pauseMediaPlayer();
			// The #s marker in the message text is replaced by the current file name.
			dlConfirmDelete.setMessage(getString(R.string.will_be_deleted)
					.replace("#s", currentName));
			dlConfirmDelete.show();
			break;
		case R.id.menu_back:
			finish();
			break;
		case R.id.menu_edit:
			pauseMediaPlayer();
			Intent inte = new Intent(this, EditActivity.class);
			inte.putExtra("filename", listFiles.get(currentpos));
			System.out.println("host="+host);
			inte.putExtra("folderpath", host);
			inte.putExtra("fragmentType", fragmentType);
			inte.putExtra("isMedia", true);
			inte.putExtra("fileType", "audio");
			startActivityForResult(inte, 10);
			break;
		case R.id.btn_previous:
			// Past 5000 ms the previous button restarts the track; at 4200 ms it instead animates
			// to the previous track and marks the move as button-driven.
			if (mediaPlayer.getCurrentPosition() > 5000) {
			     mediaPlayer.seekTo(0);
		   } else { 
		    layoutAlbumArt.leftToRightAnimation();
		    isOrigionalPrev=true;
		   }
			break;
		case R.id.btn_playpause:
			if ("play".equals(play_pause)) {
				pauseMediaPlayer();
			} else
				playMediaPlayer();

			break;
		case R.id.btn_next:
			// The button only starts the animation; the track change itself happens in
			// albumArtReceiver.
			layoutAlbumArt.rightToLeftAnimation();
			isOrigionalNext=true;
			break;
		}
	}
	
	/**
	 * Handles a rename from EditActivity: the list entry and url take the new name, and the title
	 * label changes only if it still shows the old name, so a title read from tags stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 10) {
			Bundle extras = data.getExtras();
			String oldName = currentName;
			currentName = extras.getString("fileName") != null ? extras
					.getString("fileName") : currentName;
			System.out.println("currentName="+currentName);
			listFiles.set(currentpos, currentName);
			if(txtSongTitle.getText().equals(oldName))
                txtSongTitle.setText(currentName);
			System.out.println(host + "/" + listFiles.get(currentpos));
			if (URLUtil.isNetworkUrl(host)) {
				url = host + "/" + Utilities.encode(currentName);
			} else {
				url = host + "/" + currentName;
			}
			// Resumes the existing player, which keeps the source it was prepared with.
			playMediaPlayer();
		}
		if(resultCode == RESULT_CANCELED){
			playMediaPlayer();
		}
	}

	/**
	 * Static so other screens can pause the shared player; it only acts while playing, and stops
	 * the UI update loop with it.
	 */
	public static void pauseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				btnPlayPause.setImageResource(R.drawable.selector_play);
				mediaPlayer.pause();
				handler.removeCallbacks(sendUpdatesToUI);
				play_pause = "pause";
			}
		}
	}

	/**
	 * Also stops the UI update loop and closes the auth broker. Both fields are set to null, so
	 * repeat calls do nothing. Synchronized with DownloadMusic, which sets the broker only for the
	 * current player.
	 */
	public static synchronized void releaseMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			handler.removeCallbacks(sendUpdatesToUI);
			System.out.println("Released media player from viewPlaybacActivity");
		}
		if(broker != null){
			try {
				broker.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			broker = null;
		}
	}

	/**
	 * The first UI tick is scheduled one second after start.
	 */
	public static void playMediaPlayer() {
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				btnPlayPause.setImageResource(R.drawable.selector_pause);
				mediaPlayer.start();
				handler.postDelayed(sendUpdatesToUI, 1000);
				play_pause = "play";
			}
		}
	}

	/**
	 * Releasing first also closes any broker and stops the UI loop; the field is then null, so a
	 * fresh player with this activity as every listener is built.
	 */
	private void createMediaPlayer() {
		releaseMediaPlayer();
		System.out.println("createMediaPlayer() ");
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
		}
	}

	/**
	 * Resets the labels and bar, replaces the player and, if the source is reachable, starts
	 * DownloadMusic on a new thread. DownloadMusic must be built after createMediaPlayer, because
	 * it captures the current player when constructed. On API 14 and later the art for this and
	 * the next track is requested at once.
	 */
	private void playAudio(String url) {
		loadingprogress.setVisibility(View.VISIBLE);
		seekBar.setProgress(0);
		mElapsed.setText("00:00");
		duration.setText("00:00");
		seekBar.setSecondaryProgress(0);
		if (txtSongTitle == null)
			txtSongTitle = (TextView) findViewById(R.id.filename);
		txtSongTitle.setText(listFiles.get(currentpos));
		if (txtAlbumName == null)
			txtAlbumName = (TextView) findViewById(R.id.albumname);
		 txtAlbumName.setText(folderName);
		if (txtArtist == null)
			txtArtist = (TextView) findViewById(R.id.txtartist);
		txtArtist.setText("Unknown Artist");
		createMediaPlayer();
		// A failed connection check leaves the spinner showing and the new player unprepared.
		if (checkConnection(fragmentType)) {
			
			if (!mediaPlayer.isPlaying()) {
				System.out.println("url="+url);
				isLoading = true;
				Runnable dowload = new DownloadMusic(url);
				new Thread(dowload).start();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
					getAlbumArt(leftImage, url, currentName,true);
					int tempPos = currentpos;
					if (currentpos == listlenght - 1) {
						tempPos = 0;
					}else{
						tempPos++;
					}
					String tempName = listFiles.get(tempPos);
					String tempUrl;
					if (URLUtil.isNetworkUrl(host)) {
						tempUrl = host + "/" + Utilities.encode(tempName);
					} else {
						tempUrl = host + "/" + tempName;
					}
					getAlbumArt(rightImage, tempUrl, tempName,true);
				}
			}
			System.out.println("playing url="+url);
		}
	}
  	/**
  	 * Used by DownloadMusic below API 14. Local paths are prepared at once and art for this and
  	 * the next track is loaded. Network paths are first downloaded, if not already there, into
  	 * Utilities.MOSRA_CACHE plus folderpath, and the local copy is played only when path is still
  	 * the current url.
  	 */
  	private void setDataSource(String path) throws IOException {
		if (!URLUtil.isNetworkUrl(path)) {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			getAlbumArt(leftImage, path, currentName, true);
			int tempPos = currentpos;
			if (currentpos == listlenght - 1) {
				tempPos = 0;
			} else {
				tempPos++;
			}
			String tempName = listFiles.get(tempPos);
			String tempUrl;
			if (URLUtil.isNetworkUrl(host)) {
				tempUrl = host + "/" + Utilities.encode(tempName);
			} else {
				tempUrl = host + "/" + tempName;
			}
			rightImage.setTag(tempName);
			getAlbumArt(rightImage, tempUrl, tempName, true);
		} else {
			// The decoded last URL segment, so My%20Song.mp3 becomes My Song.mp3; it is kept in
			// the fileName field, which the MediaStore art lookup also reads.
			fileName = URLDecoder.decode(path
					.substring(path.lastIndexOf("/") + 1));
			System.out.println("fileName="+fileName);
			File mediaFile = new File(
					Utilities.MOSRA_CACHE + folderpath + "/" + fileName);
			System.out.println("mediaFile="+Utilities.MOSRA_CACHE + folderpath + "/" + fileName);
			if (!mediaFile.exists()) {
				Utilities.downloadWithProcess(URLDecoder.decode(url.substring(0, url.lastIndexOf("/"))),
						Utilities.MOSRA_CACHE + folderpath, fileName, null,
						null, null, handler);
			}
			if(path.equalsIgnoreCase(url)){
				mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
				mediaPlayer.prepare();
				getAlbumArt(leftImage, mediaFile.getAbsolutePath(), currentName, true);
			}
		}
	}
  	
    
    /**
     * State for the chunked buffering path below: kilobytes read so far, total length, the 160 KB
     * needed before starting, and counter, which numbers the playingMedia files so each swap
     * writes a new one.
     */
    int totalKbRead = 0;
    long mediaLengthInKb = 0;
    private static final int INTIAL_KB_BUFFER = 160;
    File downloadingMediaFile;
    int counter = 0;
    boolean startPlayerFlag = false;
    /**
     * Posts to the main thread; the secondary progress is the read fraction scaled to 0 to 100, so
     * 80 of 320 KB gives 25.
     */
    private void fireDataLoadUpdate() {
            Runnable updater = new Runnable() {
                public void run() {
                	float loadProgress = ((float)totalKbRead / (float)mediaLengthInKb);
                    seekBar.setSecondaryProgress((int) (loadProgress * 100));
                    duration.setText(Utilities.formatTime(mediaPlayer.getDuration()));
  				  	mElapsed.setText(Utilities.formatTime(mediaPlayer.getCurrentPosition()));
                }
          };
          handler.post(updater);
    }

    /**
     * Runs on the main thread and starts the player once at least 160 KB has been read, if it is
     * not already playing and has not been started before.
     */
    private void testMediaBuffer() {
            Runnable updater = new Runnable() {
                public void run() {
                        if (mediaPlayer == null) {
                              createMediaPlayer();
                        }
                        if (!mediaPlayer.isPlaying() && totalKbRead >= INTIAL_KB_BUFFER && !startPlayerFlag) {
                      	  System.out.println("void startMediaPlayer");
							startMediaPlayer();
                        }
               }
          };
          handler.post(updater);
    }
    /**
     * Copies the partly downloaded file to playingMedia<counter>.dat, increments counter, plays
     * that copy and deletes the previous one. With counter 0 it writes playingMedia0.dat and tries
     * playingMedia-1.dat, whose delete just returns false.
     */
    private void startMediaPlayer() {
		System.out.println("startMediaPlayer");
            try {
            	File oldBufferedFile = new
            	File(Utilities.MOSRA_CACHE+"/playingMedia"+ (counter-1)+".dat");
            	File bufferedFile = new 
            	File(Utilities.MOSRA_CACHE,"/playingMedia"+ counter++ +".dat");
                System.out.println("oldBufferedFile="+oldBufferedFile.getAbsolutePath());
            	System.out.println("bufferedFile="+bufferedFile.getAbsolutePath());
                moveFile(downloadingMediaFile,bufferedFile);
                mediaPlayer = createMediaPlayer(bufferedFile);
                mediaPlayer.start();
                if(oldBufferedFile.getCanonicalFile().delete())
                	System.out.println("delete file"+oldBufferedFile.getName());
                startPlayerFlag = true;
            } catch (IOException e) {
                  Log.e(getClass().getName(), "Error initializing the MediaPlayer.", e);
            	
            }
      }
    /**
     * Swaps in a newer snapshot of the download without losing place: the copy is prepared in a
     * second player, the old one is stopped, and the new one seeks to the old position. It starts
     * again if the old one was playing or the position is within 1000 ms of the new end, for
     * example 59200 of 60000 ms.
     */
    private void transferBufferToMediaPlayer() {
      	System.out.println("transferBufferToMediaPlayer"+counter);
            try {
                // First determine if we need to restart the player after transferring data...e.g. perhaps the user pressed pause
                boolean wasPlaying = mediaPlayer.isPlaying();
            	File oldBufferedFile = new
            	File(Utilities.MOSRA_CACHE+"/playingMedia"+ (counter-1)+".dat");
            	File bufferedFile = new 
            	File(Utilities.MOSRA_CACHE+"/playingMedia"+ counter++ +".dat");
            	bufferedFile.getCanonicalFile().deleteOnExit();
                moveFile(downloadingMediaFile,bufferedFile);
                MediaPlayer tempPlayer = createMediaPlayer(bufferedFile);
                int curPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                mediaPlayer.stop();
                if(mediaPlayer.isPlaying())
                	mediaPlayer.pause();
                if(mediaPlayer.isPlaying())
                	mediaPlayer.pause();
                handler.removeCallbacks(sendUpdatesToUI);
                mediaPlayer = tempPlayer;
                mediaPlayer.seekTo(curPosition);
                if(oldBufferedFile.getCanonicalFile().delete())
                	System.out.println("delete file"+oldBufferedFile.getName());
            
                // Restart if at end of prior buffered content or mediaPlayer was previously playing.
                boolean atEndOfFile = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition() <= 1000;
                if (wasPlaying || atEndOfFile){
                	mediaPlayer.start();
                }
          } catch (Exception e) {
                  Log.e(getClass().getName(), "Error updating to newly loaded content.", e);
          }
    }
    
    /**
     * Copies the bytes in 8 KB chunks, replacing any existing target, and leaves the source in
     * place; a missing source throws.
     */
    public void moveFile(File oldLocation, File newLocation)
    	    throws IOException {

    	    if ( oldLocation.exists( )) {
    	        BufferedInputStream  reader = new BufferedInputStream( new FileInputStream(oldLocation) );
    	        BufferedOutputStream  writer = new BufferedOutputStream(new FileOutputStream(newLocation, false));
    	        try {
    	            byte[]  buff = new byte[8192];
    	            int numChars;
    	            while ( (numChars = reader.read(  buff, 0, buff.length ) ) != -1) {
    	                writer.write( buff, 0, numChars );
    	            }
    	        } catch( IOException ex ) {
    	            throw new IOException("IOException when transferring " + oldLocation.getPath() + " to " + newLocation.getPath());
    	        } finally {
    	            try {
    	                if ( reader != null ) {            	
    	                    writer.close();
    	                    reader.close();
    	                }
    	            } catch( IOException ex ) {
    	                Log.e(getClass().getName(),"Error closing files when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
    	            }
    	        }
    	    } else {
    	        throw new IOException("Old location does not exist when transferring " + oldLocation.getPath() + " to " + newLocation.getPath() );
    	    }
    }
    /**
     * Prepares synchronously from the file's descriptor, with this activity as every listener, and
     * returns the player without starting it.
     */
    private MediaPlayer createMediaPlayer(File mediaFile) throws IOException {
    	System.out.println("createMediaPlayer(File mediaFile)");
          MediaPlayer mPlayer = new MediaPlayer();
          mPlayer.setOnCompletionListener(this);
          mPlayer.setOnErrorListener(this);
          mPlayer.setOnPreparedListener(this);
          mPlayer.setOnBufferingUpdateListener(this);
          mPlayer.setOnSeekCompleteListener(this);
          FileInputStream fis = new FileInputStream(mediaFile);
          mPlayer.setDataSource(fis.getFD());
          mPlayer.prepare();
          return mPlayer;
    }

	/**
	 * The default cover is stored under url so later lookups for that track hit the cache instead
	 * of reading the file again.
	 */
	private void showDefaultImage(ImageView mImage, String url){
		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m_a_music_player_v_cover_art1);
        albumArtCache.put(url, mBitmap);
        mImage.setImageBitmap(albumArtCache.get(url));
	}
	
	/**
	 * Cache hits are shown at once, refreshing song info when the target is the left image. Misses
	 * are read on a worker thread: network urls use the downloaded copy when tempFileCache knows
	 * one, the url itself otherwise, or below API 14 the copy in Utilities.MOSRA_CACHE; local
	 * paths are opened as files.
	 */
	private void getAlbumArt(final ImageView mImage, final String url, final String fileName,final boolean showAlbumArt) {
		Log.i("setAlbumArt", "set album art");
		final MediaMetadataRetriever mmrArt = new MediaMetadataRetriever();
		if (albumArtCache.containsKey(url)) {
			Bitmap bitmap = albumArtCache.get(url);
			try
			{
				mImage.setImageBitmap(albumArtCache.get(url));
			}
			catch(Exception ex){}

			if(mImage.equals(leftImage)){
				 getSongInfo(url);
			}
		} else {
			new Thread(new Runnable() {
				public void run() {
					try {
						if (URLUtil.isNetworkUrl(url)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								String tempFilePath = tempFileCache.get(url);
								if(tempFilePath != null){
									File mediaFile = new File(tempFilePath);
									if(mediaFile.exists()){
										FileInputStream fis = new FileInputStream(mediaFile);
										mmrArt.setDataSource(fis.getFD());
									}
								}else{
									mmrArt.setDataSource(Utilities.encode(url));
								}
							} else {
								File mediaFile = new File(Utilities.MOSRA_CACHE + folderpath + "/"+ fileName);
								FileInputStream fis = new FileInputStream(mediaFile.getAbsolutePath());
								mmrArt.setDataSource(fis.getFD());
							}
						} else {
							FileInputStream fis = new FileInputStream(url);
							mmrArt.setDataSource(fis.getFD());
						}
						
						getAlbumArt(mImage,mmrArt,showAlbumArt,url);
						if(mImage.equals(leftImage)){
							 getSongInfo(url);
						}
					} catch (Exception e) {
						// download the file into the temporary cache and read the album art from there
						String tempFilePath = tempFileCache.get(url);
						// Only a failure with no known copy starts a download, through handler so
						// the AsyncTask is started on the main thread. The target image is passed
						// as "true" or "false" because execute takes only strings.
						if(tempFilePath == null){
							handler.post(new Runnable(){
								@Override
								public void run() {
									CatchAlbumArtTask albumArtTask = new CatchAlbumArtTask();
									albumArtTask.execute(new String[] { url, String.valueOf(mImage.equals(leftImage))});
								}
							});
					   }
				  }
				}
			}).start();
		}
	}
	
	/**
	 * getEmbeddedPicture runs on the calling worker thread; decoding and view updates are posted
	 * to the main thread. The first bitmap stored for a url wins, and with showAlbumArt false the
	 * bitmap is cached while the view gets the default cover.
	 */
	private void getAlbumArt(final ImageView mImage, MediaMetadataRetriever mmrArt,final boolean showAlbumArt,final String url) {
		final byte[] albumArt = mmrArt.getEmbeddedPicture();
		albumArtHandler.post(new Runnable(){
			@Override
			public void run() {
			  if (albumArt != null) {
					System.out.println("albumArt not null");
				    Bitmap bitmap  = BitmapFactory.decodeByteArray(albumArt, 0 , albumArt.length);
				    if(bitmap == null){
				    	showDefaultImage(mImage,url);
				    	} else {
							if (!albumArtCache.containsKey(url)) {
								albumArtCache.put(url, bitmap);
							}
				    
						if (showAlbumArt && albumArtCache.containsKey(url)
								&& albumArtCache.get(url) != null) {
							mImage.setImageBitmap(albumArtCache.get(url));
						} else {
							mImage.setImageResource(R.drawable.m_a_music_player_v_cover_art1);
						}
					}
		    } else {
					// no embedded picture: look the album art up in the media store
					try {
						// fileName here is the activity field, not a track name passed in, and
						// only setDataSource assigns it. An empty cursor makes getString throw,
						// and the outer catch shows the default cover.
						Cursor curMedia = getContentResolver()
								.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
										new String[] { MediaStore.Audio.Media.ALBUM_ID },
										MediaStore.Audio.Media.DISPLAY_NAME + "=?",
										new String[] { fileName }, null);

						if (curMedia != null) {
							curMedia.moveToFirst();
							String album_id = curMedia.getString(curMedia
									.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));

							Cursor curAlbum = getContentResolver().query(
									MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
									new String[] { MediaStore.Audio.Albums.ALBUM_ART },
									MediaStore.Audio.Albums._ID + "=?",
									new String[] { album_id }, null);
							if(curAlbum != null) {
								curAlbum.moveToFirst();
								String art = curAlbum.getString(curAlbum
										.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
								try {
									Bitmap mBitmap = BitmapFactory.decodeFile(new File(
											art).getAbsolutePath());
									Log.i("SetImageURI", String.valueOf(mBitmap));

										if (!albumArtCache.containsKey(url)) {
											albumArtCache.put(url, mBitmap);
										}
										if (showAlbumArt && albumArtCache.containsKey(url)
												&& albumArtCache.get(url) != null) {
											mImage.setImageBitmap(albumArtCache.get(url));
										} else {
											mImage.setImageResource(R.drawable.m_a_music_player_v_cover_art1);
											Log.i("Cursor", "cursor bitmap null");
										}
									
								} catch (Exception e) {
									showDefaultImage(mImage,url);
								}
							}else{
								showDefaultImage(mImage,url);
							}
							curAlbum.close();
						}else{
							showDefaultImage(mImage,url);
						}
						curMedia.close();
					} catch (Exception ex) {
						showDefaultImage(mImage,url);
					}
				}
			}
		});
		
	}

	/**
	 * Each call and each worker thread keeps its own title, artist and album, so a failed read
	 * leaves them null and the labels fall back to folderName. On a cache miss the metadata is
	 * read on a worker thread with its own retriever, stored in infoCache, and the method calls
	 * itself once to go through the cache-hit path.
	 */
	private void getSongInfo(final String url) {
		// A cache hit posts the labels to the main thread and returns; a missing title or artist
		// keeps that label's current text.
		try{
			if(infoCache.containsKey(url)){
				HashMap<String ,String> info = infoCache.get(url);
				final String songTitle = info.get("FileName");
				final String mArtist = info.get("Artist");
				final String albumName = info.get("AlbumName");
				System.out.println("songTitle="+songTitle);
				System.out.println("mArtist="+mArtist);
				System.out.println("albumName="+albumName);
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(songTitle != null)
							txtSongTitle.setText(songTitle);
						if(mArtist != null)
							txtArtist.setText(mArtist);
						txtAlbumName.setText(albumName != null ? albumName : folderName);
					}
				});
				return;
			}
		}catch(Exception ex)
		{
			
		}
		new Thread(new Runnable() {
			public void run() {
				MediaMetadataRetriever mmrSongInfo = new MediaMetadataRetriever();
				HashMap<String,String> info = new HashMap<String, String>();
				System.out.println("getSongInfo Thread="+url);
				try {
					if (URLUtil.isNetworkUrl(url)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							String tempFilePath = tempFileCache.get(url);
							if(tempFilePath != null){
								File mediaFile = new File(tempFilePath);
								if(mediaFile.exists()){
									FileInputStream fis = new FileInputStream(mediaFile);
									mmrSongInfo.setDataSource(fis.getFD());
								}
							}else{
								mmrSongInfo.setDataSource(Utilities.encode(url));
							}
						} else {
							File mediaFile = new File(Utilities.MOSRA_CACHE + folderpath + "/"+ fileName);
							FileInputStream fis = new FileInputStream(mediaFile.getAbsolutePath());
							mmrSongInfo.setDataSource(fis.getFD());
						}
					}else{
						FileInputStream fis = new FileInputStream(url);
						mmrSongInfo.setDataSource(fis.getFD());
					}
					info.put("FileName", mmrSongInfo
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
					info.put("Artist", mmrSongInfo
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
					info.put("AlbumName", mmrSongInfo
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
					infoCache.put(url, info);
					// This second call takes the cache-hit path and posts the labels; the
					// current-url check below may then post them again.
					getSongInfo(url);
				}catch(Exception ex){
					// download the file into the temporary cache and read the song info from there
					String tempFilePath = tempFileCache.get(url);
					// Once CatchMediaInfoTask has the copy it calls this method with the local
					// path, which differs from url, so its result reaches the labels through the
					// cache-hit path.
					if(tempFilePath == null){
						handler.post(new Runnable(){
							@Override
							public void run() {
								CatchMediaInfoTask mediaInfoTask = new CatchMediaInfoTask();
								mediaInfoTask.execute(new String[] { url});
							}
						});
				   }
				  ex.printStackTrace();
				}
				
				// Labels are updated only if this url is still the current track, so a late result
				// for a track already swiped past does not overwrite the title. The retriever is
				// released on every path.
				if (ViewPlaybackActivity.this.url.equals(url)) {
					final String songTitle = info.get("FileName");
					final String mArtist = info.get("Artist");
					final String albumName = info.get("AlbumName");
					songInfoHandler.post(new Runnable() {
						@Override
						public void run() {
							try{
								if(songTitle != null)
								txtSongTitle.setText(songTitle);
								
								if(mArtist != null)
								txtArtist.setText(mArtist);
								
								txtAlbumName.setText(albumName != null ? albumName : folderName);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
				}
				try
				{
					mmrSongInfo.release();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Starts playback as soon as preparing finishes, sets the bar's range to the duration in
	 * milliseconds and records which list position is now loaded.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		loadingprogress.setVisibility(View.GONE);
		mediaPlayer.start();
		seekBar.setMax(mediaPlayer.getDuration());
		duration.setText(Utilities.formatTime(mediaPlayer.getDuration()));
		btnPlayPause.setImageResource(R.drawable.selector_pause);
		play_pause = "play";
		playingPos = currentpos;
		isLoading = false;
	}

	/**
	 * Removing first keeps a single update loop running however often this is called.
	 */
	private void setupHandler() {
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000); // 1000 =1 second
	}
	
	/**
	 * Ticks every 500 ms after the first delay, moving the bar and elapsed text only while
	 * playing; it keeps re-posting itself while paused until pause, release or a buffer swap
	 * removes it.
	 */
	private static Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			if(mediaPlayer.isPlaying()){
			mediaPosition = mediaPlayer.getCurrentPosition();
			seekBar.setProgress(mediaPosition);
				mElapsed.setText(Utilities.formatTime(mediaPosition));
			}
		    handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int bufferingPercent) {
		// The secondary progress is set to the current position in milliseconds, matching the
		// bar's range, not to bufferingPercent.
		seekBar.setSecondaryProgress(mediaPlayer.getCurrentPosition());       
	}

	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// Only presses on the bar are handled: while isLoading the thumb snaps back to the current
		// position, otherwise dragging to 30000 seeks to 30 seconds.
		if (seekBar.isPressed()) {
			if(isLoading){
				sb.setProgress(mediaPlayer.getCurrentPosition());
			}else{
				mediaPlayer.seekTo(sb.getProgress());
				mElapsed.setText(Utilities.formatTime(mediaPlayer
						.getCurrentPosition()));
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar sb) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {
	}

	/**
	 * The end of a track advances to the next one the same way the next button does.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		System.out.println("onCompletion");
		layoutAlbumArt.rightToLeftAnimation();
		isOrigionalNext=true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}

	/**
	 * Returning false makes MediaPlayer call onCompletion next, so a playback error moves on to
	 * the next track.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		System.out.println("onError");
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setOrientationChanged(newConfig);
	}

	/**
	 * Landscape puts the art in the left half with info and controls to its right; portrait stacks
	 * info, art and controls. The left image is three quarters of the art area's width and the
	 * right one two thirds of that: 1280 px landscape gives a 640 px column, 480 and 320; 720 px
	 * portrait gives 540 and 360.
	 */
	private void setOrientationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutParent
					.setBackgroundResource(R.drawable.m_a_music_player_background_h);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			top.setLayoutParams(layout);
			RelativeLayout.LayoutParams layoutInfoParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutInfoParams.addRule(RelativeLayout.BELOW,
					R.id.popup_window_top);
			layoutInfoParams
					.addRule(RelativeLayout.RIGHT_OF, R.id.layout_album_art);
			layoutInfo.setLayoutParams(layoutInfoParams);
			RelativeLayout.LayoutParams layoutbottomInfo = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutbottomInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutbottomInfo
					.addRule(RelativeLayout.RIGHT_OF, R.id.layout_album_art);
			bottom.setLayoutParams(layoutbottomInfo);
			RelativeLayout.LayoutParams layoutCenterInfo = new RelativeLayout.LayoutParams(
					(int) (screenWidth / 2), RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutCenterInfo.addRule(RelativeLayout.BELOW,
					R.id.popup_window_top);
			layoutCenterInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutAlbumArt.setLayoutParams(layoutCenterInfo);
			// In landscape the art layout is told half the width, matching its column.
			layoutAlbumArt.setScreenWidth(screenWidth/2);
			RelativeLayout.LayoutParams layoutLeftInfo = new RelativeLayout.LayoutParams(
					(int) (screenWidth/2) * 3 / 4, (int) (screenWidth/2) * 3 / 4);
			layoutLeftInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					R.id.layout_album_art);
			layoutLeftInfo
					.addRule(RelativeLayout.CENTER_IN_PARENT, 
							R.id.layout_album_art);
			layoutLeftInfo.setMargins(20, 0, 0, 0);
			leftImage.setLayoutParams(layoutLeftInfo);
			RelativeLayout.LayoutParams layoutRightInfo = new RelativeLayout.LayoutParams(
					(int) (screenWidth / 2 * 3 / 4) * 2 / 3,
					 (int) (screenWidth / 2 * 3 / 4) * 2 / 3);
			layoutRightInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					R.id.layout_album_art);
			layoutRightInfo
					.addRule(RelativeLayout.CENTER_IN_PARENT, 
							R.id.layout_album_art);
			layoutRightInfo.setMargins(0, 0, 20, 0);
			rightImage.setLayoutParams(layoutRightInfo);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutParent
					.setBackgroundResource(R.drawable.m_a_music_player_background_v);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			top.setLayoutParams(layout);
			RelativeLayout.LayoutParams layoutInfoParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutInfoParams.addRule(RelativeLayout.BELOW,
					R.id.popup_window_top);
			layoutInfo.setLayoutParams(layoutInfoParams);
			RelativeLayout.LayoutParams layoutbottomInfo = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutbottomInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottom.setLayoutParams(layoutbottomInfo);
			RelativeLayout.LayoutParams layoutCenterInfo = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutCenterInfo.addRule(RelativeLayout.BELOW,
                    R.id.layout_info);
            layoutCenterInfo.addRule(RelativeLayout.ABOVE,
                    R.id.popup_window);
            layoutAlbumArt.setLayoutParams(layoutCenterInfo);
            layoutAlbumArt.setFocusable(true);
			RelativeLayout.LayoutParams layoutLeftInfo = new RelativeLayout.LayoutParams(
					(int) screenWidth * 3 / 4, (int) screenWidth * 3 / 4);
			layoutLeftInfo.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
					R.id.layout_album_art);
			layoutLeftInfo
					.addRule(RelativeLayout.CENTER_IN_PARENT, 
							R.id.layout_album_art);
			layoutLeftInfo.setMargins(20, 0, 0, 0);
			leftImage.setLayoutParams(layoutLeftInfo);
			RelativeLayout.LayoutParams layoutRightInfo = new RelativeLayout.LayoutParams(
					(int) (screenWidth * 3 / 4) * 2 / 3,
					(int) (screenWidth * 3 / 4) * 2 / 3);
			layoutRightInfo.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
					R.id.layout_album_art);
			layoutRightInfo
					.addRule(RelativeLayout.CENTER_IN_PARENT, 
							R.id.layout_album_art);
			layoutRightInfo.setMargins(0, 0, 20, 0);
			rightImage.setLayoutParams(layoutRightInfo);
		}
	}

	/**
	 * Saves the source folder, type and list for a later reopen with isFromTopView, then drops all
	 * cached art bitmaps.
	 */
	@Override
	protected void onPause() {
		System.out.println("back audio viewer");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("folderpath", folderpath);
		editor.putString("fragmentType", fragmentType);
		Utilities.setStringArrayPref(this, "listfiles", listFiles);
		editor.commit();
		albumArtCache.clear();
		super.onPause();
	}
	
	
	
	/**
	 * From API 18 the keys are left to onKeyUp; before that home pauses and back finishes here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("onkeydown");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { 
        	return false;
        } else {
               if (keyCode == KeyEvent.KEYCODE_HOME) {
                     System.out.println("pressed home button");
                     pauseMediaPlayer();
               }
               
		       if (keyCode == KeyEvent.KEYCODE_BACK) {
		          finish();
		       }
        	return super.onKeyDown(keyCode, event);
        }
	}
    
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		super.onKeyUp(keyCode, event);
		// Back is consumed here after finishing; every other key returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
                    System.out.println("pressed home button");
                    pauseMediaPlayer();
            }
               
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
            } 
        }
		return false;
	}
	
 	/**
 	 * Prepares the player off the main thread; onPrepared then starts playback. On API 21+ plain
 	 * http urls go through an HttpAuthBroker built with the device credentials, closing any
 	 * previous broker first. A failed prepare shows the cannot-open dialog. Below API 14 the file
 	 * is first downloaded by setDataSource. Once a later track has replaced the player, this
 	 * thread leaves the shared player, broker, update loop and dialog alone.
 	 */
 	public class DownloadMusic implements Runnable {

       String url;
       // the player playAudio made for this url
       MediaPlayer player = mediaPlayer;

       public DownloadMusic(String url) {
          this.url = url;
       }

       @Override
       public void run() {
            try {
            	// On API 21 and later plain http urls are opened through a new HttpAuthBroker
            	// built with the device credentials, and the player gets the URL it returns.
            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            		if(url.startsWith("http://")){
            			HttpAuthBroker source;
            			// The check and the broker swap share the class lock with
            			// releaseMediaPlayer, so a release either runs first, making this check
            			// return, or runs after and closes the new broker.
            			synchronized (ViewPlaybackActivity.class) {
            				if (player != mediaPlayer)
            					return;
            				if(broker != null){
            					broker.close();
            				}
            				source = broker = new HttpAuthBroker(new URL(url),Device.Username, Device.Password);
            			}
            			// prepare blocks this worker thread; onPrepared then starts playback.
            			player.setDataSource(source.getUrl());
            			player.prepare();
            		}else{
            			player.setDataSource(url);
            			player.prepare();
					}
				}else{
            		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
							player.setDataSource(url);
	            			player.prepare();
	            		
	            	} else {
	            		setDataSource(url);
	                }
				}
            	// Runs after prepare; the update loop is started only if this player is still the
            	// shared one.
            	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            	synchronized (ViewPlaybackActivity.class) {
            		if (player == mediaPlayer)
            			setupHandler();
            	}
            } catch (Exception e) {
		        e.printStackTrace();
		        // Any failure that reaches here hides the spinner and shows the cannot-open dialog
		        // on the main thread, unless a later track has already replaced this player.
		        if (player != mediaPlayer)
		        	return;
		        handler.post(new Runnable() {
					@Override
					public void run() {
						loadingprogress.setVisibility(View.GONE);
						unsupported_dialog.show();
					}
		        });
            }
       }

       
    }

	/**
	 * Releases both locks; the shared player is left running.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(albumArtReceiver);
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		TopActivity.context = this;
	}

	/**
	 * When cacheFolder is set, each file in it is deleted after the activity is marked finishing.
	 */
	@Override
	public void finish() {
		super.finish();
		if (cacheFolder != null) {
			for (File file : cacheFolder.listFiles()) {
				Utilities.deleteInternalFile(file.getAbsolutePath());
			}
		}
	}

	/**
	 * Downloads a network track into Utilities.MOSRA_CACHE under the decoded folder path unless
	 * the file is already there, then on the main thread records the copy in tempFileCache and
	 * reads song info and left art from it.
	 */
	class CatchMediaInfoTask extends AsyncTask<String, Integer, Void> {
		String url,tempUrl;
		String fileName;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			url = params[0];
			// For a url ending in My%20Song.mp3 the name is My Song.mp3; the folder part of the
			// url is decoded too and passed as the download source.
			fileName = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1));
			tempUrl = Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + fileName;
			File mediaFile = new File(tempUrl);
			if (!mediaFile.exists()) {
				Utilities.downloadWithProcess(URLDecoder.decode(url.substring(0, url.lastIndexOf("/"))),
						Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath), fileName, null,
						null, null, handler);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void Result) {
			tempFileCache.put(url, tempUrl);
			getSongInfo(tempUrl);
			getAlbumArt(leftImage, tempUrl, fileName, true);
		}
	}
	
	/**
	 * Same download as CatchMediaInfoTask, but the copy then fills whichever image asked; song
	 * info is reread only for the left image.
	 */
	class CatchAlbumArtTask extends AsyncTask<String, Integer, Void> {
		String url,tempUrl;
		String fileName;
		boolean isLeftImage;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(String... params) {
			 url = params[0];
			 isLeftImage = Boolean.parseBoolean(params[1]);
			 fileName = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1));
			 tempUrl = Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + fileName;
			File mediaFile = new File(tempUrl);
			if (!mediaFile.exists()) {
				Utilities.downloadWithProcess(URLDecoder.decode(url.substring(0, url.lastIndexOf("/"))),
						Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath), fileName, null,
						null, null, handler);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void Result) {
			tempFileCache.put(url, tempUrl);
			if(isLeftImage){
				getAlbumArt(leftImage, tempUrl, fileName, true);
				getSongInfo(tempUrl);
			}else{
				getAlbumArt(rightImage, tempUrl, fileName, true);
			}
		}
	}

	// handles swipes of the album art: moves to the next or previous track and updates both images
	protected BroadcastReceiver albumArtReceiver = new BroadcastReceiver() {

		// Each broadcast is either a play request or a completed swipe. A play request for the
		// position already loaded only refreshes song info for non-phone sources; any other
		// position calls playAudio.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			final boolean isNextAudio = intent.getBooleanExtra("isnextaudio", false);
			boolean isPlayAudio = intent.getBooleanExtra("playaudio", false);
			Log.i("ViewPlaybackActivity", "cache size: "+albumArtCache.size());
			// More than 20 entries empties the whole cache.
			if(albumArtCache.size()>20)
				albumArtCache.clear();
			if (isPlayAudio) {
				if(playingPos == currentpos){
					if(!fragmentType.equalsIgnoreCase("phone"))
					    getSongInfo(url);
				}else{
					playAudio(url);
					Log.i("Playback", "swipe play");
				}
			} else {
				Log.i("Playback", "swiping");
				// Next: currentpos wraps from the last index to 0, the labels show placeholders
				// until tags arrive, and the right image's bitmap moves to the left.
				if (isNextAudio) {
					Log.i("Playback", "next audio");
					leftImage.setImageBitmap(null);
					if (currentpos == listlenght - 1) {
						currentpos = 0;
					} else {
						currentpos = currentpos + 1;
					}
					currentName = listFiles.get(currentpos);
					if (URLUtil.isNetworkUrl(host)) {
						url = host + "/" + Utilities.encode(currentName);
					} else {
						url = host + "/" + currentName;
					}
					
					txtSongTitle.setText(listFiles.get(currentpos));
					txtAlbumName.setText(folderName);
					txtArtist.setText("Unknown Artist");
					
					// The cast requires the right image to hold a BitmapDrawable at this point.
					BitmapDrawable mDrawable = (BitmapDrawable) rightImage.getDrawable();
					Bitmap mBitmap = mDrawable.getBitmap();
					leftImage.setImageBitmap(mBitmap);
					Log.i("Playback", "next audio , set rightImage");
					
					int tempPos = currentpos;
					if (currentpos == listlenght - 1) {
						tempPos = 0;
					} else {
						tempPos++;
					}
					String tempName = listFiles.get(tempPos);
					String tempUrl;
					if (URLUtil.isNetworkUrl(host)) {
						tempUrl = host + "/" + Utilities.encode(tempName);
					} else {
						tempUrl = host + "/" + tempName;
					}
					// The new right image is the track after the new current one: cached art is
					// shown, phone files load and show, and other sources show the placeholder
					// while the load only fills the cache.
					if (albumArtCache.containsKey(tempUrl)) {
						if(albumArtCache.get(tempUrl) !=null )
							rightImage.setImageBitmap(albumArtCache.get(tempUrl));
						else
							rightImage.setImageResource(R.drawable.m_a_music_player_h_cover_art1);
					}else if(fragmentType.equalsIgnoreCase("phone")){
						rightImage.setImageBitmap(null);
						rightImage.setTag(tempName);
						getAlbumArt(rightImage,tempUrl,tempName,true);
					}
					else{
						rightImage.setImageResource(R.drawable.m_a_music_player_h_cover_art1);
						rightImage.setTag(tempName);
						getAlbumArt(rightImage,tempUrl,tempName,false);
					}
					
					
					Log.i("Playback", "prev audio , end set rightImage" + " "+tempPos+" "+ currentpos );
					// Only moves started by a button or by onCompletion schedule playback 500 ms
					// later; removing the pending runnable first means rapid presses play only the
					// last track reached.
					if(isOrigionalNext){
						layoutAlbumArt.removeCallbacks(onEverySwiping);
						layoutAlbumArt.postDelayed(onEverySwiping, 500);
						isOrigionalNext = false;
					}
				} else {
					Log.i("Playback", "previous audio");
					rightImage.setImageBitmap(null);
					// Previous: with 5 files, index 0 wraps to 4; the left image's bitmap moves to
					// the right and the left gets art for the new current track.
					if (currentpos == 0) {
						currentpos = listlenght - 1;
					} else {
						currentpos = currentpos - 1;
					}
					currentName = listFiles.get(currentpos);
					if (URLUtil.isNetworkUrl(host)) {
						url = host + "/" + Utilities.encode(currentName);
					} else {
						url = host + "/" + currentName;
					}
					
					txtSongTitle.setText(listFiles.get(currentpos));
					txtAlbumName.setText(folderName);
					txtArtist.setText("Unknown Artist");
					
					BitmapDrawable mDrawable = (BitmapDrawable) leftImage.getDrawable();
					Bitmap mBitmap = mDrawable.getBitmap();
					rightImage.setImageBitmap(mBitmap);
					Log.i("Playback", "prev audio , set leftImage");
					// The same three cases as for the right image apply, but for the new current
					// track on the left.
					if (albumArtCache.containsKey(url)) {
						if(albumArtCache.get(url)!=null )
							leftImage.setImageBitmap(albumArtCache.get(url));
						else
							leftImage.setImageResource(R.drawable.m_a_music_player_v_cover_art1);
					}else if(fragmentType.equalsIgnoreCase("phone")){
						leftImage.setImageBitmap(null);
						leftImage.setTag(currentName);
						getAlbumArt(leftImage,url,currentName,true);
					}else{
						leftImage.setImageResource(R.drawable.m_a_music_player_v_cover_art1);
						leftImage.setTag(currentName);
						getAlbumArt(leftImage,url,currentName,false);
					}
					
					Log.i("Playback", "prev audio , end set leftImage");
					if(isOrigionalPrev){
						layoutAlbumArt.removeCallbacks(onEverySwiping);
						layoutAlbumArt.postDelayed(onEverySwiping, 500);
						isOrigionalPrev = false;
					}
				}
			}
		}

	};
	
	/**
	 * Plays whatever url holds when it runs, not when it was posted.
	 */
	Runnable onEverySwiping = new Runnable() {
		@Override
		public void run() {
			playAudio(url);
		}
	};

}
