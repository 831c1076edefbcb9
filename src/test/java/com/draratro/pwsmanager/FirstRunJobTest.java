package com.draratro.pwsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: first run, finding the device, and what follows the connection, against the stand-in at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {

	private final Map<String, String> changed = new LinkedHashMap<String, String>();

	@Before
	public void reset() {
		TopActivity.isSearching = false;
		TopActivity.isPressing = false;
		TopActivity.showDialogFlag = true;
		TopActivity.timer30 = null;
		TopActivity.fragmentType = "";
	}

	@After
	public void restore() throws Exception {
		for (Map.Entry<String, String> e : changed.entrySet()) set(e.getKey(), e.getValue());
		Thread.sleep(700);
	}

	/** Changes a setting of the stand-in at the gateway (restored after the test). */
	private void set(String key, String value) throws Exception {
		Path file = new File("/tmp/pws-device-" + Screen.device() + "/device.properties").toPath();
		Matcher m = Pattern.compile("(?m)^" + key + "=(.*)$").matcher(Files.readString(file));
		assertTrue(key, m.find());
		if (!changed.containsKey(key)) changed.put(key, m.group(1));
		Files.writeString(file, m.replaceFirst(Matcher.quoteReplacement(key + "=" + value)));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
	}

	/** Runs the looper until the screen shows text (the mDNS search gives up after about ten seconds). */
	private static void until(TopActivity top, String text) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (!Screen.texts(top).contains(text) && System.currentTimeMillis() < end) Screen.settle(200, 1000);
		assertTrue(text + " not in " + Screen.texts(top), Screen.texts(top).contains(text));
	}

	/** A new user starts the app on the device's Wi-Fi. */
	private static TopActivity start() throws Exception {
		Screen.joinWifi("127.0.0.1");
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		Screen.settle();
		return top;
	}

	/** A new user passes the licence, the intro page and the storage note. */
	private static TopActivity firstRun() throws Exception {
		TopActivity top = start();
		Screen.tap(top, "Agree");
		Screen.tap(top, "OK");
		Screen.tap(top, "OK");
		return top;
	}

	@Test
	public void firstRunShowsLicenceIntroAndStorageNoteThenFindsTheGateway() throws Exception {
		TopActivity top = start();
		assertTrue(Screen.texts(top).contains("End User License Agreement"));
		Screen.tap(top, "Agree");
		Screen.tap(top, "Don't show again");
		Screen.tap(top, "OK");
		Screen.tap(top, "Don't show again");
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
		assertEquals("127.0.0.1", prefs().getString("HostName", ""));
		File cache = new File(Utilities.MOSRA_CACHE + Utilities.CARD_BASE);
		cache.mkdirs();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread.sleep(500);
		assertTrue(top.isFinishing());
		assertFalse(cache.exists());
		// the next start: no licence, intro or note; it connects to the saved address
		assertTrue(Screen.texts(start()).contains("sunset.jpg"));
	}

	@Test
	public void notAgreeClosesTheApp() throws Exception {
		TopActivity top = start();
		Screen.tap(top, "Do Not Agree");
		assertTrue(top.isFinishing());
	}

	/** The gateway answers as another model and is not announced: nothing is found. */
	@Test
	public void notFoundThenRetryFindsTheDeviceByMdns() throws Exception {
		set("mdns", "0");
		set("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Retry");
		try {
			// the device turns up on another address, announced by mDNS
			assertEquals(0, new ProcessBuilder("bash", "stubs/device.sh", "start", "--addr", "127.0.0.3").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
			Screen.tap(top, "Retry");
			until(top, "sunset.jpg");
			assertEquals("127.0.0.3", prefs().getString("HostName", ""));
		} finally {
			new ProcessBuilder("bash", "stubs/device.sh", "stop", "--addr", "127.0.0.3").start().waitFor();
		}
	}

	@Test
	public void notFoundCancelLeavesOnlyThePhoneTab() throws Exception {
		set("mdns", "0");
		set("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Cancel");
		Screen.tap(top, "Cancel");
		assertEquals(2, top.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("phone", TopActivity.fragmentType);
	}

	@Test
	public void retryConnectsWhenTheDeviceAtTheGatewayIsUp() throws Exception {
		set("mdns", "0");
		set("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Retry");
		set("model", "WG-C10");
		Screen.tap(top, "Retry");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
	}

	private static String deviceDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	@Test
	public void connectingSetsTheClockWarnsOfOpenWifiAndUpgradesOlderFirmware() throws Exception {
		set("date", "010100002021");
		set("custom_fw_version", "v3.0.48");
		set("wl0_ssid0_secmode", "disabled");
		TopActivity top = Screen.startConnected();
		assertTrue(Math.abs(Device.getDate().getTime() - System.currentTimeMillis()) < 120000);
		assertTrue(Screen.texts(top).get(0).contains("no security"));
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("v3.0.50"));
		Screen.tap(top, "OK");
		Screen.tap(top, "OK");
		until(top, "The update is complete. The WG-C10 will now restart.");
		assertEquals("v3.0.50", Device.getFirmwareVersion());
		Screen.tap(top, "OK");
		assertTrue(top.isFinishing());
	}

	@Test
	public void firmwareAndClockBranches() throws Exception {
		long start = System.currentTimeMillis();
		set("date", deviceDate(start + 60000));
		set("custom_fw_version", "v3.0.60");
		TopActivity top = Screen.startConnected();
		assertTrue(Screen.dialogs().isEmpty());
		assertTrue(Device.getDate().getTime() > start);
		set("custom_fw_version", "v3.0.48");
		set("battery", "50");
		top = Screen.startConnected();
		Screen.tap(top, "OK");
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("Battery level: 50%"));
		assertEquals("v3.0.48", Device.getFirmwareVersion());
	}

	private static Intent tapMenu(TopActivity top, int id) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the list clears isPressing after a delay
		TopActivity.showDialogFlag = true; // five minutes later
		top.findViewById(id).performClick();
		Screen.settle();
		assertTrue(Screen.texts(top).contains("The battery level is low.\n\nBattery level: 15%"));
		assertNull(shadowOf(top).peekNextStartedActivity());
		Screen.tap(top, "OK");
		return shadowOf(top).getNextStartedActivity();
	}

	@Test
	public void lowBatteryAlertComesBeforeCopyAndDelete() throws Exception {
		set("battery", "15");
		TopActivity top = Screen.startConnected();
		until(top, "OK");
		Screen.tap(top, "OK"); // the half-hourly battery check's alert
		assertEquals("copy", tapMenu(top, R.id.menu_copy).getStringExtra("value"));
		assertEquals("delete", tapMenu(top, R.id.menu_delete).getStringExtra("value"));
	}

	@Test
	public void lowMemoryAlertTakesTheListUpOneLevel() throws Exception {
		TopActivity top = Screen.startConnected();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's 500 ms isPressing delay
		Screen.tap(top, "DCIM");
		assertTrue(Screen.texts(top).contains("100PWS"));
		// as FragmentCard.onLowMemoryAlert sends it, with isPressing still set, when memory runs out opening a folder
		TopActivity.isPressing = true;
		top.sendBroadcast(new Intent(TopActivity.BROADCAST_LOW_MEMORY).putExtra("fragmentType", "card")
				.putStringArrayListExtra("addresslist", new ArrayList<String>(Arrays.asList("SD", "DCIM")))
				.putStringArrayListExtra("path", new ArrayList<String>(Arrays.asList("/SD", "/SD/DCIM"))));
		Screen.settle();
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
	}
}
