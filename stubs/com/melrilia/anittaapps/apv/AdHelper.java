// Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screens run.
package com.melrilia.anittaapps.apv;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {
    /**
     * Would load an ad into the layout; the stand-in leaves the layout empty and hidden.
     */
    public static void loadInto(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the ads shown; the stand-in has none.
     */
    public static void resume() {
    }
}
