/*
 * Lets the user browse a Dropbox account as one pane of a StorageFragment. onAttach binds the host
 * activity as DropboxFragmentListener, onCreate resets to rootPath and asks the host to load, and
 * firstLoad either starts linking the account or lists the current path. Listings come back
 * through LoadFolderTask, which fills the shared items list and calls refreshList. Clicking a
 * folder opens it; in the non-main pane, clicking a file sends it to an image, music, link,
 * archive, unlock or download handler. Copy and move hand entries to the listener, while delete,
 * zip, lock and unlock go to helper controllers with 2 as the first argument.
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
import com.ralvera.als.helpers.DropboxUtil;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ToastHelper;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropboxBrowserFragment extends StorageFragment {

	/**
	 * Created on the first refreshList and then reused. Later refreshes only notify it, because
	 * LoadFolderTask changes items in place.
	 */
	private DropboxListAdapter adapter = null;

	/**
	 * Stays true until a listing succeeds. Until then, firstLoad either starts auth or
	 * makes the first listing; afterwards it does nothing.
	 */
	boolean initialLoad = true;
	/**
	 * Set in onAttach, which Android runs before onCreate, so onCreate can call onRequestLoad on
	 * it.
	 */
	private DropboxFragmentListener listener;

	// set when authentication was started; the list is loaded on resume
	private boolean pendingLinkLoad = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (DropboxFragmentListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the activity named, so a host that lacks the interface fails as soon
			// as the fragment is attached.
			throw new ClassCastException(activity.toString() + " must implement DropboxFragmentListener");
		}
	}

	// first load: authenticate or list the current path ////////////////////

	protected void firstLoad() {
		if (initialLoad) {
			if (!DropboxUtil.isLinked()) {
				pendingLinkLoad = true;
				// The flag is set before auth starts so that onResume, which runs when the user
				// comes back, lists currentPath.
				DropboxUtil.startAuth(appContext);
			} else { // go list
				openPath(currentPath);
			}
		}
	}

	// Download file
	private void downloadFile(StorageClass entry) {
		new DropboxDownloadFileTask(this).execute(entry);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentPath = rootPath;
		listener.onRequestLoad();
	}

	// handle session key //////////////////////////////////

	@Override
	public void onResume() {

		// The shared API object is built here if it is absent, before finishAuth is called. The
		// pending listing runs only after finishAuth.
		if (DropboxUtil.api == null) {
			DropboxUtil.api = new DropboxAPI<AndroidAuthSession>(DropboxUtil.createApi(appContext));
		}

		DropboxUtil.finishAuth(appContext);
		if (pendingLinkLoad) {
			openPath(currentPath);
			// Cleared once the listing has started, so later resumes do not load the list again.
			pendingLinkLoad = false;
		}
		super.onResume();
	}

	// handle items /////////////////////////////////////

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final StorageClass entry = items.get(position);

		// Type 2 marks a folder, as LoadFolderTask sets it for directory entries. A folder's
		// description holds its full Dropbox path.
		if (entry.type == 2) {
			String path = entry.description;

			if (isMainPane) {
				// For request 2 in the main pane, a folder whose description matches an entry of
				// AppConstants.sourceItems is refused with a toast instead of being opened.
				if (AppConstants.sourceType == 2) {
					boolean isRoot = false;
					for (final StorageClass device : AppConstants.sourceItems) {
						if (device.description.equals(path)) {
							isRoot = true;
							break;
						}
					}

					if (isRoot) {
						ToastHelper.show(appContext, getStringSafe(R.string.error_sub_folder));
					} else {
						pushNavigation();
						openPath(path);
					}
				} else {
					pushNavigation();
					openPath(path);
				}
			} else {
				pushNavigation();
				openPath(path);
			}
		} else {
			// Files react only outside the main pane. The branches are tried in order, so a video
			// that canOpenHttp rejects falls through to the zip, lock and download checks.
			if (!isMainPane) {
				if (FileIcon.isImage(entry.id)) {
					showImages(position);
				} else if (FileIcon.isAudio(entry.id)) {
					// media player
					playMusic(position);
				} else if (FileIcon.isVideo(entry.id) && FileUtil.canOpenHttp(appContext, entry.id)) {
					openLink(position);
				} else if (FileIcon.isZip(entry.id)) {
					openArchive(position);
				} else if (FileIcon.isLockFile(entry.id)) {
					// unlock file
					List<Integer> positions = new ArrayList<Integer>();
					positions.add(position);
					showUnlockDialog(positions, true);
				} else if (FileUtil.canOpenFile(appContext, entry.id)) {
					// Any other file for which canOpenFile holds is fetched through
					// DropboxDownloadFileTask.
					downloadFile(entry);
				} else {
					ToastHelper.show(appContext, getStringSafe(R.string.unsupported_format));
				}
			}
		}

		super.onListItemClick(l, v, position, id);
	}

	// refresh List ///////////////////////////////

	@Override
	protected void refreshList() {

		descriptionView.setText(currentPath);
		if (adapter != null) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			adapter = new DropboxListAdapter(this, appContext, items);
			setListAdapter(adapter);
		}
	}

	// go back: finish at root, else reload or pop the previous path ////////////////////

	@Override
	protected void reloadStorage() {
		// At rootPath, going back closes the activity. Otherwise the path of the top navStack
		// entry is checked against pendingItems. If the path is listed there, it is removed from
		// pendingItems, listed again, and the entry is dropped. If not, popNavigation restores the
		// previous path.
		if (currentPath.equals(rootPath)) {
			getActivity().finish();
		} else {
			String reload = ((NavigationEntry) navStack.get(navStack.size() - 1)).path;
			if (pendingItems.indexOf(reload) != -1) {
				pendingItems.remove(pendingItems.indexOf(reload));
				openPath(reload);
				navStack.remove(navStack.size() - 1);
			} else {
				popNavigation();
			}
		}
	}

	// open path //////////////////////////////////////

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void openPath(String path) {
		// From Honeycomb on, AsyncTask runs tasks one after another by default. The thread pool
		// executor lets a folder load run alongside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new LoadFolderTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		else
			new LoadFolderTask(this).execute(path);
	}

	// create folder //////////////////////////////////

	@Override
	protected void createFolder(String name) {
		if (name.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_new_folder), getStringSafe(R.string.failed_to_create_folder));
		} else {
			// The new folder sits inside currentPath, e.g. "/Photos" and "New" give "/Photos/New".
			new DropboxCreateFolderTask(this).execute(currentPath + File.separator + name);
		}
	}

	// rename item ///////////////////////////

	@Override
	protected void renameItem(String from, String to) {
		if (to.equals("")) {
			showSimpleDialog(getStringSafe(R.string.error_rename), getStringSafe(R.string.failed_to_rename));
		} else {
			// Both names are resolved against currentPath, so the rename stays within the current
			// folder.
			new DropboxRenameTask(this).execute(currentPath + File.separator + from, currentPath + File.separator + to);
		}
	}

	// delete items ///////////////////////////////////

	@Override
	protected void deleteItems(List checkedItems) {
		// Positions go highest first, e.g. [1, 4, 2] becomes [4, 2, 1], before deleteWatchDog gets
		// them.
		Collections.sort(checkedItems, Collections.reverseOrder());
		deleteWatchDog.startDelete(appContext, 2, this,
				checkedItems);
	}

	// copy items ///////////////////////////////////// 

	@Override
	protected void copyItemsTo(List checkedItems) {
		List<StorageClass> list = new ArrayList<StorageClass>();
		// The checked list holds positions into items. They are turned into entries before going
		// to the listener with request 1.
		for (int position : (List<Integer>) checkedItems) {
			list.add(items.get(position));
		}
		listener.onOperation(1, currentPath, list);
	}

	@Override
	protected void startMoveTo(
			StorageFragment destination) {
		pendingOperation = 2;
		moveMachine.startMove(this, destination);
	}

	// move items //////////////////////////////////

	@Override
	protected void moveItemsTo(List checkedItems) {
		List<StorageClass> list = new ArrayList<StorageClass>();
		// Same conversion as copyItemsTo, but the entries are passed with request 2.
		for (int position : (List<Integer>) checkedItems) {
			list.add(items.get(position));
		}
		listener.onOperation(2, currentPath, list);
	}

	@Override
	protected void startCopyTo(
			StorageFragment destination) {
		pendingOperation = 1;
		copyMachine.startCopy(this, destination);
	}

	// show the images of this folder, starting at the clicked one /////////////////////////

	protected void showImages(int position) {
		final ArrayList imageLists = new ArrayList();
		final ArrayList<ImageItem> images = new ArrayList<ImageItem>();
		int startPosition = 0;
		// Only image entries are collected, and startPosition becomes the clicked image's index
		// among them. For items [folder, a.jpg, b.txt, c.jpg] and position 3, images is [a.jpg,
		// c.jpg] and startPosition is 1.
		for (final StorageClass entry : items) {
			if (FileIcon.isImage(entry.id)) {
				ImageItem image = new ImageItem();
				image.name = entry.id;
				image.path = entry.description;
				image.size = entry.displayName;
				image.isLocal = false;
				// Each image gets a cache path in the external cache directory, under its file
				// name.
				image.cachePath = new File(appContext.getExternalCacheDir(), FileUtil.getFileName(image.path)).getAbsolutePath();
				images.add(image);

				if (items.get(position).description
						.equals(entry.description)) {
					startPosition = images.size() - 1;
				}
			}
		}

		final Intent intent = new Intent(appContext, ImageDetailActivity.class);
		final Bundle bundle = new Bundle();
		bundle.putInt("type", 2);
		// The image list is wrapped in an outer list that goes under "images", alongside type 2
		// and the start index.
		imageLists.add(images);
		bundle.putParcelableArrayList("images",
				imageLists);
		bundle.putInt("startIndex", startPosition);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void playMusic(int position) {
		new PlayMusicTask(this).execute(position);
	}

	protected void openLink(int position) {
		new OpenLinkTask(this).execute(position);
	}

	// unlock items

	@Override
	protected void unlockItems(List checkedItems, String password,
			boolean isOpen) {
		pendingOperation = 4;
		unlockController.startTask(2, this,
				checkedItems, password, isOpen);
	}

	/**
	 * Does nothing here; listing starts from firstLoad or onResume instead.
	 */
	@Override
	protected void loadRoot() {
	}

	@Override
	protected void zipItems(List checkedItems) {
		zipLauncher.startTask(2, this, checkedItems);
	}

	protected void openArchive(int position) {
		unzipManager.startTask(2, this, position);
	}

	// lock items

	@Override
	protected void lockItems(List checkedItems, String password) {
		pendingOperation = 3;
		lockLauncher.startTask(2, this, checkedItems, password);
	}
}
