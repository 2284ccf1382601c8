package com.brimezo.android.aim;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps managed dialogs its own way: it never creates their views
 * before onPrepareDialog, and prepares them only once. Android creates each managed dialog
 * (onCreateDialog, then its onCreate) and calls onPrepareDialog on every show; this shadow hands
 * the managed dialog calls back to Android's own Activity code.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @RealObject
    Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(Managed.class, activity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Managed.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Managed.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Managed.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Managed {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
