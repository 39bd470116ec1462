/*
 * Wraps TedPermission runtime permission requests behind a callback that reports a granted flag
 * plus a text detail. The plain variant checks the current grant state first and shows the request
 * flow only when something is missing. The Rx variant always issues a request through
 * TedRx2Permission and forwards either the result or an error. A grant reports an empty detail
 * string, while a denial carries the denied permissions or the result as text.
 */
package io.fendetro.ncore.npermission

import android.content.Context
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermission
import com.gun0912.tedpermission.TedPermissionResult
import com.tedpark.tedpermission.rx2.TedRx2Permission
import io.fendetro.ncore.nlog.log
import io.fendetro.ncore.nlog.loge
import io.reactivex.functions.Consumer

object nPermission {
    /**
     * The callback receives (true, "") on grant and (false, text of the denied list) on denial,
     * for example false with "[android.permission.CAMERA]".
     */
    fun confirmPsermision(context: Context, permissions:Array<String>, onPermissionResult: (Boolean,String)->Unit){
        var isGranted = TedPermission.isGranted(context, *permissions)

        // When the permissions are already granted, no dialog is shown and the callback runs
        // before this method returns; otherwise it runs later from the listener.
        if (!isGranted) {
            TedPermission.with(context)
                .setPermissionListener(object : PermissionListener {
                    override fun onPermissionGranted() {
                        log("Permission granted")
                        onPermissionResult(true,"")
                    }

                    override fun onPermissionDenied(deniedPermissions: MutableList<String>) {
                        log("Permission denied - $deniedPermissions")
                        onPermissionResult(false,deniedPermissions.toString())
                    }
                })
                .setRationaleTitle("권한획득")
                .setRationaleMessage("we need permission for read contact and find your location")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage(
                    "If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]"
                )
                .setGotoSettingButtonText("bla bla")
                .setPermissions(*permissions)
                .check()
        } else {
            log("Already permission granted")
            onPermissionResult(true,"")
        }
    }

    /**
     * Unlike confirmPsermision, this makes no prior grant check, so the request is issued on every
     * call; the third callback argument is non-null only on the error path.
     */
    fun confirmPsermisionRx(
        context: Context,
        permissions:Array<String>,
        onPermissionResult: (Boolean,String, Exception?)->Unit
    ) {
        TedRx2Permission.with(context)
            .setRationaleTitle("권한획득")
            .setRationaleMessage("we need permission for read contact and find your location")
            .setPermissions(*permissions)
            .request()
            .subscribe(
                Consumer<TedPermissionResult>{ result->
                    if (result.isGranted()) {
                        // PERMISSION GRANTED
                        onPermissionResult(true, "", null)
                    } else {
                        // PERMISSION DENIED
                        onPermissionResult(false, "${result}", null)
                    }
                },
                Consumer<Throwable> {t->
                    loge(t.message.toString())
                    // On error the detail string is empty and the throwable is passed as the
                    // exception argument.
                    onPermissionResult(false, "", t as Exception)
                }
            )
    }
}
