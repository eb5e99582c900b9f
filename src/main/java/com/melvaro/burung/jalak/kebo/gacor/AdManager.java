package com.melvaro.burung.jalak.kebo.gacor;

import com.google.android.gms.ads.MobileAds;

/**
 * Sets up the ad network.
 */
public class AdManager {

    /**
     * Hands the application context to the ad network; runs from AndromoApplication.onCreate.
     */
    public static void initialize() {
        // getAppContext must already return the application context when this runs.
        MobileAds.initialize(AndromoApplication.getAppContext());
    }
}
