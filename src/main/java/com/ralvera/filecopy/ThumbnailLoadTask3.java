package com.ralvera.filecopy;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import com.ralvera.als.helpers.ApiClient;

class ThumbnailLoadTask3 extends AsyncTask<String, Void, Drawable> {
    IconCallback callback;
    ApiClient client;
    String fileName;
    String host;
    final DrawableCache activity;
    String requestPath;

    public ThumbnailLoadTask3(DrawableCache a, ApiClient c, IconCallback cb) {
        this.activity = a;
        this.callback = cb;
        this.client = c;
    }

    @Override // android.os.AsyncTask
    public Drawable doInBackground(String... params) {
        return loadThumbnail(params);
    }

    protected Drawable loadThumbnail(String... params) {
        this.requestPath = params[0];
        this.host = params[1];
        this.fileName = params[2];
        Map requestParams = new HashMap();
        requestParams.put("command_type", "file");
        requestParams.put("sub_command_type", "get_exif_thumbnail");
        requestParams.put("name", this.fileName);
        Drawable d = null;
        try {
            d = this.client.fetchDrawable(this.requestPath, "http://(ip)/nextdrive.api".replace("(ip)", this.host), requestParams);
            this.activity.softCache.put(this.fileName, new SoftReference(d));
            return d;
        } catch (IOException e) {
            e.printStackTrace();
            return d;
        }
    }

    @Override // android.os.AsyncTask
    protected void onPostExecute(Drawable result) {
        deliverThumbnail(result);
    }

    protected void deliverThumbnail(Drawable result) {
        this.callback.onIconLoaded(result, this.fileName);
        super.onPostExecute(result);
    }
}
