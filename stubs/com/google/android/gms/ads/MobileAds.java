/*
 * Stand-in for the ad network's SDK, which is not rebuilt here: it only keeps the context that the
 * app hands it. No network is used and no ad is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static Context context;

    public static void initialize(Context context) {
        MobileAds.context = context;
    }

    /** The context the app handed over, or null before initialize. */
    public static Context getContext() {
        return context;
    }
}
