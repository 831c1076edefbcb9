/*
 * Browses a folder of phone storage through TopActivity's phone tab: listing and sorting entries
 * with their type labels, entering and leaving folders, opening files in the app's viewers or
 * another app, and starting edit, copy and delete with the right Intent extras. setUp fills a
 * folder under external storage with one subfolder and six files, dated a day apart, and tearDown
 * deletes it. Each action clicks the real views, then runs the main looper with settle and idle so
 * the app's delayed posts land before the checks.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Browsing the phone's storage through TopActivity's phone tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-normal")
public class PhoneJobTest {

	/**
	 * The browsed folder sits directly under external storage, so the tab's first listing shows it
	 * as "phoneBrowsed".
	 */
	File root = Environment.getExternalStorageDirectory(), dir = new File(root, "phoneBrowsed");

	@Before
	public void setUp() throws Exception {
		TopActivity.isSearching = TopActivity.isPressing = false;
		// Mode 0 gives the order the first listing expects, by name with case ignored ("m.mp3"
		// before "My Sub").
		TopActivity.SORTINGMODE = 0;
		TopActivity.fragmentType = "";
		// Made in this order, oldest first: the folder, then each file a day later, which
		// phoneSort's date order relies on.
		Screen.folder(dir, "My Sub", "p.jpg", "t.txt", "m.mp3", "v.mp4", "x.zzq", "noext");
		// The app gives the device one second to answer; a first request made here keeps a cold
		// JVM from missing that.
		Screen.wakeDevice();
	}

	@After
	public void tearDown() {
		Utilities.deleteInternalFile(dir.getPath());
	}

	private static void click(View v) throws Exception {
		v.performClick();
		Screen.settleIdle();
	}

	private static TopActivity phoneTab() throws Exception {
		TopActivity top = Screen.startConnected();
		// Lets startup's delayed posts run before the tab changes.
		Screen.idle();
		top.getSupportActionBar().selectTab(top.PhoneTab);
		Screen.settleIdle();
		return top;
	}

	private static FragmentPhone phone(TopActivity top) {
		// The container holds FragmentPhone only once the phone tab is selected.
		return (FragmentPhone) top.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	private static List<String> items(TopActivity top) {
		return Utilities.getNameItemList(phone(top).items);
	}

	private static void back(TopActivity top) throws Exception {
		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screen.settleIdle();
	}

	@Test
	public void phoneListEntersFoldersAndGoesUp() throws Exception {
		TopActivity top = phoneTab();
		assertTrue(Screen.texts(top).contains("phoneBrowsed"));
		Screen.tapIdle(top, "phoneBrowsed");
		assertEquals(Arrays.asList("m.mp3", "My Sub", "noext", "p.jpg", "t.txt", "v.mp4", "x.zzq"), items(top));
		// listFileType runs in step with the names; a file with no extension or an unknown one is
		// "unsupport".
		assertEquals(Arrays.asList("audio", "folder", "unsupport", "photo", "txt", "video", "unsupport"), phone(top).listFileType);
		assertEquals(dir.getPath(), ((TextView) top.findViewById(R.id.txtroot)).getText().toString());
		ImageView thumb = (ImageView) Screen.row(top, R.id.list_file_phone, "p.jpg").findViewById(R.id.gtumcaIvIcon);
		// -1 means the thumbnail was not made from a resource, so the photo itself was drawn
		// rather than a stock icon.
		assertEquals(-1, shadowOf(thumb.getDrawable()).getCreatedFromResId());
		Screen.tapIdle(top, "My Sub");
		assertEquals(dir.getPath() + "/My Sub", ((TextView) top.findViewById(R.id.txtroot)).getText().toString());
		assertFalse(Screen.texts(top).contains("p.jpg"));
		back(top);
		assertTrue(Screen.texts(top).contains("p.jpg"));
		// Tapping the path text goes back to the storage list, where the address bar is hidden.
		Screen.tapIdle(top, dir.getPath());
		assertTrue(Screen.texts(top).contains("phoneBrowsed"));
		assertEquals(View.GONE, top.findViewById(R.id.addressbar).getVisibility());
	}

	@Test
	public void phoneSort() throws Exception {
		TopActivity top = phoneTab();
		Screen.tapIdle(top, "phoneBrowsed");
		click(top.findViewById(R.id.menu_sorting));
		Screen.tapIdle(top, top.getString(R.string.date_old_new));
		assertEquals(Arrays.asList("My Sub", "p.jpg", "t.txt", "m.mp3", "v.mp4", "x.zzq", "noext"), items(top));
		click(top.findViewById(R.id.menu_sorting));
		Screen.tapIdle(top, top.getString(R.string.file_type));
		// By file type, the folder comes first, then photo, audio and video; the listFileType
		// check shows where "unsupport" and "txt" fall.
		assertEquals(Arrays.asList("My Sub", "p.jpg", "m.mp3", "v.mp4", "noext", "t.txt", "x.zzq"), items(top));
		assertEquals(Arrays.asList("folder", "photo", "audio", "video", "unsupport", "txt", "unsupport"), phone(top).listFileType);
	}

	@Test
	public void phoneOpensFilesEditCopyDelete() throws Exception {
		TopActivity top = phoneTab();
		Screen.tapIdle(top, "phoneBrowsed");
		String[][] viewers = { { "p.jpg", ViewPhotoActivity.class.getName() }, { "m.mp3", ViewPlaybackActivity.class.getName() },
				{ "v.mp4", ViewVideoActivity.class.getName() } };
		for (String[] v : viewers) {
			Screen.tapIdle(top, v[0]);
			Intent viewer = Screen.started(top);
			assertEquals(v[1], viewer.getComponent().getClassName());
			assertEquals(v[0], viewer.getStringExtra("name"));
			// Viewers get the folder relative to storage, while EditActivity gets the full path.
			assertEquals("/phoneBrowsed", viewer.getStringExtra("folderpath"));
			assertEquals("Phone", viewer.getStringExtra("fragmentType"));
			// listfiles holds only the tapped file, the one file of its kind in the folder.
			assertEquals(Arrays.asList(v[0]), viewer.getStringArrayListExtra("listfiles"));
		}
		Screen.tapIdle(top, "t.txt");
		Intent open = Screen.started(top);
		// A text file goes to another app as ACTION_VIEW with the file's path and type text/plain.
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(new File(dir, "t.txt").getPath(), open.getData().getPath());
		for (String name : new String[] { "noext", "x.zzq" }) {
			Screen.tapIdle(top, name);
			assertTrue(name, Screen.texts(top).contains(top.getString(R.string.cannot_open_this_file)));
			Screen.tapIdle(top, "OK");
		}
		ListView lv = (ListView) top.findViewById(R.id.list_file_phone);
		View mp3 = Screen.row(top, R.id.list_file_phone, "m.mp3");
		// Calls the list's long-click listener with the row's own position, as a long press would;
		// its Open item then starts a viewer typed audio/mpeg.
		lv.getOnItemLongClickListener().onItemLongClick(lv, mp3, lv.getPositionForView(mp3), 0);
		Screen.tapIdle(top, "Open");
		assertEquals("audio/mpeg", Screen.started(top).getType());
		click(Screen.row(top, R.id.list_file_phone, "p.jpg").findViewById(R.id.forward));
		Intent edit = Screen.started(top, EditActivity.class);
		assertEquals("p.jpg", edit.getStringExtra("filename"));
		assertEquals(dir.getPath(), edit.getStringExtra("folderpath"));
		assertEquals("Phone", edit.getStringExtra("fragmentType"));
		assertEquals("photo", edit.getStringExtra("fileType"));
		for (String value : new String[] { "copy", "delete" }) {
			click(top.findViewById(value.equals("copy") ? R.id.menu_copy : R.id.menu_delete));
			Intent cde = Screen.started(top, CdeActivity.class);
			assertEquals(value, cde.getStringExtra("value"));
			assertEquals("Phone", cde.getStringExtra("fragmentType"));
			assertEquals("/phoneBrowsed", cde.getStringExtra("folderpath"));
			assertEquals(2, cde.getIntExtra("pathnumber", 0));
			// The extras carry the whole listing and its types; count_folder 1 matches the one
			// subfolder.
			assertEquals(1, cde.getIntExtra("count_folder", 0));
			assertEquals(items(top), cde.getStringArrayListExtra("listfiles"));
			assertEquals(phone(top).listFileType, cde.getStringArrayListExtra("listfiletype"));
		}
	}
}
