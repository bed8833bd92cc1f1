/*
 * Maps lowercase file extensions to drawable resource ids and classifies file names by extension
 * or MIME type. A static initializer fills iconMap once through putIcon, and getIcon falls back to
 * the "unknow" entry. The is* checks rely on FileUtil.getExtension, which lowercases the name and
 * takes the text after the last dot.
 */
package com.ralvera.als.helpers;

import com.ralvera.filecopy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FileIcon {
    /**
     * Raw map from extension String to Integer resource id; keys must be lowercase to match what
     * getExtension returns.
     */
    private static final Map iconMap = new HashMap();

    static {
        putIcon("unknow", R.drawable.unknow);
        putIcon("3gp", R.drawable.threegp);
        putIcon("acc", R.drawable.acc);
        putIcon("aif", R.drawable.aif);
        putIcon("aiff", R.drawable.aiff);
        putIcon("avi", R.drawable.avi);
        putIcon("bmp", R.drawable.bmp);
        putIcon("caf", R.drawable.caf);
        putIcon("cur", R.drawable.cur);
        putIcon("doc", R.drawable.doc);
        putIcon("docx", R.drawable.docx);
        putIcon("flv", R.drawable.flv);
        putIcon("gif", R.drawable.gif);
        putIcon("html", R.drawable.html);
        putIcon("ico", R.drawable.ico);
        putIcon("jpg", R.drawable.jpg);
        putIcon("key", R.drawable.key);
        // Names ending in "_lf" are matched here and by isLockFile.
        putIcon("_lf", R.drawable.lock);
        putIcon("m4a", R.drawable.m4a);
        putIcon("m4v", R.drawable.m4v);
        putIcon("mkv", R.drawable.mkv);
        putIcon("mov", R.drawable.mov);
        putIcon("mp3", R.drawable.mp3);
        putIcon("mp4", R.drawable.mp4);
        putIcon("mpg", R.drawable.mpg);
        putIcon("mpv", R.drawable.mpv);
        putIcon("numbers", R.drawable.numbers);
        putIcon("pages", R.drawable.pages);
        putIcon("pdf", R.drawable.pdf);
        putIcon("png", R.drawable.png);
        putIcon("ppt", R.drawable.ppt);
        putIcon("pptx", R.drawable.pptx);
        putIcon("rm", R.drawable.rm);
        putIcon("rmvb", R.drawable.rmvb);
        putIcon("rtf", R.drawable.rtf);
        putIcon("rtfd", R.drawable.rtfd);
        putIcon("tft", R.drawable.tft);
        putIcon("tif", R.drawable.tif);
        putIcon("tiff", R.drawable.tiff);
        putIcon("ts", R.drawable.ts);
        putIcon("txt", R.drawable.txt);
        putIcon("vcf", R.drawable.vcf);
        putIcon("wav", R.drawable.wav);
        putIcon("wmv", R.drawable.wmv);
        putIcon("xbm", R.drawable.xbm);
        putIcon("xls", R.drawable.xls);
        putIcon("xlsx", R.drawable.xlsx);
        putIcon("zip", R.drawable.zip);
    }

    /**
     * Keeps the first id registered for an extension; later puts of the same key are ignored.
     */
    private static void putIcon(String ext, Integer resid) {
        if (!iconMap.containsKey(ext)) {
            iconMap.put(ext, resid);
        }
    }

    public static Integer getIcon(String ext) {
        Integer resid = null;
        // Null and empty extensions, such as getExtension returns for "README", get the "unknow"
        // icon.
        if (ext == null || ext.isEmpty()) {
        	resid = (Integer) iconMap.get("unknow");
        	return resid;
        }

        resid = (Integer)iconMap.get(ext);
        // Unregistered extensions also fall back to "unknow", so callers get a non-null id as long
        // as that entry exists.
        if (resid == null) {
            resid = (Integer)iconMap.get("unknow");
        }
        return resid;
    }

    public static boolean isImage(String filename) {
        // Compared against the lowercased extension, so "Photo.JPG" counts; "jpeg" is accepted
        // here although iconMap has no entry for it.
        String[] exts = { "jpg", "jpeg", "png", "gif", "bmp" };
        for (String ext : exts) {
            if (FileUtil.getExtension(filename).equals(ext)) return true;
        }
        return false;
    }

    public static boolean isAudio(String filename) {
        String[] standard_exts = {"m4a", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "wav" };
        List exts = new ArrayList();
        Collections.addAll(exts, standard_exts);
        // aac and flac count as audio only when DeviceUtils.supportsExtendedAudio returns true;
        // the list is rebuilt on each call.
        if (DeviceUtils.supportsExtendedAudio()) {
            exts.add("aac");
            exts.add("flac");
        }
        for (String ext : (List<String>) exts) {
            if (FileUtil.getExtension(filename).equals(ext)) return true;
        }
        return false;
    }

    public static boolean isVideo(String filename) {
        // Unlike the other checks this goes through the MIME type, so it covers any extension
        // MimeTypeMap maps to video/ plus the rmvb, flv and mkv fallbacks in getMimeType.
        String mime = FileUtil.getMimeType(filename);
        return mime.startsWith("video/");
    }

    public static boolean isZip(String filename) {
        return FileUtil.getExtension(filename).equals("zip");
    }

    public static boolean isLockFile(String filename) {
        return FileUtil.getExtension(filename).equals("_lf");
    }
}
