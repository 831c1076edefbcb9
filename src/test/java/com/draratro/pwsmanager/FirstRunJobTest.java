/*
 * Drives TopActivity under Robolectric through its first start (licence, intro page, storage
 * note), finding the device at the Wi-Fi gateway or by mDNS, and the checks that follow a
 * connection: clock, open Wi-Fi warning, firmware upgrade, battery and low-memory alerts. Each
 * test reads the screen and taps by text through Screen. Tests change device.properties with
 * Screen.setDevice, which restoreDevice puts back after every test. Discovery and the upgrade run
 * off the main thread, so tests poll the main looper until the expected text shows.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First run, finding the device, and what follows the connection, against the stand-in at the gateway. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunJobTest {

	/**
	 * TopActivity's static fields keep their values across the tests run in one JVM, so each test
	 * starts from the same flags, with no timer and no fragment type.
	 */
	@Before
	public void reset() {
		TopActivity.isSearching = false;
		TopActivity.isPressing = false;
		TopActivity.showDialogFlag = true;
		TopActivity.timer30 = null;
		TopActivity.fragmentType = "";
	}

	/**
	 * Runs after every test, passing or failing, so keys a test changed on the device don't carry
	 * into the next one.
	 */
	@After
	public void restore() throws Exception {
		Screen.restoreDevice();
	}

	/**
	 * The same preferences file Screen.connect writes, so the tests can read what the app saved,
	 * such as HostName.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mosra_preferences", Context.MODE_PRIVATE);
	}

	/** Runs the looper until the screen shows text (the mDNS search gives up after about ten seconds). */
	private static void until(TopActivity top, String text) throws Exception {
		// Polls with settle(200, 1000), which returns after 200 ms of quiet or one second, until
		// the text shows or 40 s pass; the assertion then lists the screen's texts on a timeout.
		long end = System.currentTimeMillis() + 40000;
		while (!Screen.texts(top).contains(text) && System.currentTimeMillis() < end) Screen.settle(200, 1000);
		assertTrue(text + " not in " + Screen.texts(top), Screen.texts(top).contains(text));
	}

	/** A new user passes the licence, the intro page and the storage note. */
	private static TopActivity firstRun() throws Exception {
		// Agree, then two OKs, one per dialog in this order; each tap settles the looper, so the
		// next dialog is already showing.
		TopActivity top = Screen.launch().get();
		Screen.tap(top, "Agree");
		Screen.tap(top, "OK");
		Screen.tap(top, "OK");
		return top;
	}

	@Test
	public void firstRunShowsLicenceIntroAndStorageNoteThenFindsTheGateway() throws Exception {
		TopActivity top = Screen.launch().get();
		assertTrue(Screen.texts(top).contains("End User License Agreement"));
		Screen.tap(top, "Agree");
		// Both "Don't show again" boxes are ticked, which is what lets the last launch skip the
		// intro and the note.
		Screen.tap(top, "Don't show again");
		Screen.tap(top, "OK");
		Screen.tap(top, "Don't show again");
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
		assertEquals("127.0.0.1", prefs().getString("HostName", ""));
		// The card cache folder is made just before Back, so the test can check that leaving the
		// app removes it.
		File cache = new File(Utilities.MOSRA_CACHE + Utilities.CARD_BASE);
		cache.mkdirs();
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Gives the Back handling half a second to finish the activity and remove the folder
		// before the checks.
		Thread.sleep(500);
		assertTrue(top.isFinishing());
		assertFalse(cache.exists());
		// the next start: no licence, intro or note; it connects to the saved address
		assertTrue(Screen.texts(Screen.launch().get()).contains("sunset.jpg"));
	}

	@Test
	public void notAgreeClosesTheApp() throws Exception {
		TopActivity top = Screen.launch().get();
		Screen.tap(top, "Do Not Agree");
		assertTrue(top.isFinishing());
	}

	/** The gateway answers as another model and is not announced: nothing is found. */
	@Test
	public void notFoundThenRetryFindsTheDeviceByMdns() throws Exception {
		// The gateway answers as another model and is not announced, so the search ends with the
		// not-found dialog and its Retry.
		Screen.setDevice("mdns", "0");
		Screen.setDevice("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Retry");
		try {
			// the device turns up on another address, announced by mDNS
			assertEquals(0, new ProcessBuilder("bash", "stubs/device.sh", "start", "--addr", "127.0.0.3").redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
			Screen.tap(top, "Retry");
			until(top, "sunset.jpg");
			// The saved host is the announced address, not the gateway.
			assertEquals("127.0.0.3", prefs().getString("HostName", ""));
		} finally {
			new ProcessBuilder("bash", "stubs/device.sh", "stop", "--addr", "127.0.0.3").start().waitFor();
		}
	}

	@Test
	public void notFoundCancelLeavesOnlyThePhoneTab() throws Exception {
		Screen.setDevice("mdns", "0");
		Screen.setDevice("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Cancel");
		Screen.tap(top, "Cancel");
		// Cancel selects the third tab (index 2), and the static fragmentType records it as the
		// phone one.
		assertEquals(2, top.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals("phone", TopActivity.fragmentType);
	}

	@Test
	public void retryConnectsWhenTheDeviceAtTheGatewayIsUp() throws Exception {
		Screen.setDevice("mdns", "0");
		Screen.setDevice("model", "WG-X");
		TopActivity top = firstRun();
		until(top, "Retry");
		// With the model back to WG-C10, Retry's probe of the gateway succeeds, so the list shows
		// without mDNS.
		Screen.setDevice("model", "WG-C10");
		Screen.tap(top, "Retry");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
	}

	/**
	 * Formats time as month, day, hour, minute, year in UTC, the form the device's date key takes;
	 * 2021-01-01 00:00 UTC gives "010100002021", as set in the clock test.
	 */
	private static String deviceDate(long time) {
		SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	@Test
	public void connectingSetsTheClockWarnsOfOpenWifiAndUpgradesOlderFirmware() throws Exception {
		Screen.setDevice("date", "010100002021");
		Screen.setDevice("custom_fw_version", "v3.0.48");
		Screen.setDevice("wl0_ssid0_secmode", "disabled");
		TopActivity top = Screen.startConnected();
		// The old device date was corrected on connecting: within two minutes of this machine's
		// clock.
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
	public void aFailedFirmwareUpgradeShowsTheFailure() throws Exception {
		Screen.setDevice("custom_fw_version", "v3.0.48");
		TopActivity top = Screen.startConnected();
		Screen.tap(top, "OK");
		// Nothing listens on port 9, so the upgrade's requests fail; the finally block puts 8080
		// back for later tests.
		Device.DriveWebPort = "9"; // the device no longer answers when the update starts
		try {
			Screen.tap(top, "OK");
			until(top, top.getString(R.string.cannot_communicate));
		} finally {
			Device.DriveWebPort = "8080";
		}
		Screen.tap(top, "OK");
		// Unlike a finished upgrade, the failure leaves the app open.
		assertFalse(top.isFinishing());
	}

	@Test
	public void firmwareAndClockBranches() throws Exception {
		long start = System.currentTimeMillis();
		// A device clock one minute ahead and newer firmware: no dialog shows, and the date read
		// back stays after start.
		Screen.setDevice("date", deviceDate(start + 60000));
		Screen.setDevice("custom_fw_version", "v3.0.60");
		TopActivity top = Screen.startConnected();
		assertTrue(Screen.dialogs().isEmpty());
		assertTrue(Device.getDate().getTime() > start);
		Screen.setDevice("custom_fw_version", "v3.0.48");
		Screen.setDevice("battery", "50");
		top = Screen.startConnected();
		Screen.tap(top, "OK");
		// The two OKs accept the upgrade, which the 50% battery stops with its level shown; the
		// firmware stays v3.0.48.
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("Battery level: 50%"));
		assertEquals("v3.0.48", Device.getFirmwareVersion());
	}

	private static Intent tapMenu(TopActivity top, int id) throws Exception {
		// Idling 2 s lets the list's delayed reset of isPressing run, so the menu click is taken.
		Screen.idle(); // the list clears isPressing after a delay
		TopActivity.showDialogFlag = true; // five minutes later
		top.findViewById(id).performClick();
		Screen.settle();
		// The battery alert must show before any activity starts; only its OK starts copy or
		// delete.
		assertTrue(Screen.texts(top).contains("The battery level is low.\n\nBattery level: 15%"));
		assertNull(shadowOf(top).peekNextStartedActivity());
		Screen.tap(top, "OK");
		return Screen.started(top);
	}

	@Test
	public void lowBatteryAlertComesBeforeCopyAndDelete() throws Exception {
		Screen.setDevice("battery", "15");
		TopActivity top = Screen.startConnected();
		until(top, "OK");
		Screen.tap(top, "OK"); // the half-hourly battery check's alert
		assertEquals("copy", tapMenu(top, R.id.menu_copy).getStringExtra("value"));
		assertEquals("delete", tapMenu(top, R.id.menu_delete).getStringExtra("value"));
	}

	@Test
	public void lowMemoryAlertTakesTheListUpOneLevel() throws Exception {
		TopActivity top = Screen.startConnected();
		// Moves the looper's clock past the 500 ms delay, so the DCIM tap is accepted.
		Screen.idle(1000); // the list's 500 ms isPressing delay
		Screen.tap(top, "DCIM");
		assertTrue(Screen.texts(top).contains("100PWS"));
		// as FragmentCard.onLowMemoryAlert sends it, with isPressing still set, when memory runs out opening a folder
		TopActivity.isPressing = true;
		// The address list and path list run in step, SD then DCIM; after OK the list shows SD's
		// own entries, such as sunset.jpg.
		top.sendBroadcast(new Intent(TopActivity.BROADCAST_LOW_MEMORY).putExtra("fragmentType", "card")
				.putStringArrayListExtra("addresslist", new ArrayList<String>(Arrays.asList("SD", "DCIM")))
				.putStringArrayListExtra("path", new ArrayList<String>(Arrays.asList("/SD", "/SD/DCIM"))));
		Screen.settle();
		Screen.tap(top, "OK");
		assertTrue(Screen.texts(top).contains("sunset.jpg"));
	}
}
