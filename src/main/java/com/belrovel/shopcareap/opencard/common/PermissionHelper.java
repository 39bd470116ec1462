package com.belrovel.shopcareap.opencard.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks a set of runtime permissions, asks for them from an activity, and reads the answer.
 */
public class PermissionHelper {

    public static final int REQUEST_CODE_PERMISSIONS = 3000;

    private final Activity mActivity;
    private final Context mContext;
    private final String[] mPermissions;

    public PermissionHelper(Activity activity, Context context, String[] permissions) {
        mActivity = activity;
        mContext = context;
        mPermissions = permissions;
    }

    /** true when every permission is granted. */
    public boolean checkPermission() {
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The answer arrives in the activity's onRequestPermissionsResult. */
    public void requestPermission() {
        ActivityCompat.requestPermissions(mActivity, mPermissions, REQUEST_CODE_PERMISSIONS);
    }

    /** true when the answer is to this helper's request and grants every permission. */
    public boolean permissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
