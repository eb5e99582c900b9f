package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionHelper {

    /**
     * Returns the versionName of the app's package, or an empty string when it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On this path callers get "" rather than an exception.
            return "";
        }
    }
}
