/*
 * Exercises the static helpers of Utilities and Device under Robolectric. The pure rules (Wi-Fi
 * key lengths, addresses, netmasks, gateway, firmware order, sizes, times, names) are checked
 * directly, and WebDAV folder, upload, list, get, copy, move and delete calls are made against the
 * device at Screen.device(). Each test first runs pointAtDevice, which sets the shared static
 * host, port and base URI, so every URL built from Utilities.baseURI depends on it. The card
 * folder is removed after each test. Two tests change the device's survey file or web port and
 * restore them in finally blocks.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import com.sun.net.httpserver.HttpServer;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules Utilities holds, and its WebDAV calls against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	/**
	 * The device's SD/utilities folder on local disk, so the WebDAV test can check its results as
	 * plain files.
	 */
	File card = new File(Screen.deviceData(), "SD/utilities");

	@Before
	public void pointAtDevice() {
		// These static fields are shared across tests, so each test points them at the same device
		// again.
		Utilities.HostName = Device.DriveIP = Screen.device();
		Utilities.HostPort = "8081";
		Utilities.setBaseURI();
		Device.prepareRequests();
		card.mkdirs();
	}

	@After
	public void removeFixtures() {
		// Removing the folder keeps leftovers such as b.txt from changing the three-entry listing
		// in a later run.
		Utilities.deleteInternalFile(card.getPath());
	}

	@Test
	public void wifiKeysFollowWepAndWpaLengths() {
		// An empty string means the key is valid and a non-empty one is the error message: 5
		// characters pass here, and so do 26 hex digits.
		assertEquals("", Utilities.valid_wl_sec_wep_key("abcde"));
		assertEquals("", Utilities.valid_wl_sec_wep_key("0123456789abcdef0123456789"));
		// Six characters is not a WEP length, and the 'g' makes a 26-character key non-hex.
		assertFalse(Utilities.valid_wl_sec_wep_key("abcdef").isEmpty());
		assertFalse(Utilities.valid_wl_sec_wep_key("0123456789abcdef012345678g").isEmpty());
		assertEquals("", Utilities.valid_wl_sec_wpa_psk_key("12345678"));
		assertFalse(Utilities.valid_wl_sec_wpa_psk_key("1234567").isEmpty());
		// Eight characters is the shortest key that passes, and a string of 64 'z' characters is
		// rejected.
		assertFalse(Utilities.valid_wl_sec_wpa_psk_key(new String(new char[64]).replace('\0', 'z')).isEmpty());
	}

	@Test
	public void addressesMasksAndGateway() throws Exception {
		assertTrue(Utilities.checkValidIp("192.168.40.1"));
		assertFalse(Utilities.checkValidIp("192.168.40.256"));
		assertFalse(Utilities.checkValidIp("192.168.40"));
		assertEquals("255.255.255.0", Utilities.convertNetmask(24));
		// With 20 bits the third octet keeps 4 of its 8 bits, 11110000, which is 240.
		assertEquals("255.255.240.0", Utilities.convertNetmask(20));
		// WifiInfo gives 192.168.40.23 lowest byte first
		assertEquals("/192.168.40.1", Utilities.intToDefaultGateway(23 << 24 | 40 << 16 | 168 << 8 | 192).toString());
	}

	@Test
	public void bundledFirmwareComparesNumberByNumber() {
		String bundled = Utilities.getCurrentFirmwareVersion(RuntimeEnvironment.getApplication().getAssets());
		assertEquals("v3.0.50", bundled);
		// 50 is greater than 9 as a number, although "5" sorts before "9" as text.
		assertTrue(Utilities.compareFirmwareVersion(bundled, "v3.0.9") > 0);
		assertEquals(0, Utilities.compareFirmwareVersion(bundled, "v3.0.50"));
		assertTrue(Utilities.compareFirmwareVersion(bundled, "v3.1.0") < 0);
	}

	@Test
	public void sizesTimesAndNames() {
		// 1536 / 1024 = 1.5 KB.
		assertEquals("1.5 KB", Utilities.readableFileSize(1536));
		assertEquals("01:05", Utilities.formatTime(65000));
		// 3601000 ms is 1 h 0 min 1 s, so the hours are added without padding, while 65000 ms
		// gives two-digit minutes.
		assertEquals("1:00:01", Utilities.formatTime(3601000));
		assertTrue(Utilities.checkValidName("My photo #1.jpg"));
		assertFalse(Utilities.checkValidName("a/b"));
		assertFalse(Utilities.checkValidName(".."));
		// The dot in the folder name "a.b" is ignored, and only the last part of the path is used.
		assertEquals("jpg", Utilities.getFileExtension("/SD/a.b/c.jpg"));
	}

	@Test
	public void webDavListGetPutMoveCopyMkcolDelete() throws Exception {
		String folder = Utilities.baseURI + Utilities.CARD_BASE + "/utilities";
		File phone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up");
		phone.mkdirs();
		// The space and '#' in the name check escaping on upload and get.
		FileOutputStream out = new FileOutputStream(new File(phone, "a #1.txt"));
		out.write("hello".getBytes());
		out.close();
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		ProgressBar bar = new ProgressBar(RuntimeEnvironment.getApplication());
		Handler handler = new Handler(Looper.getMainLooper());

		assertTrue(Utilities.createFolder(folder, "sub dir"));
		assertEquals(1, Utilities.uploadWithProcess(folder, phone.getPath(), "a #1.txt", "Card", new ArrayList<String>(), text, text, bar, handler));
		assertTrue(new File(card, "a #1.txt").isFile());

		MultiStatusResponse[] list = Utilities.findMethod(folder);
		// The folder itself, "sub dir" and "a #1.txt", with the folder listed first.
		assertEquals(3, list.length);
		assertTrue(list[0].getHref().endsWith("/SD/utilities/"));

		// getMethod is given an encoded URL, while the other calls here take raw ones.
		HashMap<String, Object> got = Utilities.getMethod(Utilities.encode(folder + "/a #1.txt"));
		byte[] body = new byte[5];
		InputStream in = (InputStream) got.get("inputStream");
		assertEquals(5, in.read(body));
		in.close();
		assertArrayEquals("hello".getBytes(), body);
		// The length is read as any Number and then widened to a long.
		assertEquals(5L, ((Number) got.get("fileLength")).longValue());

		// The copy goes into "sub dir", and the move then renames the original to b.txt, so both
		// should exist on disk.
		assertEquals(1, Utilities.copy(folder, folder + "/sub dir", "a #1.txt", "Card", new ArrayList<String>()));
		assertTrue(Utilities.move(folder + "/a #1.txt", folder + "/b.txt"));
		assertTrue(new File(card, "b.txt").isFile() && new File(card, "sub dir/a #1.txt").isFile());
		assertTrue(Utilities.delete(folder + "/sub dir"));
		assertFalse(new File(card, "sub dir").exists());
		assertFalse(Utilities.existsFile(folder + "/sub dir"));
	}

	/** A name holding the survey's separator "^" stays whole, the extension channel follows it, a cut-off entry is kept. */
	@Test
	public void surveyEntriesKeepTheirNamesAndFields() throws Exception {
		// Device.getAllWISP reads this file, with one '^'-separated entry per line.
		Path networks = Paths.get("/tmp/pws-device-" + Screen.device(), "networks.txt");
		String saved = Files.readString(networks);
		try {
			// The first added line has 8 '^' pieces because of the '^' inside the name. The second
			// line has only two fields.
			Files.writeString(networks, saved + "9^Joe^s Net^00:11:22:33:44:55^NONE^70^11b/g/n^1\n5^Cut off\n");
			ArrayList<HashMap<String, Object>> list = Device.getAllWISP();
			ArrayList<String> names = new ArrayList<String>();
			for (HashMap<String, Object> w : list) names.add(w.get("wisp_ssid").toString());
			// The four entries already in the file come before the two added here.
			assertEquals("[HomeNet, Cafe Free WiFi, Office-2F, OldRouter, Joe^s Net, Cut off]", names.toString());
			assertEquals("00:11:22:33:44:55 1", list.get(4).get("wisp_bssid") + " " + list.get(4).get("wisp_extch"));
		} finally {
			Files.writeString(networks, saved);
		}
	}

	/** A web page that is not the device's, and a battery reply ending in a newline. */
	@Test
	public void otherPagesAndRepliesWithANewline() throws Exception {
		// Port 0 lets the system pick a free port on the device address.
		HttpServer server = HttpServer.create(new InetSocketAddress(Screen.device(), 0), 0);
		server.createContext("/", x -> {
			// percentage.cgi answers "45" followed by a newline, and every other path answers with
			// an ordinary page.
			byte[] body = (x.getRequestURI().getPath().equals("/percentage.cgi") ? "45\n" : "<html><body>Router</body></html>").getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// Device is pointed at this server, and the port goes back to 8080 in finally.
		Device.DriveWebPort = String.valueOf(server.getAddress().getPort());
		try {
			org.jsoup.Jsoup.connect("http://" + Screen.device() + ":" + Device.DriveWebPort).timeout(30000).get(); // the app waits only 1 s
			// The page is not the device's own, so isAlive is false.
			assertFalse(Device.isAlive());
			assertEquals(45, Device.getBaterryStatus());
		} finally {
			server.stop(0);
			Device.DriveWebPort = "8080";
		}
	}
}
