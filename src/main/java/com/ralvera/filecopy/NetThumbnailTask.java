/*
 * Fetches the EXIF thumbnail of one remote file and hands it to an IconCallback. On the worker
 * thread it builds a file/get_exif_thumbnail request and sends it through the ApiClient to the
 * host's API URL. It caches the result softly in the DrawableCache under the file name.
 * onPostExecute then passes the drawable, which may be null, and the file name to the callback.
 */
package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import com.ralvera.als.helpers.ApiClient;

class NetThumbnailTask extends AsyncTask<String, Void, Drawable> {
    IconCallback callback;
    ApiClient client;
    String fileName;
    String host;
    final DrawableCache cache;
    String deviceUid;

    public NetThumbnailTask(DrawableCache cache, ApiClient client, IconCallback callback) {
        this.cache = cache;
        this.callback = callback;
        this.client = client;
    }

    @Override // android.os.AsyncTask
    public Drawable doInBackground(String... params) {
        return loadThumbnail(params);
    }

    /**
     * The params must be device uid, host and file name, in that order. The host replaces the (ip)
     * placeholder in the URL.
     */
    protected Drawable loadThumbnail(String... params) {
        this.deviceUid = params[0];
        this.host = params[1];
        this.fileName = params[2];
        Map requestParams = new HashMap();
        requestParams.put("command_type", "file");
        requestParams.put("sub_command_type", "get_exif_thumbnail");
        requestParams.put("name", this.fileName);
        Drawable thumbnail = null;
        try {
            thumbnail = this.client.fetchDrawable(this.deviceUid, "http://(ip)/nextdrive.api".replace("(ip)", this.host), requestParams);
            // A null result from fetchDrawable is cached too, inside the SoftReference. On an
            // IOException nothing is cached and null is returned.
            this.cache.softCache.put(this.fileName, new SoftReference(thumbnail));
            return thumbnail;
        } catch (IOException e) {
            e.printStackTrace();
            return thumbnail;
        }
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Drawable result) {
        deliverThumbnail(result);
    }

    protected void deliverThumbnail(Drawable result) {
        // fileName was written on the worker thread. AsyncTask makes those writes visible here, on
        // the UI thread.
        this.callback.onIconLoaded(result, this.fileName);
        super.onPostExecute(result);
    }
}
