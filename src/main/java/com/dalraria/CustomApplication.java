package com.dalraria;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.diagnosis.ErrorResourceManager;
import app.diagnosis.Logger;
import app.util.AppUtils;

/**
 * The application: the context of the saved settings, the log, and the activity in front.
 */
public class CustomApplication extends Application {
    /** Cleared by the first update check of the process. */
    public static boolean firstUpgradeCheck = true;
    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static CustomApplication instance;
    /** The activity in front, null while none is resumed. */
    public Activity currentActivity;

    public static CustomApplication getInstance() {
        return instance;
    }

    /**
     * After the privacy consent: takes back the server's error texts saved by an earlier run.
     */
    public static void init() {
        String content = AppUtils.getSetting("ORCH_RES_CONTENT", "");
        if (!content.isEmpty() && ErrorResourceManager.parseErrorCodes(content)) {
            // The version is restored only when the saved content parses, so a stored version is
            // never paired with error texts that failed to load.
            ErrorResourceManager.lastResourceVersion = AppUtils.getSetting("ORCH_RES_VERSION", "");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Logger.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clears only when the paused activity is the one in front, so a late pause of
                // another activity never clears the newer one.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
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
        });
    }
}
