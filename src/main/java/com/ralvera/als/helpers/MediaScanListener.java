/*
 * Scan callback that deletes the file it was built with, through deleteWithScan, as soon as the
 * media scanner reports completion; the scanned path and uri are ignored.
 */
package com.ralvera.als.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    private final Context context;
    private final File file;

    MediaScanListener(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        FileUtil.deleteWithScan(context, file);
    }
}
