/*
 * Drives the app's copy flow end to end under Robolectric, between a folder named "copied" on each
 * of three storages: the phone's external storage, and the card and USB folders under the
 * simulated device's data. The static helpers chain in a fixed order: open picks a tab and enters
 * the folder, select or fromViewer reaches CopySelectionActivity, destination chooses a side and
 * enters the same folder there, and paste or copyAndCancel runs the copy. Each helper returns the
 * next screen it waited for. setUp writes the fixture files and tearDown deletes all three
 * folders, while Screen.setDevice switches the simulated card between states to reach the error
 * paths.
 */
package com.draratro.pwsmanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Copy (tool bar or viewer Copy, CdeActivity, CopySelectionActivity, CopyDestinationActivity) between phone, card and USB. */
@RunWith(RobolectricTestRunner.class)
public class CopyJobTest {
	/**
	 * The "copied" folder on each storage; tests read these directories after a copy to check what
	 * arrived.
	 */
	File phone, card, usb;

	@Before
	public void setUp() throws Exception {
		// These TopActivity fields are static, so both are set to false before each test instead
		// of keeping a value from an earlier one.
		TopActivity.isSearching = TopActivity.isPressing = false;
		phone = new File(Environment.getExternalStorageDirectory(), "copied");
		card = new File(Screen.deviceData(), "SD/copied");
		usb = new File(Screen.deviceData(), "USB/copied");
		// a.txt has an exact size, 3000 bytes, so a copy can be checked by length; dir/b.txt and
		// sub/d.txt give each side a folder to copy recursively.
		write(new File(phone, "a.txt"), 3000);
		write(new File(phone, "dir/b.txt"), 10);
		write(new File(card, "c.txt"), 2000);
		write(new File(card, "sub/d.txt"), 10);
		usb.mkdirs();
		// the first call of a run (loading jsoup) may outlast the app's 1 s timeout, and the app would search elsewhere
		Device.DriveIP = Screen.device();
		Device.prepareRequests();
		Device.isPWSDevice();
	}

	@After
	public void tearDown() throws Exception {
		Screen.restoreDevice();
		// Deleting the whole folders also removes files that tests add (q.bin, big.bin, moved or
		// viewer files), so the next setUp starts from the fixture alone.
		for (File f : new File[] { phone, card, usb }) Utilities.deleteInternalFile(f.getPath());
	}

	/**
	 * Writes size zero bytes, creating parent folders first; only lengths and existence are
	 * checked, never the content.
	 */
	static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	/**
	 * Screen.idle runs before the tap, while click settles after its action; both orders are
	 * relied on by the helpers below.
	 */
	static void tap(Activity a, String text) throws Exception {
		Screen.idle();
		Screen.tap(a, text);
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		Screen.settle();
	}

	/** Taps the action bar item (an action mode's too) with this id. */
	static void tapItem(Activity a, int id) throws Exception {
		View v = find(a.getWindow().getDecorView(), null, id);
		assertNotNull("no action item " + id, v);
		v.performClick();
		Screen.settle();
	}

	/** The first view of this type, or the action item with this id. */
	static View find(View v, Class<?> type, int id) {
		// The && binds inside the else branch of ?:, so the id is compared only when type is null;
		// with a type, the first instance wins and id is ignored. getItemData is called by
		// reflection because it is not public API.
		if (type != null ? type.isInstance(v) : v.getClass().getSimpleName().equals("ActionMenuItemView")
				&& ((MenuItem) ReflectionHelpers.callInstanceMethod(v, "getItemData")).getItemId() == id) return v;
		// Depth-first, children in order, returning the first match; null when nothing in the tree
		// matches.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type, id);
				if (found != null) return found;
			}
		return null;
	}

	/** TopActivity on tab (0 card, 1 USB, 2 phone), our folder opened. */
	static TopActivity open(int tab) throws Exception {
		TopActivity top = Screen.startConnected();
		// Tab 0 is already in front after Screen.startConnected, so only tabs 1 and 2 are selected
		// explicitly.
		if (tab > 0) {
			top.getSupportActionBar().getTabAt(tab).select();
			Screen.settle();
		}
		tap(top, "copied");
		Screen.idle();
		return top;
	}

	/** Tool bar Copy, the names ticked in CdeActivity, its Copy. */
	static CopySelectionActivity select(int tab, String... names) throws Exception {
		TopActivity top = open(tab);
		click(top, R.id.menu_copy);
		CdeActivity cde = Screen.next(top, CdeActivity.class);
		for (String n : names) tap(cde, n);
		// cde_copy sits in CdeActivity's action bar or action mode, not in its layout, which is
		// why tapItem searches the decor view.
		tapItem(cde, R.id.cde_copy);
		return Screen.next(cde, CopySelectionActivity.class);
	}

	/** The file's row, then the viewer's Copy. */
	static CopySelectionActivity fromViewer(int tab, String name, Class<? extends Activity> viewer) throws Exception {
		TopActivity top = open(tab);
		tap(top, name);
		Activity v = Screen.next(top, viewer);
		if (v instanceof ViewVideoActivity) { // the surface appears (Robolectric's never reports it)
			ShadowSurfaceView.FakeSurfaceHolder h = ((ShadowSurfaceView) Shadow.extract(v.findViewById(R.id.videoview))).getFakeSurfaceHolder();
			// The callbacks are copied into a new list before being called, so a callback that
			// changes the holder's list cannot disturb this loop.
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(h.getCallbacks())) c.surfaceCreated(h);
			Screen.idle();
		}
		Screen.idle();
		click(v, R.id.menu_copy);
		return Screen.next(v, CopySelectionActivity.class);
	}

	/** The destination (img_left / img_right), OK, then our folder there. */
	static CopyDestinationActivity destination(CopySelectionActivity sel, int side) throws Exception {
		// The side is clicked without settling; the OK click just after settles both.
		sel.findViewById(side).performClick();
		click(sel, R.id.copy_ok);
		CopyDestinationActivity dest = Screen.next(sel, CopyDestinationActivity.class);
		// setUp creates "copied" on every storage, so this name is present whichever storage the
		// destination is.
		tap(dest, "copied");
		return dest;
	}

	/** "..." goes up to the storage's root, then back into our folder. */
	static void upAndBack(CopyDestinationActivity dest, String root, String folder) throws Exception {
		// Example: for the card, "..." must list both "copied" and the root "PWS_card", and
		// entering "copied" again must show "..." and "PWS_card/copied".
		tap(dest, "...");
		assertTrue(Screen.texts(dest).toString(), Screen.texts(dest).containsAll(List.of("copied", root)));
		tap(dest, "copied");
		assertTrue(Screen.texts(dest).toString(), Screen.texts(dest).containsAll(List.of("...", folder)));
	}

	/**
	 * Returns every text on the screen after OK, so callers look for "Done." or for an error
	 * message.
	 */
	static List<String> paste(CopyDestinationActivity dest) throws Exception {
		click(dest, R.id.copy_ok);
		return Screen.texts(dest);
	}

	/** Copy, then Cancel while the file's percentage runs: the screen closes, cancelled. */
	static void copyAndCancel(CopyDestinationActivity dest) throws Exception {
		// No settle after OK, so the copy is still running when the loop below starts.
		dest.findViewById(R.id.copy_ok).performClick();
		ProgressBar bar = ReflectionHelpers.getField(dest, "progressPercent");
		// Runs the main looper every 5 ms, for at most 20 s, until the percentage bar leaves 0, so
		// Cancel lands while the file is in progress.
		for (long end = System.currentTimeMillis() + 20000; bar.getProgress() == 0 && System.currentTimeMillis() < end; Thread.sleep(5))
			shadowOf(Looper.getMainLooper()).idle();
		// Below 100 shows the file was not finished when Cancel is pressed.
		assertTrue(bar.getProgress() < 100);
		((Dialog) ReflectionHelpers.getField(dest, "myProgress")).findViewById(R.id.cancel_copy).performClick();
		// A wall-clock wait, since the copy progresses outside the main looper (the loop above had
		// to sleep for it too).
		Thread.sleep(2000);
		Screen.settle();
		assertTrue(dest.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dest).getResultCode());
	}

	@Test
	public void uploadPhoneToCard() throws Exception {
		// Tab 2 is the phone; a.txt and the folder dir are ticked and sent to the card.
		CopyDestinationActivity dest = destination(select(2, "a.txt", "dir"), R.id.img_right);
		upAndBack(dest, "PWS_card", "PWS_card/copied");
		assertTrue(paste(dest).contains("Done."));
		assertEquals("100%", ((TextView) ReflectionHelpers.getField(dest, "txtPercent")).getText().toString());
		assertEquals(3000, new File(card, "a.txt").length());
		assertTrue(new File(card, "dir/b.txt").isFile());
		// Closing the result dialog finishes the screen with RESULT_OK, unlike copyAndCancel's
		// RESULT_CANCELED.
		tap(dest, "OK");
		assertEquals(Activity.RESULT_OK, shadowOf(dest).getResultCode());
	}

	/** FileRequestEntity writes 4 KB at a time: a 12 KB file shows each third once, not each byte twice. */
	@Test
	public void uploadCountsEachByteOnce() throws Exception {
		// 12288 is 3 × 4096: after each 4 KB write the percentage is 4096/12288 → 33%, 8192/12288
		// → 66% (truncated), then 100%. Counting each byte twice would reach 66% after the first
		// write.
		write(new File(phone, "q.bin"), 12288);
		CopyDestinationActivity dest = destination(select(2, "q.bin"), R.id.img_right);
		dest.findViewById(R.id.copy_ok).performClick();
		List<String> shown = new ArrayList<String>();
		((TextView) ReflectionHelpers.getField(dest, "txtPercent")).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { shown.add(s.toString()); }
		});
		Screen.settle();
		assertTrue(Screen.texts(dest).contains("Done."));
		assertEquals(List.of("0%", "33%", "66%", "100%"), shown);
		assertEquals(12288, new File(card, "q.bin").length());
	}

	/** The card goes while the destination opens: it says so, and so does OK, instead of closing the app. */
	@Test
	public void cardGoneWhenTheDestinationOpens() throws Exception {
		CopySelectionActivity sel = select(2, "a.txt");
		sel.findViewById(R.id.img_right).performClick();
		click(sel, R.id.copy_ok);
		// The card goes after OK but before the destination screen is built, so its very first
		// listing fails.
		Screen.setDevice("card", "absent");
		CopyDestinationActivity dest = Screen.next(sel, CopyDestinationActivity.class);
		assertTrue(Screen.texts(dest).contains("Cannot communicate with the device."));
		tap(dest, "OK");
		assertTrue(paste(dest).contains("Cannot communicate with the device."));
		tap(dest, "OK");
		assertFalse(new File(card, "a.txt").exists());
	}

	/** A phone folder that is gone when tapped opens empty, and "..." leads back. */
	@Test
	public void phoneFolderGoneWhenOpened() throws Exception {
		// Tab 0 is the card as source; the phone is the destination, and its "dir" is removed
		// after the list showing it was loaded.
		CopyDestinationActivity dest = destination(select(0, "c.txt"), R.id.img_right);
		Utilities.deleteInternalFile(new File(phone, "dir").getPath());
		tap(dest, "dir");
		// The folder's loading dialog must not be left showing when the listing fails.
		assertFalse(((Dialog) ReflectionHelpers.getField(dest, "waiting")).isShowing());
		tap(dest, "...");
		assertTrue(Screen.texts(dest).toString(), Screen.texts(dest).contains("a.txt"));
	}

	@Test
	public void downloadCardToPhone() throws Exception {
		CopyDestinationActivity dest = destination(select(0, "c.txt", "sub"), R.id.img_right);
		// The phone's root is labelled "Smartphone" and our folder appears as Utilities.SDDIR +
		// "/copied".
		upAndBack(dest, "Smartphone", Utilities.SDDIR + "/copied");
		assertTrue(paste(dest).contains("Done."));
		assertEquals(2000, new File(phone, "c.txt").length());
		assertTrue(new File(phone, "sub/d.txt").isFile());
	}

	@Test
	public void copyUsbToCardDeletingTheOriginals() throws Exception {
		write(new File(usb, "u.txt"), 10);
		write(new File(usb, "uu/e.txt"), 10);
		CopySelectionActivity sel = select(1, "u.txt", "uu");
		sel.findViewById(R.id.del_source).performClick();
		assertTrue(paste(destination(sel, R.id.img_left)).contains("Done."));
		assertTrue(new File(card, "u.txt").isFile() && new File(card, "uu/e.txt").isFile());
		assertEquals(0, usb.list().length);
	}

	@Test
	public void viewersCopy() throws Exception {
		// Every media source reports a 10000 ms duration and no preparation delay, so the players
		// can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// A real picture is copied in so the photo viewer has an image it can decode. The three
		// rounds cover photo from USB, audio from phone and video from card.
		Files.copy(new File(Screen.deviceData(), "SD/sunset.jpg").toPath(), new File(usb, "p.jpg").toPath());
		paste(destination(fromViewer(1, "p.jpg", ViewPhotoActivity.class), R.id.img_left));
		assertTrue(new File(card, "p.jpg").isFile());
		write(new File(phone, "m.mp3"), 100);
		paste(destination(fromViewer(2, "m.mp3", ViewPlaybackActivity.class), R.id.img_left));
		assertTrue(new File(usb, "m.mp3").isFile());
		write(new File(card, "v.mp4"), 100);
		paste(destination(fromViewer(0, "v.mp4", ViewVideoActivity.class), R.id.img_right));
		assertTrue(new File(phone, "v.mp4").isFile());
	}

	@Test
	public void uploadReadOnlyNewFolderCancelNoSpace() throws Exception {
		// 64 << 20 is 67,108,864 bytes, large enough for copyAndCancel to catch the copy mid-file.
		write(new File(phone, "big.bin"), 64 << 20);
		CopySelectionActivity sel = select(2, "big.bin");
		Screen.setDevice("card", "readonly");
		sel.findViewById(R.id.img_right).performClick();
		click(sel, R.id.copy_ok);
		assertTrue(Screen.texts(sel).contains("This storage is read-only."));
		assertNull(Screen.started(sel));
		tap(sel, "OK");
		Screen.setDevice("card", "present");
		CopyDestinationActivity dest = destination(sel, R.id.img_right);
		// Each pair is a folder name and its expected error: blank, a slash, an existing folder,
		// and "c.txt", an existing file, which also counts as taken.
		String[][] names = { { " ", "Please enter a folder name." }, { "a/b", "The name contains characters that cannot be used." },
				{ "sub", "The folder name you specified already exists." }, { "c.txt", "The folder name you specified already exists." } };
		for (String[] n : names) {
			tapItem(dest, R.id.copy_plus);
			((EditText) find(Screen.dialogs().get(0).getWindow().getDecorView(), EditText.class, 0)).setText(n[0]);
			tap(dest, "OK");
			assertTrue(n[0], Screen.texts(dest).contains(n[1]));
			tap(dest, "OK");
		}
		tapItem(dest, R.id.copy_plus);
		((EditText) find(Screen.dialogs().get(0).getWindow().getDecorView(), EditText.class, 0)).setText("new one");
		tap(dest, "OK");
		assertTrue(new File(card, "new one").isDirectory() && Screen.texts(dest).contains("new one"));
		Screen.setDevice("card", "absent");
		assertTrue(paste(dest).contains("Cannot communicate with the device."));
		tap(dest, "OK");
		Screen.setDevice("card", "present");
		copyAndCancel(dest);
		assertFalse(new File(card, "big.bin").exists());
		// A card_free of 100 is too little for big.bin, so the copy is refused and nothing is
		// written; it restarts from sel because the cancel closed dest.
		Screen.setDevice("card_free", "100");
		assertTrue(paste(destination(sel, R.id.img_right)).contains("There is not enough free space in the copy destination."));
		assertFalse(new File(card, "big.bin").exists());
	}

	@Test
	public void downloadLostConnectionCancel() throws Exception {
		write(new File(card, "big.bin"), 64 << 20);
		CopyDestinationActivity dest = destination(select(0, "big.bin"), R.id.img_right);
		Screen.setDevice("card", "absent");
		List<String> texts = paste(dest);
		assertTrue(texts.contains("The memory card has been removed."));
		assertFalse(texts.toString(), texts.contains("1 file(s) could not be copied."));
		tap(dest, "OK");
		Screen.setDevice("card", "present");
		// The cancelled retry must leave no partial big.bin on the phone.
		copyAndCancel(dest);
		assertFalse(new File(phone, "big.bin").exists());
	}
}
