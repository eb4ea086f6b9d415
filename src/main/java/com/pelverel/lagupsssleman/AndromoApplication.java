/*
 * Installs MultiDex, keeps the application context in a static field, and starts AdManager when
 * the app launches.
 */
package com.pelverel.lagupsssleman;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    /**
     * This is null until onCreate runs. getContext and applyConsent both read it.
     */
    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }


    static void applyConsent(boolean grantConsent) {
        if(grantConsent) {
            AnalyticsManager.onConsentGranted();
        } else {
            // This branch passes appContext, so call it only after onCreate.
            AnalyticsManager.onConsentDenied(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context attaches, which is before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        // initialize AdManager
        AdManager.initialize();
    }
}
