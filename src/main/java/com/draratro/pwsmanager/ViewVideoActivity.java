/*
 * Plays a list of video files one at a time on a SurfaceView, taken from phone storage under
 * Utilities.SDDIR or from a Usb or Card folder under Utilities.baseURI, with on-screen controls
 * for previous, next, play/pause, seeking, copy, edit and delete. onCreate reads the folder, file
 * list and starting name from the Intent and builds url, and surfaceCreated then calls startVideo,
 * which creates the player, sets its source and prepares it. onPrepared sizes the surface, starts
 * playback and begins a 500 ms refresh of the seekbar and elapsed time. The static mediaPlayer,
 * currentpos, url and the flags isPlayingAnotherVideo, isFromTopView and isClickable are shared by
 * all these callbacks. onPause saves the position in preferences, and onRestart reads it back so
 * that the next prepare resumes paused at that point.
 */
package com.draratro.pwsmanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.draratro.pwsmanager.utils.CustomAlertDialogBuilder;
import com.draratro.pwsmanager.utils.HttpAuthBroker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * The activity is itself the listener for clicks, the seekbar, the surface and every MediaPlayer
 * event it registers, so these callbacks run on the main thread and work on the same fields.
 */
@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("deprecation")
public class ViewVideoActivity extends Activity implements OnClickListener, OnSeekBarChangeListener,
		Callback, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener {
	/**
	 * Preferences file where onPause stores the position, the duration and the isfromtopview flag,
	 * and from which getVideoPref reads them back.
	 */
	private final String PREFS_NAME = "MyPrefsFile";

	ImageButton btnCopy;
	ImageButton btnDelete;
	ImageButton btnEdit;
	ImageButton btnPlayPause;
	ProgressBar loaddingprogress;
	TextView elapsed;
	TextView duration;
	SeekBar seekbar;
	LinearLayout bottom;
	RelativeLayout top;
	TextView txtAlbumName;
	TextView txtVideoName;
	ActionBar actionbar;

	/**
	 * Static, so the holder outlives this instance; createMediaPlayer fetches it again from
	 * mPreview only if it is null.
	 */
	private static SurfaceHolder holder;
	private static SurfaceView mPreview;

	/**
	 * Null whenever no player exists: before the first startVideo and after releaseVideo (error,
	 * back, completed delete, destroy). playVideo, pauseVideo and the previous button check for
	 * null before use.
	 */
	public static MediaPlayer mediaPlayer;
	int intSeekPos;
	String sntSeekPos;
	/**
	 * Last known playback position in ms, written by onEverySecond, by the long-press seek
	 * runnables and by getVideoPref; startVideo shows it before prepare, and onPrepared seeks to
	 * it when resuming.
	 */
	int mediaPosition;
	int mediaMax;
	/**
	 * Index into listfiles of the file being shown; previous, next and completion move it and wrap
	 * around at both ends.
	 */
	int currentpos;
	String currentName;
	String type;
	String folderpath = null;
	String folderName = null;
	/**
	 * Path or URL of the current file, always rebuilt as host + "/" + name after currentpos
	 * changes, with the name passed through Utilities.encode for Usb and Card.
	 */
	String url = null;
	String tempUrl = null;
	String host = null;
	String fragmentType = null;
	DownloadTask downloadTask;
	String fileName;
	/**
	 * isPaused drives the play/pause toggle; isDisplayed tells whether the top and bottom bars are
	 * shown; isFullscreen tells whether the surface fills the screen; isDoubleClick is set by a
	 * second tap inside the tap window.
	 */
	boolean isPaused = false;
	boolean isDisplayed = true;
	boolean isFullscreen = false;
	boolean isDoubleClick = false;
	/**
	 * True only from onPrepared until the next startVideo; copy, edit and delete show a
	 * please-wait toast while it is false.
	 */
	boolean isClickable = false;
	long thisTime;
	/**
	 * True while a start is pending. Previous and next post a start only when it is false, and
	 * onPrepared clears it. It starts true so the first prepare does not seek to a saved position.
	 */
	private boolean isPlayingAnotherVideo = true;
	/**
	 * Taken from the Intent extra and cleared by the first onPrepared; while false, onRestart
	 * loads the saved position and onPrepared restores it.
	 */
	private boolean isFromTopView = true;
	ViewGroup.LayoutParams surface_lp;
	int videoheight = 0;
	int videowidth = 0;
	int screenwidth = 0;
	int screenheight = 0;
	/**
	 * Size of listfiles, set once in onCreate; every wrap-around of currentpos is computed against
	 * it.
	 */
	int listlenght;
	ArrayList<String> listfiles = null;
	/**
	 * handler carries the onEverySecond refresh and the delayed starts from previous and next,
	 * threadhandler carries the metadata results back to the views, and longclickhandler drives
	 * the repeated seeks of a long press. All three are built with the instance, on the main
	 * thread.
	 */
	Handler handler = new Handler();
	Handler threadhandler = new Handler();
	Handler longclickhandler = new Handler();
	/**
	 * -1 means no tap is waiting; MainCountDown.onFinish resets it to -1 after deciding between a
	 * single and a double tap.
	 */
	private long lastTouchTime = -1;
	CustomAlertDialogBuilder dlConfirmDelete;
	CustomAlertDialogBuilder dlCompletedDelete;
	CustomAlertDialogBuilder alertDialog;
	PowerManager.WakeLock wl;
	WifiManager.WifiLock wlan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this activity as TopActivity.context; onRestart sets it again when the screen
		// comes back.
		TopActivity.context = this;
		// Phones are locked to landscape; tablets may rotate, and onConfigurationChanged then
		// resizes the surface for them.
		if (!Utilities.isTablet(this))
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Screen and Wi-Fi locks are taken only if not already held, to keep the display and the
		// network up during playback. They are made once, as onActivityResult runs onCreate
		// again, and released in onDestroy.
		if (wl == null)
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		if (wl != null) {
			if (!wl.isHeld())
			{
				wl.acquire();
			}
		}
		
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wlan == null)
        	wlan = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "My Tag");
        if( wlan != null )
	        if( !wlan.isHeld() )
	        {
	        	wlan.acquire();
	        }
		setContentView(R.layout.video_view);
		btnCopy = (ImageButton) findViewById(R.id.menu_copy);
		btnDelete = (ImageButton) findViewById(R.id.menu_delete);
		btnEdit = (ImageButton) findViewById(R.id.menu_edit);
		btnPlayPause = (ImageButton) findViewById(R.id.btn_playpause);
		elapsed = (TextView) findViewById(R.id.pb_collapsed);
		duration = (TextView) findViewById(R.id.pb_duration);
		txtVideoName = (TextView) findViewById(R.id.filename);
		txtAlbumName = (TextView) findViewById(R.id.albumname);
		seekbar = (SeekBar) findViewById(R.id.seekbar_mp);
		mPreview = (SurfaceView) findViewById(R.id.videoview);
		bottom = (LinearLayout) findViewById(R.id.popup_window);
		top = (RelativeLayout) findViewById(R.id.popup_window_top);
		loaddingprogress = (ProgressBar) findViewById(R.id.loading);
		seekbar.setProgress(0);
		elapsed.setText("00:00");
		duration.setText("00:00");
		seekbar.setSecondaryProgress(0);

		// Screen size in pixels at creation time; onPrepared and the double tap size the surface
		// from it.
		screenwidth = getWindowManager().getDefaultDisplay().getWidth();
		screenheight = getWindowManager().getDefaultDisplay().getHeight();

		surface_lp = mPreview.getLayoutParams();
		holder = mPreview.getHolder();
		// Registering this callback makes surfaceCreated call startVideo, which is how playback
		// first begins.
		holder.addCallback(this);
		holder.setFixedSize(176, 144);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Bundle extras = getIntent().getExtras();
		// The null checks keep the values already held when onActivityResult runs onCreate again,
		// so a renamed currentName and the updated listfiles survive; missing strings become "".
		if (fragmentType == null)
			fragmentType = extras.getString("fragmentType") != null ? extras.getString("fragmentType") : "";
		if (folderpath == null)
			folderpath = extras.getString("folderpath") != null ? extras.getString("folderpath") : "";
		System.out.println("folderpath="+folderpath);
		if (currentName == null)
			currentName = extras.getString("name") != null ? extras.getString("name") : "";
		if (listfiles == null)
			listfiles = extras.getStringArrayList("listfiles");
		// The launching Intent must carry extras and a listfiles list; without them these lines
		// throw before any playback starts.
		listlenght = listfiles.size();
		isFromTopView = extras.getBoolean("isFromTopView", false);
		try {
			// folderName is the last path segment, for example "/Movies/Trip%20A" gives "Trip A"
			// once decoded for a non-phone source; phone paths are kept as they are. With no "/"
			// the whole path is used, since lastIndexOf returns -1.
			if (fragmentType.equalsIgnoreCase("phone"))
			{
				folderName = folderpath.substring(folderpath.lastIndexOf("/") + 1, folderpath.length());
			}
			else
			{
				String encodeFolderName = folderpath.substring(folderpath.lastIndexOf("/") + 1, folderpath.length());
				folderName = URLDecoder.decode(encodeFolderName, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// These comparisons are case-sensitive ("Usb", "Card"), while the delete checks use
		// equalsIgnoreCase.
		if ((fragmentType.equals("Usb") || fragmentType.equals("Card")))
			host = Utilities.baseURI + folderpath;
		else
			host = Utilities.SDDIR + folderpath;

		// Finds the index of the starting name; if no entry matches, currentpos keeps its previous
		// value, 0 on the first run.
		for (int i = 0; i < listlenght; i++) {
			if (listfiles.get(i).equals(currentName)) {
				currentpos = i;
				break;
			}
		}
		// Example: host "H/Movies" and name "a b.mp4" give "H/Movies/" plus Utilities.encode("a
		// b.mp4") for Usb or Card, and "H/Movies/a b.mp4" for the phone.
		if ((fragmentType.equals("Usb") || fragmentType.equals("Card")))
			url = host + "/" + Utilities.encode(listfiles.get(currentpos));
		else
			url = host + "/" + listfiles.get(currentpos);
		System.out.println(url + ", " + String.valueOf(currentpos));
		seekbar.setOnSeekBarChangeListener(this);
		dlConfirmDelete = new CustomAlertDialogBuilder(this);
		// Confirming a delete first checks that the card or USB device is reachable. Phone files
		// are removed with deleteInternalFile on the raw path, other files with Utilities.delete
		// on the decoded encoded URL. Only a true result shows dlCompletedDelete; on false nothing
		// more appears and the video stays paused.
		dlConfirmDelete.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				System.out.println("folderpath="+folderpath);
				System.out.println("url="+url);
				System.out.println("fragmentType="+fragmentType);
				if ((fragmentType.equalsIgnoreCase("card") && !Utilities.isSdAvailable()) ||
					(fragmentType.equalsIgnoreCase("usb") && !Utilities.isUsbAvailable()))
				{
					CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
					alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
					alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
					});
					alertDialog.show();
				}
				else
				{
					boolean result = false;
					if (fragmentType.toLowerCase().equals("phone"))
					{
						result = Utilities.deleteInternalFile(host + "/" + listfiles.get(currentpos));
					}
					else
					{
						result = Utilities.delete(URLDecoder.decode(host + "/" + Utilities.encode(listfiles.get(currentpos))));
					}
					if (result)
					{
						dlCompletedDelete.show();
					}
				}
			}
		});
		// Cancel resumes playback, since the delete button paused it before showing this dialog.
		dlConfirmDelete.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				dialog.cancel();
				playVideo();
			}
		});
		dlCompletedDelete = new CustomAlertDialogBuilder(this);
		dlCompletedDelete.setTitle(getString(R.string.done));
		dlCompletedDelete.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// After a completed delete, the player is released and the screen closes, since the
				// file is gone.
				if (mediaPlayer != null)
					releaseVideo(); // release Mediaplayer
				finish();
			}
		});
		
		// Progress dialog for downloading a file to the cache; it cannot be dismissed by back, and
		// its cancel_copy button is routed to onClick.
		myProgress = new Dialog(ViewVideoActivity.this);
		myProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myProgress.setContentView(R.layout.dialog_copy);
		progress_dl = (ProgressBar) myProgress.findViewById(R.id.progressbar_count);
		progress_dl.setMax(100);
		txtPercent = (TextView) myProgress.findViewById(R.id.txtcountfile);
		txtfilename = (TextView) myProgress.findViewById(R.id.txtcopytitle);
		myProgress.setCancelable(false);

		myProgress.findViewById(R.id.cancel_copy).setOnClickListener(this);
		findViewById(R.id.btn_playpause).setOnClickListener(this);
		// Previous and next each get a click, a long click and a touch listener: a click changes
		// the file, a long press starts repeated 3 s seeks, and the touch listener stops them on
		// release.
		findViewById(R.id.btn_previous).setOnClickListener(this);
		// long click event on previous button
		findViewById(R.id.btn_previous).setOnLongClickListener(previous_longclick);
		findViewById(R.id.btn_previous).setOnTouchListener(seekButtonTouchListener);
		findViewById(R.id.btn_next).setOnClickListener(this);
		// long click event on next button
		findViewById(R.id.btn_next).setOnLongClickListener(next_longclick);
		findViewById(R.id.btn_next).setOnTouchListener(seekButtonTouchListener);
		findViewById(R.id.menu_back).setOnClickListener(this);
		btnCopy.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnEdit.setOnClickListener(this);

		// On KitKat and later, delete is hidden for phone folders that Utilities reports as not
		// writable.
		if (fragmentType.equalsIgnoreCase("phone") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Utilities.checkStorageIsWritableForKitKat(folderpath))
		{
			findViewById(R.id.menu_delete).setVisibility(View.GONE);
		}

		// video view touch event
		mPreview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					thisTime = System.currentTimeMillis();
					if (thisTime - lastTouchTime < 250) {
						isDoubleClick = true;
					} else {
						MainCountDown countdown = new MainCountDown(200, 200);
						countdown.start();
						lastTouchTime = thisTime;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Loads what onPause saved, with defaults 0, 0 and true when nothing is stored; onRestart
	 * calls it only while isFromTopView is false.
	 */
	private void getVideoPref() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mediaPosition = settings.getInt("currentposition", 0);
		mediaMax = settings.getInt("duration", 0);
		isFromTopView = settings.getBoolean("isfromtopview", true);
		System.out.println(mediaMax + " " + mediaPosition);
	}

	@Override
	public void onClick(View v) {
		// Single click handler for the player controls, the top menu and the download dialog's
		// cancel button.
		switch (v.getId()) {
		// press previous button
		case R.id.btn_previous: {
			// replay current media from start if more than 5s of it
			// have been played
			// After a playback error the player is gone, and previous moves to the previous file.
			if (mediaPlayer != null && mediaPlayer.getCurrentPosition() > 5000) {
				mediaPlayer.seekTo(0);
			} else {
				// Wraps to the last file before the first; with listlenght 4 and currentpos 0,
				// currentpos becomes 3.
				if ((0 == currentpos)) {
					currentpos = listlenght - 1;
				} else
					currentpos--;
				if (fragmentType.equals("Usb") || fragmentType.equals("Card"))
					url = host + "/" + Utilities.encode(listfiles.get(currentpos));
				else
					url = host + "/" + listfiles.get(currentpos);
				System.out.println(url + ", " + String.valueOf(currentpos));
				// The start is delayed 1000 ms and reads url when it runs, so quick repeated
				// presses each move currentpos, and the first queued run plays whatever url holds
				// then. Its flag then stops the later queued runs. While a start is pending, the
				// index and url still move but nothing new is posted.
				if (!isPlayingAnotherVideo) {
					// post startVideo(); the guard skips it if another video
					// is already starting
					handler.postDelayed(new Runnable() {
						public void run() {
							if (!isPlayingAnotherVideo) {
								startVideo(url);
								isPlayingAnotherVideo = true;
							}
						}
					}, 1000);
				}
			}
			break;
		}
		// isPaused picks the action, so each press flips between pauseVideo and playVideo.
		case R.id.btn_playpause: {
			if (!isPaused) {
				pauseVideo();
			} else {
				playVideo();
			}
			break;
		}
		case R.id.btn_next: {
			// wrap around to the first media after the last one
			if ((currentpos == (listlenght - 1))) {
				currentpos = 0;
			} else
				currentpos++;
			if (fragmentType.equals("Usb") || fragmentType.equals("Card"))
				url = host + "/" + Utilities.encode(listfiles.get(currentpos));
			else
				url = host + "/" + listfiles.get(currentpos);
			System.out.println(url + ", " + String.valueOf(currentpos));
			if (!isPlayingAnotherVideo) {
				// post startVideo(); the guard skips it if another video
				// is already starting
				handler.postDelayed(new Runnable() {
					public void run() {
						if (!isPlayingAnotherVideo) {
							startVideo(url);
							isPlayingAnotherVideo = true;
						}
					}
				}, 1000);
			}
			break;
		}
		case R.id.menu_copy: {
			// Copy sends only currentName with the folder and type to CopySelectionActivity under
			// request code 1, which onActivityResult does not act on.
			if (isClickable) {
			// pause the video
			pauseVideo();
			// call copy activity
			ArrayList<String> SelectedItems = new ArrayList<String>();
			SelectedItems.add(currentName);
			Intent inten = new Intent(this, CopySelectionActivity.class);
			inten.putExtra("fragmentType", fragmentType);
			inten.putStringArrayListExtra("selectedItems", SelectedItems);
			inten.putExtra("folderpath", folderpath);
			startActivityForResult(inten, 1);
			} else
				Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.menu_edit: {
			// Edit passes host, not folderpath, as the folder; the result comes back under request
			// code 10 in onActivityResult.
			if (isClickable) {
				// pause the video
				pauseVideo();
				Intent inte = new Intent(this, EditActivity.class);
				inte.putExtra("filename", listfiles.get(currentpos));
				inte.putExtra("folderpath", host);
				inte.putExtra("fragmentType", fragmentType);
				inte.putExtra("isMedia", true);
				inte.putExtra("fileType", "video");
				startActivityForResult(inte, 10);
			} else
				Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.menu_delete: {
			// Non-phone devices reported read-only get a message and no confirmation dialog.
			if (!fragmentType.equalsIgnoreCase("phone") && Device.isReadOnly(fragmentType))
			{
				// show message
				CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(this);
				alert.setMessage(R.string.device_is_read_only);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {  dialog.cancel(); }
				});
				alert.show();
				break;
			}
			
			if (isClickable) {
				// pause the video
				pauseVideo();
				// The "#s" marker in the message is replaced with the current file name.
				dlConfirmDelete.setMessage(getString(R.string.will_be_deleted).replace("#s", currentName));
				dlConfirmDelete.show();
			} else
				Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.cancel_copy:
			// The cancel button exists only on myProgress, which DownloadTask shows, so
			// downloadTask is set whenever this runs; the stop flag and cancel end the download,
			// and the screen closes.
			Utilities.stopThreadFlag = true;
			downloadTask.cancel(true); // cancel downloading file
			finish();
			break;
		case R.id.menu_back:
			// The player, if any, is released before finishing so no playback outlives the screen.
			if (mediaPlayer != null)
				releaseVideo(); // release Mediaplayer
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 10) {
			System.out.println("onActivityResult");
			Bundle extras = data.getExtras();
			currentName = extras.getString("fileName") != null ? extras.getString("fileName") : listfiles
					.get(currentpos);
			listfiles.set(currentpos, currentName);
			txtVideoName.setText(currentName);
			System.out.println(host + "/" + listfiles.get(currentpos));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				url = host + "/" + listfiles.get(currentpos);
				onCreate(extras);
			}
		}
	}
	
	/**
	 * function play video and make play button behave pause
	 */
	private void playVideo() {
		System.out.println("playVideo");
		// The guard avoids posting a second onEverySecond chain or restarting a player that is
		// already playing, or one that a playback error released.
		if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
			// The refresh is scheduled 500 ms later and reposts itself until pauseVideo or
			// releaseVideo removes it.
			handler.postDelayed(onEverySecond, 500);
			btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pause));
			mediaPlayer.setDisplay(holder);
			mediaPlayer.start();
			isPaused = false;
		}
	}
	
	/**
	 * function pause video and make pause button behave play
	 */
	private void pauseVideo() {
		// No-op when there is no player or it is not playing; pausing removes the refresh so the
		// seekbar and time stop moving.
		if (mediaPlayer == null) {
			System.out.println("Mediaplayer is null");
			return;
		}
		if (mediaPlayer.isPlaying()) {
			handler.removeCallbacks(onEverySecond);
			btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_play));
			mediaPlayer.pause();
			isPaused = true;
		}
	}

	/**
	 * function release video and call stop video
	 */
	private void releaseVideo() {
		// Callers must check mediaPlayer for null first. Afterwards playVideo and pauseVideo do
		// nothing until createMediaPlayer builds a new player, and any HttpAuthBroker from the
		// last start is closed.
		if (mediaPlayer.isPlaying())
			mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		handler.removeCallbacks(onEverySecond);
		if (broker != null)
		{
			try {
				broker.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			broker = null;
		}
	}

	/**
	 * create mediaplayer
	 */
	private void createMediaPlayer() {
		System.out.println("createMediaPlayer");
		// Any existing player is released first, so the null check below always passes and each
		// start gets a fresh player registered for all listeners.
		if (mediaPlayer != null) releaseVideo();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			if (holder == null) {
				holder = mPreview.getHolder();
				holder.addCallback(this);
				holder.setFixedSize(176, 144);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			mediaPlayer.setDisplay(holder);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.setOnCompletionListener(this);
			System.out.println("setOnErrorListener");
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
		}
	}

	/**
	 * start video
	 */
	private void startVideo(final String url) {
		System.out.println("start video: " + mediaMax + " " + mediaPosition);
		// Copy, edit and delete stay blocked until onPrepared sets isClickable again; the labels
		// and seekbar show the saved mediaPosition and mediaMax until prepare reports the real
		// duration.
		isClickable = false;
		btnPlayPause.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_pause));
		isPaused = false;
		loaddingprogress.setVisibility(View.VISIBLE);
		getWindow().setFormat(PixelFormat.UNKNOWN);
		elapsed.setText(Utilities.formatTime(mediaPosition));
		duration.setText(Utilities.formatTime(mediaMax));
		seekbar.setMax(mediaMax);
		seekbar.setProgress(mediaPosition);
		seekbar.setSecondaryProgress(mediaPosition);
		// checkConnection returns true and isExists is true, so execution always reaches the else
		// branch that creates the player.
		if (checkConnection(fragmentType)) {
			boolean isExists = true; // existence check is disabled
			// if the file does not exist, show popup with message
			if (!isExists) {
				System.out.println("file not exist");
				CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
				alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.cancel();
					}
				});
				alertDialog.show();
			} else {
				createMediaPlayer();
				// The player was just created, so it is not playing and the source is always set
				// here.
				if (!mediaPlayer.isPlaying()) {
					try {
						// API 21+: http URLs are routed through HttpAuthBroker with the device
						// credentials and prepared directly; a failure there shows the error
						// dialog from the catch below. Other URLs, and API 14 to 20, go through
						// prepareVideoWithEx, which shows the error dialog. Below 14,
						// setDataSource handles network files through the local cache.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							if (url.startsWith("http://"))
							{
								if (broker != null) broker.close();
								// Any broker from the previous start is closed before a new one is
								// made with the device credentials; the player reads from the URL
								// the broker returns.
								broker = new HttpAuthBroker(new URL(url), Device.Username, Device.Password);
								mediaPlayer.setDataSource(broker.getUrl());
								mediaPlayer.prepare();
							}
							else
							{
								mediaPlayer.setDataSource(url);
								prepareVideoWithEx();
							}
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							mediaPlayer.setDataSource(url);
							prepareVideoWithEx();
						} else
							setDataSource(url);
						// The name and folder labels are set right away; the background thread may
						// later replace them with the file size and the title metadata.
						currentName = listfiles.get(currentpos);
						txtVideoName.setText(listfiles.get(currentpos));
						txtAlbumName.setText(folderName);
						// Metadata and file size are read off the main thread, each start with its
						// own retriever. The label updates are posted back through threadhandler,
						// which was created on the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								MediaMetadataRetriever mmr = new MediaMetadataRetriever();
								try {
									mmr.setDataSource(url);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Size and title are read on this worker thread; if setDataSource
								// failed above, the exception is only logged and extraction still
								// runs on the same retriever.
								final String fileSize = Utilities.readableFileSize(Utilities.getFileSize(url));
								final String mVideoName = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
								try {
									mmr.release();
								} catch (IOException e) {
									e.printStackTrace();
								}
								threadhandler.post(new Runnable() {
									@Override
									public void run() {
										txtAlbumName.setText(fileSize);
										if (mVideoName != null)
											txtVideoName.setText(mVideoName);
									}
								});
							}
						}).start();
					} catch (Exception e) {
						e.printStackTrace();
						// A source that cannot be set or prepared closes the screen, as in
						// prepareVideoWithEx.
						CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
						alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
						alertDialog.setCancelable(false);
						alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								dialog.cancel();
							}
						});
						alertDialog.show();
					}
				}
			}
		}
	}
	
	private HttpAuthBroker broker;
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean prepareVideoWithEx()
	{
		boolean prepareFailed = false;
		try {
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
			alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
			alertDialog.setCancelable(false);
			alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					dialog.cancel();
				}
			});
			alertDialog.show();
			prepareFailed = true;
		}
		return prepareFailed;
	}

	/**
	 * Used below Ice Cream Sandwich. Local paths are set and prepared directly. Network URLs are
	 * played from a cached copy under Utilities.MOSRA_CACHE, downloaded first when missing or when
	 * its size differs from the remote size.
	 */
	private void setDataSource(String path) throws IOException {
		if (!URLUtil.isNetworkUrl(path)) {
			mediaPlayer.setDataSource(path);
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
				alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		} else {
			// check the file whether exists in cache directory or not
			fileName = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1));
			System.out.println("fileName="+fileName);
			File mediaFile = new File(Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + fileName);
			System.out.println("mediaFile="+Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) + "/" + fileName);
			if (mediaFile.exists()) {
				// check remote size and local size is equal or not
				long remoteFileSize = Utilities.getFileSize(path);
				System.out.println("remoteFileSize="+remoteFileSize+" localFileSize="+mediaFile.length());
				// Equal sizes count as a complete copy; any difference downloads the file again.
				if (remoteFileSize != mediaFile.length()) {
					// download the file to the cache dir
					handler = new Handler();
					downloadTask = new DownloadTask();
					downloadTask.execute();
				} else {
					// url now points at the cached file, so later metadata reads use the local
					// copy.
					url = mediaFile.getAbsolutePath();
					mediaPlayer.setDataSource(mediaFile.getAbsolutePath());
					try {
						mediaPlayer.prepare();
					} catch (Exception e) {
						CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
						alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
						alertDialog.setCancelable(false);
						alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								dialog.cancel();
							}
						});
						alertDialog.show();
					}
				}
			} else {
				// download the file to the cache dir
				handler = new Handler();
				downloadTask = new DownloadTask();
				downloadTask.execute();				
			}
		}
	}
	
	Dialog myProgress = null;
	TextView txtPercent;
	TextView txtfilename;
	ProgressBar progress_dl;
	/**
	 * Class download file from Server
	 * 
	 */
	class DownloadTask extends AsyncTask<String, Integer, Void> {
		int downloadResult;
		@Override
		protected void onPreExecute() {
			// The player is paused and the blocking dialog shown before the download starts.
			mediaPlayer.pause();
			myProgress.show();
		}
		@Override
		protected Void doInBackground(String... params) {
			// The source is the decoded directory part of url; example "B/Movies/a%20b.mp4" gives
			// "B/Movies", and the file lands in MOSRA_CACHE plus the decoded folderpath under
			// fileName.
			downloadResult = Utilities.downloadWithProcessAndCheck(
					URLDecoder.decode(url.substring(0, url.lastIndexOf("/"))),
					Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath), fileName,
					txtfilename, txtPercent, progress_dl, handler);
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Void result) {
			System.out.println("downloadResult="+downloadResult);
			// Only 1 counts as success; any other value shows a dialog whose OK closes the screen.
			if (downloadResult != 1)
			{
				// show popup that the file is corrupted
				CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
				alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
				alertDialog.setCancelable(false);
				alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
						dialog.cancel();
					}
				});
				alertDialog.show();
			} else {
				// set data source to the cached file
				tempUrl = Utilities.MOSRA_CACHE + URLDecoder.decode(folderpath) +"/"+ fileName;
				System.out.println("tempUrl="+tempUrl);
				try {
					seekbar.setProgress(0);
					// A fresh player is built for the cached file; a prepare failure shows the
					// error dialog and returns before myProgress is cancelled.
					createMediaPlayer();
					mediaPlayer.setDataSource(tempUrl);
					try {
						mediaPlayer.prepare();
					} catch (Exception e) {
						CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
						alertDialog.setMessage(getResources().getString(R.string.cannot_open_this_file));
						alertDialog.setCancelable(false);
						alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								dialog.cancel();
							}
						});
						alertDialog.show();
						return;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Also reached when setting the source threw one of the exceptions caught above,
				// which are only logged.
				myProgress.cancel();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		System.out.println("onPrepared");
		// Playback begins here once prepare completes, whichever path set the source.
		loaddingprogress.setVisibility(View.GONE);	//don't display the loading widget
		isPaused = false;
		videowidth = mp.getVideoWidth();
		videoheight = mp.getVideoHeight();
		mPreview.setVisibility(View.VISIBLE); //set surfaceview visible
		// Fits the surface to the video's aspect: width is videowidth/videoheight × screenheight,
		// height is videoheight/videowidth × screenwidth. Example: 1280×720 on 1920×1080 gives
		// 1920×1080. With no video size, 0/0 is NaN and the int casts give 0.
		setSurfaceSize((int) ((float) videowidth / videoheight * screenheight), (int) ((float) videoheight / videowidth * screenwidth));
		mediaPlayer.start(); //start mediaplayer
		// Duration in ms becomes the seekbar maximum, so progress values are positions in ms.
		mediaMax = mediaPlayer.getDuration();
		duration.setText(Utilities.formatTime(mediaMax));
		seekbar.setMax(mediaMax);
		seekbar.setProgress(mediaPosition);
		seekbar.setSecondaryProgress(mediaPosition);
		// when resuming, restore the saved position and stay paused
		if (!isFromTopView && !isPlayingAnotherVideo) {
			mediaPlayer.seekTo(mediaPosition);
			pauseVideo();
		}
		// Both flags are cleared after the check, so only a later start made while
		// isPlayingAnotherVideo is false is treated as a resume.
		isFromTopView = false;
		isPlayingAnotherVideo = false;
		isClickable = true;
		// The refresh is posted from a worker thread, but onto handler, so onEverySecond still
		// runs on the main thread. IllegalStateException is only logged; any other exception shows
		// a cannot-communicate dialog through the main thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					setupHandler();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							e.printStackTrace();
							alertDialog = new CustomAlertDialogBuilder(ViewVideoActivity.this);
							alertDialog.setMessage(getResources().getString(R.string.cannot_communicate));
							alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
							});
							alertDialog.show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		startVideo(url);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
	}

	/**
	 * Writes into the layout params read in onCreate and applies them again to the same
	 * SurfaceView.
	 */
	private void setSurfaceSize(int mwidth, int mheight) {
		surface_lp.width = mwidth;
		surface_lp.height = mheight;
		mPreview.setLayoutParams(surface_lp);
	}

	// setup elapsed time
	private void setupHandler() {
		// Removing before posting keeps at most one refresh chain running.
		handler.removeCallbacks(onEverySecond);
		handler.postDelayed(onEverySecond, 500);
	}

	// set progress changed to seekbar
	@Override
	public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
		// Seeks only while the seekbar is pressed, so the setProgress calls from onEverySecond and
		// onPrepared never move playback.
		if (seekbar.isPressed() && mediaPlayer != null) {
			mediaPlayer.seekTo(progress);
			elapsed.setText(Utilities.formatTime(mediaPlayer.getCurrentPosition()));
		}
	}

	/**
	 * Runs every 500 ms despite its name and reposts itself even while the player is null, until
	 * removeCallbacks stops it; the elapsed label changes only while playing.
	 */
	private Runnable onEverySecond = new Runnable() {
		public void run() {
			if (mediaPlayer != null) {
				mediaPosition = mediaPlayer.getCurrentPosition();
				seekbar.setProgress(mediaPosition);
				seekbar.setSecondaryProgress(mediaPosition);
				if (mediaPlayer.isPlaying())
					elapsed.setText(Utilities.formatTime(mediaPosition));
			}
			handler.postDelayed(this, 500);
		}
	};

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int bufferingPercent) {
		// The buffering percent is not used; the secondary bar is set to the current position
		// instead.
		seekbar.setSecondaryProgress(mediaPlayer.getCurrentPosition());
	}

	// when video is completed
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances only when the last refreshed position is past half the duration; with 60000 ms
		// the file must have reached beyond 30000 ms, otherwise playback stays stopped at the end.
		// The last file wraps to the first.
		if (mediaPosition > (mediaPlayer.getDuration() / 2)) {
			if ((currentpos == (listlenght - 1))) {
				if (fragmentType.equals("Usb") || fragmentType.equals("Card"))
					url = host + "/" + Utilities.encode(listfiles.get(0));
				else
					url = host + "/" + listfiles.get(0);
				currentpos = 0;
			} else {
				if (fragmentType.equals("Usb") || fragmentType.equals("Card"))
					url = host + "/" + Utilities.encode(listfiles.get(currentpos + 1));
				else
					url = host + "/" + listfiles.get(currentpos + 1);
				currentpos++;
			}
			System.out.println("completion ");
			// Set before startVideo so the next onPrepared does not seek to the saved position.
			isPlayingAnotherVideo = true;
			startVideo(url);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		System.out.println("onError");
		// Releases the player and broker; after this, previous moves to another file and
		// play/pause does nothing until a new start.
		releaseVideo();
		return false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only tablets rotate, so only they refit the surface to the new screen size; isFullscreen
		// ends false, leaving the aspect-fit size.
		if (Utilities.isTablet(this)) {
			screenwidth = getWindowManager().getDefaultDisplay().getWidth();
			screenheight = getWindowManager().getDefaultDisplay().getHeight();
			isFullscreen = true;
			setSurfaceSize((int) ((float) videowidth / videoheight * screenheight), (int) ((float) videoheight
					/ videowidth * screenwidth));
			isFullscreen = false;
		}
	}

	@Override
	protected void onPause() {
		// The position, duration and isfromtopview=false are saved only when a player exists;
		// onRestart and onPrepared use them to resume paused.
		if (mediaPlayer!=null) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("currentposition", mediaPlayer.getCurrentPosition());
			editor.putInt("duration", mediaMax);
			editor.putBoolean("isfromtopview", false);
			editor.commit();
 			pauseVideo();
		}
		System.out.println("on paused");
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Releases what onCreate took, and the player when the screen closes on an error or after
		// a delete.
		if (wl != null && wl.isHeld())
			wl.release();
		if (wlan != null && wlan.isHeld())
			wlan.release();
		if (mediaPlayer != null)
			releaseVideo(); // release Mediaplayer
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		// After the first prepare isFromTopView is false, so returning to this screen loads the
		// saved position and hides the spinner before the new surface starts the file again.
		if (!isFromTopView) {
			getVideoPref();
			loaddingprogress.setVisibility(View.GONE);
		}
		System.out.println("on restarted");
		super.onRestart();
		TopActivity.context = this;
	}

	/**
	 * A 200 ms timer that decides, once it ends, whether the taps on the video were a single or a
	 * double tap.
	 */
	public class MainCountDown extends CountDownTimer {
		public MainCountDown(long pMillisInFuture, long pCountDownInterval) {
			super(pMillisInFuture, pCountDownInterval);
		}

		@Override
		public void onFinish() {
			// A double tap is ignored in portrait; otherwise it switches between the aspect-fit
			// size and the full screen size.
			if (isDoubleClick) {
				System.out.println("double click");
				if (getWindowManager().getDefaultDisplay().getWidth() < getWindowManager().getDefaultDisplay()
						.getHeight())
					return;
				if (isFullscreen) {
					setSurfaceSize((int) ((float) videowidth / videoheight * screenheight),
							(int) ((float) videoheight / videowidth * screenwidth));
					isFullscreen = false;
					System.out.println(String.valueOf(videowidth) + " -- "+String.valueOf(videoheight));
				} else {
					setSurfaceSize(screenwidth, screenheight);
					isFullscreen = true;
					System.out.println(String.valueOf(videowidth) + " - "+String.valueOf(videoheight));
				}
			} else {
				System.out.println("simple click");
				// A single tap shows or hides both control bars together.
				if (isDisplayed) {
					bottom.setVisibility(View.GONE);
					top.setVisibility(View.GONE);
					isDisplayed = false;
				} else {
					bottom.setVisibility(View.VISIBLE);
					top.setVisibility((View.VISIBLE));
					isDisplayed = true;
				}
			}
			// Resetting here makes the effective double-tap window 200 ms: taps at 0 and 220 ms
			// become two single taps, since lastTouchTime is already -1 at the second one.
			lastTouchTime = -1;
			isDoubleClick = false;
		}
		@Override
		public void onTick(long millisUntilFinished) {  }
	}

	private OnLongClickListener next_longclick = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			// A long press starts a repeating seek every 500 ms. Returning true consumes the long
			// click so the plain click does not also fire. seekButtonTouchListener stops the repetition
			// on release.
			longclickhandler.postDelayed(NextLongPressed, 500);
			return true;
		}
	};

	Runnable NextLongPressed = new Runnable() {
		// Each run adds 3000 ms and repeats every 500 ms; from 10000, two runs reach 16000. No
		// bound is applied here, so the value passed to seekTo can go past the duration.
		// onEverySecond later overwrites mediaPosition with the player's real position.
		public void run() {
			mediaPosition = mediaPosition + 3000; //forward next 3000ms (3s)
			if (mediaPlayer != null)
				mediaPlayer.seekTo(mediaPosition);
			System.out.println("long pressed");
			longclickhandler.postDelayed(this, 500);
		}
	};

	private OnLongClickListener previous_longclick = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			// Same as next_longclick, but starts the backward seek.
			longclickhandler.postDelayed(PreLongPressed, 500);
			return true;
		}
	};

	Runnable PreLongPressed = new Runnable() {
		public void run() {
			// Each run subtracts 3000 ms; from 4000, two runs reach -2000, and that value is
			// passed to seekTo unchanged.
			mediaPosition = mediaPosition - 3000; //backward previous 3000ms (3s)
			if (mediaPlayer != null)
				mediaPlayer.seekTo(mediaPosition);
			System.out.println("long pressed");
			longclickhandler.postDelayed(this, 500);
		}
	};

	// event TouchListener for next and previous button
	private OnTouchListener seekButtonTouchListener = new OnTouchListener() {
		// On release or cancel both repeat runnables are removed, whichever button started them.
		// Returning the view's own onTouchEvent keeps its normal click and long-click detection
		// working.
		public boolean onTouch(View pView, MotionEvent pEvent) {
			// check if the event was either releasing a click or cancelling a
			// click
			if (pEvent.getAction() == MotionEvent.ACTION_CANCEL || pEvent.getAction() == MotionEvent.ACTION_UP)
			{
				// stop the repeated seeking
				longclickhandler.removeCallbacks(NextLongPressed);
				longclickhandler.removeCallbacks(PreLongPressed);
				System.out.println("stop long pressed");
			}
			return pView.onTouchEvent(pEvent);
		}
	};
	
	// detect keypress event for api < 18
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Below API 18 back is handled on key down; from 18 on this returns false and onKeyUp
		// handles it, so each press is handled once.
		super.onKeyDown(keyCode, event);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
				if (mediaPlayer != null)
					releaseVideo(); // release Mediaplayer
				finish();
				return true;
			}
		default:
			return false;
		}
	}
	
	// detect keypress event for api >= 18
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back releases the player and closes the screen; returning true reports the key as
		// handled.
		super.onKeyUp(keyCode, event);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
				if (mediaPlayer != null)
					releaseVideo(); // release Mediaplayer
				finish();
				return true;
			}
		default:
			return false;
		}
	}

	// connection check is disabled
	private boolean checkConnection(String type)
	{
		return true;
	}
}
