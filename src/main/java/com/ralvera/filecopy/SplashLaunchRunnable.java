/*
 * Runnable that opens LauncherActivity and finishes the splash activity so that Back does not
 * return to it.
 */
package com.ralvera.filecopy;

import android.content.Intent;

class SplashLaunchRunnable implements Runnable {
    final SplashActivity activity;

    SplashLaunchRunnable(SplashActivity activity)  {
        super();
        this.activity = activity;
    }

    @Override
    public void run() {
        Intent intent = new Intent(activity, LauncherActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
