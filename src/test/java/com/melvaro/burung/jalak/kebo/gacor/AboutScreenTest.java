/*
 * Robolectric tests of the about screen. Each test builds a fresh activity through open, then
 * reads views with the text and visibility helpers. The first test checks the action bar, the
 * texts, the bold developer name, the hidden branding views, the status bar colour and up
 * navigation. The second test checks that the analytics notice follows the consent set before the
 * activity is built.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    private static AndromoAboutActivity open() {
        // setup drives the activity through create, start, resume and visible, so its views and
        // action bar exist before any checks.
        return Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
    }

    private static String text(AndromoAboutActivity activity, int id) {
        // This throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(AndromoAboutActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void showsTheAppInformation() {
        AndromoAboutActivity activity = open();

        ActionBar bar = activity.getSupportActionBar();
        assertEquals("About Burung Jalak Kebo Gacor", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(activity, R.id.app_version));
        assertEquals("Developed by Example Developer", text(activity, R.id.app_developer));
        Spanned developer = (Spanned) ((TextView) activity.findViewById(R.id.app_developer)).getText();
        // Only the first StyleSpan is checked; the test expects it to cover exactly "Example
        // Developer".
        StyleSpan bold = developer.getSpans(0, developer.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Example Developer", developer.subSequence(developer.getSpanStart(bold), developer.getSpanEnd(bold)).toString());
        assertEquals("Build version 5.1.2/476", text(activity, R.id.build_version));
        assertEquals("Copyright © 2019", text(activity, R.id.copyright));
        assertEquals(View.VISIBLE, visibility(activity, R.id.about_separator));
        // These four views must be GONE while the separator above stays VISIBLE.
        for (int id : new int[] {R.id.about_andromo, R.id.andromo_logo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, visibility(activity, id));
        }
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimaryDark), activity.getWindow().getStatusBarColor());

        // Pressing up must finish the activity rather than open another screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void analyticsNoticeFollowsTheConsentAfterARestart() {
        AndromoApplication.applyAnalyticsConsent(false);
        // Each open builds a new activity, so the notice is checked only as laid out after the
        // consent changes, never updated on one already open.
        assertEquals(View.GONE, visibility(open(), R.id.analytics_notice));

        AndromoApplication.applyAnalyticsConsent(true);
        assertEquals(View.VISIBLE, visibility(open(), R.id.analytics_notice));
    }
}
