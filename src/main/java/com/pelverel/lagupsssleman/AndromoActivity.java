package com.pelverel.lagupsssleman;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. onCreate sets the screen's layout through the
 * {@link #setContentView()} hook and then uses the layout's R.id.toolbar as the action bar. The
 * options menu gets an About item that opens AndromoAboutActivity.
 *
 * There is no parent screen in this app (R.array.activity_000_classes is empty), so no Up
 * navigation is offered; the parent hooks stay for the screens to override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // the screen sets its layout here, so its views exist when its own onCreate continues
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected void setContentView() {
    }

    /** Sets the title shown in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(titleRes);
        }
    }

    /**
     * Called by the screens' onCreateOptionsMenu(Menu) after they inflated their own items. Adds
     * the About item and returns true so that the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        // The label is the About screen's own title: the about-dialog string with the app name.
        menu.add(Menu.NONE, R.id.about_menu_item, Menu.CATEGORY_SECONDARY,
                getString(R.string.about_dialog_title, getString(R.string.app_name)));
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_menu_item) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called with the toolbar's colours when the screen has any; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when ads may be loaded again; there is no ad service in this app. */
    public void onDelayedAdLoad() {
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    /** Tells whether a screen's parent screen can be reached with the given style. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /** The app has no parent screens, so none is ever reachable. */
        public boolean isReachable(Context context, String style) {
            return false;
        }
    }
}
