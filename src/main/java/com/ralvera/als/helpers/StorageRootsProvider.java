/*
 * Collects StorageVolume entries: primary external storage, labelled with the app's phone string,
 * then the root of every other volume, derived from getExternalFilesDirs.
 */
package com.ralvera.als.helpers;

import android.content.Context;
import android.os.Environment;

import com.ralvera.filecopy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the phone's storage roots: external storage first, then every other volume that holds
 * app files (a removable card, for example).
 */
public class StorageRootsProvider {

	public static List getVolumes(Context context) {
		List volumes = new ArrayList();
		String primary = Environment.getExternalStorageDirectory().getPath();
		volumes.add(new StorageVolume(primary, context.getString(R.string.phone)));
		for (File dir : context.getExternalFilesDirs(null)) {
			// getExternalFilesDirs gives null for a volume that is unavailable at the moment, so
			// that entry is skipped.
			if (dir == null)
				continue;
			// App folders lie at <root>/Android/data/<package>/files.
			String path = dir.getPath();
			int p = path.indexOf("/Android/data/");
			// For example, /storage/ABCD-1234/Android/data/pkg/files gives /storage/ABCD-1234.
			String root = p > 0 ? path.substring(0, p) : path;
			// The primary volume's app folder yields the primary root again and is dropped as a
			// duplicate.
			if (!root.equals(primary))
				volumes.add(new StorageVolume(root, FileUtil.getFileName(root)));
		}
		return volumes;
	}
}
