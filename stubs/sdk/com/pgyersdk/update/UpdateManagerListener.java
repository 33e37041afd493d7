package com.pgyersdk.update;

import android.app.Activity;

import com.pgyersdk.javabean.AppBean;

/**
 * Stand-in for the Pgyer update SDK's listener, which no registry serves. Its stand-in manager only
 * calls onNoUpdateAvailable; the helpers for an update keep the text they are given and download
 * nothing.
 */
public abstract class UpdateManagerListener {
    public abstract void onUpdateAvailable(String result);

    public abstract void onNoUpdateAvailable();

    public static AppBean getAppBeanFromString(String result) {
        return new AppBean(result);
    }

    public static void startDownloadTask(Activity activity, String downloadUrl) {
    }
}
