/*
 * Builds the About screen. onCreate inflates the layout, installs the toolbar as the action bar
 * when it exists, and then fills in or hides each info view it finds. Every view lookup is
 * null-checked, so a layout that lacks a view just skips that step. The up arrow closes the screen
 * through onOptionsItemSelected. The other lifecycle overrides only call the superclass.
 */
package com.pelverel.lagupsssleman;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set content view
        setContentView(R.layout.about_layout);

        // try to find toolbar in layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // use the toolbar as the action bar
        if (toolbar != null) {
            // This runs before getSupportActionBar is read below, so the bar set up there is this
            // toolbar.
            setSupportActionBar(toolbar);
        } else {
            // The failure is only logged. The screen still loads, and the null check on ab below
            // handles the missing bar.
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // get action bar
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // The up arrow replaces the icon. Tapping it reaches onOptionsItemSelected as
            // android.R.id.home.
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // The title is the about_dialog_title format with the app name passed in as its
            // argument.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // get app version field
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        // The version text goes through Html.fromHtml, so markup in the about_dialog_app_version
        // format is rendered instead of shown as tags.
        if (appVersion != null) {

            // set text
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getAppVersion(this))));
        }

        // get developed by field
        TextView developedBy = (TextView) findViewById(R.id.app_developer);
        if (developedBy != null) {
            // The developer name is wrapped in bold tags, which Html.fromHtml renders as bold
            // text.
            developedBy.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            developedBy.setVisibility(View.VISIBLE);
        }

        // get build version field
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // Unlike the fields above, this text does not go through Html.fromHtml, so markup in
            // the format string is not interpreted.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.1/457"));
        }

        // get copyright field
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        // get analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice follows AnalyticsManager.isEnabled only at creation time. GONE also frees
            // the notice's layout space, which INVISIBLE would not.
            analyticsNotice.setVisibility(AnalyticsManager.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // get about separator
        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        // get about Andromo
        View aboutAndromo = findViewById(R.id.about_andromo);
        // This view, the logo, the banner and the custom text below are always hidden here,
        // whatever the layout says.
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        // get Andromo logo
        View logoButton = findViewById(R.id.andromo_logo);
        if (logoButton != null) {
            logoButton.setVisibility(View.GONE);
        }

        // get Andromo banner
        View bannerButton = findViewById(R.id.andromo_banner);
        if (bannerButton != null) {
            bannerButton.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity. Every item, including this one, still falls through
        // to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        new StringBuilder("About ").append(getString(R.string.app_name));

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
