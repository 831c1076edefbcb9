/*
 * Collects the phone's readable storage directories into the static paths, labels and count
 * fields, which stay empty until determineStorageOptions runs. Candidates come from the primary
 * external storage, then the SECONDARY_STORAGE variable, then the entries of /storage, and
 * addVolume drops unreadable ones and repeats.
 */
package com.draratro.pwsmanager.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The phone's storage volumes: the primary external storage first, then any other readable
 * volume named by SECONDARY_STORAGE or mounted under /storage.
 */
public class StorageOptions
{
	public static String[] paths = new String[0];
	public static String[] labels = new String[0];
	public static int count = 0;

	public static void determineStorageOptions()
	{
		ArrayList<File> found = new ArrayList<File>();
		ArrayList<String> seen = new ArrayList<String>();

		// Added first so that, when readable, it takes index 0 and the label Internal.
		addVolume(Environment.getExternalStorageDirectory(), found, seen);

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String p : secondary.split(":")) {
				if (p.length() > 0)
					addVolume(new File(p), found, seen);
			}
		}
		File[] mounted = new File("/storage").listFiles();
		if (mounted != null) {
			for (File f : mounted) {
				// "emulated" and "self" are views of the primary storage
				if (!f.getName().equals("emulated") && !f.getName().equals("self"))
					addVolume(f, found, seen);
			}
		}

		String[] newPaths = new String[found.size()];
		String[] newLabels = new String[found.size()];
		for (int i = 0; i < found.size(); i++) {
			newPaths[i] = found.get(i).getAbsolutePath();
			// With three volumes found, the labels come out as Internal, External 1, External 2.
			newLabels[i] = (i == 0) ? "Internal" : "External " + i;
		}
		// The public fields are replaced only after both new arrays are filled.
		paths = newPaths;
		labels = newLabels;
		count = newPaths.length;
		System.out.println("StorageOptions: " + count + " volume(s)");
	}

	private static void addVolume(File dir, ArrayList<File> found, ArrayList<String> seen)
	{
		if (dir == null || !dir.isDirectory() || !dir.canRead())
			return;
		String key;
		try {
			// The canonical form makes a volume reached through two paths count once; if it fails,
			// the absolute path is compared instead.
			key = dir.getCanonicalPath();
		} catch (IOException e) {
			key = dir.getAbsolutePath();
		}
		if (!seen.contains(key)) {
			seen.add(key);
			found.add(dir);
		}
	}
}
