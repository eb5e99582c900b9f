/*
 * Checks that starting the application makes it both the app context and the ads context. It also
 * checks that the start records an install date and one launch in the rating preferences, and that
 * a later onCreate keeps the date and counts a second launch.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;

import com.google.android.gms.ads.MobileAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startSetsUpTheContextTheAdsAndTheRater() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AndromoApplication.getAppContext());
        assertSame(app, MobileAds.getContext());

        // Mode 0 is MODE_PRIVATE, and these names must match the ones the rating code writes.
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        long installDate = rate.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installDate);
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));

        // Robolectric already ran onCreate once before the test body, so this call is the second
        // launch.
        app.onCreate();
        assertEquals(installDate, rate.getLong("android_rate_install_date", 0L));
        assertEquals(2, rate.getInt("android_rate_launch_times", 0));
    }
}
