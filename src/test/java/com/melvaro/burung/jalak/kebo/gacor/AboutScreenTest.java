package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

    @Test
    public void showsAppInformation() {
        AndromoAboutActivity activity = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("Build version 5.1.2/476", ((TextView) activity.findViewById(R.id.build_version)).getText().toString());
    }
}
