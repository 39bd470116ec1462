// Stand-in for TedPermission 2.x (com.gun0912.tedpermission.TedPermissionResult): that version is
// not served; only the members the app calls are here.
package com.gun0912.tedpermission;

import java.util.List;

/**
 * The outcome of a permission check: granted when no permission was denied.
 */
public class TedPermissionResult {
    private final List<String> deniedPermissions;

    public TedPermissionResult(List<String> deniedPermissions) {
        this.deniedPermissions = deniedPermissions;
    }

    public boolean isGranted() {
        return deniedPermissions.isEmpty();
    }

    @Override
    public String toString() {
        return "TedPermissionResult{deniedPermissions=" + deniedPermissions + "}";
    }
}
