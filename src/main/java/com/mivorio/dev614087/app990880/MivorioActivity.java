package com.mivorio.dev614087.app990880;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the content view, the toolbar title and Up navigation, and
 * holds the hooks the screens override.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Subclasses call setContentView with their layout here.
     */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the action bar is looked up, so the bar found belongs to this
        // layout.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // The Up arrow shows only where isParentReachable is true. The same check gates the
            // finish() in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar, the title goes to the window instead.
            setTitle(resId);
        }
    }

    /**
     * Analytics hook. Stand-in: no analytics are sent, so the value is not used.
     */
    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /**
     * Analytics hook. Stand-in: no analytics are sent, so the value is not used.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of the screens Up may lead to.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so ActivityHelper.isReachable gives false unless a screen overrides
        // this.
        return new String[0];
    }

    /**
     * Colour hook (-1 = no colour). Never called: there is no header image to take a swatch from.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Ads hook. Stand-in: never scheduled, no ads are loaded.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called by the subclasses' onCreateOptionsMenu(Menu) after they have built their menu; adds
     * no items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to the one below it. Other items, and Up on screens
        // without a parent, go to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when the activity's parent class names name an existing class of this package
         * other than the activity's own. The style is not used.
         */
        public boolean isReachable(MivorioActivity activity, String style) {
            // The trailing dot keeps a package whose name merely starts with the same text from
            // matching.
            String packagePrefix = MivorioActivity.class.getPackage().getName() + ".";
            String ownName = activity.getClass().getName();
            for (String className : activity.getParentClassNamesArray()) {
                if (className.startsWith(packagePrefix) && !className.equals(ownName)) {
                    try {
                        // Class.forName loads and initialises the class. The first name that loads
                        // decides the result.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this build; try the next name
                    }
                }
            }
            return false;
        }
    }
}
