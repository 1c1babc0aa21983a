/*
 * Starts every launcher activity the manifest declares, under Robolectric with the loopback
 * LocalServer running, and prints each one's title, now-playing text and list rows. For each entry
 * an AppHost relays started services and bindings while settle waits up to 20 s for the recycler
 * to show rows. It then lets queued work run another 500 ms before report reads the views. In
 * native graphics mode the window is also drawn to a PNG.
 */
package com.melrilia.anittaapps.apv;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric (see README): launches each screen of the manifest's
 * launcher entries with the local server up, prints what it shows and, where Robolectric's
 * native graphics load, leaves a picture of it in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            AppHost host = new AppHost();
            // This is the intent a device launcher sends, limited to this package so only the
            // app's own entries resolve.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
            List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(main, 0);
            // An empty result fails the run rather than passing with nothing started.
            if (entries.isEmpty()) {
                throw new AssertionError("The manifest has no launcher entry");
            }
            for (ResolveInfo entry : entries) {
                Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName,
                    entry.activityInfo.name);
                // setup() runs create, start, postCreate, resume and visible, so the window is
                // attached before the list is looked up.
                Activity screen = Robolectric.buildActivity(
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
                RecyclerView list = screen.findViewById(R.id.recycler);
                // A screen counts as loaded only when the adapter exists, holds items and at least
                // one row view is bound. The result is not checked, so after a timeout whatever is
                // shown is still reported.
                host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                    && list.getChildCount() > 0, 20000);
                // Work still queued after the first rows appear runs before the views are read.
                host.settle(500);
                report(screen, list);
            }
        }
    }

    private static void report(Activity screen, RecyclerView list) throws Exception {
        System.out.println("Started " + screen.getClass().getSimpleName() + ": \"" + screen.getTitle() + "\"");
        TextView nowPlaying = screen.findViewById(R.id.track_title);
        System.out.println("  controls: " + (nowPlaying != null ? "\"" + nowPlaying.getText() + "\"" : "none"));
        // Only rows laid out as children of the recycler are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row layout needs a view with id title, or getText throws a
            // NullPointerException.
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            System.out.println("  row " + (i + 1) + ": " + title.getText());
        }
        // Only native graphics mode gives Bitmap and Canvas real pixels to draw.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File folder = new File("target/screens");
            // The result of mkdirs is ignored; a folder that cannot be made shows up when the file
            // is opened.
            folder.mkdirs();
            File file = new File(folder, screen.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + file.getPath());
        }
    }
}
