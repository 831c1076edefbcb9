/*
 * Drives TopActivity under Robolectric against a simulated device whose SD and USB folders each
 * get a browsed directory in setUp. The tests check listing, entering and leaving folders,
 * sorting, and which viewer, editor or outside app each file type opens. They also check the
 * messages for absent or unsupported storage and for entries removed after listing, and a rebuilt
 * activity. TopActivity's statics are reset before each test, and stderr is copied into a buffer
 * so tests can search what the app prints.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Browsing the memory card and the USB drive through TopActivity's Card and USB tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-normal")
public class CardUsbJobTest {

	/**
	 * Both folders are named browsed, so the same tap text reaches either one.
	 */
	File card = new File(Screen.deviceData(), "SD/browsed"), usb = new File(Screen.deviceData(), "USB/browsed");
	/**
	 * Kept so tearDown can restore it and the copying stream below can still forward to it.
	 */
	PrintStream savedErr = System.err;
	/**
	 * Holds everything written to stderr during a test.
	 */
	ByteArrayOutputStream err = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		// These statics outlive one test's activity, so a tap lock, search state, sort mode or tab
		// type left behind would change the lists here. Sort mode 0 gives the name order the first
		// assertions expect.
		TopActivity.isSearching = TopActivity.isPressing = false;
		TopActivity.SORTINGMODE = 0;
		TopActivity.fragmentType = "";
		// Seven entries each: one folder and six files covering photo, text, audio, video, an
		// unknown extension and none, which the type and opener tests rely on.
		for (File dir : new File[] { card, usb })
			Screen.folder(dir, "My Sub", "b.jpg", "e.txt", "a.mp3", "d.mp4", "f.zzq", "noext");
		Screen.wakeDevice();
		// Each byte goes to both the buffer and the real stderr, so output still shows in the test
		// log.
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				err.write(b);
				savedErr.write(b);
			}
		}, true));
	}

	@After
	public void tearDown() throws Exception {
		// The real stderr is put back before the clean-up calls run.
		System.setErr(savedErr);
		Utilities.deleteInternalFile(card.getPath());
		Utilities.deleteInternalFile(usb.getPath());
		Screen.restoreDevice();
	}

	/**
	 * Opens TopActivity already connected and lets queued work finish, so the Card tab's top level
	 * is listed when a test begins.
	 */
	private static TopActivity start() throws Exception {
		TopActivity top = Screen.startConnected();
		Screen.idle();
		return top;
	}

	/**
	 * Clicks a view by id, such as a menu item, and waits for the work it starts.
	 */
	private static void click(TopActivity top, int id) throws Exception {
		top.findViewById(id).performClick();
		Screen.settleIdle();
	}

	/** Taps refresh while the device says the storage is in but serves no files: the screen keeps answering while the app waits, then message shows. */
	private static void refreshWaiting(TopActivity top, String message) throws Exception {
		// The click and one pass of the main looper must return within 5 s. Only then is the
		// message awaited, polling for up to 40 s from the same start.
		long start = System.currentTimeMillis();
		top.findViewById(R.id.menu_refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the screen froze", System.currentTimeMillis() - start < 5000);
		while (!Screen.texts(top).contains(message) && System.currentTimeMillis() - start < 40000)
			Screen.settle(200, 1000);
		assertTrue(Screen.texts(top).contains(message));
		Screen.idle();
	}

	private static FragmentCard shownCard(TopActivity top) {
		return (FragmentCard) top.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static java.util.List<String> items(TopActivity top) {
		Object shown = top.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Reads the item names of whichever list fragment, Card or USB, is in the container.
		return shown instanceof FragmentCard ? ((FragmentCard) shown).items : ((FragmentUsb) shown).items;
	}

	@Test
	public void cardListEntersFoldersAndGoesUp() throws Exception {
		TopActivity top = start();
		// sunset.jpg sits beside the seeded folder at the card's top level, so the two names show
		// the root listing.
		assertTrue(Screen.texts(top).containsAll(Arrays.asList("browsed", "sunset.jpg")));
		Screen.tapIdle(top, "browsed");
		// My Sub falls between f.zzq and noext, so names are ordered without regard to case.
		assertEquals(Arrays.asList("a.mp3", "b.jpg", "d.mp4", "e.txt", "f.zzq", "My Sub", "noext"), items(top));
		// listFileType runs parallel to items; noext and f.zzq both map to unsupport.
		assertEquals(Arrays.asList("audio", "photo", "video", "txt", "unsupport", "folder", "unsupport"), shownCard(top).listFileType);
		assertEquals("PWS_card/browsed", ((TextView) top.findViewById(R.id.txtroot)).getText().toString());
		ImageView thumb = (ImageView) Screen.row(top, R.id.list_file, "b.jpg").findViewById(R.id.gtumcaIvIcon);
		// -1 means the drawable was not made from a resource id, so a loaded image rather than an
		// icon is shown.
		assertEquals(-1, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		// the list being loaded asked the device for "null/<photo>" thumbnails
		assertFalse(err.toString().contains("GET null/"));
		Screen.tapIdle(top, "My Sub");
		assertFalse(Screen.texts(top).contains("a.mp3"));
		// Tapping the path bar's text leads back to the browsed folder, where a.mp3 is listed
		// again.
		Screen.tapIdle(top, "PWS_card/browsed/My Sub");
		assertTrue(Screen.texts(top).contains("a.mp3"));
		// Back from the first level returns to the storage root, where the address bar is hidden.
		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screen.settleIdle();
		assertTrue(Screen.texts(top).containsAll(Arrays.asList("browsed", "sunset.jpg")));
		assertEquals(View.GONE, top.findViewById(R.id.addressbar).getVisibility());
		Screen.tapIdle(top, "browsed");
		// A file created after the listing appears only after refresh.
		Files.write(new File(card, "g.txt").toPath(), "new".getBytes());
		click(top, R.id.menu_refresh);
		assertTrue(items(top).contains("g.txt"));
	}

	@Test
	public void usbListEntersFolders() throws Exception {
		TopActivity top = start();
		// Cleared so the search at the end covers only output after the tab switch.
		err.reset();
		top.getSupportActionBar().selectTab(top.UsbTab);
		Screen.settle();
		// for 500 ms after the list shows, taps are ignored
		assertTrue(TopActivity.isPressing);
		Screen.settleIdle();
		assertFalse(TopActivity.isPressing);
		assertTrue(Screen.texts(top).containsAll(Arrays.asList("browsed", "movie.mp4")));
		Screen.tapIdle(top, "browsed");
		assertEquals("PWS_usb/browsed", ((TextView) top.findViewById(R.id.txtroot)).getText().toString());
		assertEquals(Arrays.asList("a.mp3", "b.jpg", "d.mp4", "e.txt", "f.zzq", "My Sub", "noext"), items(top));
		click(top, R.id.menu_refresh);
		Screen.tapIdle(top, "b.jpg");
		Intent photo = Screen.started(top, ViewPhotoActivity.class);
		// The viewer gets the folder under the device's USB root, the tab type, and a list holding
		// only the photo.
		assertEquals("/USB/browsed", photo.getStringExtra("folderpath"));
		assertEquals("Usb", photo.getStringExtra("fragmentType"));
		assertEquals(Arrays.asList("b.jpg"), photo.getStringArrayListExtra("listfiles"));
		Screen.tapIdle(top, "PWS_usb/browsed");
		assertTrue(Screen.texts(top).contains("movie.mp4"));
		assertFalse(err.toString().contains("GET null/"));
	}

	@Test
	public void sortByNameDateType() throws Exception {
		TopActivity top = start();
		Screen.tapIdle(top, "browsed");
		click(top, R.id.menu_sorting);
		Screen.tapIdle(top, top.getString(R.string.date_old_new));
		// The folder comes first, then the files in the order their names were passed to
		// Screen.folder in setUp.
		assertEquals(Arrays.asList("My Sub", "b.jpg", "e.txt", "a.mp3", "d.mp4", "f.zzq", "noext"), items(top));
		click(top, R.id.menu_sorting);
		Screen.tapIdle(top, top.getString(R.string.file_type));
		assertEquals(Arrays.asList("My Sub", "b.jpg", "a.mp3", "d.mp4", "noext", "e.txt", "f.zzq"), items(top));
		click(top, R.id.menu_sorting);
		Screen.tapIdle(top, top.getString(R.string.name_a_z));
		assertEquals(Arrays.asList("a.mp3", "b.jpg", "d.mp4", "e.txt", "f.zzq", "My Sub", "noext"), items(top));
	}

	@Test
	public void openFilesAndEdit() throws Exception {
		TopActivity top = start();
		Screen.tapIdle(top, "browsed");
		// Each media type opens its own viewer with the file name, the device folder, the tab type
		// and a one-item list.
		String[][] viewers = { { "b.jpg", ViewPhotoActivity.class.getName() }, { "a.mp3", ViewPlaybackActivity.class.getName() },
				{ "d.mp4", ViewVideoActivity.class.getName() } };
		for (String[] v : viewers) {
			Screen.tapIdle(top, v[0]);
			Intent viewer = Screen.started(top);
			assertEquals(v[1], viewer.getComponent().getClassName());
			assertEquals(v[0], viewer.getStringExtra("name"));
			assertEquals("/SD/browsed", viewer.getStringExtra("folderpath"));
			assertEquals("Card", viewer.getStringExtra("fragmentType"));
			assertEquals(Arrays.asList(v[0]), viewer.getStringArrayListExtra("listfiles"));
		}
		Screen.tapIdle(top, "e.txt");
		Intent open = Screen.started(top);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// Text goes to an outside app through ACTION_VIEW on a local copy, which holds the seeded
		// text e.txt.
		assertEquals("e.txt", new String(Files.readAllBytes(new File(open.getData().getPath()).toPath())));
		Screen.tapIdle(top, "e.txt");
		// A second tap opens the same Uri again and leaves no dialog open.
		assertEquals(open.getData(), Screen.started(top).getData());
		assertTrue(Screen.dialogs().isEmpty());
		View mp3 = Screen.row(top, R.id.list_file, "a.mp3");
		ListView lv = (ListView) top.findViewById(R.id.list_file);
		// A long press on the audio row offers Open, which sends the file out as audio/mpeg.
		lv.getOnItemLongClickListener().onItemLongClick(lv, mp3, lv.getPositionForView(mp3), 0);
		Screen.tapIdle(top, "Open");
		assertEquals("audio/mpeg", Screen.started(top).getType());
		// The row's forward button opens EditActivity, whose folder path has baseURI in front,
		// unlike the viewers' paths.
		Screen.row(top, R.id.list_file, "b.jpg").findViewById(R.id.forward).performClick();
		Intent edit = Screen.started(top, EditActivity.class);
		assertEquals("b.jpg", edit.getStringExtra("filename"));
		assertEquals(Utilities.baseURI + "/SD/browsed", edit.getStringExtra("folderpath"));
		assertEquals("Card", edit.getStringExtra("fragmentType"));
		assertEquals("photo", edit.getStringExtra("fileType"));
	}

	@Test
	public void unopenableFilesAndCancelledDownload() throws Exception {
		// A 20,000,000-byte file, so a download dialog is up to be cancelled.
		Files.write(new File(card, "big.pdf").toPath(), new byte[20000000]);
		TopActivity top = start();
		String cannot = top.getString(R.string.cannot_open_this_file);
		Screen.tapIdle(top, "browsed");
		for (String name : new String[] { "noext", "f.zzq" }) {
			Screen.tapIdle(top, name);
			assertTrue(name, Screen.texts(top).contains(cannot));
			Screen.tapIdle(top, "OK");
		}
		ListView lv = (ListView) top.findViewById(R.id.list_file);
		View txt = Screen.row(top, R.id.list_file, "e.txt");
		// A long press on a text row is refused.
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, txt, lv.getPositionForView(txt), 0));
		View big = Screen.row(top, R.id.list_file, "big.pdf");
		lv.performItemClick(big, lv.getPositionForView(big), 0);
		Screen.dialogs().get(0).findViewById(R.id.cancel_download).performClick();
		Screen.settleIdle();
		assertNull(Screen.started(top));
		// After the cancel, no viewer starts and no copy is left in the cache.
		assertFalse(new File(Utilities.MOSRA_CACHE + "/SD/browsed/big.pdf").exists());
	}

	@Test
	public void storageMessages() throws Exception {
		TopActivity top = start();
		// Absent storage is reported right after refresh. Unsupported storage is reported only
		// after a wait, so refreshWaiting is used for it.
		Screen.setDevice("card", "absent");
		click(top, R.id.menu_refresh);
		assertTrue(Screen.texts(top).contains(top.getString(R.string.no_memory_card_is_inserted)));
		Screen.tapIdle(top, "OK");
		Screen.setDevice("card", "unsupported");
		refreshWaiting(top, top.getString(R.string.this_memory_card_is_not_supported));
		Screen.tapIdle(top, "OK");
		Screen.setDevice("usb", "absent");
		top.getSupportActionBar().selectTab(top.UsbTab);
		Screen.settleIdle();
		assertTrue(Screen.texts(top).contains(top.getString(R.string.usb_device_is_not_connected)));
		Screen.tapIdle(top, "OK");
		Screen.setDevice("usb", "unsupported");
		refreshWaiting(top, top.getString(R.string.this_usb_device_is_not_supported));
		Screen.tapIdle(top, "OK");
		// a supported drive in its place is listed again
		Screen.setDevice("usb", "present");
		click(top, R.id.menu_refresh);
		assertTrue(Screen.texts(top).contains("movie.mp4"));
	}

	@Test
	public void folderAndFileGoneMeanwhile() throws Exception {
		TopActivity top = start();
		for (File dir : new File[] { card, usb }) {
			if (dir == usb) {
				// The USB pass repeats the card steps from the USB tab.
				top.getSupportActionBar().selectTab(top.UsbTab);
				Screen.settleIdle();
			}
			Screen.tapIdle(top, "browsed");
			String shown = ((TextView) top.findViewById(R.id.txtroot)).getText().toString();
			// removed on the device after the list was read: a message, and the list stays
			new File(dir, "My Sub").delete();
			new File(dir, "e.txt").delete();
			Screen.tapIdle(top, "My Sub");
			assertTrue(Screen.texts(top).contains(top.getString(R.string.cannot_communicate)));
			Screen.tapIdle(top, "OK");
			// After the error, the path bar and the listing are unchanged.
			assertEquals(shown, ((TextView) top.findViewById(R.id.txtroot)).getText().toString());
			assertTrue(items(top).contains("a.mp3"));
			Screen.tapIdle(top, "e.txt");
			assertTrue(Screen.texts(top).contains(top.getString(R.string.cannot_open_this_file)));
			Screen.tapIdle(top, "OK");
			// No dialog may be left open before the next pass.
			assertTrue(Screen.dialogs().isEmpty());
		}
	}

	/** The Card tab tapped again, then the USB tab; the screen is then rebuilt from its saved state (a tablet turned). */
	@Test
	public void reselectedTabThenAnotherTab() throws Exception {
		org.robolectric.android.controller.ActivityController<TopActivity> ctl = Screen.connect();
		Screen.idle();
		ctl.get().getSupportActionBar().selectTab(ctl.get().CardTab);
		Screen.settleIdle();
		ctl.get().getSupportActionBar().selectTab(ctl.get().UsbTab);
		Screen.settleIdle();
		ctl.recreate();
		Screen.settleIdle();
		// Both roots list browsed, so this checks that a list is shown at its top level after the
		// rebuild, whichever tab is restored.
		assertTrue(items(ctl.get()).contains("browsed"));
	}
}
