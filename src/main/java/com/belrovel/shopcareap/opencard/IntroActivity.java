/*
 * Splash screen that runs a fixed startup chain and then opens WebViewActivity, with each step
 * driven by a message code posted to a main-thread Handler. On resume with a network, it either
 * waits for the Firebase push token or goes straight to asking a REST endpoint whether this device
 * model uses proximity mode. It then builds the OWProxy OTP module and the OTP library, checks the
 * expiry reported by that library, and re-registers the push ID when it has changed. Next it asks
 * for runtime permissions, Bluetooth, location and, on Android 10 and later, overlay drawing, then
 * forwards any terminalData extra and finishes. Network replies, library callbacks and system
 * screens re-enter the chain only by sending the next message, and two flags record how far it
 * got.
 */
package com.belrovel.shopcareap.opencard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belrovel.otplibrary.LibCommon.OtpResult;
import com.belrovel.otplibrary.libotp.OTP;
import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.common.BaseActivity;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.common.PermissionHelper;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.google.firebase.iid.FirebaseInstanceId;

import io.belrovel.android.ndualauth.nowirecore.OWHmacAlgo;
import io.belrovel.android.ndualauth.nowirecore.OWOtpGenInfo;
import io.belrovel.android.ndualauth.nowirecore.OWProxy;
import io.belrovel.android.ndualauth.nowirecore.OWResultInitialize;

import java.io.IOException;
import java.security.InvalidParameterException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroActivity extends BaseActivity {

    /**
     * Handler message codes, one per step of the chain. The order of the steps is set by which
     * step sends which code, not by these numbers.
     */
    private static final int HANDLER_INTRO_CHECK_NETWORK = 1000;
    private static final int HANDLER_INTRO_CHECK_INIT = 1001;
    private static final int HANDLER_INTRO_CHECK_PERMISSION = 1002;
    private static final int HANDLER_INTRO_START_NEXT_ACTIVITY = 1003;
    private static final int HANDLER_INTRO_GET_FCM_PUSHID = 1004;
    private static final int HANDLER_INTRO_CHECK_PROXIMITY_MODEL = 1005;
    private static final int HANDLER_INTRO_CHECK_SYSTEM_SETTINGS = 1006;
    private static final int HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID = 1007;

    /**
     * Request codes for startActivityForResult, read back in onActivityResult. They share numbers
     * with the handler codes, but the two sets are used in separate places, so they never meet.
     */
    private static final int REQ_BLUETOOTH_ENABLED = 1000;
    private static final int REQ_OVERLAY_PERMISSION = 1002;

    /**
     * OTP generation settings given to OWOtpGenInfo in initOWireModule: 6 digits, SHA1 HMAC and a
     * period value of 60. OTP_APPCODE is sent as appProductCode in the OTP library's init JSON.
     */
    private static final int OTP_FORMAT_LENGTH = 6;
    private static final long OTP_PERIOD = 60L;
    private static final String OTP_APPCODE = "5.16.0";

    /**
     * Common.apiUrl receives this base, and the raw Build.MODEL string is appended to its result
     * in checkProximityFromModel.
     */
    private static final String API_GETINFO_PROXIMITY = "http://resource.vendor.example/resource/rest/api/useIr?model=";

    private Context mContext = null;

    private LinearLayout llIntroBg;

    private boolean connectedNetwork = false;

    private final int NEXT_ACTIVITY_DELAYED = 700;

    private BluetoothAdapter mBluetoothAdapter = null;

    private PermissionHelper mPermissionHelper;
    /**
     * mCheckingBlePermission becomes true at the permission step and stays true for the rest of
     * this instance, so it decides whether onResume starts the chain or only resumes it.
     * mCheckingSystemSettings is true only while the location prompt is waiting.
     */
    private boolean mCheckingBlePermission;
    private boolean mCheckingSystemSettings;

    private final int MAX_RETRY_CNT_GET_PUSHID = 10;
    /**
     * Counts push-token attempts that came back null. It is reset to 0 when the retry dialog
     * appears, so Retry gets a fresh round of 10 delayed attempts.
     */
    private int mTryGetPushIdCnt = 0;

    /**
     * Extra taken from the launching intent in onCreate and handed to WebViewActivity unchanged.
     * It is null when the intent has no such extra.
     */
    private String mTerminalData = null;


    /**
     * Created during construction on the main thread, so it is bound to the main looper. Messages
     * sent from OkHttp's worker thread or from library callbacks therefore run their step on the
     * UI thread, where dialogs can be shown.
     */
    Handler mEventHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A step answered after the intro was left (a network reply) goes no further.
            if (isDestroyed()) {
                return;
            }

            switch(msg.what){
                // When offline, ValidNetworkActivity is opened through Common.invokeLater while
                // this activity stays on the stack. Coming back resumes this activity, and
                // onResume tests the network again.
                case HANDLER_INTRO_CHECK_NETWORK:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_NETWORK");
                    if( Common.isConnectedNetwork(mContext) ){
                        L.d("Network availabled");

                        Common.invokeLater(mContext, new Runnable() {
                            @Override
                            public void run() {

                            }

                        });
                    }else{
                        L.e("Network disabled");

                        Common.invokeLater(mContext, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(IntroActivity.this, ValidNetworkActivity.class);
                                startActivity(intent);
                            }
                        });

                    }
                    break;

                // Runs after the proximity answer is stored. OWProxy is rebuilt on every pass, but
                // the OTP library is created only while Common.mLibOtp is null. A later pass skips
                // its asynchronous initialize and goes straight to the push-ID check.
                case HANDLER_INTRO_CHECK_INIT:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_INIT");

                    if (initOWireModule()) {
                        if (Common.mLibOtp == null) {
                            Common.mLibOtp = new OTP();
                            // The init result arrives in mInitOtpResult, which continues the
                            // chain, so nothing is sent from here.
                            Common.mLibOtp.initialize(IntroActivity.this, OTP.AppBundleType.AP_Enterprise, getLibOtpInitData(), mInitOtpResult);

                        } else {
                            mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID);
                        }
                    }
                    break;

                // When the saved push ID needs updating, checkRegisteredPushId returns false. In
                // that case mSetPushIdResult sends the permission step later instead.
                case HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID");

                    if (checkRegisteredPushId()) {
                        mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_PERMISSION);
                    }
                    break;

                case HANDLER_INTRO_GET_FCM_PUSHID:
                    L.i("mEventHandler >> HANDLER_INTRO_GET_FCM_PUSHID, mTryGetPushIdCnt : " + mTryGetPushIdCnt);

                    // getToken returns null until Firebase has issued a token, which is why this
                    // step polls.
                    Common.pushID = FirebaseInstanceId.getInstance().getToken();
                    L.d("FCM Common.pushID : " + Common.pushID);

                    if ( Common.pushID == null) {
                        if( mTryGetPushIdCnt == 0 )
                            Common.showProgress(IntroActivity.this, getString(R.string.initializing_push_id));

                        // Trace: the first null shows the progress dialog and sets the counter to
                        // 1. Each further null reschedules after 500 ms until the counter reaches
                        // 11, that is after 10 delayed retries of about 5 s in total. At that
                        // point the progress is hidden, the counter is reset and the
                        // Retry/Settings dialog is shown.
                        mTryGetPushIdCnt++;
                        if( mTryGetPushIdCnt <= MAX_RETRY_CNT_GET_PUSHID ){
                            mEventHandler.sendEmptyMessageDelayed(HANDLER_INTRO_GET_FCM_PUSHID, 500);

                        }else{
                            Common.hideProgress();
                            mTryGetPushIdCnt = 0;

                            new AlertDialog.Builder(IntroActivity.this)
                                    .setTitle( getString(R.string.notice) )
                                    .setMessage(getString(R.string.notice_empty_pushid))
                                    .setNegativeButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mEventHandler.sendEmptyMessage(HANDLER_INTRO_GET_FCM_PUSHID);
                                        }
                                    }).setPositiveButton(getString(R.string.btn_setting), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // When the user comes back from the notification page,
                                            // onResume makes its branch choice again, based on the
                                            // current notification setting.
                                            openNotificationSetting();
                                        }
                                    }).setCancelable(false).show();
                        }
                    } else {
                        // A token was found, so any progress left from earlier attempts is hidden.
                        // Common.pushID keeps the token for the later comparison with the saved
                        // registration ID.
                        Common.hideProgress();
                        mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_PROXIMITY_MODEL);
                    }

                    break;

                case HANDLER_INTRO_CHECK_PROXIMITY_MODEL:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_PROXIMITY_MODEL");
                    checkProximityFromModel();
                    break;

                case HANDLER_INTRO_CHECK_PERMISSION:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_PERMISSION");
                    // If every permission is already granted, the step goes straight to Bluetooth.
                    // Otherwise the system dialog answers through onRequestPermissionsResult.
                    if( checkBlePermission() ){
                        checkBlueTooth();
                    }
                    break;

                case HANDLER_INTRO_CHECK_SYSTEM_SETTINGS:
                    L.i("mEventHandler >>> HANDLER_INTRO_CHECK_SYSTEM_SETTINGS");
                    checkSystemSettings();
                    break;

                // Only checkSystemSettings sends this code, after the location and overlay tests
                // have both passed.
                case HANDLER_INTRO_START_NEXT_ACTIVITY:
                    L.i("mEventHandler >>> HANDLER_INTRO_START_NEXT_ACTIVITY");
                    onStartWebViewActivity();
                    break;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_intro);

        Common.loadUserConfig(this);

        L.i("========== [[ onCreate ]]");

        // Publishes this instance in Common until onDestroy clears it. shutdown is an inherited
        // field that is reset for this launch.
        Common.introActivity = this;
        shutdown = false;

        mContext = this;

        // Both flags start false, so the first onResume runs the chain from its beginning.
        mCheckingBlePermission = false;
        mCheckingSystemSettings = false;

        onWidget();
        checkIntent( getIntent() );

        // Shared Preferences 형식변경
        SPManager.getInstance(this).checkMigrateData();
    }

    /**
     * The stored terminal data is cleared first, so an intent without the extra leaves null rather
     * than an earlier value.
     */
    private void checkIntent(Intent intent){

        mTerminalData = null;

        L.e("getIntent().hasExtra(\"terminalData\") : " + getIntent().hasExtra("terminalData"));
        if (intent.hasExtra("terminalData")) {
            mTerminalData = intent.getStringExtra("terminalData");
            L.e("========================================================================");
            L.d("mTerminalData : " + mTerminalData);
            L.e("========================================================================");
        }

    }

    protected void onResume(){

        L.i("========== [[ onResume ]], mCheckingSystemSettings : " + mCheckingSystemSettings);
        super.onResume();

        if( Common.isConnectedNetwork(this) ){

            L.e("mCheckingBlePermission : " + mCheckingBlePermission);
            // mCheckingBlePermission turns true once the chain reaches the permission step. Later
            // resumes caused by the permission dialog, the Bluetooth prompt or a settings screen
            // then don't restart the whole chain; only a system-settings check that waits on the
            // location setting is run again.
            if(!mCheckingBlePermission) {

                // With notifications unavailable, no token is fetched, and checkRegisteredPushId
                // later sets Common.pushID to an empty string.
                if (!Common.availableNotificationSetting(this)) {
                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_PROXIMITY_MODEL);    // 설정 안한 경우 바로 model 체크후 Lib init

                } else {
                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_GET_FCM_PUSHID);           // 설정한 경우 pushId 받은 후 Lib init
                }
            }
            else if( mCheckingSystemSettings )
                mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_SYSTEM_SETTINGS);

        }else{
            // With no network, the network step opens ValidNetworkActivity. Returning from it
            // resumes this activity and repeats this check.
            mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_NETWORK);
        }
    }


    @Override
    protected void onDestroy() {
        L.i("========== [[ onDestroy ]]");
        super.onDestroy();

        Common.introActivity = null;
        // Drops pending steps, including delayed token polls, so none of them runs after the
        // activity is gone.
        mEventHandler.removeCallbacksAndMessages(null);
    }


    private void onWidget(){

        llIntroBg = findViewById(R.id.llIntroBg);
        llIntroBg.setBackgroundResource(R.drawable.splash_opencard);
    }

    /**
     * The waiting flag is cleared up front and set again only if location is still off. A resume
     * after the user has turned location on therefore moves on to the overlay test.
     */
    private void checkSystemSettings(){

        L.i("checkSystemSettings()");
        mCheckingSystemSettings = false;

        // Location is tested only when Common reports that it is required. Otherwise only the
        // overlay test runs.
        if( Common.isRequiredLocationSetting() ){
            L.d("Common.isRequiredLocationSetting() is true");

            if( !Common.isLocationSetting(this) ){
                // !! - Location Setting OFF
                L.e("========================Location OFF");
                // Back from the location settings, onResume runs this check again.
                mCheckingSystemSettings = true;

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(getString(R.string.neet_to_location_setting))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.setting_location), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS) );
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), mFinishListener)
                        .show();

                return;
            }
        }

        // When the overlay dialog is shown, this step ends there. onActivityResult for
        // REQ_OVERLAY_PERMISSION sends the settings check again. onResume does not send it,
        // because mCheckingSystemSettings is false at this point.
        if( !checkOverlayPermission() ){
            L.d("checkOverlayPermission is false");
            return;
        }

        mEventHandler.sendEmptyMessage(HANDLER_INTRO_START_NEXT_ACTIVITY);
    }

    // true : enabled, false : disabled
    private boolean checkOverlayPermission() {
        L.i("checkPermission()");

        // Below Android 10 no overlay permission is asked for, and the method returns true. From
        // Android 10 on it returns true only if canDrawOverlays already holds; otherwise it shows
        // the settings dialog and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Settings.canDrawOverlays(this)) {
                return true;
            } else {
                L.d("try setting permission < ACTION_MANAGE_OVERLAY_PERMISSION");

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(getString(R.string.neet_to_overlay_setting))
                        .setPositiveButton(getString(R.string.btn_setting), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQ_OVERLAY_PERMISSION);
                            }
                        }).setCancelable(false).show();

                return false;
            }
        }

        return true;
    }

    /**
     * Opens this app's notification settings, choosing the intent form by API level. Below KitKat
     * it does nothing, and a failing startActivity is only logged.
     */
    private void openNotificationSetting() {

        String packageName = getPackageName();

        try {
            // Open the specific App Info page:
            Intent intent = new Intent();
            // From API 26 the standard EXTRA_APP_PACKAGE extra is used. Above 26 the NEW_TASK flag
            // is added as well.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {   // v.8 이상
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if( Build.VERSION.SDK_INT == Build.VERSION_CODES.O ) {
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName);
            } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {   // v.5.x ~ 7.x
                intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // API 21 to 25 pass the package name and uid as the plain "app_package" and
                // "app_uid" extras.
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else if ( Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT ) { // v.4.x
                // KitKat opens the general app details page for the package URI instead.
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + packageName));
            } else {
                return;
            }
            startActivity(intent);

        } catch ( Exception e) {
            L.e("Exception : " + e.getMessage());
        }
    }


    /**
     * Asks the server whether this device model uses proximity mode and stores the answer before
     * initialisation. The request runs asynchronously, and only a parsed answer moves on to the
     * init step.
     */
    private void checkProximityFromModel() {

        L.i("checkProximityFromModel()");
        final String deviceModelName = android.os.Build.MODEL;
        L.d("deviceModelName = " + deviceModelName);

        String url = Common.apiUrl(API_GETINFO_PROXIMITY) + deviceModelName;
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);

        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure ends the intro through the error dialog. The OnUiThread
                // helper is used because OkHttp calls back off the main thread.
                L.e("=================== onFailure() >>> " + e.getMessage());
                call.cancel();
                Common.showErrorMsgAndFinishWithOnUiThread(mContext, getString(R.string.connection_failed_retry_later), mFinishListener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // The HTTP status is not checked; whatever body comes back is parsed. An empty
                // body, or one without a boolean "result", ends in the error dialog.
                String body = response.body().string();
                L.e("=================== onResponse() >>> " + body);

                boolean isProximity = false;
                if( body != null && !body.isEmpty() ){
                    try {
                        JSONObject jObj = new JSONObject(body);
                        // getBoolean throws when "result" is missing or is not a boolean. For
                        // example, {"result":true} stores true, while {} finishes the intro.
                        isProximity = jObj.getBoolean("result");
                        SPManager.getInstance(mContext).setIsProximity(isProximity);

                    } catch (JSONException e) {
                        e.printStackTrace();

                        L.e(getString(R.string.connection_failed_retry_later));
                        Common.showErrorMsgAndFinishWithOnUiThread(mContext, getString(R.string.connection_failed_retry_later), mFinishListener);
                        return;
                    }

                    // Sent from OkHttp's thread; the handler then runs the init step on the main
                    // thread.
                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_INIT);

                }else{
                    L.e(getString(R.string.connection_failed_retry_later));
                    Common.showErrorMsgAndFinishWithOnUiThread(mContext, getString(R.string.connection_failed_retry_later), mFinishListener);
                }
            }
        };

        call.enqueue(callback);
    }


    private boolean getRestResult(String result) {

        try {
            JSONObject jObj = new JSONObject(result);
            jObj.getBoolean("result");

        } catch (JSONException e) {
            L.e("[getRestResult] Exception : " + e.getMessage());
            e.printStackTrace();

            L.e(getString(R.string.connection_failed_retry_later));
            Common.showErrorMsgAndFinishWithOnUiThread(mContext, getString(R.string.connection_failed_retry_later), mFinishListener);
        }

        return false;
    }


    /**
     * True when the device reports a default proximity sensor.
     */
    private boolean checkSupportedProximitySensor(){

        SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if ( s == null ) {
            L.e("Not Supported Proximity Sensor");
            return false;
        }

        return true;
    }


    private boolean initOWireModule() {

        // A missing proximity sensor overrides whatever the server said, so the stored flag is
        // false on such devices before OWProxy reads it.
        if( !checkSupportedProximitySensor() ){
            SPManager.getInstance(mContext).setIsProximity(false);
        }

        boolean isProximity = SPManager.getInstance(mContext).getIsProximity();
        L.i("initOWireModule(), isProximity : " + isProximity);

        try {
            OWOtpGenInfo pOTPGenInfo = new OWOtpGenInfo(OTP_FORMAT_LENGTH, OWHmacAlgo.SHA1, OTP_PERIOD);
            Common.mOWProxy = new OWProxy(pOTPGenInfo, mContext, isProximity);

            // The existing-key flag and public key in the result are only logged here.
            OWResultInitialize pResultInit = Common.mOWProxy.initialize();
            L.d("[OWResult] getExistkey : " + pResultInit.getExistkey()
                    + ", getPublicKey : " + pResultInit.getPublicKey());

        } catch (Exception e) {
            e.printStackTrace();
            L.e(e.getMessage());
            Common.showErrorMsgAndFinishWithOnUiThread(mContext, e.getMessage(), mFinishListener);
            return false;
        }
        L.i("initOWireModule() >>> return true");
        return true;
    }


    /**
     * Returns true when the chain may go straight to permissions. With notifications available, it
     * passes only when the saved ID is non-empty and equals the current token. Otherwise, for
     * example on a first run or with a refreshed token, it sends both IDs to the OTP library and
     * returns false, leaving mSetPushIdResult to continue. With notifications unavailable, the
     * push ID is set to an empty string and the check passes.
     */
    private boolean checkRegisteredPushId() {

        if( Common.availableNotificationSetting(this) ) {
            String savedPushId = SPManager.getInstance(this).getRegistrationId();
            if (!savedPushId.isEmpty() && Common.pushID.equals(savedPushId)) {
                return true;
            } else {
                L.e("~~~~~~~~~~~~~~~~>>> Different PushId");
                L.d("savedPushId : " + savedPushId);
                L.d("Common.pushID : " + Common.pushID);
                try {
                    Common.mLibOtp.setPushId(this, Common.pushID, savedPushId, mSetPushIdResult);
                } catch (InvalidParameterException e) {
                    e.printStackTrace();
                }
                return false;
            }

        }else{
            Common.pushID = "";
            return true;
        }

    }


    /**
     * Builds the OTP library's init string, which is a JSON object holding the single key
     * appProductCode set to OTP_APPCODE.
     */
    private String getLibOtpInitData(){

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appProductCode", OTP_APPCODE  );

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }


    /**
     * Returns true when the caller may send the push-ID step itself. A null answer from
     * getExpireDate returns true. A false "result" or any parse error shows the finishing error
     * dialog and returns false.
     */
    private boolean checkExpireDate(){

        L.i("checkExpireDate()");
        String resultExpireDate = Common.mLibOtp.getExpireDate(mContext);
        if( resultExpireDate != null ){

            try {
                JSONObject jObj = new JSONObject(resultExpireDate);
                if( !jObj.getBoolean("result") ) {
                    L.e("getExpireDate result is false >>> Error : " + jObj.optString("errorMsg") );
                    Common.showErrorMsgAndFinishWithOnUiThread(this, jObj.optString("errorMsg"), mFinishListener);
                    return false;

                }
                JSONObject jData = jObj.getJSONObject("data");
                long remainDay = jData.optLong("remainDay", -1);
                L.d("remainDay : " + remainDay);

                // The two tests together accept every remainDay from 1 to 31. For example, 5 shows
                // the notice with 5 in place of !!remainday!!, and its OK button sends the push-ID
                // step; false is returned so the caller does not send it a second time. A
                // remainDay of 0 or 40, or a missing value read as -1, returns true.
                if( (1 < remainDay && remainDay <= 31) || remainDay == 1 ){
                    String msg = getString(R.string.certification_expire_message)
                            .replace("!!remainday!!", String.format("%d", remainDay));

                    new AlertDialog.Builder(this).setTitle(getString(R.string.certification_expire_notice))
                            .setMessage(msg)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID);
                                }
                            }).setCancelable(false).show();
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                L.e("checkExpireDate() Exception : " + e.getMessage());
                Common.showErrorMsgAndFinishWithOnUiThread(this, getString(R.string.err_parsing_error) + " (100003.6)", mFinishListener);
                return false;
            }
        }

        return true;
    }


    /**
     * Creates a fresh PermissionHelper over Common.PERMISSIONS on each call. It also marks the
     * chain as past its start, so later resumes no longer restart it.
     */
    private boolean checkBlePermission(){

        mPermissionHelper = new PermissionHelper(this, this, Common.PERMISSIONS);
        mCheckingBlePermission = true;

        if( mPermissionHelper.checkPermission() ){               // true : all granted, false : not granted any of them
            L.d("========== [[ checkBlePermission ]] >>> true");
            return true;

        }else{
            L.d("========== [[ checkBlePermission ]] >>> false");
            mPermissionHelper.requestPermission();      /// >>> callback onRequestPermissionsResult()
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        L.i("========== [[ onRequestPermissionsResult ]]");
        // The chain continues to Bluetooth only when PermissionHelper accepts the answer.
        if( mPermissionHelper.permissionResult(requestCode, permissions, grantResults) ){
            L.d("permissionResult return true");
            checkBlueTooth();

        }else {
            // 퍼미션이 허용되어야 반드시 넘어가는 로직임
            L.d("permissionResult return false");
            showErrorMsgAndFinish(getString(R.string.required_location_permission_and_finish));
        }
    }

    /**
     * No adapter means the device has no Bluetooth, and the intro ends. A disabled adapter
     * triggers the system enable prompt, whose answer comes back in onActivityResult.
     */
    private void checkBlueTooth(){

        L.d("checkBlueTooth()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null){
            // !! - Bluetooth not supported device.
            L.e("Blutooth not supported device");
            showErrorMsgAndFinish(getString(R.string.bluetooth_not_supported_device));

        } else {

            if( !mBluetoothAdapter.isEnabled() ){
                // !! - Bluetooth inactive state
                L.d("[checkBlueTooth] state is inactive");

                L.d("[checkBlueTooth] startActivityForResult >>> BluetoothAdapter.ACTION_REQUEST_ENABLE");
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BLUETOOTH_ENABLED);

            }else{
                L.d("[checkBlueTooth] state is active");
                mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_SYSTEM_SETTINGS);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch( requestCode ){
            case REQ_BLUETOOTH_ENABLED:
                // Other result codes for the Bluetooth request leave the chain where it is. Cancel
                // ends the intro with a toast.
                if( resultCode == RESULT_OK ) {
                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_SYSTEM_SETTINGS);
                }
                else if( resultCode == RESULT_CANCELED ){
                    Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.required_bluetooth_setting_and_finish));
                    finish();
                }
                break;

            case REQ_OVERLAY_PERMISSION:
                // On Android 10 and later the permission is read again instead of relying on
                // resultCode. If it is still missing, the intro ends with a toast; otherwise the
                // settings check runs again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
                    L.e("required permission >>> ACTION_MANAGE_OVERLAY_PERMISSION");
                    Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.required_overlay_setting_and_finish));
                    finish();
                } else {
                    L.e("granted permission");
                    mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_SYSTEM_SETTINGS);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onStartWebViewActivity(){

        L.i("========== [[ onStartWebViewActivity ]]");
        Intent nextIntent = new Intent(this, WebViewActivity.class);

        // With SINGLE_TOP and CLEAR_TOP, an existing WebViewActivity in the task is reused and the
        // activities above it are cleared, so in that case it receives the terminalData extra
        // through onNewIntent. Finishing the intro afterwards removes it from the back stack.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (mTerminalData != null) {
            nextIntent.putExtra("terminalData", mTerminalData);
        }
        startActivity(nextIntent);
        finish();
    }

    /**
     * Used for permission and Bluetooth failures. The dialog cannot be cancelled, and its only
     * button finishes the activity.
     */
    private void showErrorMsgAndFinish(String message){

        L.e("========== [[ showErrorMsgAndFinish ]], message : " + message);
        new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        }).show();
    }


    /**
     * Passed to the error dialogs and to the location dialog's cancel button, so dismissing any of
     * them ends the intro.
     */
    private DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };


    private void showNetworkError(){

        L.e("========== [[ showNetworkError ]]");
        new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(getString(R.string.disconnected_network)).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK sends the network step again after 300 ms.
                mEventHandler.sendEmptyMessageDelayed(HANDLER_INTRO_CHECK_NETWORK, 300);
            }
        }).show();
    }


    // SDK Callback Library

    private OtpResult mInitOtpResult = new OtpResult() {

        // Runs when the OTP library finishes initialize. A false "result", unparsable JSON or a
        // null answer ends the intro. Registered users go through checkExpireDate first, which
        // sends the push-ID step itself when it shows its notice. Unregistered users skip the
        // expiry check.
        @Override
        public void onReceiveResult(String returnJson) {

            L.e("=======[mLibOtp]======mInitOtpResult");
            if( returnJson != null ){

                try {
                    JSONObject jObj = new JSONObject(returnJson);
                    if( !jObj.getBoolean("result") ){
                        L.e("mInitOtpResult result is false >>> Error : " + jObj.optString("errorMsg") );

                        L.e("mInitOtpResult >>> msg : " + jObj.optString("errorMsg") );
                        Common.showErrorMsgAndFinishWithOnUiThread(IntroActivity.this, getString(R.string.connection_failed_retry_later), mFinishListener);
                        return;
                    }

                    boolean isRegisteredUser = Common.mLibOtp.checkRegisteredUser(mContext);
                    if (isRegisteredUser) {
                        if (checkExpireDate()) {
                            mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID);
                        }
                    } else {
                        mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_REGISTERED_PUSH_ID);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    L.e("mInitOtpResult Exception : " + e.getMessage() );
                    Common.showErrorMsgAndFinishWithOnUiThread(IntroActivity.this, getString(R.string.connection_failed_retry_later), mFinishListener);
                }

            }else{
                Common.showErrorMsgAndFinishWithOnUiThread(IntroActivity.this, getString(R.string.connection_failed_retry_later), mFinishListener);
            }
        }
    };


    private OtpResult mSetPushIdResult = new OtpResult() {

        // Runs after setPushId. On success, Common.pushID is saved as the registration ID so that
        // checkRegisteredPushId matches it on later launches, and the chain moves on to
        // permissions. A false result or a parse error ends the intro.
        @Override
        public void onReceiveResult(String returnJson) {

            L.e("=======[mLibOtp]======mSetPushIdResult, result : " + returnJson );
            if( returnJson != null ){
                try {
                    JSONObject jObj = new JSONObject(returnJson);
                    if( jObj.getBoolean("result") ) {
                        SPManager.getInstance(IntroActivity.this).setRegistrationId(Common.pushID);
                        mEventHandler.sendEmptyMessage(HANDLER_INTRO_CHECK_PERMISSION);

                    } else {
                        L.e("mSetPushIdResult result is false >>> Error : " + jObj.optString("errorMsg") );
                        Common.showErrorMsgAndFinishWithOnUiThread(IntroActivity.this, getString(R.string.connection_failed_retry_later), mFinishListener);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Common.showErrorMsgAndFinishWithOnUiThread(IntroActivity.this, getString(R.string.connection_failed_retry_later), mFinishListener);
                }
            }
        }
    };
}
