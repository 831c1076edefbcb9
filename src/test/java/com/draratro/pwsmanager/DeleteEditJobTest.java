/*
 * Tests deleting through the multi-select screen and renaming or deleting through the edit screen,
 * in a "deleteEdit" folder rebuilt on card, USB and phone before each test. Unlike CopyJobTest it
 * keeps TopActivity's controller: next pauses and stops the list screen while a started screen
 * runs, and back restarts and resumes it, which is how the tests see the list reload. Each test
 * opens a tab, goes through delete() or edit(name), confirms, then checks both the files on disk
 * and the refreshed list.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Delete (tool bar Delete, CdeActivity) and Edit (the row's Edit button, EditActivity) on card, USB and phone. */
@RunWith(RobolectricTestRunner.class)
public class DeleteEditJobTest {

	/**
	 * Kept so next and back can move TopActivity through pause, stop, restart and resume.
	 */
	private ActivityController<TopActivity> topCtl;
	private TopActivity top;
	private File sd, usb, phone;

	@Before
	public void setUp() throws Exception {
		// The three static TopActivity fields get fixed values so each test starts from the same
		// state whatever ran before.
		TopActivity.isSearching = false;
		TopActivity.isPressing = false;
		TopActivity.fragmentType = "card";
		sd = fixture(new File(Screen.deviceData(), "SD/deleteEdit"));
		usb = fixture(new File(Screen.deviceData(), "USB/deleteEdit"));
		phone = fixture(new File(Environment.getExternalStorageDirectory(), "deleteEdit"));
		Screen.wakeDevice();
	}

	@After
	public void tearDown() throws Exception {
		Screen.restoreDevice();
		for (File f : new File[] { sd, usb, phone }) Utilities.deleteInternalFile(f.getPath());
	}

	/** A folder of our own: "a b.txt", "#1.txt", "keep.txt" and the folder "sub dir" (with a file). */
	private static File fixture(File dir) throws Exception {
		// Deleted first so leftovers cannot change counts such as "4 items selected".
		Utilities.deleteInternalFile(dir.getPath());
		new File(dir, "sub dir").mkdirs();
		// Each file holds its own name: "sub dir/in.txt" is 14 bytes, which renameFileOnCardTab
		// expects as "14 B".
		for (String name : new String[] { "a b.txt", "#1.txt", "keep.txt", "sub dir/in.txt" })
			Files.write(new File(dir, name).toPath(), name.getBytes());
		return dir;
	}

	/** Screen.connect, keeping the controller so the tab can come back to the front; then opens deleteEdit on tab n. */
	private void open(int tab) throws Exception {
		topCtl = Screen.connect();
		top = topCtl.get();
		settle();
		if (tab > 0) {
			top.getSupportActionBar().getTabAt(tab).select();
			settle();
		}
		Screen.tap(top, "deleteEdit");
		settle();
	}

	/** Screen.settle, then lets the app's delayed posts run (TopActivity.isPressing is cleared 500 ms after each load). */
	private static void settle() throws Exception {
		Screen.settle();
		// The second settle runs what the delayed posts queued.
		Screen.idle(1000);
		Screen.settle();
	}

	/** Starts the activity the top screen asked for, with the Intent it gave, and puts the top screen behind it. */
	private <T extends Activity> T next(Class<T> type) throws Exception {
		// Screen.started gives the Intent TopActivity asked for; starting the activity from it
		// reproduces the real extras.
		Intent intent = Screen.started(top, type);
		// Pausing and stopping TopActivity like a screen sent behind lets back's restart and
		// resume trigger the reload being tested.
		topCtl.pause().stop();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Screen.settle();
		return activity;
	}

	/** The started screen has finished: the top screen comes back and refreshes its list. */
	private List<String> back(Activity activity) throws Exception {
		// The started screen must have finished itself; back only brings TopActivity forward
		// again.
		assertTrue(activity.isFinishing());
		topCtl.restart().resume();
		settle();
		return Screen.texts(top);
	}

	private CdeActivity delete() throws Exception {
		// menu_delete is in TopActivity's own layout, so a plain findViewById reaches it.
		top.findViewById(R.id.menu_delete).performClick();
		settle();
		return next(CdeActivity.class);
	}

	private static void tapIn(ListView list, String text) throws Exception {
		// Every adapter item equal to text is clicked, with its position passed as both position
		// and id.
		for (int i = 0; i < list.getCount(); i++)
			if (text.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
		Screen.settle();
	}

	/** Taps the Edit button of the row showing name in the tab's list. */
	private EditActivity edit(String name) throws Exception {
		// Each tab has its own list id and only the open tab's is checked successfully; the null
		// check skips ids with no list.
		for (int id : new int[] { R.id.list_file, R.id.list_file_usb, R.id.list_file_phone }) {
			ListView list = (ListView) top.findViewById(id);
			for (int i = 0; list != null && i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// nu1 holds the row's name, and the row's forward button opens EditActivity.
				if (!name.equals(((TextView) row.findViewById(R.id.nu1)).getText().toString())) continue;
				row.findViewById(R.id.forward).performClick();
				Screen.settle();
				return next(EditActivity.class);
			}
		}
		throw new AssertionError("no row " + name + " in " + Screen.texts(top));
	}

	private static List<String> deleteAndConfirm(CdeActivity cde, String message) throws Exception {
		// cde_delete is searched from the decor view because it sits in the action bar.
		cde.getWindow().getDecorView().findViewById(R.id.cde_delete).performClick();
		Screen.settle();
		List<String> asked = Screen.texts(cde);
		// The confirmation text is checked before OK, so the message for one item ("x will be
		// deleted.") or several is tested.
		assertTrue(asked.toString(), asked.contains(message));
		Screen.tap(cde, "OK");
		Screen.settle(3000, 30000);
		return Screen.texts(cde);
	}

	private static void done(CdeActivity cde, List<String> shown) throws Exception {
		assertTrue(shown.toString(), shown.contains("Done."));
		Screen.tap(cde, "OK");
	}

	private EditActivity rename(EditActivity edit, String name) throws Exception {
		((EditText) edit.findViewById(R.id.filename)).setText(name);
		edit.findViewById(R.id.edit_ok).performClick();
		Screen.settle();
		return edit;
	}

	@Test
	public void deleteFromCardTab() throws Exception {
		open(0);
		CdeActivity cde = delete();
		Screen.tap(cde, "a b.txt");
		Screen.tap(cde, "sub dir");
		assertTrue(Screen.texts(cde).contains("2 items selected"));
		List<String> shown = deleteAndConfirm(cde, "The selected items will be deleted.");
		// After deletion the screen still shows the last item's step, "Deleting sub dir", and the
		// count "2/2".
		assertTrue(shown.toString(), shown.contains("Deleting sub dir") && shown.contains("2/2"));
		done(cde, shown);
		assertFalse(new File(sd, "a b.txt").exists() || new File(sd, "sub dir").exists());
		List<String> list = back(cde);
		assertTrue(list.contains("keep.txt"));
		assertFalse(list.contains("a b.txt") || list.contains("sub dir"));
	}

	@Test
	public void deleteOneItemFromUsbAndPhoneTabs() throws Exception {
		open(1);
		CdeActivity cde = delete();
		Screen.tap(cde, "sub dir");
		assertTrue(Screen.texts(cde).contains("1 item selected"));
		done(cde, deleteAndConfirm(cde, "sub dir will be deleted."));
		assertFalse(new File(usb, "sub dir").exists());
		assertFalse(back(cde).contains("sub dir"));
		top.getSupportActionBar().getTabAt(2).select();
		settle();
		Screen.tap(top, "deleteEdit");
		settle();
		cde = delete();
		Screen.tap(cde, "#1.txt");
		done(cde, deleteAndConfirm(cde, "#1.txt will be deleted."));
		assertFalse(new File(phone, "#1.txt").exists());
		assertFalse(back(cde).contains("#1.txt"));
	}

	/** Select all adds plain names, a tapped folder is named with a marker: untapping it after Select all must drop it. */
	@Test
	public void selectAllThenUntapFolderKeepsIt() throws Exception {
		open(0);
		CdeActivity cde = delete();
		// Select All ticks all four entries: three files and the folder.
		cde.findViewById(R.id.chkSelectAll).performClick();
		Screen.settle();
		assertTrue(Screen.texts(cde).contains("4 items selected"));
		Screen.tap(cde, "sub dir");
		Screen.tap(cde, "keep.txt");
		assertTrue(Screen.texts(cde).contains("2 items selected"));
		done(cde, deleteAndConfirm(cde, "The selected items will be deleted."));
		assertTrue(new File(sd, "sub dir").exists() && new File(sd, "keep.txt").exists());
		assertFalse(new File(sd, "a b.txt").exists());
		// the title's drop-down: Select all, then Deselect all leaves nothing to delete
		cde = Robolectric.buildActivity(CdeActivity.class, cde.getIntent()).setup().get();
		cde.findViewById(R.id.txtTitle).performClick();
		ListView choices = (ListView) cde.findViewById(R.id.list_select);
		tapIn(choices, "Select All");
		assertTrue(Screen.texts(cde).contains("4 items selected"));
		cde.findViewById(R.id.txtTitle).performClick();
		tapIn(choices, "Deselect All");
		assertTrue(Screen.texts(cde).contains("0 item selected"));
	}

	@Test
	public void readOnlyStorageRefusesDeleteAndRename() throws Exception {
		open(0);
		// Read-only is set after opening, so the list loads normally and only the writes are
		// refused.
		Screen.setDevice("card", "readonly");
		EditActivity edit = rename(edit("keep.txt"), "kept");
		assertTrue(Screen.texts(edit).contains("This storage is read-only."));
		Screen.tap(edit, "OK");
		edit.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
		Screen.settle();
		assertTrue(Screen.texts(edit).contains("This storage is read-only."));
		Screen.tap(edit, "OK");
		// edit_back leaves without change; rename, edit-screen delete and multi-select delete must
		// each show the read-only message.
		edit.findViewById(R.id.edit_back).performClick();
		back(edit);
		CdeActivity cde = delete();
		Screen.tap(cde, "keep.txt");
		assertTrue(deleteAndConfirm(cde, "keep.txt will be deleted.").contains("This storage is read-only."));
		assertTrue(new File(sd, "keep.txt").exists());
	}

	/** In "sub dir" (its path reaches EditActivity encoded), "in.txt" becomes "#new 2.txt". */
	@Test
	public void renameFileOnCardTab() throws Exception {
		open(0);
		Screen.tap(top, "sub dir");
		settle();
		EditActivity edit = edit("in.txt");
		List<String> shown = Screen.texts(edit);
		// The name is shown without its extension, and the size of 14 bytes as "14 B".
		assertTrue(shown.toString(), shown.contains("in") && shown.contains("14 B"));
		assertTrue(((TextView) edit.findViewById(R.id.txtlastmodified)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertNotNull(((ImageView) edit.findViewById(R.id.edit_img_icon)).getDrawable());
		rename(edit, "#new 2");
		// A successful rename finishes the edit screen itself.
		assertTrue(edit.isFinishing());
		assertTrue(new File(sd, "sub dir/#new 2.txt").exists());
		assertTrue(back(edit).contains("#new 2.txt"));
	}

	@Test
	public void renameFolderOnUsbAndFileOnPhone() throws Exception {
		open(1);
		EditActivity edit = rename(edit("sub dir"), "my #dir");
		// Renaming a folder keeps its contents: in.txt is found under the new name.
		assertTrue(new File(usb, "my #dir/in.txt").exists());
		assertTrue(back(edit).contains("my #dir"));
		top.getSupportActionBar().getTabAt(2).select();
		settle();
		Screen.tap(top, "deleteEdit");
		settle();
		edit = rename(edit("a b.txt"), "c d");
		assertTrue(new File(phone, "c d.txt").exists());
		assertTrue(back(edit).contains("c d.txt"));
	}

	@Test
	public void renameRefusesExistingAndInvalidNames() throws Exception {
		open(0);
		// "keep" clashes with keep.txt, since the original's extension is added to the typed name.
		EditActivity edit = rename(edit("a b.txt"), "keep");
		assertTrue(Screen.texts(edit).contains("The file name you specified already exists."));
		Screen.tap(edit, "OK");
		rename(edit, "a:b");
		assertTrue(Screen.texts(edit).contains("The name contains characters that cannot be used."));
		Screen.tap(edit, "OK");
		rename(edit, " ");
		assertTrue(Screen.texts(edit).contains("Please enter a file name."));
		// After the errors the screen stays open and the original file is untouched.
		assertFalse(edit.isFinishing());
		assertTrue(new File(sd, "a b.txt").exists());
	}

	@Test
	public void deleteFromEditScreen() throws Exception {
		open(0);
		EditActivity edit = edit("a b.txt");
		// item_delete is an action bar item, hence the search from the decor view.
		edit.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
		Screen.settle();
		assertTrue(Screen.texts(edit).contains("a b.txt will be deleted."));
		Screen.tap(edit, "OK");
		Screen.settle();
		assertFalse(new File(sd, "a b.txt").exists());
		assertFalse(back(edit).contains("a b.txt"));
	}

	/** The file went away (deleted from another phone) before OK: the rename fails, which is told, and the screen is usable. */
	@Test
	public void failedRenameIsTold() throws Exception {
		open(0);
		EditActivity edit = edit("a b.txt");
		// The file is removed on disk after the edit screen loaded its details.
		assertTrue(new File(sd, "a b.txt").delete());
		List<String> shown = Screen.texts(rename(edit, "c d"));
		// The "Renaming..." progress must be gone when the failure is shown.
		assertTrue(shown.toString(), shown.contains("Failed to rename.") && !shown.contains("Renaming..."));
		Screen.tap(edit, "OK");
		assertFalse(edit.isFinishing() || new File(sd, "c d.txt").exists());
		// After OK no dialog may remain, so the screen can be used again.
		assertTrue(Screen.dialogs().isEmpty());
	}
}
