package com.draratro.pwsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.draratro.pwsmanager.utils.HttpAuthBroker;
import com.draratro.pwsmanager.utils.Item;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The photo viewer, the video player and the music player, opened from the lists as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobTest {
	private final File dir = new File(Screen.deviceData(), "SD/viewed");

	@Before
	public void setUp() throws Exception {
		dir.mkdirs();
		jpeg(new File(dir, "a.jpg"), 40, 20, 6);
		jpeg(new File(dir, "b.jpg"), 30, 30, 0);
		for (String n : new String[] { "clip1.mp4", "clip2.mp4", "clip3.mp4", "song1.mp3", "song2.mp3" })
			write(new File(dir, n), 20000 + n.hashCode() % 1000);
		Utilities.deleteInternalFile(Utilities.MOSRA_CACHE + "/SD/viewed");
		TopActivity.isPressing = false;
		ViewPlaybackActivity.releaseMediaPlayer();
		ViewVideoActivity.mediaPlayer = null;
		// the host's players know no media: every source plays 10 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// warms the sandbox up, so the app's 1 s probe of the saved address doesn't time out on a busy host
		Device.DriveIP = Screen.device();
		for (int k = 0; k < 5 && !Device.isPWSDevice(); k++) ;
	}

	@After
	public void tearDown() {
		ViewPlaybackActivity.releaseMediaPlayer();
		Utilities.deleteInternalFile(dir.getPath());
	}

	private static void write(File f, int size) throws Exception {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + size);
		Files.write(f.toPath(), b);
	}

	/** Sets f's length; a longer file is filled with zeros (sparse on the disk). */
	private static void resize(File f, long size) throws Exception {
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(size);
		}
	}

	/** A w x h JPEG; exif > 0 adds an APP1 segment with that EXIF orientation. */
	private static void jpeg(File f, int w, int h, int exif) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xFFFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		byte[] jpg = out.toByteArray();
		out.reset();
		out.write(jpg, 0, 2);
		if (exif > 0) out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
				0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) exif, 0, 0, 0, 0, 0, 0 });
		out.write(jpg, 2, jpg.length - 2);
		Files.write(f.toPath(), out.toByteArray());
	}

	/** Runs the main looper with its clock moved on by ms (Screen.settle leaves delayed posts waiting). */
	private static void pass(long ms) throws Exception {
		Screen.settle(500, 30000);
		Screen.idle(ms);
		Screen.settle(500, 30000);
	}

	/** Taps the row showing name in the list on screen (also a row scrolled out of sight). */
	private static void open(Activity top, String name) throws Exception {
		pass(600);
		ListView lv = list(top.getWindow().getDecorView());
		List<?> items = ReflectionHelpers.getField(lv.getAdapter(), "listItems");
		int p = -1;
		for (int k = 0; k < items.size(); k++)
			if (name.equals(items.get(k) instanceof Item ? ((Item) items.get(k)).getName() : items.get(k))) p = k;
		assertTrue(name + " in " + items, p >= 0);
		lv.performItemClick(null, p, p);
		pass(600);
	}

	private static ListView list(View v) {
		if (v instanceof ListView && v.isShown() && ReflectionHelpers.hasField(((ListView) v).getAdapter().getClass(), "listItems")) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	/** Opens name from the card's viewed folder and builds the viewer with the Intent the list started. */
	private <T extends Activity> T viewer(Class<T> type, String name) throws Exception {
		TopActivity top = Screen.startConnected();
		open(top, "viewed");
		open(top, name);
		return Robolectric.buildActivity(type, Screen.started(top, type)).setup().get();
	}

	/** The surface appears (the host's SurfaceView never reports it itself). */
	private static void showSurface(Activity v) throws Exception {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v.findViewById(R.id.videoview))).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) c.surfaceCreated(holder);
		pass(1000);
	}

	/** The player streams name through the activity's broker, whose local URL serves the card file's bytes. */
	private void assertStreams(MediaPlayer player, Activity v, String name) throws Exception {
		HttpAuthBroker broker = ReflectionHelpers.getField(v, "broker");
		assertTrue(broker.getUrl(), broker.getUrl().matches("http://127\\.0\\.0\\.1:\\d+/SD/viewed/" + name));
		assertEquals(DataSource.toDataSource(broker.getUrl()), shadowOf(player).getDataSource());
		InputStream in = new URL(broker.getUrl()).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		in.transferTo(got);
		in.close();
		assertArrayEquals(Files.readAllBytes(new File(dir, name).toPath()), got.toByteArray());
	}

	private static void shows(Activity v, String... texts) {
		assertTrue(Screen.texts(v).toString(), Screen.texts(v).containsAll(List.of(texts)));
	}

	/** Pause, play, and the seek bar dragged to 6 s: the player goes there and the time label follows it. */
	private static void pauseResumeSeek(Activity v, MediaPlayer player) throws Exception {
		v.findViewById(R.id.btn_playpause).performClick();
		assertFalse(player.isPlaying());
		v.findViewById(R.id.btn_playpause).performClick();
		assertTrue(player.isPlaying());
		SeekBar seek = (SeekBar) v.findViewById(R.id.seekbar_mp);
		seek.setPressed(true);
		seek.setProgress(6000);
		seek.setPressed(false);
		pass(1600);
		assertEquals(7600, player.getCurrentPosition(), 150);
		shows(v, "00:07");
	}

	private static Bundle started(Activity v, int button, Class<? extends Activity> type) {
		v.findViewById(button).performClick();
		return Screen.started(v, type).getExtras();
	}

	/** Copy and Edit start their screens with this file; Delete asks, deletes it on the card, says Done and closes. */
	private void copyEditDelete(Activity v, String name, String fileType) throws Exception {
		Bundle copy = started(v, R.id.menu_copy, CopySelectionActivity.class);
		assertEquals("[" + name + "] /SD/viewed Card", copy.getStringArrayList("selectedItems") + " " + copy.getString("folderpath") + " " + copy.getString("fragmentType"));
		Bundle edit = started(v, R.id.menu_edit, EditActivity.class);
		assertEquals(name + " " + Utilities.baseURI + "/SD/viewed Card " + fileType + " true", edit.getString("filename") + " "
				+ edit.getString("folderpath") + " " + edit.getString("fragmentType") + " " + edit.getString("fileType") + " " + edit.getBoolean("isMedia"));
		v.findViewById(R.id.menu_delete).performClick();
		pass(100);
		shows(v, name + " will be deleted.");
		Screen.tap(v, "OK");
		assertFalse(new File(dir, name).exists());
		shows(v, "Done.");
		Screen.tap(v, "OK");
		assertTrue(v.isFinishing());
	}

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static float scale(View image) {
		float[] m = new float[9];
		((TouchImageView) image).getImageMatrix().getValues(m);
		return m[Matrix.MSCALE_X];
	}

	@Test
	public void photoViewerShowsSwipesZoomsAndCopiesEditsDeletes() throws Exception {
		ViewPhotoActivity v = viewer(ViewPhotoActivity.class, "a.jpg");
		pass(1000);
		shows(v, "1/2", "a.jpg");
		assertArrayEquals(Files.readAllBytes(new File(dir, "a.jpg").toPath()), Files.readAllBytes(new File(Utilities.MOSRA_CACHE + "/SD/viewed/a.jpg").toPath()));
		// 40 x 20 fitted to the 320 px wide screen, then turned upright by its EXIF orientation (90)
		Bitmap shown = ((BitmapDrawable) v.myImage.getDrawable()).getBitmap();
		assertEquals("160x320", shown.getWidth() + "x" + shown.getHeight());
		swipe(v.myImage, 250, 50);
		pass(1000);
		shows(v, "2/2", "b.jpg");
		swipe(v.myImage, 50, 250);
		pass(1000);
		shows(v, "1/2", "a.jpg");
		assertEquals(1f, scale(v.myImage), 0.01f);
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < 2; k++) {
			v.myImage.dispatchTouchEvent(MotionEvent.obtain(t + k * 100, t + k * 100, MotionEvent.ACTION_DOWN, 160, 200, 0));
			v.myImage.dispatchTouchEvent(MotionEvent.obtain(t + k * 100, t + k * 100 + 20, MotionEvent.ACTION_UP, 160, 200, 0));
		}
		pass(1000);
		assertEquals(2f, scale(v.myImage), 0.01f);
		copyEditDelete(v, "a.jpg", "photo");
	}

	@Test
	public void photoDownloadCancelLeavesNoPartialFile() throws Exception {
		write(new File(dir, "big.jpg"), 1000000);
		TopActivity top = Screen.startConnected();
		open(top, "viewed");
		open(top, "big.jpg");
		ViewPhotoActivity v = Robolectric.buildActivity(ViewPhotoActivity.class, Screen.started(top)).create().get();
		// holding the progress bar's lock stops the download at its first percentage, until Cancel was tapped
		synchronized (v.progress_dl) {
			shows(v, "Loading big.jpg");
			v.myProgress.findViewById(R.id.cancel_download).performClick();
		}
		assertTrue(v.isFinishing());
		Thread.sleep(1500);
		assertFalse(new File(Utilities.MOSRA_CACHE + "/SD/viewed/big.jpg").exists());
	}

	/** Opens name from the card's viewed folder and builds the photo viewer up to onCreate, which starts the downloads. */
	private static ActivityController<ViewPhotoActivity> photoCreated(String name) throws Exception {
		TopActivity top = Screen.startConnected();
		open(top, "viewed");
		open(top, name);
		return Robolectric.buildActivity(ViewPhotoActivity.class, Screen.started(top)).create();
	}

	@Test
	public void photoGoneFromTheCardShowsThePlaceholder() throws Exception {
		ActivityController<ViewPhotoActivity> c = photoCreated("b.jpg");
		// removed from the card after the list was read, before the viewer opened
		new File(dir, "b.jpg").delete();
		c.start().resume().visible();
		ViewPhotoActivity v = c.get();
		for (int k = 0; k < 20 && v.myProgress.isShowing(); k++) pass(500);
		assertFalse(v.myProgress.isShowing());
		shows(v, "2/2", "b.jpg");
	}

	@Test
	public void photoPrefetchEndingShortIsFetchedAgainOnTheSwipe() throws Exception {
		File big = new File(dir, "big.jpg");
		jpeg(big, 30, 30, 0);
		// 32 MiB, more than the sockets hold, so the card is still sending it when it shrinks below
		resize(big, 32 << 20);
		ActivityController<ViewPhotoActivity> c = photoCreated("a.jpg");
		ViewPhotoActivity v = c.get();
		File cached = new File(Utilities.MOSRA_CACHE + "/SD/viewed/big.jpg");
		// holding the progress bar's lock stops the downloads at their first percentage: the previous
		// image (big.jpg, wrapping around) shrinks to 16 MiB meanwhile, so its prefetch ends short
		synchronized (v.progress_dl) {
			for (int k = 0; k < 200 && v.preProgressPercent < 0; k++) Thread.sleep(50);
			resize(big, 16 << 20);
		}
		for (int k = 0; k < 200 && cached.exists() && cached.length() < 16 << 20; k++) Thread.sleep(50);
		Thread.sleep(500);
		// back to 32 MiB: the swipe to it has to fetch it whole
		resize(big, 32 << 20);
		c.start().resume().visible();
		pass(1000);
		shows(v, "1/3", "a.jpg");
		swipe(v.myImage, 50, 250);
		for (int k = 0; k < 40 && (v.myProgress.isShowing() || cached.length() != 32 << 20); k++) pass(500);
		assertFalse(v.myProgress.isShowing());
		shows(v, "3/3", "big.jpg");
		assertEquals(32 << 20, cached.length());
	}

	/** The HTTP status and body a client of broker gets; -1 when the broker gave no response at all. */
	private static String fetch(HttpAuthBroker broker) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(broker.getUrl()).openConnection();
		try {
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return code + " " + new String(in.readAllBytes(), "ISO-8859-1");
		} catch (IOException e) {
			return "-1 " + e;
		} finally {
			broker.close();
		}
	}

	@Test
	public void brokerPassesOnErrorsQueriesAndBodiesOfAnyLength() throws Exception {
		String card = "http://" + Screen.device() + ":8081/SD/";
		// a file gone from the card: the player gets the device's 404
		assertTrue(fetch(new HttpAuthBroker(new URL(card + "viewed/gone.mp4"), Device.Username, Device.Password)).startsWith("404 "));
		// a url with a query: the digest covers it, as the device checks
		assertEquals("200 " + new String(Files.readAllBytes(new File(Screen.deviceData(), "SD/notes.txt").toPath()), "ISO-8859-1"),
				fetch(new HttpAuthBroker(new URL(card + "notes.txt?t=1"), Device.Username, Device.Password)));
		// a video over 2 GiB, whose length the connection can't give: streamed on past the first read
		resize(new File(dir, "long.mp4"), 3L << 30);
		HttpAuthBroker broker = new HttpAuthBroker(new URL(card + "viewed/long.mp4"), Device.Username, Device.Password);
		InputStream in = new URL(broker.getUrl()).openStream();
		assertEquals(4 << 20, in.readNBytes(4 << 20).length);
		in.close();
		broker.close();
		// a target answering in chunks: the broker passes the body on whole, not as chunks
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/c", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("first,".getBytes());
			x.getResponseBody().flush();
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			x.getResponseBody().write("second".getBytes());
			x.close();
		});
		server.start();
		try {
			assertEquals("200 first,second", fetch(new HttpAuthBroker(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/c"), "u", "p")));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void videoPlayerStreamsTheCardVideoThroughTheBroker() throws Exception {
		ViewVideoActivity v = viewer(ViewVideoActivity.class, "clip1.mp4");
		showSurface(v);
		MediaPlayer player = ViewVideoActivity.mediaPlayer;
		assertStreams(player, v, "clip1.mp4");
		pass(3000);
		assertTrue(player.isPlaying());
		shows(v, "clip1.mp4", "00:03", "00:10");
		pauseResumeSeek(v, player);
		// Next waits a second, so a second tap within it skips on to the video after
		v.findViewById(R.id.btn_next).performClick();
		Screen.settle(500, 5000);
		assertSame(player, ViewVideoActivity.mediaPlayer);
		v.findViewById(R.id.btn_next).performClick();
		pass(1100);
		assertStreams(ViewVideoActivity.mediaPlayer, v, "clip3.mp4");
		v.findViewById(R.id.btn_previous).performClick();
		pass(1100);
		assertStreams(ViewVideoActivity.mediaPlayer, v, "clip2.mp4");
		shows(v, "clip2.mp4");
		copyEditDelete(v, "clip2.mp4", "video");
	}

	@Test
	public void videoPlayerPlaysAPhoneVideoFromItsFile() throws Exception {
		File phoneDir = new File(Environment.getExternalStorageDirectory(), "viewed");
		phoneDir.mkdirs();
		write(new File(phoneDir, "v1.mp4"), 1000);
		write(new File(phoneDir, "v2.mp4"), 1000);
		TopActivity top = Screen.startConnected();
		top.PhoneTab.select();
		open(top, "viewed");
		open(top, "v2.mp4");
		ViewVideoActivity v = Robolectric.buildActivity(ViewVideoActivity.class, Screen.started(top)).setup().get();
		showSurface(v);
		assertEquals(DataSource.toDataSource(new File(phoneDir, "v2.mp4").getPath()), shadowOf(ViewVideoActivity.mediaPlayer).getDataSource());
		assertTrue(ViewVideoActivity.mediaPlayer.isPlaying());
	}

	@Test
	public void musicPlayerPlaysTheFolderAndPausesForACall() throws Exception {
		ViewPlaybackActivity v = viewer(ViewPlaybackActivity.class, "song1.mp3");
		pass(1000);
		MediaPlayer player = ViewPlaybackActivity.mediaPlayer;
		assertStreams(player, v, "song1.mp3");
		pass(3000);
		shows(v, "song1.mp3", "00:03", "00:10");
		pauseResumeSeek(v, player);
		// a call rings: paused; it ends: playing again
		v.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING"));
		pass(100);
		assertFalse(player.isPlaying());
		v.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
		pass(100);
		assertTrue(player.isPlaying());
		v.findViewById(R.id.btn_next).performClick();
		pass(1000);
		assertStreams(ViewPlaybackActivity.mediaPlayer, v, "song2.mp3");
		shows(v, "song2.mp3");
		// the album art swiped to the right: the previous song, played two seconds after the finger is lifted
		swipe(v.findViewById(R.id.layout_album_art), 50, 250);
		pass(2500);
		assertStreams(ViewPlaybackActivity.mediaPlayer, v, "song1.mp3");
		assertTrue(ViewPlaybackActivity.mediaPlayer.isPlaying());
		copyEditDelete(v, "song1.mp3", "audio");
	}

	/** A playback error releases the video player; play then does nothing, and previous plays the previous video. */
	@Test
	public void videoPlayerAfterAPlaybackErrorTakesPlayAndPrevious() throws Exception {
		ViewVideoActivity v = viewer(ViewVideoActivity.class, "clip1.mp4");
		showSurface(v);
		v.findViewById(R.id.btn_playpause).performClick();
		// as the platform reports it (its player drops the listeners when released)
		v.onError(ViewVideoActivity.mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		v.findViewById(R.id.btn_playpause).performClick();
		v.findViewById(R.id.btn_previous).performClick();
		pass(1100);
		assertStreams(ViewVideoActivity.mediaPlayer, v, "clip3.mp4");
		shows(v, "clip3.mp4");
	}

	/** A video the player cannot open says so, and OK closes the screen (no endless spinner). */
	@Test
	public void videoPlayerSaysWhenItCannotOpenTheVideo() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource").endsWith("clip2.mp4") ? null
				: new ShadowMediaPlayer.MediaInfo(10000, 0));
		ViewVideoActivity v = viewer(ViewVideoActivity.class, "clip2.mp4");
		showSurface(v);
		shows(v, "This file cannot be opened.");
		Screen.tap(v, "OK");
		assertTrue(v.isFinishing());
	}

	/** Back from another screen (paused and resumed), Next moves one song on. */
	@Test
	public void musicPlayerNextMovesOneSongAfterAPause() throws Exception {
		TopActivity top = Screen.startConnected();
		open(top, "viewed");
		open(top, "song1.mp3");
		ActivityController<ViewPlaybackActivity> c = Robolectric.buildActivity(ViewPlaybackActivity.class, Screen.started(top, ViewPlaybackActivity.class)).setup();
		pass(1000);
		c.pause().stop().restart().start().resume();
		c.get().findViewById(R.id.btn_next).performClick();
		pass(1000);
		assertStreams(ViewPlaybackActivity.mediaPlayer, c.get(), "song2.mp3");
		shows(c.get(), "song2.mp3");
	}

	/** Next while song1's stream still loads; song1's thread ends late and leaves song2's player alone. */
	@Test
	public void musicPlayerNextWhileASongStillLoads() throws Exception {
		// each song's stream stalls until its latch is released
		CountDownLatch song1 = new CountDownLatch(1), song2 = new CountDownLatch(1);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String s = ReflectionHelpers.getField(source, "dataSource");
			try {
				(s.endsWith("song1.mp3") ? song1 : song2).await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) { }
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
		try {
			ViewPlaybackActivity v = viewer(ViewPlaybackActivity.class, "song1.mp3");
			MediaPlayer first = ViewPlaybackActivity.mediaPlayer;
			v.findViewById(R.id.btn_next).performClick();
			pass(1000);
			// released, a phone's player drops its listeners; the host's keeps them
			first.setOnPreparedListener(null);
			song1.countDown();
			Thread.sleep(500);
			pass(500);
			song2.countDown();
			Thread.sleep(500);
			pass(1000);
			assertStreams(ViewPlaybackActivity.mediaPlayer, v, "song2.mp3");
			assertTrue(ViewPlaybackActivity.mediaPlayer.isPlaying());
			assertFalse(Screen.texts(v).toString(), Screen.texts(v).contains("This file cannot be opened."));
		} finally {
			song1.countDown();
			song2.countDown();
		}
	}
}
