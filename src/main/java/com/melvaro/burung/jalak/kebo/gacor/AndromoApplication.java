package com.melvaro.burung.jalak.kebo.gacor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

import hotchemi.android.rate.AppRate;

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
        AppRate aRater = AppRate.with(this);
        aRater.setInstallDays(1);
        aRater.setLaunchTimes(0);
        aRater.setRemindInterval(1);
        aRater.setMessage(R.string.rate_popup_text);

        // store the install date on the first launch
        if (getRatePreferences(this).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = getRatePreferences(this).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }

        // count this launch
        // The launch count is read, increased by one and written back on every process start.
        int launchTimes = getRatePreferences(this).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = getRatePreferences(this).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    /**
     * The rating library's own preferences file.
     */
    private static SharedPreferences getRatePreferences(Context context) {
        return context.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
    }
}
