/*
 * Tests the headless permission helper on a Robolectric activity. request() starts a camera
 * request and returns the helper fragment, found by its tag. The tests then call its
 * onRequestPermissionsResult directly in place of the system dialog. Every code the callback
 * receives is appended to answers. helperGone checks afterwards that the fragment was taken off
 * the activity.
 */
package com.syledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The headless permission request: every outcome reaches the callback and the helper leaves. */
@RunWith(RobolectricTestRunner.class)
public class BKDPermissionHelperTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Integer> answers = new ArrayList<>();

    private Fragment request() {
        BKDPermissionHelper.requestPermission(activity, CAMERA, answers::add);
        // Runs the pending fragment transaction at once, so the helper can be found by its tag on
        // the next line.
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper");
    }

    private boolean helperGone() {
        // Runs queued main-looper work first, so a removal the helper posted has taken effect
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentByTag("BKDPermissionHelper") == null;
    }

    @Test
    public void denialsReachTheCallbackAndOnlyNeverAskAgainIsRemembered() {
        // A plain denial, after which a rationale could still be shown, is reported and not stored.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        request().onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), answers);
        assertTrue(helperGone());
        // The flag lives in the preferences file named after the package plus "_syledex", under
        // the permission name plus "_dont_ask_again".
        assertFalse(activity.getSharedPreferences(activity.getPackageName() + "_syledex", 0)
                .getBoolean(CAMERA + "_dont_ask_again", false));

        // Denied with never-ask-again: a later request is answered at once without a dialog.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        request().onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(helperGone());
        // No result is injected this time: the third denial in answers comes only from the flag
        // stored by the previous denial.
        request();
        assertEquals(List.of(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED), answers);
        assertTrue(helperGone());
    }

    @Test
    public void interruptedRequestIsReportedAsDenied() {
        // Empty permission and result arrays mean the request ended without an answer; the helper
        // must still report a denial and remove itself.
        request().onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(List.of(PackageManager.PERMISSION_DENIED), answers);
        assertTrue(helperGone());
    }
}
