/*
 * Robolectric tests check that ColumnGridLayoutManager picks its column count from the list's
 * width, and that CustomCheckboxPreference wraps a long title and saves its value. gridAtWidth
 * hosts the list in a real activity inside a FrameLayout of fixed pixel width. laidOut then runs
 * the main looper so a layout pass happens before columns reads the span count. The checkbox test
 * hosts the Settings fragment and inspects the first row the preference list binds.
 */
package com.melrilia.anittaapps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The 2 passed to the manager is the default column count, and the expected counts below are
     * worked from it.
     */
    private static RecyclerView gridAtWidth(int widthPx) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        return laidOut(list);
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Idling before and after requestLayout lets the work posted by setContentView or addView
        // run first, so the span count is read only after a full layout pass.
        ShadowLooper.idleMainLooper();
        list.requestLayout();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static int columns(RecyclerView list) {
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridTakesAsManyColumnsAsItsWidthHolds() {
        // grid_width 360dp with 2 default columns: 180dp a column (mdpi: 1px a dp).
        assertEquals(6, columns(gridAtWidth(1080)));
        // 360 px holds exactly two 180 px columns, so the count equals the default.
        assertEquals(2, columns(gridAtWidth(360)));
    }

    @Test
    public void gridKeepsItsColumnsWhenAttachedAgainAndTakesANewDefault() {
        RecyclerView list = gridAtWidth(1080);
        ViewGroup root = (ViewGroup) list.getParent();
        // Two detach and reattach cycles must each give 6. This shows the count computed for 1080
        // px neither grows nor falls back to the default on repeated attachment.
        for (int i = 0; i < 2; i++) {
            root.removeView(list);
            root.addView(list, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
            assertEquals(6, columns(laidOut(list)));
        }
        // A default of 3 columns aims at 120 px a column: 9 across 1080 px.
        ((ColumnGridLayoutManager) list.getLayoutManager()).setSpanCount(3);
        root.removeView(list);
        root.addView(list, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        assertEquals(9, columns(laidOut(list)));
    }

    /**
     * Fragments must be public and static with a no-argument constructor so the fragment manager
     * can recreate them.
     */
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("long_option");
            preference.setTitle("A setting whose title is far too long to stand on one line of the screen");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceWrapsItsTitleAndStoresItsValue() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
            .add(android.R.id.content, new Settings()).commitNow();
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(android.support.v7.preference.R.id.recycler_view);
        View row = list.getChildAt(0);
        TextView title = row.findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);

        // The read defaults to false, so true proves the click both checked the box and wrote it
        // under "long_option".
        row.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("long_option", false));
    }
}
