package com.pelverel.lagupsssleman;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version name, as the About screen shows it. */
public final class VersionHelper {

    private VersionHelper() {
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
