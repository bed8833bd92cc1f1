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
    private FileListAdapter3 adapter = null;
    boolean active = true;
    private FileOperationListener listener3;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener3 = (FileOperationListener) activity;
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
            openPath(this.currentPath);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.currentPath = this.rootPath;
        listener3.onDismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        StorageClass item = (StorageClass) items.get(position);
        // type 2 is a folder
        if (item.type == 2) {
            String folder = item.description;
            if(isMainPane && (AppConstants.currentRequest == 1) && AppConstants.host.equals(passwordKey)) {
                boolean match = false;
                for(Object fd : AppConstants.deviceList) {
                    if(((StorageClass) fd).description.equals(folder)) {
                        match = true;
                        break;
                    }
                }
                if(match) {
                    ToastHelper.show(appContext,getStringSafe(R.string.error_sub_folder));
                } else {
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
                if(FileIcon.isImage(item.id)) {
                    showImages(position);
                } else if(FileIcon.isAudio(item.id)) {
                    playMusic(position);
                } else if(FileIcon.isVideo(item.id) && FileUtil.canOpenHttp(appContext, item.id)) {
                    shareLink(position);
                } else if(FileIcon.isZip(item.id)) {
                    onExtractOne(position);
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
            this.adapter = new FileListAdapter3(this, this.appContext, this.items);
            setListAdapter(this.adapter);
        }
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#reloadStorage()
     */
    @Override
    protected void reloadStorage() {
        if(currentPath.equals(rootPath)) {
            getActivity().finish();
        } else {
            String currentPath1 = ((NavigationEntry) navStack.get(navStack.size() - 1)).path;
            if(moveItems.indexOf(currentPath1) != -1) {
                moveItems.remove(moveItems.indexOf(currentPath1));
                openPath(currentPath1);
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
        if(this.passwordKey == null || this.displayName == null)
            return;
        // Create our background (async) task for making the request
        if(Build.VERSION.SDK_INT >= 11) {
            new FileListLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        } else {
            new FileListLoader(this).execute(path);
        }
    }

    /**
     * @param sc - file to download
     */
    private void downloadFile(StorageClass sc) {
        if(networkClient.isWifiConnected(this.appContext)) {
            new DownloadFileTask2(this).execute(sc);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    @Override
    protected void createFolder(String folderName) {
        if(folderName.equals("")) {
            showSimpleDialog(getStringSafe(R.string.error_new_folder), getStringSafe(R.string.failed_to_create_folder));
        } else if(networkClient.isWifiConnected(this.appContext)) {
            new FolderCreateTask(this).execute(this.currentPath + folderName);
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
            new RenameTask2(this).execute(this.currentPath + currentName, this.currentPath + newName);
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
        Collections.sort(toRemove, Collections.reverseOrder());
        if(networkClient.isWifiConnected(this.appContext)) {
            sourceAdapter.startDelete(this.appContext, 1, this, toRemove);
        } else {
            ToastHelper.show(this.appContext, getStringSafe(R.string.no_wifi));
        }
    }

    @Override
    protected void copyItemsTo(List toCopy) {
        List<StorageClass> tCopy = new ArrayList<StorageClass>();
        for(int s : (List<Integer>) toCopy) {
            tCopy.add((StorageClass) items.get(s));
        }
        listener3.onResult(1, this.passwordKey, this.displayName, this.currentPath, tCopy);
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#loadRoot()
     */
    @Override
    protected void loadRoot() {
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#setParentFragment(com.ralvera.filecopy.StorageFragment)
     */
    @Override
    protected void setParentFragment(StorageFragment sf) {
        storageType = 1;
        localStorageOps.startCopy(this, sf);
    }

    /**
     * 将选中的文件交给监听器移动
     * @param toMove - 要移动的文件索引列表
     * @see com.ralvera.filecopy.StorageFragment#moveItemsTo(java.util.List)
     */
    @Override
    protected void moveItemsTo(List toMove) {
        List<StorageClass> tCopy = new ArrayList<StorageClass>();
        for(int s : (List<Integer>) toMove) {
            tCopy.add((StorageClass) items.get(s));
        }
        listener3.onResult(2, this.passwordKey, this.displayName, this.currentPath, tCopy);
    }

    @Override
    protected void setChildFragment(StorageFragment sf) {
        storageType = 2;
        sdCardOps.startMove(this, sf);
    }

    /**
     * @see com.ralvera.filecopy.StorageFragment#zipItems(java.util.List)
     */
    @Override
    protected void zipItems(List toZip) {
        usbOps.startTask(1, this, toZip);
    }

    protected void onExtractOne(int which) {
        ftpOps.startTask(1, this, which);
    }

    protected void showImages(int selected) {
        ArrayList<ImageItem> mImageUrls = new ArrayList<ImageItem>();
        int index = 0;
        for(StorageClass sc : (List<StorageClass>) items) {
            if(FileIcon.isImage(sc.id)) {
                ImageItem ii = new ImageItem();
                ii.name = sc.id;
                String url1 = ("http://(ip)".replace("(ip)", this.displayName));
                ii.url = (url1 + sc.path);
                ii.size = sc.displayName;
                ii.isLocal = false;
                File cd = new File(appContext.getExternalCacheDir(),FileUtil.getFileName(ii.url));
                ii.cachePath = cd.getAbsolutePath();
                mImageUrls.add(ii);
                if(((StorageClass) items.get(selected)).description.equals(sc.description)) {
                    index = mImageUrls.size() - 1;
                }
            }
        }
        Intent intent = new Intent(appContext, ImageDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        ArrayList urllist1 = new ArrayList();
        urllist1.add(mImageUrls);
        bundle.putParcelableArrayList("images", urllist1);
        bundle.putInt("startIndex", index);
        bundle.putString("device_uid", passwordKey);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    protected void playMusic(int selected) {
        ArrayList<String> mSongUrls = new ArrayList<String>();
        int index = 0;
        for(StorageClass sc : (List<StorageClass>) items) {
            if(FileIcon.isAudio(sc.id)) {
                String url1 = ("http://(ip)".replace("(ip)", this.displayName));
                mSongUrls.add(url1+sc.path);
                if(((StorageClass) items.get(selected)).description.equals(sc.description)) {
                    index = mSongUrls.size() - 1;
                }
            }
        }
        // Folder name: drop the trailing character and keep the last path segment
        String path1 = this.currentPath;
        if(!path1.equals("/")) {
            String path2 = path1.substring(0, path1.length() - 1);
            path1 = path2.substring(path2.lastIndexOf('/') + 1);
        }
        MusicPlayback.setPlaylistName(path1);
        MusicPlayback.setDeviceUid(this.passwordKey);
        MusicPlayback.play(appContext,mSongUrls.toArray(new String[mSongUrls.size()]),index);
    }

    protected void shareLink(int which) {
        byte[] encodedPassword = Base64.decode(prefs.getString(this.passwordKey,""), Base64.NO_WRAP);
        String password = new String(encodedPassword);
        String str = "http://userid:(password)@(ip)".replace("(password)", Uri.encode(password)).replace("(ip)", this.displayName);
        StorageClass item = (StorageClass) items.get(which);
        str+=item.path;
        FileUtil.openUrl(this.appContext, item.id, str);
    }

    /**
     * Locks the given items with a password
     * @see com.ralvera.filecopy.StorageFragment#lockItems(java.util.List, java.lang.String)
     */
    @Override
    protected void lockItems(List lockList, String password) {
        storageType = 3;
        cloudOps.startTask(1, this, lockList, password);
    }

    /**
     * Unlocks the given items with a password
     * @see com.ralvera.filecopy.StorageFragment#unlockItems(java.util.List, java.lang.String, boolean)
     */
    @Override
    protected void unlockItems(List lockList,String password, boolean isAsync) {
        storageType = 4;
        dropboxOps.startTask(1, this, lockList, password, isAsync);
    }
}
