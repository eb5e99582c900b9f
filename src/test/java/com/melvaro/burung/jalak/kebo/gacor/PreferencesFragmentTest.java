/*
 * Checks under Robolectric that the preferences fragment, once attached to a freshly set-up
 * activity, shows a list with no entries.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesFragmentTest {

    @Test
    public void opensWithNoPreferences() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches the fragment synchronously, so its view exists when the next line
        // reads it; a plain commit would run later.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = (ListView) fragment.getView();
        assertEquals(0, list.getCount());
    }
}
