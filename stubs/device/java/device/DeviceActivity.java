/*
 * Stand-in for the platform's Activity.showDialog(int, Bundle) under Robolectric, whose own shadow creates
 * the dialog with onCreateDialog(int): as on a phone, the dialog is created once per id with
 * onCreateDialog(int, Bundle), prepared with onPrepareDialog(int, Dialog, Bundle) and shown. Registered as
 * a shadow in robolectric.properties.
 */
package device;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

@Implements(Activity.class)
public class DeviceActivity extends ShadowActivity {
    /**
     * Never cleared: after removeDialog an id keeps its dialog, where Activity makes a new one.
     */
    private final Map<Integer, Dialog> mDialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = mDialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
            if (dialog == null) {
                return false;
            }
            mDialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
                ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
        dialog.show();
        return true;
    }
}
