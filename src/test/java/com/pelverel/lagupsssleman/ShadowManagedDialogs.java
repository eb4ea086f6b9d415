package com.pelverel.lagupsssleman;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The device's managed dialogs: as Activity.showDialog does on a device, onPrepareDialog runs on
 * every showDialog, also for a dialog that was created before (Robolectric's ShadowActivity calls
 * it only when it creates the dialog). Used by the start command and the screens' tests.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog existing = getDialogById(id);
        if (existing != null) {
            ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, existing));
        }
        return super.showDialog(id, args);
    }
}
