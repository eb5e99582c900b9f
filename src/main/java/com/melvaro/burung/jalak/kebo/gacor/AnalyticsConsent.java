package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's analytics choice in the app's preferences, so that it holds after a restart.
 * Analytics are enabled until the user refuses them.
 */
public class AnalyticsConsent {

    private static final String PREFS_KEY = "com.melvaro.burung.jalak.kebo.gacor.AnalyticsConsent";
    private static final String KEY_REFUSED = "refused";

    /**
     * Records a refusal: analytics stay disabled from now on.
     */
    public static void init(Context context) {
        // apply updates the in-memory preferences at once and writes the file later, so isEnabled
        // sees the refusal immediately.
        prefs(context).edit().putBoolean(KEY_REFUSED, true).apply();
    }

    /**
     * Clears a refusal, so analytics are enabled again.
     */
    public static void reset() {
        prefs(AndromoApplication.getAppContext()).edit().remove(KEY_REFUSED).apply();
    }

    /**
     * A missing key counts as consent, so a fresh install starts enabled.
     */
    public static boolean isEnabled() {
        return !prefs(AndromoApplication.getAppContext()).getBoolean(KEY_REFUSED, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }
}
