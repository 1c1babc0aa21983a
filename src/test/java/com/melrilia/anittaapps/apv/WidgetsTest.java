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

    private static int columnsAtWidth(int widthPx) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        list.requestLayout();
        ShadowLooper.idleMainLooper();
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridTakesAsManyColumnsAsItsWidthHolds() {
        // grid_width 360dp with 2 default columns: 180dp a column (mdpi: 1px a dp).
        assertEquals(6, columnsAtWidth(1080));
        assertEquals(2, columnsAtWidth(360));
    }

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

        row.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("long_option", false));
    }
}
