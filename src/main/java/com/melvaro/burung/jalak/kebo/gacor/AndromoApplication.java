package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

/**
 * Application class; keeps the application context and sets up the rating prompt.
 */
public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Granting consent resets the consent state, and refusing initializes it; this reads
     * appContext, so it must not run before onCreate.
     */
    static void applyAnalyticsConsent(boolean granted) {

        if (granted) {
            AnalyticsConsent.reset();
        } else {
            AnalyticsConsent.init(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed while the base context is attached, before any class from a
        // secondary dex is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = this.getResources();
        // The static context and resources have to be set before AdManager and the rater run,
        // which follow.
        appContext = getApplicationContext();

        AdManager.initialize();
        initAppRater();
    }

    private void initAppRater() {
        a.a.a.a_2 aRater = a.a.a.a_2.a(this);
        aRater.c = 1;
        aRater.d = 0;
        aRater.e_3 = 1;
        aRater.b_3.g_3 = R.string.rate_popup_text;

        // store the install date on the first launch
        if (aRater.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(aRater.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // count this launch
        Context rateContext = aRater.a_5;
        // The launch count is read, increased by one and written back on every process start.
        int launchTimes = a.a.a.e.c(aRater.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }


}
