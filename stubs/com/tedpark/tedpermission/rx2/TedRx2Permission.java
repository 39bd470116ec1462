// Stand-in for TedPermission 2.x's RxJava 2 API (com.tedpark.tedpermission.rx2.TedRx2Permission):
// that version is not served; only the members the app calls are here. It checks the grants
// with the platform, through TedPermission's check, and shows no dialog.
package com.tedpark.tedpermission.rx2;

import android.content.Context;

import com.gun0912.tedpermission.TedPermission;
import com.gun0912.tedpermission.TedPermissionResult;

import io.reactivex.Single;

public class TedRx2Permission {

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /**
     * The rationale texts are accepted and not shown.
     */
    public static class Builder {
        private final Context context;
        private String[] permissions = new String[0];

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setRationaleTitle(String rationaleTitle) {
            return this;
        }

        public Builder setRationaleMessage(String rationaleMessage) {
            return this;
        }

        public Builder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * The grants are checked when the Single is subscribed to.
         */
        public Single<TedPermissionResult> request() {
            return Single.fromCallable(() -> new TedPermissionResult(TedPermission.getDeniedPermissions(context, permissions)));
        }
    }
}
