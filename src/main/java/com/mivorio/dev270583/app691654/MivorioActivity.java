/*
 * Gives every screen the same start-up and menu handling. onCreate asks the subclass for its
 * layout, then makes the view with id toolbar the action bar and shows Up only when
 * isParentReachable() says so. onPostCreate passes the toolbar's plain background colour to
 * onToolbarSwatchReady. The options menu gains a preferences item, and Up opens the first class
 * named by getParentClassNamesArray() and closes this screen. parentClass() serves both Up and
 * ParentChecker.
 */
package com.mivorio.dev270583.app691654;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the no-argument setContentView() hook,
 * installs the layout's Toolbar as the action bar and navigates Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether the parent screen of an activity can be reached with Up.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String themeName) {
            String[] parents = activity instanceof MivorioActivity
                    ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
            // True only for a MivorioActivity whose parent array is non-empty and whose first name
            // loads as a class; any other activity gives false. The theme name plays no part in
            // the result.
            return parents != null && parents.length > 0 && parentClass(parents) != null;
        }
    }

    protected Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is installed.
     */
    protected abstract void setContentView();

    /**
     * Receives the toolbar's colour (-1 when it has none) and a text colour (-1: take it from the
     * theme's toolbar_theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because findViewById below can only find the toolbar once
        // the views exist.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view keeps whatever action bar the theme gives, and the
            // toolbar field stays null.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow is shown only for screens that can reach a parent, which matches
                // the home check in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The colour is -1 when there is no toolbar or its background is not a single plain
        // colour, for example a gradient or image.
        int toolbarColor = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's menu with the preferences item.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // CATEGORY_SECONDARY as the order places the preferences item after the screen's ordinary
        // items.
        menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        // Home is handled here only when the parent is reachable; otherwise it falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, parentClass(getParentClassNamesArray()));
            // CLEAR_TOP removes any screens above an existing parent instance in the task, so Up
            // returns to that parent rather than stacking a new copy on top. finish() then closes
            // this screen as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the first name is used. A class that cannot be found gives null instead of an
     * exception, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    static Class<?> parentClass(String[] names) {
        try {
            return Class.forName(names[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
