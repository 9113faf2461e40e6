/*
 * Keeps a static count of activities between onActivityStarted and onActivityStopped, so
 * isAppInForeground can be asked without a context; the count is positive while any activity is
 * started.
 */
package com.miralia.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's started activities, so that isAppInForeground tells whether one is on screen.
 */
public class TickApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Zeroed in onCreate before the callbacks are registered; each start adds one and each stop
     * takes one away, so one started activity gives 1.
     */
    private static int startedActivities;

    public static boolean isAppInForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
