package com.draratro.pwsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What a person does with the app under Robolectric: join the Wi-Fi, wait, read the screen, tap by text. */
public class Screen {

	/** The phone joins the device's Wi-Fi with this address; the app takes the gateway (host 1) as the device. */
	public static void joinWifi(String phoneAddress) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		ReflectionHelpers.callInstanceMethod(info, "setInetAddress", ClassParameter.from(InetAddress.class, InetAddress.getByName(phoneAddress)));
		shadowOf(info).setSSID("PWS-standin");
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** The stand-in device's address: -Ddevice.addr, else 127.0.0.1. */
	public static String device() {
		return System.getProperty("device.addr", "127.0.0.1");
	}

	/** The stand-in's data folder, which holds the memory card (SD) and the USB drive (USB). */
	public static File deviceData() {
		return new File(System.getProperty("device.data", "/tmp/pws-device-" + device() + "/data"));
	}

	/** Fills dir: the folder names[0], then files named names[1..] (a .jpg is a photo, others hold their name), a day apart, oldest first. */
	public static void folder(File dir, String... names) throws Exception {
		byte[] jpg = Files.readAllBytes(new File(deviceData(), "SD/sunset.jpg").toPath());
		long day = 86400000L, t = System.currentTimeMillis() - 10 * day;
		new File(dir, names[0]).mkdirs();
		for (int i = 1; i < names.length; i++)
			Files.write(new File(dir, names[i]).toPath(), names[i].endsWith(".jpg") ? jpg : names[i].getBytes());
		for (int i = 0; i < names.length; i++)
			new File(dir, names[i]).setLastModified(t + i * day);
	}

	/** One call first: the app gives the device one second to answer, which a cold JVM or an idle stand-in can miss. */
	public static void wakeDevice() throws Exception {
		org.jsoup.Jsoup.connect("http://" + device() + ":8080/togo_value.asp").timeout(30000).ignoreHttpErrors(true).execute();
	}

	private static String savedDevice;

	/** Changes a key of the stand-in's device.properties (restoreDevice() puts the file back) and lets the stand-in read it. */
	public static void setDevice(String key, String value) throws Exception {
		Path props = Paths.get("/tmp/pws-device-" + device(), "device.properties");
		String text = Files.readString(props), changed = text.replaceAll("(?m)^" + key + "=.*$", Matcher.quoteReplacement(key + "=" + value));
		assertTrue(key, ("\n" + text).contains("\n" + key + "="));
		if (savedDevice == null) savedDevice = text;
		if (changed.equals(text)) return;
		Files.writeString(props, changed);
		Thread.sleep(1500);
	}

	/** Puts back the device.properties setDevice changed (call it in @After). */
	public static void restoreDevice() throws Exception {
		if (savedDevice == null) return;
		String saved = savedDevice;
		savedDevice = null;
		Path props = Paths.get("/tmp/pws-device-" + device(), "device.properties");
		if (saved.equals(Files.readString(props))) return;
		Files.writeString(props, saved);
		Thread.sleep(1500);
	}

	/** The app starts on the device's Wi-Fi (the phone at the stand-in's address, so the gateway is the stand-in); the controller is kept. */
	public static ActivityController<TopActivity> launch() throws Exception {
		joinWifi(device());
		ActivityController<TopActivity> top = Robolectric.buildActivity(TopActivity.class).setup();
		settle();
		return top;
	}

	/** A later start: the first-run pages were passed and the device's address was saved; TopActivity connects. */
	public static ActivityController<TopActivity> connect() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("isFirstTimeLoad", false).putBoolean("DontShowDialogCheckeBox", true)
				.putBoolean("DontShowDialogCheckeBoxForStorageMarshmallow", true)
				.putString("HostName", device()).putString("HostPort", "8081").putString("DriveWebPort", "8080").commit();
		// one call first: the app's probe waits 1 s, which the first call of a new JVM can take
		Device.DriveIP = device();
		Device.isPWSDevice();
		return launch();
	}

	/** connect()'s TopActivity. */
	public static TopActivity startConnected() throws Exception {
		return connect().get();
	}

	/** The Intent of the activity a started last (null: none), taken off its list. */
	public static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The same, which must start type. */
	public static Intent started(Activity a, Class<? extends Activity> type) {
		Intent intent = started(a);
		assertNotNull("nothing started from " + a, intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds the activity a started (of this type) with the Intent it got, as the system would. */
	public static <T extends Activity> T next(Activity a, Class<T> type) throws Exception {
		T activity = Robolectric.buildActivity(type, started(a, type)).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper while the app's threads and timers post to it, until it stays quiet for quietMs. */
	public static void settle(long quietMs, long maxMs) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMs, quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			if (busy) quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince >= quietMs) return;
			Thread.sleep(50);
		}
	}

	public static void settle() throws InterruptedException {
		settle(1500, 30000);
	}

	/** Moves the main looper's clock on by ms: the app's delayed posts (the lists' 500 ms isPressing reset, ...) run. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static void idle() {
		idle(2000);
	}

	/** settle(), then idle(). */
	public static void settleIdle() throws InterruptedException {
		settle();
		idle();
	}

	/** The dialogs on screen, newest first. */
	public static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing()) shown.add(0, d);
		return shown;
	}

	/** Every visible text on the screen: the dialogs' first, then the activity's. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		for (Dialog d : dialogs()) collect(d.getWindow().getDecorView(), out);
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Taps the view (a button, a check box, a list row) showing this text, in the newest dialog first. */
	public static void tap(Activity activity, String text) throws InterruptedException {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
		roots.add(activity.getWindow().getDecorView());
		for (View root : roots) {
			View v = find(root, text);
			if (v == null) continue;
			View row = v;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
			if (row.getParent() instanceof AdapterView && !v.isClickable()) {
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			} else {
				while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
				v.performClick();
			}
			settle();
			return;
		}
		throw new AssertionError("nothing shows \"" + text + "\" on " + texts(activity));
	}

	/** tap(), then idle(). */
	public static void tapIdle(Activity activity, String text) throws InterruptedException {
		tap(activity, text);
		idle();
	}

	/** The row of the list showing name (in its R.id.nu1). */
	public static View row(Activity activity, int list, String name) {
		ListView lv = (ListView) activity.findViewById(list);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (((TextView) lv.getChildAt(i).findViewById(R.id.nu1)).getText().toString().equals(name)) return lv.getChildAt(i);
		throw new AssertionError(name + " not in the list");
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Draws the newest dialog, or the activity, into a PNG (needs NATIVE graphics). */
	public static void screenshot(Activity activity, File png) throws Exception {
		View root = dialogs().isEmpty() ? activity.getWindow().getDecorView() : dialogs().get(0).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
