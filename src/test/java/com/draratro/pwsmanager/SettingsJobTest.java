/*
 * Exercises the settings screens opened from TopActivity (security, internet connection, power,
 * system with DHCP, DNS, LAN and firmware update, help and licences) by tapping the UI, then
 * reading back what the device's admin web pages hold. setUp loads device.properties into start as
 * the baseline; p reads that baseline, togo and field read live values over HTTP, and apply posts
 * admin forms. tearDown posts each area's baseline back and restores device.properties, so no test
 * depends on another's leftovers. open taps an entry, then builds the activity it started, because
 * Robolectric only records started activities.
 */
package com.draratro.pwsmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.*;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, from TopActivity's Settings button, against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	/**
	 * Signal icons, weakest first; assertRow's level argument indexes this array, from 0 to 3.
	 */
	static final int[] LEVEL = { R.drawable.m_a_internet_connection_wavelevel1, R.drawable.m_a_internet_connection_wavelevel2,
			R.drawable.m_a_internet_connection_wavelevel3, R.drawable.m_a_internet_connection_wavelevel4 };
	/**
	 * The folder of the device's runtime files (device.properties, networks.txt), named after its
	 * address.
	 */
	final File run = new File("/tmp/pws-device-" + Screen.device());
	final Properties start = new Properties();
	final String net = Screen.device().substring(0, Screen.device().lastIndexOf('.') + 1);

	@Before
	public void setUp() throws Exception {
		// JUnit makes a new instance for each test, so start is the baseline as it is when that
		// test begins.
		try (FileReader r = new FileReader(new File(run, "device.properties"))) {
			start.load(r);
		}
		// also loads jsoup before the app's first 1 s probe, which a cold JVM can miss
		assertEquals(p("model"), togo("model"));
	}

	/** Puts back the device.properties keys changed and the admin state the app's posts changed. */
	@After
	public void tearDown() throws Exception {
		// device.properties first, then the admin forms, each posting the baseline values a test
		// may have changed.
		Screen.restoreDevice();
		apply("wl_basic", "wl0_ssid0_ssid", p("wl0_ssid0_ssid"), "wl0_ssid0_secmode", p("wl0_ssid0_secmode"));
		apply("power", "w_enable", p("w_enable"), "w_countdown", p("w_countdown"), "p_enable", p("p_enable"), "p_countdown", p("p_countdown"));
		apply("dhcp", "dhcp0_start", p("dhcp_start"), "dhcp0_lease", p("dhcp_lease"), "dhcp0_dnstype", p("dns_type"),
				"dhcp0_dnsaddr1", p("dns_addr1"), "dhcp0_dnsaddr2", p("dns_addr2"));
		// A blank lan0_ipaddr in the file means the device's own address is posted as the LAN
		// address.
		apply("lan", "lan0_static_ipaddr", p("lan0_ipaddr").isEmpty() ? Screen.device() : p("lan0_ipaddr"), "lan0_static_mask", p("lan0_mask"));
		// Each line holding "^" is a saved network; its third "^"-separated field goes to forget
		// as the BSSID, e.g. "a^b^c" forgets "c". The baseline network is then saved again.
		for (String line : Files.readAllLines(new File(run, "networks.txt").toPath()))
			if (line.contains("^")) apply("forget", "wl0_apcli0_bssid", line.split("\\^")[2]);
		apply("save", "wl0_apcli0_ssid", p("wisp_ssid"), "wl0_apcli0_bssid", p("wisp_bssid"), "wl0_apcli0_secmode", p("wisp_secmode"));
	}

	@Test
	public void securitySetsWepWithKeyOnTheDevice() throws Exception {
		SettingMainActivity main = settings();
		SettingSercurityActivity sec = open(main, R.string.security, SettingSercurityActivity.class);
		assertEquals(p("wl0_ssid0_ssid"), text(sec, R.id.edtSSIDName));
		// WPA2 is selected at the start; the WEP key "abcde" is typed twice, once per dialog,
		// before the device is told.
		assertTrue(((RadioButton) sec.findViewById(R.id.rdbWPA2)).isChecked());
		click(sec, R.id.rdbWEP);
		click(sec, R.id.ser_Done);
		enterKey(sec, "abcde");
		enterKey(sec, "abcde");
		waitFor(sec, s(R.string.reestablish_wireless_lan_message_security));
		// The device now holds wep and the same SSID, both read from its admin page.
		assertEquals("wep " + p("wl0_ssid0_ssid"), field("/wl_basic.asp", "wl0_ssid0_secmode") + " " + field("/wl_basic.asp", "wl0_ssid0_ssid"));
		tap(sec, "OK");
		assertTrue(sec.isFinishing());
		sec = open(main, R.string.security, SettingSercurityActivity.class);
		assertTrue(((RadioButton) sec.findViewById(R.id.rdbWEP)).isChecked());
	}

	@Test
	public void badKeysAreRefusedAndNoneNeedsNoKey() throws Exception {
		SettingMainActivity main = settings();
		SettingSercurityActivity sec = open(main, R.string.security, SettingSercurityActivity.class);
		click(sec, R.id.ser_Done);
		// A five-letter key is too short, so the WPA hint toast shows.
		enterKey(sec, "short");
		assertEquals(s(R.string.wpa_hint), ShadowToast.getTextOfLatestToast());
		click(sec, R.id.ser_Done);
		enterKey(sec, "12345678");
		// Two different keys bring the "not the same" message.
		enterKey(sec, "12345679");
		assertShows(sec, s(R.string.retype_password_not_same));
		tap(sec, "OK");
		click(sec, R.id.rdbWEP);
		click(sec, R.id.ser_Done);
		// Six letters don't make a WEP key; none of these three attempts reaches the device, as
		// the next check shows.
		enterKey(sec, "abcdef");
		assertEquals(s(R.string.wep_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(p("wl0_ssid0_secmode"), field("/wl_basic.asp", "wl0_ssid0_secmode"));
		click(sec, R.id.rdbNone);
		click(sec, R.id.ser_Done);
		waitFor(sec, s(R.string.reestablish_wireless_lan_message_security));
		assertEquals("disabled", field("/wl_basic.asp", "wl0_ssid0_secmode"));
		tap(sec, "OK");

		SettingBridgeActivity bridge = open(main, R.string.internet_connection, SettingBridgeActivity.class);
		tap(bridge, "Office-2F");
		((EditText) find(dialog(), EditText.class)).setText("short");
		tap(bridge, "OK");
		assertEquals(s(R.string.wpa_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(p("wisp_ssid"), togo("wisp_ssid"));
	}

	@Test
	public void internetConnectionConnectsAndForgets() throws Exception {
		SettingMainActivity main = settings();
		SettingBridgeActivity bridge = open(main, R.string.internet_connection, SettingBridgeActivity.class);
		// Rows: the connected network first, then the rest with their signal level and lock; "Cafe
		// Free WiFi" is the only open one.
		assertRow(bridge, 0, p("wisp_ssid"), R.string.connected, 0, true);
		assertRow(bridge, 1, "Cafe Free WiFi", 0, 1, false);
		assertRow(bridge, 2, "Office-2F", 0, 2, true);
		assertRow(bridge, 3, "OldRouter", 0, 3, true);
		tap(bridge, "Cafe Free WiFi");
		// An open network takes one OK; the locked Office-2F below needs the key and two OKs.
		tap(bridge, "OK");
		waitFor(bridge, s(R.string.done));
		assertEquals("Cafe Free WiFi disabled", togo("wisp_ssid") + " " + field("/wl_apcli.asp", "wl0_apcli0_secmode"));
		tap(bridge, "OK");

		bridge = open(main, R.string.internet_connection, SettingBridgeActivity.class);
		assertRow(bridge, 0, "Cafe Free WiFi", R.string.connected, 1, false);
		assertRow(bridge, 1, p("wisp_ssid"), R.string.saved, 0, true);
		tap(bridge, "Office-2F");
		((EditText) find(dialog(), EditText.class)).setText("office-key-123");
		tap(bridge, "OK");
		tap(bridge, "OK");
		waitFor(bridge, s(R.string.done));
		assertEquals("Office-2F psk", togo("wisp_ssid") + " " + field("/wl_apcli.asp", "wl0_apcli0_secmode"));
		tap(bridge, "OK");

		bridge = open(main, R.string.internet_connection, SettingBridgeActivity.class);
		assertRow(bridge, 0, "Office-2F", R.string.connected, 2, true);
		tap(bridge, p("wisp_ssid"));
		tap(bridge, s(R.string.forget));
		tap(bridge, "OK");
		waitFor(bridge, s(R.string.done));
		// Forgetting drops the baseline's BSSID from the WAN page, and the network shows second
		// with no status.
		assertFalse(admin("/exp_wan.asp").get().html().contains(p("wisp_bssid")));
		tap(bridge, "OK");
		assertRow(open(main, R.string.internet_connection, SettingBridgeActivity.class), 1, p("wisp_ssid"), 0, 0, true);
	}

	@Test
	public void powerManagementReadsAndSetsTheAutoPowerOff() throws Exception {
		SettingMainActivity main = settings();
		SettingPowerActivity power = open(main, R.string.power_management, SettingPowerActivity.class);
		// The screen shows the battery level and the countdown from the baseline, e.g. "80% 30
		// minutes".
		assertEquals(p("battery") + "% " + p("p_countdown") + " minutes", text(power, R.id.pow_txt_battery) + " " + text(power, R.id.txtTime));
		tap(power, p("p_countdown") + " minutes");
		tap(power, s(R.string.ten_minutes));
		// The choice is posted off the main thread, so the device is polled until the countdown
		// reads 10.
		waitForState("p_countdown", "10");
		assertEquals("1", togo("p_enable"));
		power = open(main, R.string.power_management, SettingPowerActivity.class);
		assertEquals(s(R.string.ten_minutes), text(power, R.id.txtTime));
	}

	@Test
	public void systemShowsVersionsAndSetsDhcpDnsAndLan() throws Exception {
		SettingMainActivity main = settings();
		SettingSystemActivity system = open(main, R.string.system, SettingSystemActivity.class);
		assertTrue(Screen.texts(system).containsAll(asList("1.0", p("custom_fw_version"))));
		SettingDHCPActivity dhcp = open(system, R.string.dhcp_service, SettingDHCPActivity.class);
		assertTrue(Screen.texts(dhcp).containsAll(asList(net + "0\0", "255.255.255.0", Screen.device(), "Auto", "12 hours", net + p("dhcp_start"))));
		// The up button raises the last octet of the start address by one: a start of 100 becomes
		// net + "101".
		String next = String.valueOf(Integer.parseInt(p("dhcp_start")) + 1);
		tap(dhcp, net + p("dhcp_start"));
		dialog().findViewById(R.id.btn_up).performClick();
		tap(dhcp, "OK");
		waitFor(dhcp, net + next);
		assertEquals(next, togo("dhcp_start"));

		tap(dhcp, "Auto");
		tap(dhcp, "Auto");
		tap(dhcp, "Manual");
		dns(dhcp, "8.8.8.8", "8.8.4.4");
		waitFor(dhcp, "Manual");
		// The device now holds custom with both addresses.
		assertEquals("custom 8.8.8.8 8.8.4.4", togo("dns_type") + " " + togo("dns_addr1") + " " + togo("dns_addr2"));

		tap(dhcp, net + "0\0");
		((TextView) dialog().findViewById(R.id.edt_octet3)).setText("5");
		tap(dhcp, "OK");
		waitFor(dhcp, s(R.string.reestablish_wireless_lan_message));
		// Drops net's third octet and puts 5.1 in its place: "127.0.0." gives "127.0." plus "5.1",
		// 127.0.5.1. Both the device and Device.DriveIP move to it.
		String lan = net.substring(0, net.lastIndexOf('.', net.length() - 2) + 1) + "5.1";
		assertEquals(lan + " " + lan, togo("lan0_ipaddr") + " " + Device.DriveIP);
		tap(dhcp, "OK");
		// The last OK sends the user to the system's Wi-Fi settings.
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, Screen.started(dhcp).getAction());
	}

	@Test
	public void dhcpAddressChecksAndFilters() throws Exception {
		SettingMainActivity main = settings();
		SettingSystemActivity system = open(main, R.string.system, SettingSystemActivity.class);
		SettingDHCPActivity dhcp = open(system, R.string.dhcp_service, SettingDHCPActivity.class);
		tap(dhcp, "Auto");
		tap(dhcp, "Auto");
		tap(dhcp, "Manual");
		dns(dhcp, "8.8.8.8", "8.8.4");
		// "8.8.4" has three parts, so the second DNS address is refused and not saved.
		assertShows(dhcp, "The IP address of DNS server 2 is invalid.");
		tap(dhcp, "OK");

		tap(dhcp, net + p("dhcp_start"));
		TextView octet = (TextView) dialog().findViewById(R.id.edt_octet4);
		// Typing 255 into the last octet, or 256 into the third, leaves the field empty.
		octet.setText("255");
		assertEquals("", octet.getText().toString());
		octet.setText("1");
		tap(dhcp, "OK");
		tap(dhcp, net + "0\0");
		octet = (TextView) dialog().findViewById(R.id.edt_octet3);
		octet.setText("256");
		assertEquals("", octet.getText().toString());
		tap(dhcp, "OK");
		// None of these inputs changed the device: its DNS type, DHCP start and LAN address are
		// still the baseline.
		assertEquals(p("dns_type") + " " + p("dhcp_start") + " " + Screen.device(), togo("dns_type") + " " + togo("dhcp_start") + " " + togo("lan0_ipaddr"));
	}

	/** The update probes the Wi-Fi gateway (host 1): the stand-in must be there, as in CI. */
	@Test
	public void softwareUpdateUpToDateOrUploadsTheBundledFirmware() throws Exception {
		assumeTrue(Screen.device().endsWith(".1"));
		SettingMainActivity main = settings();
		Screen.joinWifi(Screen.device().replaceAll("\\d+$", "23"));
		SettingSystemActivity system = open(main, R.string.system, SettingSystemActivity.class);
		tap(system, s(R.string.system_software_update));
		assertShows(system, s(R.string.no_updates_are_needed));
		tap(system, "OK");

		Screen.setDevice("custom_fw_version", "v3.0.48");
		// At 40% battery the upload is refused with the level shown; at 80% it goes through and
		// the device holds the bundled version.
		Screen.setDevice("battery", "40");
		system = open(main, R.string.system, SettingSystemActivity.class);
		assertShows(system, "v3.0.48");
		tap(system, s(R.string.system_software_update));
		String bundled = Utilities.getCurrentFirmwareVersion(system.getAssets());
		assertEquals(bundled, ((TextView) dialog().findViewById(R.id.txt_firmware_version)).getText().toString());
		tap(system, "OK");
		assertShows(system, "Battery level: 40%");
		tap(system, "OK");
		Screen.setDevice("battery", "80");
		tap(system, s(R.string.system_software_update));
		tap(system, "OK");
		waitFor(system, s(R.string.wg_c10_will_reboot));
		assertEquals(bundled, togo("custom_fw_version"));
	}

	@Test
	public void helpPagesAndLicenceTexts() throws Exception {
		SettingMainActivity main = settings();
		SettingHelpActivity help = open(main, R.string.help, SettingHelpActivity.class);
		int pages = help.getAssets().list("help_en").length;
		assertEquals(pages + "/" + pages, help.txtCount.getText().toString());
		String index = "file://" + Utilities.MOSRA_HELP + "/help_en/index.html";
		assertTrue(new File(index.substring(7)).exists());
		assertEquals(index, shadowOf(help.webView).getLastLoadedUrl());
		// Filling the WebView's history lets prev and forward move between the index and files
		// pages.
		shadowOf(help.webView).pushEntryToHistory(index);
		shadowOf(help.webView).pushEntryToHistory(index.replace("index", "files"));
		click(help, R.id.btn_setting_help_prev);
		assertEquals(index, help.webView.getUrl());
		click(help, R.id.btn_setting_help_forward);
		assertEquals(index.replace("index", "files"), help.webView.getUrl());

		licence(main, R.string.pws_manager_license, "EN_Android_PWSManager.htm");
		// The first licence dialog is closed, so dialog() then finds the second one.
		Screen.dialogs().get(0).dismiss();
		licence(main, R.string.system_software_license, "EN_Android_PWS_System.htm");
	}

	@Test
	public void deviceEntriesDoNothingWhenTheDeviceIsUnreachable() throws Exception {
		SettingMainActivity main = settings();
		// Nothing answers on port 9, so no device entry starts an activity; Help still opens.
		Device.DriveWebPort = "9";
		for (int entry : new int[] { R.string.security, R.string.internet_connection, R.string.power_management, R.string.system }) {
			tap(main, s(entry));
			assertNull(Screen.started(main));
		}
		open(main, R.string.help, SettingHelpActivity.class);
	}

	/** A row view the list hands back for another row shows that row's texts and layout. */
	@Test
	public void systemRowsShowTheirOwnTextsInRecycledViews() throws Exception {
		SettingSystemActivity system = open(settings(), R.string.system, SettingSystemActivity.class);
		ListView list = system.getListView();
		// Row 2 is built from row 0's view, then row 1 from that one, so each must set its own
		// layout: the update row has no value field and the version row has one.
		View header = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
		assertEquals(s(R.string.system_software_update), ((TextView) header.findViewById(R.id.txt_name)).getText().toString());
		assertNull(header.findViewById(R.id.txt_value));
		View row = list.getAdapter().getView(1, header, list);
		assertEquals(p("custom_fw_version"), ((TextView) row.findViewById(R.id.txt_value)).getText().toString());
	}

	/** The connected network's details, with the device gone, show that it cannot be reached. */
	@Test
	public void connectedNetworkDetailsWithoutTheDevice() throws Exception {
		SettingBridgeActivity bridge = open(settings(), R.string.internet_connection, SettingBridgeActivity.class);
		// The port changes after the list loaded, so only the tap on the connected network fails;
		// its OK closes the screen.
		Device.DriveWebPort = "9";
		tap(bridge, p("wisp_ssid"));
		assertShows(bridge, s(R.string.cannot_communicate));
		tap(bridge, "OK");
		assertTrue(bridge.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	SettingMainActivity settings() throws Exception {
		TopActivity top = Screen.startConnected();
		// Settings is started from TopActivity without a tap on an entry, hence entry 0 in open.
		click(top, R.id.menu_setting);
		return open(top, 0, SettingMainActivity.class);
	}

	/** Taps the entry (if any) and starts the activity it asked for, as the system would. */
	static <T extends Activity> T open(Activity from, int entry, Class<T> type) throws Exception {
		if (entry != 0) tap(from, s(entry));
		return Screen.next(from, type);
	}

	static void tap(Activity a, String text) throws Exception {
		Screen.tap(a, text);
	}

	static void click(Activity a, int id) {
		// Clicks without running the looper, unlike Screen.tap, which settles after each tap.
		a.findViewById(id).performClick();
	}

	static void assertShows(Activity a, String text) {
		assertTrue(text + " not in " + Screen.texts(a), Screen.texts(a).contains(text));
	}

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static View dialog() {
		return Screen.dialogs().get(0).getWindow().getDecorView();
	}

	static void enterKey(Activity a, String key) throws Exception {
		((EditText) dialog().findViewById(R.id.edit_enterpassword)).setText(key);
		tap(a, "OK");
	}

	static void dns(Activity a, String dns1, String dns2) throws Exception {
		((TextView) dialog().findViewById(R.id.edt_dns1)).setText(dns1);
		((TextView) dialog().findViewById(R.id.edt_dns2)).setText(dns2);
		tap(a, "OK");
	}

	static void licence(Activity main, int entry, String file) throws Exception {
		tap(main, s(entry));
		assertShows(main, s(R.string.software_license_information));
		assertEquals("file:///android_asset/" + file, shadowOf((WebView) find(dialog(), WebView.class)).getLastLoadedUrl());
		main.getAssets().open(file).close();
	}

	static View find(View v, Class<?> type) {
		// Depth-first, returning the first view of that type, v itself included, or null.
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static void assertRow(Activity bridge, int position, String ssid, int status, int level, boolean locked) {
		ListView list = (ListView) bridge.findViewById(R.id.list_wifi);
		// A null convertView builds a fresh row, whatever the screen shows; status 0 means the
		// status text must be empty.
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(ssid, ((TextView) row.findViewById(R.id.br_txt_wifi)).getText().toString().trim());
		assertEquals(status == 0 ? "" : s(status), ((TextView) row.findViewById(R.id.br_txt_status)).getText().toString());
		assertEquals(LEVEL[level], shadowOf(((ImageView) row.findViewById(R.id.img_wifi)).getDrawable()).getCreatedFromResId());
		assertEquals(locked, row.findViewById(R.id.img_locked).getVisibility() == View.VISIBLE);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs the looper (moving its clock on for delayed posts) until the text shows. */
	static void waitFor(Activity a, String text) throws Exception {
		// At most 60 rounds, each up to a second of real time, then a second of looper clock for
		// delayed posts.
		for (int i = 0; i < 60 && !Screen.texts(a).contains(text); i++) {
			Screen.settle(300, 1000);
			Screen.idle(1000);
		}
		assertShows(a, text);
	}

	static void waitForState(String key, String value) throws Exception {
		// Up to 50 polls 100 ms apart, about five seconds, until the device reports the value.
		for (int i = 0; i < 50 && !value.equals(togo(key)); i++) Thread.sleep(100);
		assertEquals(value, togo(key));
	}

	String p(String key) {
		// A key missing from the baseline reads as "", and spaces are trimmed.
		return start.getProperty(key, "").trim();
	}

	static Connection admin(String path) {
		// Sends a fixed auth cookie with each request to the device's admin pages on port 8080.
		return Jsoup.connect("http://" + Screen.device() + ":8080" + path).header("Cookie", "auth=YWRtaW46YWRtaW4=");
	}

	/** A field of an admin page as the stand-in holds it (a select's selected option). */
	static String field(String path, String name) throws Exception {
		Element e = admin(path).get().selectFirst("[name=" + name + "]");
		// For a select, the value of its selected option; for other fields, the element's value.
		return e.tagName().equals("select") ? e.select("option[selected]").val() : e.val();
	}

	static String togo(String name) throws Exception {
		return field("/togo_value.asp", name);
	}

	static void apply(String button, String... fields) throws Exception {
		Connection c = admin("/apply.cgi").data("submit_button", button).data("action", "Apply");
		// The fields come in name, value pairs; submit_button names the form being applied.
		for (int i = 0; i < fields.length; i += 2) c.data(fields[i], fields[i + 1]);
		c.post();
	}
}
