package com.igexin.sdk;

import android.content.Context;

/**
 * Stand-in for the Getui push SDK, which no registry serves. The push service is not rebuilt:
 * initialize only records the context, and no message ever arrives.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Context context;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context;
    }
}
