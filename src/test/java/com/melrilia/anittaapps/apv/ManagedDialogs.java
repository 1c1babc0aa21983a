package com.melrilia.anittaapps.apv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Plays Android's part of an activity's managed dialogs under Robolectric (registered in
 * robolectric.properties), whose ShadowActivity prepares only the dialogs it creates and whose
 * removeDialog leaves the dialog showing: showDialog, dismissDialog and removeDialog run the
 * framework's own Activity code, so each show calls onPrepareDialog, removeDialog dismisses, and
 * the open dialogs are saved and restored with the activity's state.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return framework().showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        framework().dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        framework().removeDialog(id);
    }

    /** The dialog of this id that the activity manages, null when it has none. */
    @Override
    public Dialog getDialogById(int id) {
        SparseArray<?> managed = framework().getManagedDialogs();
        Object entry = managed == null ? null : managed.get(id);
        return entry == null ? null : ReflectionHelpers.getField(entry, "mDialog");
    }

    private Framework framework() {
        return reflector(Framework.class, activity);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);

        @Accessor("mManagedDialogs")
        SparseArray<?> getManagedDialogs();
    }
}
