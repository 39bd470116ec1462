/*
 * Gathers app-wide static state and helpers. loadUserConfig fills the server settings from
 * resources and must run first; after that, apiUrl can rebase API addresses onto an override base.
 * One network receiver and one progress dialog are held in static fields, so each register or show
 * first drops the previous one. The toast and error-dialog helpers that may be called off the main
 * thread go through runOnUiThread. setPushData writes a push's payload into SPManager, and
 * getPushEventInfo reads its auth event back.
 */
package com.belrovel.shopcareap.opencard.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.belrovel.otplibrary.libotp.OTP;
import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.IntroActivity;
import com.belrovel.shopcareap.opencard.R;
import com.belrovel.shopcareap.opencard.WebViewActivity;
import com.belrovel.shopcareap.opencard.info.ErrorInfo;
import com.belrovel.shopcareap.opencard.info.PushEventInfo;
import com.belrovel.shopcareap.opencard.service.ForeGroundService;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;

import io.belrovel.android.ndualauth.nowirecore.OWProxy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State shared by the activities and the service, the settings, and small helpers.
 */
public class Common {

    /**
     * Shared component references. Each is null until some code assigns it, so readers have to
     * check for null.
     */
    public static OWProxy mOWProxy = null;
    public static OTP mLibOtp = null;
    public static String pushID = null;

    /**
     * References to the live service and screens, likewise null whenever none is assigned.
     */
    public static ForeGroundService foreGroundService = null;
    public static WebViewActivity webViewActivity = null;
    public static IntroActivity introActivity = null;

    /** BLE scanning needs a location permission. */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Off/on durations in milliseconds for Vibrator: wait 0, vibrate 200, pause 100, vibrate 200.
     * That is a double buzz of about half a second.
     */
    public static final long[] VIBRATE_PATTERN = {0, 200, 100, 200};

    public static final String ANDROID_BRIDGE_NAME = "AndroidBridge";

    /** The setting that, when set, points the API addresses at another scheme, host and port. */
    public static final String API_BASE_URL = "api_base_url";

    /**
     * Filled by loadUserConfig. Until it runs, the addresses are null and the ports are 0.
     */
    public static String mUrlShopCareAp = null;
    public static String serverAddrOtpmobile = null;
    public static int serverPortOtpmobile = 0;
    public static String serverAddrProvisioning = null;
    public static int serverPortProvisioning = 0;

    /**
     * Empty means there is no override, and apiUrl then returns every address unchanged.
     */
    private static String apiBaseUrl = "";

    /**
     * The one receiver registered through registerReceiverNetworkChanged, kept so it can be
     * unregistered later. It is null when none is registered.
     */
    private static BroadcastReceiver mNetworkChangedReceiver = null;
    /**
     * At most one progress dialog exists, because showProgress hides the previous one before
     * making a new one.
     */
    private static ProgressDialog mProgressDialog = null;

    /**
     * Reads the settings that ship with the app (res/values/config.xml). A system property named
     * API_BASE_URL overrides the shipped one.
     */
    public static void loadUserConfig(Context context) {
        // Must run before anything reads these fields or calls apiUrl.
        mUrlShopCareAp = context.getString(R.string.config_url_shopcareap);
        serverAddrOtpmobile = context.getString(R.string.config_server_addr_otpmobile);
        serverPortOtpmobile = context.getResources().getInteger(R.integer.config_server_port_otpmobile);
        serverAddrProvisioning = context.getString(R.string.config_server_addr_provisioning);
        serverPortProvisioning = context.getResources().getInteger(R.integer.config_server_port_provisioning);
        // A system property of that name wins over the resource value. An empty result turns the
        // rebasing off.
        apiBaseUrl = System.getProperty(API_BASE_URL, context.getString(R.string.config_api_base_url));

        // Saves the page address, so SPManager.getUrlWebview returns the configured one.
        SPManager.getInstance(context).setUrlWebview(mUrlShopCareAp);
    }

    /**
     * The API address as written, or, with the API_BASE_URL setting, the same path and query at
     * that scheme, host and port.
     */
    public static String apiUrl(String url) {
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        // A URL with no '/' after the host yields just the base.
        return apiBaseUrl + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /** Network */

    public static boolean isConnectedNetwork(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void registerReceiverNetworkChanged(Context context, BroadcastReceiver receiver) {
        // Drops any earlier receiver first, so only one is ever held and registering the same
        // receiver twice does not double it.
        unRegisterReceiverNetworkChanged(context);
        mNetworkChangedReceiver = receiver;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void unRegisterReceiverNetworkChanged(Context context) {
        if (mNetworkChangedReceiver != null) {
            try {
                // Unregistering a receiver that this context did not register throws
                // IllegalArgumentException. The exception is logged and the slot is cleared
                // anyway.
                context.unregisterReceiver(mNetworkChangedReceiver);
            } catch (IllegalArgumentException e) {
                L.e("unRegisterReceiverNetworkChanged() : " + e.getMessage());
            }
            mNetworkChangedReceiver = null;
        }
    }

    /** System settings */

    public static boolean availableNotificationSetting(Context context) {
        // False when the user has turned notifications off for the app.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** BLE scans find nothing while location is off, from Android M on. */
    public static boolean isRequiredLocationSetting() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isLocationSetting(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network location provider being on counts as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean checkExternalStorageWritePermission(Context context) {
        // Returns true at once when the permission is already granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            // The system request uses request code 0, and its answer arrives later in
            // onRequestPermissionsResult. The method still returns false now, and a non-activity
            // context gets no request at all.
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        return false;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e("getAppVersionName() : " + e.getMessage());
            // Returns an empty string when the app's own package cannot be found.
            return "";
        }
    }

    public static void onVibrate(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // A repeat index of -1 plays the pattern once. Without a vibrator service, nothing
            // happens.
            vibrator.vibrate(pattern, -1);
        }
    }

    /** Threads */

    public static void invokeLater(Context context, Runnable runnable) {
        // Always posts, so the runnable runs on the main thread after the current work there, even
        // when the caller is already on it.
        new Handler(context.getMainLooper()).post(runnable);
    }

    public static void snoozeExec(Context context, long delayMillis, Runnable runnable) {
        // Runs the runnable on the main thread once delayMillis have passed. A delay of 0 behaves
        // like invokeLater.
        new Handler(context.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    private static void runOnUiThread(Context context, Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is posted instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            invokeLater(context, runnable);
        }
    }

    /** Toasts */

    public static void showToast(Context context, String msg) {
        // Must be called from a thread with a looper, normally the main thread.
        // showToastWithOnUiThreadToLong covers other threads.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToastToLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToastWithOnUiThreadToLong(final Context context, final String msg) {
        runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                showToastToLong(context, msg);
            }
        });
    }

    /** Dialogs */

    public static void showProgress(Context context, String msg) {
        // Dismisses any dialog still showing, so two calls in a row leave only the second. Call it
        // on the main thread, as nothing here switches threads.
        hideProgress();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage(msg);
        // Not cancelable, so only hideProgress removes it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public static void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    public static void showErrorMsgWithOnUiThread(Context context, String msg) {
        // With a null listener, the OK button only dismisses the dialog.
        showErrorMsgAndFinishWithOnUiThread(context, msg, null);
    }

    /**
     * Shows msg with an OK button that calls finishListener. Outside an activity (the service)
     * the dialog is drawn over other apps, which the intro has the user allow.
     */
    public static void showErrorMsgAndFinishWithOnUiThread(final Context context, final String msg, final DialogInterface.OnClickListener finishListener) {
        runOnUiThread(context, new Runnable() {
            @Override
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.notice))
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.ok), finishListener)
                        .create();
                // A non-activity context has no activity window to attach to, so the dialog window
                // is given the overlay type.
                if (!(context instanceof Activity)) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                dialog.show();
            }
        });
    }

    /** Data */

    public static String getURLEncoding(String src) {
        try {
            // Form-style encoding: a space becomes '+' and non-ASCII text becomes %XX UTF-8 bytes.
            // An empty string is returned on failure.
            return URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            L.e("getURLEncoding() : " + e.getMessage());
            return "";
        }
    }

    public static ErrorInfo getExceptionErrorInfo(String errCode, String msg, String exceptionMsg) {
        // The exception text is only logged, and the user sees msg. For errCode "E1" and msg
        // "Failed", the message is "Failed (E1)".
        L.e("[" + errCode + "] " + exceptionMsg);
        return new ErrorInfo(errCode, msg + " (" + errCode + ")");
    }

    /**
     * Keeps a push's auth event, type, format and data (the push payload's "authEvent", "type",
     * "format" and "data"); null clears them.
     */
    public static void setPushData(Context context, Map<String, String> data) {
        SPManager spManager = SPManager.getInstance(context);
        // Null resets to the same values the SPManager getters return when nothing is saved: ""
        // for strings and -1 for type and format.
        if (data == null) {
            spManager.setPushAuthEvent("");
            spManager.setPushType(-1);
            spManager.setPushFormat(-1);
            spManager.setPushData("");
            return;
        }

        spManager.setPushAuthEvent(data.containsKey("authEvent") ? data.get("authEvent") : "");
        // A missing or non-numeric type or format is stored as -1.
        spManager.setPushType(parseInt(data.get("type")));
        spManager.setPushFormat(parseInt(data.get("format")));
        spManager.setPushData(data.containsKey("data") ? data.get("data") : "");
    }

    private static int parseInt(String value) {
        try {
            // For "2" this gives 2. For null, "" or "x", Integer.parseInt throws and -1 is
            // returned.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The auth event is a JSON object; its "data" is what the page receives. Unreadable, it gives
     * no data.
     */
    public static PushEventInfo getPushEventInfo(String authEvent) {
        try {
            // optString with a null fallback returns null when the object has no "data" key.
            return new PushEventInfo(new JSONObject(authEvent).optString("data", null));
        } catch (JSONException e) {
            // Text that is not a JSON object lands here and also gives a PushEventInfo with null
            // data.
            L.e("getPushEventInfo() : " + e.getMessage());
            return new PushEventInfo(null);
        }
    }
}
