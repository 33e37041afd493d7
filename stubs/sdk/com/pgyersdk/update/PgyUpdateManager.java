package com.pgyersdk.update;

import android.app.Activity;

/**
 * Stand-in for the Pgyer update SDK, which no registry serves. The update service is not rebuilt:
 * it always reports that no update is available, so the caller's startup chain goes on.
 */
public class PgyUpdateManager {
    public static void register(Activity activity, UpdateManagerListener listener) {
        listener.onNoUpdateAvailable();
    }
}
