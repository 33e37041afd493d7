/*
 * Process-wide singleton holding the activities passed to addActivity; killAllActivity finishes
 * each in the order added and then empties the list, so later registrations start a fresh set.
 */
package com.beldanix.bll;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open activities that registered, so that exiting can finish them all.
 */
public class SysApplication {
    private static SysApplication instance;
    private final List<Activity> activities = new LinkedList<Activity>();

    /**
     * Synchronized so that two threads calling it first still get the same instance.
     */
    public static synchronized SysApplication getInstance() {
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void killAllActivity() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
