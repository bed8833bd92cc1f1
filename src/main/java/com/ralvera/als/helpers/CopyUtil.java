/*
 * Builds the flat list of items for copying a drive folder. collectItems lists each folder through
 * NextDriveFileListing, turns every FileEntry into a StorageClass and recurses. getParentPath
 * trims a drive path to its folder.
 */
package com.ralvera.als.helpers;

import android.content.Context;

import com.ralvera.als.xml.FileEntry;
import com.ralvera.filecopy.NextDriveFileListing;
import com.ralvera.filecopy.R;
import com.ralvera.filecopy.StorageClass;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Walks a folder of a NextDrive drive, as FileUtil.countSize walks one of the phone.
 */
public class CopyUtil {

	/**
	 * Adds the item, then each child followed by its own descendants (pre-order), and answers the
	 * bytes of all files. A folder's description ends with "/", as the drive's listing gives it.
	 */
	public static long collectItems(ApiClient client, String uid, String ip, Context context, StorageClass item, List items)
			throws ApiException, IOException, XmlPullParserException {
		items.add(item);
		// Only type 2 is a folder. For any other item, displayName holds its byte count, which is
		// returned as that item's size.
		if (item.type != 2)
			return item.displayName;
		long size = 0;
		for (Object entry : new NextDriveFileListing().listFiles(client, uid, ip, item.description)) {
			FileEntry file = (FileEntry) entry;
			StorageClass child = new StorageClass();
			if (file.directory) {
				child.type = 2;
				child.icon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
				// The trailing slash lets grandchildren be named by plain appending: "/a/" plus
				// "b" gives "/a/b/".
				child.description = item.description + file.name + "/";
			} else {
				child.type = 3;
				child.icon = context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(file.name)));
				child.displayName = Long.parseLong(file.size);
				child.description = item.description + file.name;
			}
			// The listing gives seconds, while created holds milliseconds; for example, 1500000000
			// becomes 1500000000000.
			child.created = Long.parseLong(file.date) * 1000L;
			child.id = file.name;
			child.path = file.url;
			// A folder adds the total of its whole subtree. A size or date that is not a number
			// throws NumberFormatException out of the walk.
			size += collectItems(client, uid, ip, context, child, items);
		}
		return size;
	}

	/**
	 * The folder holding a drive path, with its "/": "/a/b/" and "/a/b" both give "/a/".
	 */
	public static String getParentPath(String path) {
		String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		// A top-level path such as "/a" gives "/", because lastIndexOf finds index 0.
		return trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
	}
}
