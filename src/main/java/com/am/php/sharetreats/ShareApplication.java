/*
 * Stores the application context in a static field during onCreate, so code without a context of
 * its own can reach it through getContext.
 */
package com.am.php.sharetreats;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has none of its own, such as
 * MyFirebaseMessagingService.
 */
public class ShareApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run, because the field is only set there.
     */
    public static Context getContext() {
        return context;
    }
}
