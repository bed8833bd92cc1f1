/*
 * Shows the folder listing of a networked device and starts the work done on its entries. Loading,
 * downloading, creating, renaming, deleting, zipping, unzipping, locking and unlocking are handed
 * to background tasks or helpers held by StorageFragment, mostly only while Wi-Fi is connected.
 * Copy and move selections become StorageClass lists and go to the host activity through
 * FileOperationListener, with operation code 1 for copy and 2 for move. Nothing loads until
 * setDeviceAddress has stored passwordKey and displayName, because openPath returns early while
 * either is null. Media entries open as http URLs built from displayName plus each entry's path.
 */
package com.ralvera.filecopy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.ralvera.als.bitmapfun.ui.ImageDetailActivity;
import com.ralvera.als.bitmapfun.ui.ImageItem;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ToastHelper;
import com.ralvera.als.musicplayer.MusicPlayback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 取得文件列表并显示
 * 实现文件的复制/移动/删除/lock/unlock
 * 文件的重命名
 * 播放文件中的音乐/视频
 * 显示文件夹和文件
 */
public class FileListFragment extends StorageFragment {
    /**
     * Created by the first refreshList and reused after that, so later refreshes only notify it of
     * changes.
     */
    private NetListAdapter adapter = null;
    /**
     * While false, setDeviceAddress ignores new device values and does not reload.
     */
    boolean active = true;
    private FileOperationListener operationListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement FileOperationListener; if it does not, attaching
            // fails with a ClassCastException.
            operationListener = (FileOperationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NextDriveFragmentListener");
        }
    }

    /**
     * Sets the device and reloads the current folder
     * @param host Device uid
     * @param name Device IP address
     */
    protected void setDeviceAddress(String host, String name) {
        if (active) {
            this.passwordKey = host;
            this.displayName = name;
            // Reloads the folder that was already open, so switching devices keeps the same path.
            openPath(this.currentPath);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each activity creation resets the location to rootPath, dropping any earlier path.
        this.currentPath = this.rootPath;
        operationListener.onDismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        StorageClass item = items.get(position);
        // type 2 is a folder
        if (item.type == 2) {
            String folder = item.description;
            // Applies in the main pane when the current source has sourceType 1 and is this same
            // device. Entering a folder that is itself one of the selected source items is refused
            // with a toast. For example, if sourceItems holds an entry whose description is
            // /Music/, tapping /Music/ shows the error instead of opening it.
            if(isMainPane && (AppConstants.sourceType == 1) && AppConstants.sourceUid.equals(passwordKey)) {
                boolean match = false;
                for(StorageClass device : AppConstants.sourceItems) {
                    if(device.description.equals(folder)) {
                        match = true;
                        break;
                    }
                }
                if(match) {
                    ToastHelper.show(appContext,getStringSafe(R.string.error_sub_folder));
                } else {
                    // The current location is pushed before opening, so reloadStorage can step
                    // back to it.
                    pushNavigation();
                    openPath(folder);
                }
            } else {
                pushNavigation();
                openPath(folder);
            }

        } else {
            // Play the file
            if(!isMainPane) {
                // Only the secondary pane opens files; in the main pane a file tap does nothing
                // beyond the base handler. The checks run in order, so a file matching several
                // types takes the first branch. Videos only open here when FileUtil reports they
                // can be opened over http.
                if(FileIcon.isImage(item.id)) {
                    showImages(position);
                } else if(FileIcon.isAudio(item.id)) {
                    playMusic(position);
                } else if(FileIcon.isVideo(item.id) && FileUtil.canOpenHttp(appContext, item.id)) {
                    openLink(position);
                } else if(FileIcon.isZip(item.id)) {
                    openArchive(position);
                } else if(FileIcon.isLockFile(item.id)) {
                    List<Integer> list = new ArrayList<Integer>();
                    list.add(position);
                    showUnlockDialog(list, true);
                } else if(FileUtil.canOpenFile(appContext,item.id)) {
                    downloadFile(item);
                } else {
                    ToastHelper.show(appContext, getStringSafe(R.string.unsupported_format));
                }
            }
        }
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#refreshList()
     */
    @Override
    protected void refreshList() {
        this.descriptionView.setText(this.currentPath);
        if(this.adapter != null) {
            this.listView.setFastScrollEnabled(false);
            this.adapter.notifyDataSetChanged();
            this.listView.setFastScrollEnabled(true);
        } else {
            this.adapter = new NetListAdapter(this, this.appContext, this.items);
            setListAdapter(this.adapter);
        }
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#reloadStorage()
     */
    @Override
    protected void reloadStorage() {
        // Acts as back navigation: at the root it finishes the activity. Otherwise it uses the
        // last navigation entry, so navStack must hold an entry whenever currentPath differs from
        // rootPath.
        if(currentPath.equals(rootPath)) {
            getActivity().finish();
        } else {
            String previousPath = ((NavigationEntry) navStack.get(navStack.size() - 1)).path;
            // If the previous path is in moveItems, it is removed from there, reopened directly
            // and its navigation entry dropped by hand. Any other path goes through popNavigation.
            if(moveItems.indexOf(previousPath) != -1) {
                moveItems.remove(moveItems.indexOf(previousPath));
                openPath(previousPath);
                navStack.remove(navStack.size() - 1);
            } else {
                popNavigation();
            }
        }
    }

    /**
     * Asynchronously load files in the current folder
     * @param path 文件夹的路径
     * @see com.ralvera.filecopy.StorageFragment#openPath(java.lang.String)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void openPath(String path) {
        // Without both device values no request can be built, so the call does nothing.
        if(this.passwordKey == null || this.displayName == null)
            return;
        // Create our background (async) task for making the request
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From Honeycomb on, execute runs tasks one at a time. The thread pool executor lets a
            // listing load alongside other running tasks.
            new FileListLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else {
            new FileListLoader(this).execute(path);
        }
    }

    /**
     * @param entry - file to download
     */
    private void downloadFile(StorageClass entry) {
        if(networkClient.isWifiConnected(this.appContext)) {
            new NetDownloadFileTask(this).execute(entry);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    @Override
    protected void createFolder(String folderName) {
        // An empty name shows an error dialog and sends no request. The new path is currentPath
        // plus the name, for example /Docs/ plus New gives /Docs/New, so currentPath is expected
        // to end with a slash.
        if(folderName.equals("")) {
            showSimpleDialog(getStringSafe(R.string.error_new_folder), getStringSafe(R.string.failed_to_create_folder));
        } else if(networkClient.isWifiConnected(this.appContext)) {
            new NetCreateFolderTask(this).execute(this.currentPath + folderName);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    /**
     * @param currentName
     * @param newName
     * @see com.ralvera.filecopy.StorageFragment#renameItem(java.lang.String, java.lang.String)
     */
    @Override
    protected void renameItem(String currentName, String newName) {
        if (newName.equals("")) {
            showSimpleDialog(getStringSafe(R.string.error_rename), getStringSafe(R.string.failed_to_rename));
        } else if(networkClient.isWifiConnected(this.appContext)) {
            new NetRenameTask(this).execute(this.currentPath + currentName, this.currentPath + newName);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    /**
     * Deletes the given items, highest index first
     * 
     * @param toRemove
     * @see com.ralvera.filecopy.StorageFragment#deleteItems(java.util.List)
     */
    @Override
    protected void deleteItems(List toRemove) {
        // Sorts the caller's list in place from the highest position down, so that removing
        // entries by position does not shift the ones still waiting.
        Collections.sort(toRemove, Collections.reverseOrder());
        if(networkClient.isWifiConnected(this.appContext)) {
            // 1 is the same source code passed to the zip, unzip, lock and unlock helpers.
            deleteWatchDog.startDelete(this.appContext, 1, this, toRemove);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    @Override
    protected void copyItemsTo(List toCopy) {
        List<StorageClass> entries = new ArrayList<StorageClass>();
        // Positions index into items, so the selection must still match the current listing when
        // this runs.
        for(int position : (List<Integer>) toCopy) {
            entries.add(items.get(position));
        }
        // Operation code 1 marks a copy, sent together with the device values and the current
        // folder.
        operationListener.onResult(1, this.passwordKey, this.displayName, this.currentPath, entries);
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#loadRoot()
     */
    @Override
    protected void loadRoot() {
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#startCopyTo(com.ralvera.filecopy.StorageFragment)
     */
    @Override
    protected void startCopyTo(StorageFragment destination) {
        // pendingOperation records which operation is running; this class sets 1 for copy, 2 for
        // move, 3 for lock and 4 for unlock.
        pendingOperation = 1;
        copyMachine.startCopy(this, destination);
    }

    /**
     * 将选中的文件交给监听器移动
     * @param toMove - 要移动的文件索引列表
     * @see com.ralvera.filecopy.StorageFragment#moveItemsTo(java.util.List)
     */
    @Override
    protected void moveItemsTo(List toMove) {
        List<StorageClass> entries = new ArrayList<StorageClass>();
        for(int position : (List<Integer>) toMove) {
            entries.add(items.get(position));
        }
        // Operation code 2 marks a move; apart from that it sends the same data as copyItemsTo.
        operationListener.onResult(2, this.passwordKey, this.displayName, this.currentPath, entries);
    }

    @Override
    protected void startMoveTo(StorageFragment destination) {
        pendingOperation = 2;
        moveMachine.startMove(this, destination);
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#zipItems(java.util.List)
     */
    @Override
    protected void zipItems(List toZip) {
        zipLauncher.startTask(1, this, toZip);
    }

    protected void openArchive(int position) {
        unzipManager.startTask(1, this, position);
    }

    protected void showImages(int selected) {
        // Builds the gallery from every image in the folder, not only the tapped one. The start
        // index is found by matching each entry's description against the tapped item. With items
        // a.jpg, b.txt and c.jpg and c.jpg tapped, images holds two entries and index is 1.
        ArrayList<ImageItem> images = new ArrayList<ImageItem>();
        int index = 0;
        for(StorageClass entry : items) {
            if(FileIcon.isImage(entry.id)) {
                ImageItem image = new ImageItem();
                image.name = entry.id;
                String baseUrl = ("http://(ip)".replace("(ip)", this.displayName));
                image.url = (baseUrl + entry.path);
                image.size = entry.displayName;
                image.isLocal = false;
                image.cachePath = new File(appContext.getExternalCacheDir(),FileUtil.getFileName(image.url)).getAbsolutePath();
                images.add(image);
                if(items.get(selected).description.equals(entry.description)) {
                    index = images.size() - 1;
                }
            }
        }
        Intent intent = new Intent(appContext, ImageDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        // The image list is wrapped in an outer list before it is stored under images.
        ArrayList imageLists = new ArrayList();
        imageLists.add(images);
        bundle.putParcelableArrayList("images", imageLists);
        bundle.putInt("startIndex", index);
        bundle.putString("device_uid", passwordKey);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    protected void playMusic(int selected) {
        // Uses the same matching as showImages, so the player starts at the tapped song within the
        // folder's audio entries only.
        ArrayList<String> songUrls = new ArrayList<String>();
        int index = 0;
        for(StorageClass entry : items) {
            if(FileIcon.isAudio(entry.id)) {
                String baseUrl = ("http://(ip)".replace("(ip)", this.displayName));
                songUrls.add(baseUrl+entry.path);
                if(items.get(selected).description.equals(entry.description)) {
                    index = songUrls.size() - 1;
                }
            }
        }
        // Folder name: drop the trailing character and keep the last path segment
        String playlistName = this.currentPath;
        // For /Music/Rock/ this gives Rock; the root / is used as it is.
        if(!playlistName.equals("/")) {
            String trimmed = playlistName.substring(0, playlistName.length() - 1);
            playlistName = trimmed.substring(trimmed.lastIndexOf('/') + 1);
        }
        MusicPlayback.setPlaylistName(playlistName);
        MusicPlayback.setDeviceUid(this.passwordKey);
        MusicPlayback.play(appContext,songUrls.toArray(new String[songUrls.size()]),index);
    }

    protected void openLink(int position) {
        // The value stored in prefs under passwordKey is Base64-decoded and URL-encoded into the
        // userinfo part of the link, so characters such as @ or : cannot break the URL.
        byte[] passwordBytes = Base64.decode(prefs.getString(this.passwordKey,""), Base64.NO_WRAP);
        String password = new String(passwordBytes);
        String url = "http://userid:(password)@(ip)".replace("(password)", Uri.encode(password)).replace("(ip)", this.displayName);
        StorageClass item = items.get(position);
        url+=item.path;
        FileUtil.openUrl(this.appContext, item.id, url);
    }

    /**
     * Locks the given items with a password
     * @see com.ralvera.filecopy.StorageFragment#lockItems(java.util.List, java.lang.String)
     */
    @Override
    protected void lockItems(List lockList, String password) {
        pendingOperation = 3;
        lockLauncher.startTask(1, this, lockList, password);
    }

    /**
     * Unlocks the given items with a password
     * @see com.ralvera.filecopy.StorageFragment#unlockItems(java.util.List, java.lang.String, boolean)
     */
    @Override
    protected void unlockItems(List lockList,String password, boolean openAfter) {
        // openAfter is passed through unchanged; when a lock file is tapped in the list, the
        // unlock request sets it to true.
        pendingOperation = 4;
        unlockController.startTask(1, this, lockList, password, openAfter);
    }
}
