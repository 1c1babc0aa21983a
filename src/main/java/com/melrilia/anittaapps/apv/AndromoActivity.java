package com.melrilia.anittaapps.apv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: it lays out the screen through the subclass's setContentView()
 * hook, sets up the toolbar (title, Up when a parent screen is reachable, colours) and gives
 * the screen a late moment to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether any of a screen's parent screens is part of this app, so that Up can lead
     * there. The answer is kept per screen class and navigation style.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<>();

        public boolean isReachable(Activity activity, String navigationStyle) {
            String key = activity.getClass().getName() + "/" + navigationStyle;
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = false;
                if (activity instanceof AndromoActivity) {
                    for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                        if (!name.equals(activity.getClass().getName())
                            && isDeclaredActivity(activity, name)) {
                            reachable = true;
                            break;
                        }
                    }
                }
                answers.put(key, reachable);
            }
            return reachable;
        }

        private static boolean isDeclaredActivity(Activity activity, String className) {
            try {
                activity.getPackageManager()
                    .getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The toolbar's colours are told once the subclass has built its views in onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTextColor = -1;
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTextColor = ThemeUtils.readPrimaryColor(ThemeUtils.loadTheme(this, themeId));
            }
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), toolbarTextColor);
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens this one is opened from.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Tells the screen the toolbar's background and text colours; -1 where there is none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
    }

    /**
     * Called once the screen is laid out, for the ads that are loaded late.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes the menu the screen inflated. The screens add no items of the base's to it
     * (addBaseItems false), and the base has none to add.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
