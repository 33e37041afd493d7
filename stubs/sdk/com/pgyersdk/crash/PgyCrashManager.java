package com.pgyersdk.crash;

import android.app.Activity;

/**
 * Stand-in for the Pgyer crash-report SDK, which no registry serves. The crash service is not
 * rebuilt: registering does nothing and no report is sent.
 */
public class PgyCrashManager {
    public static void register(Activity activity) {
    }
}
