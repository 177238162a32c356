package com.syledex;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Headless fragment that owns one runtime permission request. It is added to the activity's back
 * stack and popped again once a result is reported.
 */
public class BKDPermissionHelper extends Fragment {
    private static final String TAG = BKDPermissionHelper.class.getSimpleName();



    interface PermissionCallback {
        void onResult(int permissionResult);
    }

    /**
     * The permission name travels in the fragment arguments, so it is still available if the
     * framework re-creates the fragment.
     */
    private static BKDPermissionHelper newInstance(String permission) {
        BKDPermissionHelper fragment = new BKDPermissionHelper();
        Bundle args = new Bundle();
        args.putString("ARG_PERMISSION", permission);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This is static, so only the callback from the latest requestPermission call is notified. A
     * second request made before the first finishes replaces it.
     */
    private static PermissionCallback callback;

    private SharedPreferences preferences;

    private void requestSystemPermission(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            // The request code is fixed at 0, and onRequestPermissionsResult does not check it.
            requestPermissions(new String[]{permission}, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        String permission = getArguments().getString("ARG_PERMISSION");
        // There is one preferences file per app, named after the package name plus "_syledex" and
        // opened in private mode.
        preferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        // The key is the permission name plus "_dont_ask_again". Once it is set, onCreate reports
        // a denial without showing the system dialog.
        boolean dontAskAgain = preferences.getBoolean(permission + "_dont_ask_again", false);

        if (dontAskAgain) {
            finishRequest(PackageManager.PERMISSION_DENIED);
            return;
        }

        requestSystemPermission(permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();

        // Any grant value other than 0 (PERMISSION_GRANTED) counts as a denial, and so does an
        // interrupted request, which delivers empty arrays.
        if (activity != null && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // If shouldShowRequestPermissionRationale returns false after a denial, the user is
            // taken to have chosen not to be asked again.
            boolean dontAskAgain = !activity.shouldShowRequestPermissionRationale(permissions[0]);

            if (dontAskAgain) {
                preferences.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
            } else {
                preferences.edit().putBoolean(permissions[0] + "_dont_ask_again", false).apply();
            }

        }

        finishRequest(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
    }

    /**
     * This relies on Context.checkSelfPermission, which exists from API 23.
     */
    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only an Activity can host the helper fragment. Any other context reports PERMISSION_DENIED
     * at once and never asks.
     */
    static void requestPermission(Context context, String permission, PermissionCallback callback) {
        BKDPermissionHelper.callback = callback;
        if (context instanceof Activity) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(newInstance(permission), TAG);
            // The fragment goes on the back stack so that finishRequest can remove it with
            // popBackStack.
            transaction.addToBackStack(TAG);
            transaction.commit();
        } else {
            BKDPermissionHelper.callback = null;
            if (callback != null) {
                callback.onResult(PackageManager.PERMISSION_DENIED);
            }
        }
    }

    /**
     * The helper is popped off the back stack before the result goes to the callback, which is
     * then cleared so it is not kept after use.
     */
    private void finishRequest(int result) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.getFragmentManager().popBackStack();
        }
        if (callback != null) {
            PermissionCallback done = callback;
            callback = null;
            done.onResult(result);
        }
    }
}
