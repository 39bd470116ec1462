// Stand-in for TedPermission 2.x (com.gun0912.tedpermission.TedPermission): that version is not
// served; only the members the app calls are here. It checks the grants with the platform and
// reports them; it shows no rationale, denied or settings dialog and requests nothing.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class TedPermission {

    public static boolean isGranted(Context context, String... permissions) {
        return getDeniedPermissions(context, permissions).isEmpty();
    }

    /**
     * The given permissions that the platform does not report as granted, in the given order.
     * TedRx2Permission shares this check.
     */
    public static List<String> getDeniedPermissions(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * The dialog texts are accepted and not shown.
     */
    public static class Builder {
        private final Context context;
        private PermissionListener listener;
        private String[] permissions = new String[0];

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setPermissionListener(PermissionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setRationaleTitle(String rationaleTitle) {
            return this;
        }

        public Builder setRationaleMessage(String rationaleMessage) {
            return this;
        }

        public Builder setDeniedTitle(String deniedTitle) {
            return this;
        }

        public Builder setDeniedMessage(String deniedMessage) {
            return this;
        }

        public Builder setGotoSettingButtonText(String gotoSettingButtonText) {
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Tells the listener at once: granted, or the denied permissions.
         */
        public void check() {
            List<String> denied = getDeniedPermissions(context, permissions);
            if (denied.isEmpty()) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionDenied(denied);
            }
        }
    }
}
