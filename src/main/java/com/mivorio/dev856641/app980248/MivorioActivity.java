/*
 * Gives the app's screens one lifecycle, where subclasses supply the layout and override only the
 * hooks they need. onCreate inflates through setContentView(), then either shows Up when
 * isParentReachable() is true or hides the action bar, and may colour the status bar. onPostCreate
 * hands colorPrimary to onToolbarSwatchReady and posts onDelayedAdLoad, which onDestroy cancels if
 * it has not yet run. Up in onOptionsItemSelected returns to the first name from
 * getParentClassNamesArray().
 */
package com.mivorio.dev856641.app980248;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate inflates the screen's layout through the setContentView()
 * hook and sets up the action bar with Up to the parent screen; once the screen is created it
 * hands the toolbar's colours to onToolbarSwatchReady, and a little later calls onDelayedAdLoad.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long DELAYED_AD_LOAD_MILLIS = 3000;

    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so
     * onDelayedAdLoad runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds whether a screen's parent can be reached. The result is kept once found, so a static
     * instance answers every instance of a screen.
     */
    public static class ThemeHelper {
        /**
         * Null until the first call, then fixed, so later calls skip the lookup even when passed
         * another activity. An activity that is not a MivorioActivity gives false.
         */
        private Boolean reachable;

        /**
         * True when the screen names a parent screen class that exists and is not the screen
         * itself. Every theme family of the app shows Up the same way.
         */
        public boolean isParentReachable(Activity activity, String themeFamily) {
            if (reachable == null) {
                reachable = false;
                String[] names = activity instanceof MivorioActivity
                        ? ((MivorioActivity) activity).getParentClassNamesArray() : null;
                // Rejects a screen that names itself. Class.forName only checks that the class
                // loads; no screen is started.
                if (names != null && names.length > 0 && !names[0].equals(activity.getClass().getName())) {
                    try {
                        Class.forName(names[0]);
                        reachable = true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            return reachable;
        }
    }

    /**
     * Inflates the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the screen colours the status bar itself from colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base answers false; Up appears and works only in screens that override this.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the screens Up may lead to; the first is the parent.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called with the toolbar's background colour and its accent, -1 when there is none.
     */
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
    }

    /**
     * Called once, a while after the screen is created, so ads can load after the screen shows.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first. getSupportActionBar can be null, as with a theme that has no
        // action bar, and then neither branch runs.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists from API 21 (LOLLIPOP) on; older devices keep the theme's
        // colour.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removed so that a screen closed within the three seconds gets no onDelayedAdLoad after
        // it is destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own items; the base adds none of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // inflater and addBaseItems are ignored; the result is the framework's answer for the
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up goes back to the parent screen, which is brought to the front rather than started again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeats the reachability test, so the parent name is read only when one exists.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP finishes the screens above an existing parent, and SINGLE_TOP hands that
            // parent the intent instead of recreating it. finish then closes this screen too, in
            // case the parent was not below it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
