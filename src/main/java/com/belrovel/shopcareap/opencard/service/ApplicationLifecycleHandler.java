/*
 * Tracks one flag. onTrimMemory with TRIM_MEMORY_UI_HIDDEN sets it when the app's UI has been
 * hidden, and onActivityResumed clears it when any activity comes back. Both only fire if the
 * object is registered for activity lifecycle callbacks and as component callbacks. The empty
 * methods exist only to satisfy the two interfaces.
 */
package com.belrovel.shopcareap.opencard.service;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Knows whether the app is in the background: set when the UI is hidden, cleared when an activity
 * resumes.
 */
public class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts false, so the app counts as foreground until the first UI-hidden signal.
     */
    private boolean isInBackground = false;

    public boolean isIsInBackground() {
        return isInBackground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        isInBackground = false;
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels leave the flag as it is.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            isInBackground = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
