/*
 * Browses the local file system in a list and hands file actions to helper objects and, for copy
 * and move, to the hosting activity. Once the activity exists, it reads the storage volumes and
 * shows either a list of volumes (RootListTask) or the external storage folder (ListFilesTask).
 * Both tasks replace the shared items list and call refreshList. Clicks on folders record
 * navigation and open the folder. Clicks on files outside the main pane open them by type.
 * pendingOperation is set to 1 to 4 before copy, move, lock and unlock start.
 */
package com.ralvera.filecopy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;
import com.ralvera.als.helpers.DeviceUtils;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.StorageRootsProvider;
import com.ralvera.als.helpers.ToastHelper;
import com.ralvera.als.musicplayer.MusicPlayback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileBrowserFragment extends StorageFragment {

	/**
	 * Created on the first refreshList and reused afterwards, since it wraps the same items list
	 * that the tasks refill.
	 */
	private LocalListAdapter adapter = null;

	/**
	 * Holds the StorageVolume objects from StorageRootsProvider. RootListTask lists them, and
	 * reloadStorage uses the count to decide what top level means.
	 */
	List roots;
	private LocalFragmentListener transferListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the non-main pane hands transfers to the activity, so only that pane requires
		// LocalFragmentListener. In the main pane transferListener stays null.
		if (!isMainPane) {
			try {
				transferListener = (LocalFragmentListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(new StringBuilder(
						activity.toString())
						.append(" must implement LocalFragmentListener")
						.toString());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With more than one volume the user first picks a volume; with one, its root list is
		// skipped and external storage opens directly.
		roots = StorageRootsProvider.getVolumes(appContext);
		if (roots.size() > 1)
			loadRoot();
		else {
			currentPath = externalStoragePath;
			openPath(currentPath);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// description holds the full path; both ListFilesTask and RootListTask set it from
		// File.getPath().
		String path = items.get(position).description;
		File file = new File(path);
		// The file may have gone since the folder was listed, so existence is checked before any
		// action.
		if (!file.exists()) {
			ToastHelper.show(appContext,
					getStringSafe(R.string.file_cannot_accessed));
		} else {
			if (file.isDirectory()) {
				// Only in the main pane while AppConstants.sourceType is 0 is the path checked
				// against the selected sourceItems.
				if (isMainPane && AppConstants.sourceType == 0) {
					// A folder that is already a selected device may not be opened as a sub folder
					Iterator iterator = AppConstants.sourceItems.iterator();
					// isDevice becomes true only on an exact path match, so a sub folder of a listed
					// device still opens.
					boolean isDevice = false;
					do {
						if (!iterator.hasNext())
							break;
						StorageClass device = (StorageClass) iterator.next();
						if (device.description.equals(path)) {
							isDevice = true;
							break;
						}
					} while (true);
					if (isDevice) {
						ToastHelper
								.show(appContext, getStringSafe(R.string.error_sub_folder));
					} else {
						// pushNavigation runs before openPath, whose task replaces currentPath
						// when it lists the new folder.
						pushNavigation();
						openPath(path);
					}
				} else {
					pushNavigation();
					openPath(path);
				}
			} else if (!isMainPane) {
				// id holds the file name, so the type checks below go by name.
				if (FileIcon.isImage(items.get(position).id))
					showImages(position);
				else if (FileIcon
						.isAudio(items.get(position).id))
					playAudio(position);
				else if (FileIcon.isZip(items.get(position).id))
					openArchive(position);
				else if (FileIcon.isLockFile(items
						.get(position).id)) {
					// The unlock dialog takes a list of positions, so the single clicked position
					// is wrapped in one.
					List lockList = new ArrayList();
					lockList.add(Integer.valueOf(position));
					showUnlockDialog(lockList, true);
				} else if (!FileUtil.openFile(appContext, file))
					ToastHelper.show(appContext,
							getStringSafe(R.string.unsupported_format));
			}
			// Reached for folders and files alike, but not when the file no longer exists.
			super.onListItemClick(l, v, position, id);
		}
	}

	@Override
	protected void refreshList() {
		descriptionView.setText(currentPath);
		// The adapter shares items with the tasks, so after they refill it a change notice is
		// enough.
		if (adapter != null) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			adapter = new LocalListAdapter(this, appContext, items);
			setListAdapter(adapter);
		}
	}

	@Override
	protected void reloadStorage() {
		// At top level the activity is finished instead of going up: several roots with no
		// currentPath, or one root with currentPath at external storage.
		if ((roots.size() > 1 && currentPath == null)
				|| (roots.size() == 1 && currentPath
						.equals(externalStoragePath))) {
			getActivity().finish();
		} else {
			// If the last navigation entry's path is in copyItems, that path is taken out of
			// copyItems and reopened, and the entry is dropped by hand. Otherwise popNavigation
			// handles going back.
			String previousPath = ((NavigationEntry) (navStack.get(navStack.size() - 1))).path;
			if (copyItems.indexOf(previousPath) != -1) {
				copyItems.remove(copyItems.indexOf(previousPath));
				openPath(previousPath);
				navStack.remove(navStack.size() - 1);
			} else
				popNavigation();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void openPath(String path) {
		// From Honeycomb on, plain execute runs tasks one at a time on a shared serial executor,
		// so the thread pool is named to list without waiting behind other tasks.
		if (DeviceUtils.isHoneycombOrLater())
			(new ListFilesTask(this)).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] { path });
		else
			(new ListFilesTask(this)).execute(new String[] { path });
	}

	@Override
	protected void createFolder(String name) {
		// An empty name gives the same dialog as a failed create. Otherwise the folder is
		// currentPath, a separator, then the name.
		if (name.equals(""))
			showSimpleDialog(getStringSafe(R.string.error_new_folder),
					getStringSafe(
							R.string.failed_to_create_folder));
		else {
			File file = new File((new StringBuilder(String.valueOf(currentPath)).append(File.separator)).append(name).toString());
			if ((new RemoteFolderCreator()).ensureDirectory(file)) {
				// The new folder is scanned so media indexes see it, then the listing is reloaded.
				FileUtil.scanDirectory(appContext, file);
				refreshPath();
			} else {
				showSimpleDialog(getStringSafe(R.string.error_new_folder),
						getStringSafe(
								R.string.failed_to_create_folder));
			}
		}
	}

	@Override
	protected void renameItem(String oldName, String newName) {
		if (newName.equals(""))
			showSimpleDialog(getStringSafe(R.string.error_rename),
					getStringSafe(R.string.failed_to_rename));
		else {
			File oldFile = new File(
					(new StringBuilder(String.valueOf(currentPath))
							.append(File.separator)).append(oldName).toString());
			File newFile = new File(
					(new StringBuilder(String.valueOf(currentPath))
							.append(File.separator)).append(newName).toString());
			// Both old and new paths are scanned, so the old entry is dropped from indexes and the
			// new one added.
			if ((new FileOperations()).renameLocalFile(oldFile, newFile)) {
				FileUtil.scanFile(appContext, oldFile);
				FileUtil.scanFile(appContext, newFile);
				refreshPath();
			} else
				showSimpleDialog(getStringSafe(R.string.error_rename),
						getStringSafe(R.string.failed_to_rename));
		}
	}

	@Override
	protected void deleteItems(List positions) {
		// Sorts the caller's list in place, highest position first, before handing it to
		// deleteWatchDog with mode 0.
		Collections.sort(positions, Collections.reverseOrder());
		deleteWatchDog.startDelete(appContext, 0, this, positions);
	}

	@Override
	protected void copyItemsTo(List positions) {
		// Positions become their StorageClass items before being handed on. Type 1 is sent here
		// and 2 by moveItemsTo. transferListener is only set outside the main pane.
		List list = new ArrayList();
		Integer position;
		// The loop body reads each position and the update clause adds its item, so order is kept:
		// positions [3, 0] give [items[3], items[0]].
		for (Iterator iterator = positions.iterator(); iterator.hasNext(); list
				.add(items.get(position.intValue())))
			position = (Integer) iterator.next();
		// currentPath is passed as the source folder of the selected items.
		transferListener
				.onTransferRequested(1, currentPath, list);
	}

	@Override
	protected void startCopyTo(StorageFragment destination) {
		// Codes used for pendingOperation here: 1 copy, 2 move, 3 lock, 4 unlock.
		pendingOperation = 1;
		copyMachine.startCopy(this, destination);
	}

	@Override
	protected void moveItemsTo(List positions) {
		// Same conversion as copyItemsTo, sent with action 2.
		List list = new ArrayList();
		Integer position;
		for (Iterator iterator = positions.iterator(); iterator.hasNext(); list
				.add(items.get(position.intValue())))
			position = (Integer) iterator.next();
		transferListener.onTransferRequested(2, currentPath, list);
	}

	@Override
	protected void startMoveTo(StorageFragment destination) {
		pendingOperation = 2;
		moveMachine.startMove(this, destination);
	}

	// Opens the image viewer on the images of the current folder, starting at the clicked one
	protected void showImages(int position) {
		ArrayList images = new ArrayList();
		int startIndex = 0;
		StorageClass entry;
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			entry = (StorageClass) iterator.next();
			if (FileIcon.isImage(entry.id)) {
				ImageItem image = new ImageItem();
				image.name = entry.id;
				image.path = entry.description;
				// displayName holds the byte length that ListFilesTask stores for files.
				image.size = entry.displayName;
				image.isLocal = true;
				image.cachePath = entry.description;
				images.add(image);
				// startIndex is the clicked image's index among images only. For example, if the
				// clicked item is the third image in the list, it is 2 whatever its list position.
				if (items.get(position).description
						.equals(entry.description))
					startIndex = images.size() - 1;
			}
		}

		Intent intent = new Intent(appContext, ImageDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		// The image list is wrapped as the only element of an outer list, and that outer list is
		// stored under "images".
		ArrayList imageLists = new ArrayList();
		imageLists.add(images);
		bundle.putParcelableArrayList("images", imageLists);
		bundle.putInt("startIndex", startIndex);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void playAudio(int position) {
		ArrayList paths = new ArrayList();
		int index = 0;
		StorageClass entry;
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			entry = (StorageClass) iterator.next();
			if (FileIcon.isAudio(entry.id)) {
				// index counts audio files only, as startIndex does in showImages: the second
				// audio file in the folder gives 1.
				paths.add(entry.description);
				if (items.get(position).description
						.equals(entry.description))
					index = paths.size() - 1;
			}
		}

		String path = currentPath;
		String playlistName;
		// The playlist is named after the last path segment, so "/sdcard/Music" gives "Music",
		// while the root "/" keeps "/".
		if (!path.equals("/"))
			playlistName = path.substring(1 + path.lastIndexOf('/'));
		else
			playlistName = path;
		MusicPlayback.setPlaylistName(playlistName);
		MusicPlayback.setDeviceUid(null);
		MusicPlayback.play(appContext, (String[]) paths.toArray(new String[paths
				.size()]), index);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void loadRoot() {
		// Picks its executor the same way as openPath.
		if (DeviceUtils.isHoneycombOrLater())
			(new RootListTask(this)).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		else
			(new RootListTask(this)).execute(new Void[] {});
	}

	@Override
	protected void zipItems(List positions) {
		// Mode 0 is passed here as in deleteItems, openArchive, lockItems and unlockItems.
		zipLauncher.startTask(0,
				this, positions);
	}

	protected void openArchive(int position) {
		unzipManager.startTask(0,
				this, position);
	}

	@Override
	protected void lockItems(List positions, String password) {
		pendingOperation = 3;
		lockLauncher.startTask(0, this,
				positions, password);
	}

	@Override
	protected void unlockItems(List positions, String password, boolean openAfter) {
		pendingOperation = 4;
		unlockController.startTask(0, this, positions,
				password, openAfter);
	}
}
