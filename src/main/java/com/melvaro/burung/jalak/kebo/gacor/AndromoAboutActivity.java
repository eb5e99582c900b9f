/*
 * Builds a read-only about screen. onCreate colors the status bar on Lollipop and later, installs
 * the layout's toolbar as the action bar with an up arrow, then fills in or hides each optional
 * view it finds by ID, skipping any view the layout lacks. Pressing up finishes the activity, and
 * the other lifecycle overrides only call through to the superclass.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows information about the app.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // update status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            // The status bar color set on the next line only takes effect once this flag is set,
            // and both calls need API 21, which is why the version check is there.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before any findViewById call below; otherwise every lookup
        // returns null and each section is silently skipped.
        setContentView(R.layout.about_layout);

        // find toolbar
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            // Without a toolbar, getSupportActionBar only returns a bar if the theme supplies one,
            // so the null check below also covers this case.
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // init action bar, if available
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            aBar.setDisplayShowHomeEnabled(true);
            aBar.setHomeButtonEnabled(false);
            aBar.setDisplayShowCustomEnabled(false);
            // The up arrow sends android.R.id.home to onOptionsItemSelected, which closes the
            // screen.
            aBar.setDisplayHomeAsUpEnabled(true);
            aBar.setDisplayShowTitleEnabled(true);
            // The app name fills the placeholder in the about_dialog_title format string.
            String aboutTitle = getString(R.string.about_dialog_title, getString(R.string.app_name));
            aBar.setTitle(aboutTitle);
        }

        // app version information
        TextView tv = findViewById(R.id.app_version);
        if (tv != null) {
            String versionName = AppVersionHelper.getVersionName(this);
            String versionText = getString(R.string.about_dialog_app_version, versionName);
            // The formatted string is parsed as HTML, so markup in the resource is rendered rather
            // than shown as text.
            tv.setText(Html.fromHtml(versionText));
        }

        // app developer
        tv = findViewById(R.id.app_developer);
        if (tv != null) {
            // The bold tags go in as the format argument, and Html.fromHtml below turns them into
            // bold styling inside the sentence.
            String developerText = "<b>Example Developer</b>";
            String developerInfo = getString(R.string.about_dialog_developed_by, developerText);
            tv.setText(Html.fromHtml(developerInfo));
            // Made visible here whatever visibility the layout gives it.
            tv.setVisibility(View.VISIBLE);
        }

        // build version
        tv = findViewById(R.id.build_version);
        if (tv != null) {
            // A fixed build string is shown as plain text, with no HTML parsing.
            tv.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // copyright
        tv = findViewById(R.id.copyright);
        if (tv != null) {
            // Plain text with no HTML parsing, unlike the version and developer lines.
            String copyright = getString(R.string.about_dialog_copyright, "2019");
            tv.setText(copyright);
        }

        // analytics notice
        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // GONE, unlike INVISIBLE, also frees the notice's space in the layout when consent is
            // not enabled.
            view.setVisibility(AnalyticsConsent.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // about separator
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // AndroMo credit
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            // The credit, logo, banner and custom text views below are always hidden when they
            // exist.
            view.setVisibility(View.GONE);
        }

        // andromo logo
        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // andromo banner
        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        // custom text
        tv = findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a parent activity, and the event is still
        // passed to super, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // These lifecycle overrides add nothing beyond the superclass calls.
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
