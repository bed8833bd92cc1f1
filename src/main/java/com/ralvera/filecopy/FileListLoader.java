/*
 * Background task that lists one remote directory through NextDriveFileListing and fills the
 * fragment's list. onPreExecute shows the scanning layout, doInBackground converts each entry into
 * a sorted StorageClass list, and onPostExecute hides the layout, replaces browser.items and
 * refreshes the view. A null result marks failure, and the hasError flag, set only on
 * ApiException, decides between the Wi-Fi password dialog and a no-Wi-Fi toast. The first
 * successful load while browser.active is set also starts Optiga authentication.
 */
package com.ralvera.filecopy;

import android.os.AsyncTask;
import android.view.View;

import com.ralvera.als.helpers.ApiException;
import com.ralvera.als.helpers.FileIcon;
import com.ralvera.als.helpers.FileUtil;
import com.ralvera.als.helpers.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads the listing of a remote directory in the background.
 */
class FileListLoader extends AsyncTask {
    final FileListFragment browser;
    /**
     * Written on the background thread by loadFiles and read in showFiles after loadFiles returns.
     */
    private boolean hasError;

    FileListLoader(FileListFragment fragment) {
        super();
        browser = fragment;
    }

    @Override
    protected void onPreExecute() {
        browser.scanningLayout.setVisibility(View.VISIBLE);
    }

    protected List loadFiles(Object params[]) {
        try {
            // currentPath is updated before the request, so it changes even if the listing fails.
            browser.currentPath = (String)params[0];
            List entries = new NextDriveFileListing().listFiles(browser.networkClient, browser.passwordKey, browser.displayName, (String)params[0]);
            ArrayList result = new ArrayList();
            Iterator iter = entries.iterator();
            com.ralvera.als.xml.FileEntry entry;

            while(iter.hasNext()) {
                entry = (com.ralvera.als.xml.FileEntry)iter.next();
                StorageClass item = new StorageClass();

                if(entry.directory) {
                    item.type = 2;
                    item.icon = browser.getDrawableSafe(R.drawable.ic_launcher_folder);
                    // The stored path joins currentPath, the name and a separator, so currentPath
                    // "/docs/" and folder "a" give "/docs/a/".
                    item.description = (new StringBuilder(String.valueOf(browser.currentPath))).append(entry.name).append(File.separator).toString();
                } else {
                    item.type = 3;
                    item.icon = browser.getDrawableSafe(FileIcon.getIcon(FileUtil.getExtension(entry.name)).intValue());
                    item.displayName = Long.parseLong(entry.size);
                    // Files get no trailing separator, so "/docs/" and "b.txt" give "/docs/b.txt".
                    item.description = (new StringBuilder(String.valueOf(browser.currentPath))).append(entry.name).toString();
                }
                // entry.date is read as seconds and scaled to milliseconds, so "1500" becomes
                // 1500000.
                item.created = Long.parseLong(entry.date) * 1000L;
                item.id = entry.name;
                item.path = entry.url;
                result.add(item);
            }
            // Sorting on the background thread hands the UI a list already in comparator order.
            Collections.sort(result, browser.comparator);
            return result;

        } catch(XmlPullParserException e) {
            e.printStackTrace();
        } catch(IOException eio) {
            eio.printStackTrace();
        } catch(ApiException eapi) {
            hasError = true;
            eapi.printStackTrace();
        }

        // Every caught exception ends here with null, which is the failure signal that showFiles
        // checks.
        return null;
    }

    @Override
    protected Object doInBackground(Object params[]) {
        return loadFiles(params);
    }

    protected void showFiles(List files)
    {
        browser.scanningLayout.setVisibility(View.GONE);
        // Items are cleared on failure too, so a failed load leaves an empty list after
        // refreshList.
        browser.items.clear();
        if(files == null) {
            if(hasError)
                browser.showWifiPasswordDialog();
            else
            if(!browser.networkClient.isWifiConnected(browser.appContext))
                ToastHelper.show(browser.appContext, browser.getStringSafe(R.string.no_wifi));
        } else {
            browser.items.addAll(files);
            if(browser.active) {
                // The flag is reset before authentication starts, so authentication runs only once
                // each time the flag is set.
                browser.active = false;
                (new Optiga(browser.appContext, browser.networkClient, browser.passwordKey, browser.displayName)).startAuthentication();
            }
        }
        browser.refreshList();
    }

    @Override
    protected void onPostExecute(Object result) {
        showFiles((List)result);
    }
}
