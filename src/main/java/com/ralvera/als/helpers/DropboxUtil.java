/*
 * Links the app to Dropbox and keeps its token in the private "dropbox" preferences: createApi
 * builds a session and restores any saved token, finishAuth saves the token after login, and
 * unlink wipes it. Every method that reads the static api field needs that field assigned first.
 * totalSize walks a remote folder tree into StorageClass items, and parentPath trims a remote
 * path.
 */
package com.ralvera.als.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvera.filecopy.R;
import com.ralvera.filecopy.StorageClass;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.List;

public class DropboxUtil {
	/**
	 * Shared session wrapper read by isLinked, startAuth, finishAuth, unlink and totalSize.
	 */
	public static DropboxAPI<AndroidAuthSession> api;

	public static AndroidAuthSession createApi(Context context) {
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		loadKeys(context, session);
		return session;
	}

	public static boolean isLinked() {
		return api.getSession().isLinked();
	}

	private static void loadKeys(Context context, AndroidAuthSession session) {
		SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
		String key = prefs.getString("ACCESS_KEY", null);
		String secret = prefs.getString("ACCESS_SECRET", null);

		// Missing or empty values leave the session unauthenticated; both must be non-empty to be
		// applied.
		if (key != null && secret != null
				&& key.length() != 0 && secret.length() != 0) {
			if (key.equals("oauth2:")) {
				// If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
				session.setOAuth2AccessToken(secret);
			} else {
				// Still support using old OAuth 1 tokens.
				session.setAccessTokenPair(new AccessTokenPair(key, secret));
			}
		}
	}

	/**
	 * Writes the same two preference keys that loadKeys reads. An OAuth 2 token takes precedence
	 * and is saved with the "oauth2:" marker, so loadKeys routes it back to setOAuth2AccessToken.
	 */
	private static void storeKeys(Context context, AndroidAuthSession session) {
		// Store the OAuth 2 access token, if there is one.
		String oauth2AccessToken = session.getOAuth2AccessToken();
		if (oauth2AccessToken != null) {
			SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ACCESS_KEY", "oauth2:");
			edit.putString("ACCESS_SECRET", oauth2AccessToken);
			edit.commit();
			return;
		}
		// Store the OAuth 1 access token, if there is one.
		AccessTokenPair oauth1AccessToken = session.getAccessTokenPair();
		if (oauth1AccessToken != null) {
			SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("ACCESS_KEY", oauth1AccessToken.key);
			edit.putString("ACCESS_SECRET", oauth1AccessToken.secret);
			edit.commit();
		}
	}

	private static void clearKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("dropbox", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Clears every entry in the "dropbox" preferences, not only the two token keys.
		edit.clear();
		edit.commit();
	}	

	public static void startAuth(Context context) {
		api.getSession().startAuthentication(context);
	}

	public static void finishAuth(Context context) {
		AndroidAuthSession session = api.getSession();
		// Does nothing unless the session reports a successful authentication, so returning
		// without completing login leaves the stored keys untouched.
		if (session.authenticationSuccessful()) {
			try {
				// Complete authentication and keep the resulting token.
				session.finishAuthentication();
				// Stored only after finishAuthentication, because that call produces the token.
				storeKeys(context, session);
			} catch (IllegalStateException e) {
				ToastHelper.show(context, "Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
				Logger.log("DropboxUtil", "Error authenticating", e);
			}
		}		
	}

	public static void unlink(Context context) {
		api.getSession().unlink();
		clearKeys(context);
	}

	/**
	 * Adds item and, recursively, every entry beneath it to items in pre-order, and returns the
	 * byte total of all files. Folders (type 2) list their remote contents with one metadata call
	 * each; files return their displayName, which holds the byte count. Example: a folder holding
	 * files of 100 and 50 bytes plus an empty subfolder yields 150 and adds four items.
	 */
	public static long totalSize(Context context, StorageClass item, List items) throws DropboxException {
		items.add(item);
        if (item.type == 2) {
        	long size = 0;
        	List<DropboxAPI.Entry> listFiles = api.metadata(item.description, 0, null, true, null).contents;
        	for(DropboxAPI.Entry file : listFiles) {
        		StorageClass child = new StorageClass();
                if(file.isDir) {
                	child.type = 2;
                	child.icon = context.getResources().getDrawable(R.drawable.ic_launcher_folder);
                } else {
                	child.type = 3;
                	child.icon = context.getResources().getDrawable(FileIcon.getIcon(FileUtil.getExtension(file.fileName())));
                	child.displayName = file.bytes;
                }
                child.created = com.dropbox.client2.RESTUtility.parseDate(file.modified).getTime();
                child.id = file.fileName();
                child.description = file.path;
                size += totalSize(context, child, items);
        	}
            return size;
        } else
        	return item.displayName;
	}
	
	/**
	 * Drops one trailing slash, then cuts at the last remaining slash: "/a/b/" and "/a/b" both
	 * give "/a", and "/a" gives the empty string.
	 */
	public static String parentPath(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int index = path.lastIndexOf("/");
		return path.substring(0, index);
	}
}
