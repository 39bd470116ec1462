/*
 * Hosts a web page in a WebView and serves as its native side. The page calls executeMobile with a
 * JSON string, and its "type" field selects a native action: OTP registration, BLE terminal scan,
 * tagging or send, biometrics, SMS code capture, or control of the auto-detect foreground service.
 * Every result becomes a WebResultInfo and goes through mEventHandler message 2005. That message
 * holds results while a page is loading, then delivers each one by loading a
 * javascript:executeWeb('...') URL. The lifecycle methods bind to the foreground service, register
 * the network and screen receivers, and create the shared Common.mOWProxy. onDestroy releases the
 * BLE work, the OTP library, the cookies and the WebView. Push state stored in SPManager is read
 * on create and on new intents, and is handed to the page as a direct message.
 */
package com.belrovel.shopcareap.opencard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.belrovel.otplibrary.LibCommon.OtpResult;
import com.belrovel.otplibrary.libotp.OTP;
import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.common.AppSignatureHashHelper;
import com.belrovel.shopcareap.opencard.common.BaseActivity;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.common.MainThreadExecutor;
import com.belrovel.shopcareap.opencard.common.PermissionHelper;
import com.belrovel.shopcareap.opencard.info.ErrorInfo;
import com.belrovel.shopcareap.opencard.info.OtpInfo;
import com.belrovel.shopcareap.opencard.info.ParamInfo;
import com.belrovel.shopcareap.opencard.info.PushEventInfo;
import com.belrovel.shopcareap.opencard.info.SignalInfo;
import com.belrovel.shopcareap.opencard.info.WebResultInfo;
import com.belrovel.shopcareap.opencard.log.LogActivity;
import com.belrovel.shopcareap.opencard.service.ApplicationLifecycleHandler;
import com.belrovel.shopcareap.opencard.service.ForeGroundService;
import com.belrovel.shopcareap.opencard.service.ScreenLockReceiver;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.belrovel.shopcareap.opencard.smsreceiver.SMSReceiver;
import com.belrovel.shopcareap.opencard.utils.AESCrypt;
import com.belrovel.shopcareap.opencard.utils.ConfirmCodeRegex;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.belrovel.android.ndualauth.nowirecore.OWHmacAlgo;
import io.belrovel.android.ndualauth.nowirecore.OWKeyInfo;
import io.belrovel.android.ndualauth.nowirecore.OWOtpGenInfo;
import io.belrovel.android.ndualauth.nowirecore.OWProxy;
import io.belrovel.android.ndualauth.nowirecore.OWResultInitialize;
import io.belrovel.android.ndualauth.nowirecore.OWResultTerminalsData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements SMSReceiver.OTPReceiveListener {

    public static final String TAG = "WebViewActivity";
    private Context mContext = null;
    private ProgressBar progressBar;
    private WebView wvMainWebview;
    /**
     * Created on the main thread when the activity is constructed. executeMobile is called on a
     * WebView background thread, and posting to this handler moves every bridge request onto the
     * UI thread before it touches views or state.
     */
    private final Handler mAndroidBridgeHandler = new Handler();
    /**
     * True from checkBlePermission until the permission answer is handled or checkBlueTooth runs.
     * onResume skips the location check and push processing while it is set, because the system
     * permission dialog itself pauses and resumes the activity.
     */
    private boolean mCheckingBlePermission;
    private boolean mCheckingLocationSetting;
    /**
     * Kept after it is first built, so a later show request reuses the same dialog. The OK button
     * and the dismiss path both reset it to null, so the next show builds a fresh one.
     */
    private AlertDialog mNetworkDisabledDialog = null;
    /**
     * Debounce flag for connectivity broadcasts. The receiver schedules message 3000 only while
     * this is false, and the handler clears it once the check has run.
     */
    private boolean isNetworkChecking = false;
    /**
     * True between onPageStarted and onPageFinished. It starts as true, so results queued before
     * the first page finishes are held by the 200 ms retry in message 2005 rather than injected
     * into an empty WebView.
     */
    private boolean mIsPageLoading = true;
    /**
     * Set from the page's "isMain" field in setPage. While it is true, the back key leaves the
     * activity even when WebView history exists.
     */
    private boolean mIsMainPage = true;
    /**
     * Non-null only while registered. Every unregister path also nulls it, so the same receiver is
     * never unregistered twice.
     */
    private SMSReceiver smsReceiver;

    /**
     * Registered in onCreate. Message 2030 asks it whether the app is in the background, to decide
     * whether to push the task back after delivering a direct push message.
     */
    private ApplicationLifecycleHandler mApplicationLifecycleHandler;
    /**
     * Set when bindService is called in onResume. It gates messages to the service and the
     * unbindService call in onDestroy.
     */
    private boolean mIsBound;
    private BluetoothAdapter mBluetoothAdapter = null;

    private final String mPassword = "1111";
    private final String mTempPassword = "1111";
    /**
     * Both are filled by getUserInfo for a registerOtp request. mMobile becomes phoneNo in
     * getRegisterData, and mUserId is saved to SPManager only after registration completes
     * (message 2003).
     */
    private String mUserId = null;
    private String mMobile = null;
    /**
     * RSSI threshold passed to tagging. getTaggingInfo and getNearAPInfo overwrite it with the
     * page's taggingRssi, or with -60 when that field is absent, so -50 applies only if tagging
     * starts before either has run.
     */
    private int mTaggingRssi = -50;
    /**
     * An empty value means tag any terminal. A non-empty value makes tagging use
     * startTaggingWithOtpId, which restricts it to that id.
     */
    private String mOtpId = "";

    /**
     * Assigned by mOtpInfoResult just before it sends message 2004, which reads the otp from it.
     */
    private OtpInfo mOtpInfo = null;
    /**
     * Last path segment of the most recent URL seen by shouldOverrideUrlLoading.
     */
    private String mUrlName = "";

    /**
     * True while the system Bluetooth-enable dialog started by checkBlueTooth is open;
     * onActivityResult for request 1000 resets it.
     */
    private boolean mIsShowCheckPopup = false;

    /** Listening for Push Event **/
    private String mPushAuthEvent = null;
    /**
     * -1 means no pending push. checkPushData loads the real values from SPManager, and
     * clearPushStatus resets them to -1.
     */
    private int mPushType = -1;
    private int mPushFormat = -1;
    private PushEventInfo mPushEventInfo = null;


    /**
     * Rebuilt on every checkBlePermission call; onRequestPermissionsResult evaluates the answer
     * with the latest instance.
     */
    private PermissionHelper mPermissionHelper;

    /** Ble action type **/
    private final int BLE_SCAN_PERIOD_SECONDS = 2; // 2초간 블루투스 디바이스를 스캔한다.
    /**
     * Records which BLE flow is pending, so the permission and Bluetooth-enable callbacks know
     * which operation to start and which result type should carry a failure. onDestroy reads it to
     * stop tagging or sending.
     */
    private int mBleActionType = -1;

    private final int BLE_ACTION_TYPE_NONE = 100;
    private final int BLE_ACTION_TYPE_SCANNING = 101;
    private final int BLE_ACTION_TYPE_TAGGING = 102;
    private final int BLE_ACTION_TYPE_NEARAP = 103;
    private final int BLE_ACTION_TYPE_SEND = 104;

    /**
     * Taken from the page's proximityType, with 1 as the default. Type 1 skips the sensor and
     * assumes near, type 2 stores each sensor reading in SPManager, and type 3 sends each reading
     * to the page.
     */
    private int mSendBleProximityType = 1;

    /**
     * Assigned only when startProximitySensor runs, so stopProximitySensor must allow it to still
     * be null.
     */
    private SensorManager mSensorManager;

    /**
     * Request codes matched in onActivityResult. runCamera always uses
     * FILECHOOSER_LOLLIPOP_REQ_CODE, for both the camera and the chooser.
     */
    public static final int FILECHOOSER_NORMAL_REQ_CODE = 2001;
    public static final int FILECHOOSER_LOLLIPOP_REQ_CODE = 2002;

    /**
     * Output location handed to the camera intent. A camera capture writes its image there and
     * returns no data URI, so onActivityResult substitutes this URI when the returned intent has
     * none.
     */
    private Uri cameraImageUri = null;

    /**
     * Pending WebView file-chooser callbacks. Each one is answered once, with null on cancel, and
     * then cleared, so the page's file input can open another chooser.
     */
    public ValueCallback<Uri> filePathCallbackNormal;
    public ValueCallback<Uri[]> filePathCallbackLollipop;

    /**
     * Registered for screen on, screen off and user-present broadcasts in onCreate, and
     * unregistered in onDestroy.
     */
    ScreenLockReceiver screenLockReceiver;

    // Handles web loading, results sent to the web page and network checks
    Handler mEventHandler = new Handler(){
        // Runs on the main thread, so BLE and OTP callbacks from other threads reach the views and
        // the WebView only by posting a message here.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Posted by onLoadWebview with a 60 s delay whenever a progress load starts;
                // onProgressChanged removes it when progress reaches 100. If it fires, the load is
                // treated as failed: a toast is shown and the activity finishes 1000 ms later.
                case 2000:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_CONNECTION_CANCEL");
                    WebViewActivity.this.showLoading(false);
                    Common.showToastToLong(mContext, getString(R.string.webview_connection_cancle));
                    Common.snoozeExec(mContext, 1000, new Runnable() {
                        @Override
                        public void run() {
                            WebViewActivity.this.finish();
                        }
                    });
                    break;

                case 2001:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_SEND_BACK_PRESS");

                    // Sent by the OK button of displayErrorMsgAndPrevOrFinish. Without history the
                    // message does nothing and the page stays as it is.
                    if (wvMainWebview.canGoBack()) {
                        wvMainWebview.goBack();
                    }
                    break;

                case 2002:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_LOAD");

                    // The runtime URL in Common takes precedence. The URL saved in SPManager is
                    // used only when that one is null or empty.
                    String url = Common.mUrlShopCareAp;
                    if (url == null || url.isEmpty()) {
                        url = SPManager.getInstance(mContext).getUrlWebview();
                    }

                    // "?" is added without checking, so the base URL is expected to carry no query
                    // of its own. The terminal data travels as one terminalData parameter encoded
                    // by Common.getURLEncoding.
                    if (mTerminalData != null && !mTerminalData.isEmpty()) {
                        url += ("?terminalData=" + Common.getURLEncoding(mTerminalData));
                    }
                    onLoadWebview(url, true);

                    // Cleared after loading, so a later onResume, which sends 2002 only when
                    // terminal data is present, does not reload the page with the same data.
                    mTerminalData = null;
                    break;

                case 2003:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_REGISTER_COMPLETE");

                    /** save userId **/
                    SPManager.getInstance(mContext).setUserId(mUserId);

                    // Reached after registration succeeds, and after the push id update when one
                    // was needed. It reports success to the page once the user id has been saved.
                    sendResultToWeb(new WebResultInfo("registerOtpResult", true));

                    break;

                // Sent by mOtpInfoResult right after it assigns mOtpInfo. Only the otp string is
                // forwarded, as {"userOtp": otp}; the start time and length stay on the native
                // side.
                case 2004:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_SEND_OTP_INFO");

                    /** Send otp info **/
                    sendResultToWeb(new WebResultInfo("setOtpInfo", true, getJsonForOtpInfo(mOtpInfo.getOtp())));

                    break;

                case 2005:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_SEND_RESULT");

                    // The payload set by sendResultToWeb or sendResultToWebDeleayd through
                    // obtainMessage.
                    WebResultInfo wInfo = (WebResultInfo)msg.obj;

                    // The same WebResultInfo is re-posted every 200 ms until onPageFinished clears
                    // the flag. For example, a page that finishes 900 ms after the first attempt
                    // causes five repeats before delivery. onDestroy removes every pending 2005,
                    // which ends the loop.
                    if (mIsPageLoading) {
                        L.e("mIsPageLoading is true >>>>> retry sendMessageDelayed");
                        sendResultToWebDeleayd(wInfo, 200);
                        break;
                    }

                    if (wInfo != null) {

                        String strType = wInfo.getType();
                        boolean bValue = wInfo.isbValue();
                        JSONObject jsonData = wInfo.getJsonData();
                        String strCode = wInfo.getCode();

                        L.d("HANDLER_WEBVIEW_SEND_RESULT >>> type : " + strType + ", bValue : " + bValue + ", code : " + strCode);

                        if (jsonData != null) {
                            L.d("jsonData length : " + jsonData.length());
                        }

                        // Delivered by loading a javascript: URL without the progress spinner or
                        // the 60 s timeout.
                        onLoadWebViewToResult(strType, bValue, strCode, jsonData);
                    } else {
                        L.e("HANDLER_WEBVIEW_SEND_RESULT >>> WebResultInfo is null");
                    }
                    break;

                case 2006:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_SEND_BLE");

                    // Reached 300 ms after a sendBle request. By then the earlier stop and the
                    // proximity setup have run.
                    mBleActionType = BLE_ACTION_TYPE_SEND;

                    onBleStartSendBle();

                    break;

                case 2030:
                    // onPushProc sends this message only after it has checked that mPushEventInfo
                    // has non-empty data.
                    L.i("mEventHandler >> HANDLER_WEBVIEW_PUSH_DIRECT_MSG, data : " + mPushEventInfo.getData());

                    try {
                        // The push data must be a JSON object. A parse failure only shows a toast,
                        // and the push state is cleared either way.
                        JSONObject jsonData = new JSONObject(mPushEventInfo.getData());
                        sendResultToWeb(new WebResultInfo("setPushDirectMsg", true, jsonData));

                        // When the app is in the background, the task is moved behind other tasks
                        // 2500 ms later, after the message has been queued for the page.
                        if (mApplicationLifecycleHandler.isIsInBackground()){
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    WebViewActivity.this.moveTaskToBack(true);
                                }
                            }, 2500);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        L.e("JSONException >>> PUSH_DIRECT_MSG invalid, mPushEventInfo.getData() : " + mPushEventInfo.getData());
                        Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.err_push_data_parsing_error));
                    }

                    // Clearing here keeps the same push from being delivered again by onPushProc
                    // on the next resume.
                    clearPushStatus();

                    break;

                case 3000:
                    L.i("mEventHandler >>> HANDLER_CHECK_NETWORK_CHANGED");

                    // Runs 500 ms after the first connectivity broadcast of a burst. With no
                    // network, ValidNetworkActivity is opened over this activity.
                    if (Common.isConnectedNetwork(mContext)) { // Network 가 available 인 경우.
                        L.d("Network availabled");

                        Common.invokeLater(mContext, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        L.e("Network disabled");

                        Common.invokeLater(mContext, new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(WebViewActivity.this, ValidNetworkActivity.class);
                                startActivity(intent);
                            }
                        });
                    }

                    // Re-arms the receiver so the next connectivity broadcast schedules a new
                    // check.
                    isNetworkChecking = false;

                    break;

                // Asks the foreground service to stand by. sendMessageToForeGroundService
                // reschedules this message while the service messenger is not yet connected.
                case 2031:
                    L.i("mEventHandler >> HANDLER_WEBVIEW_STANBY_SCAN_TO_SERVICE");

                    stanbyScanningToForeGroundService();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Builds a form-encoded body carrying only the saved user id, or returns null when none is
     * saved. For example, a user id "a b&c" becomes "userId=a+b%26c".
     */
    private String getCommonPostData() {
        L.i("getCommonPostData()");

        String encodedData = null;

        String userId = SPManager.getInstance(mContext).getUserId();
        if (userId == null || userId.isEmpty()){
            L.e("user id is null or empty");
            return null;
        }

        try {
            encodedData= "userId=" + URLEncoder.encode(userId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            L.e("getCommonPostData() Exception : " + e.getMessage());

            return null;
        }

        return encodedData;
    }

    private void showValidationNetworkDialog(boolean bShow) {

        L.i("showValidationNetworkDialog(), bShow : " + bShow);

        // Exit finishes the activity. OK drops the dialog reference and reruns the network check
        // through message 3000, which reopens the network screen if the device is still offline.
        if (bShow) {
            if (mNetworkDisabledDialog == null) {
                L.d("Show >> mNetworkDisabledDialog is null");

                mNetworkDisabledDialog = new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.notice))
                        .setMessage(getString(R.string.validation_network))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebViewActivity.this.finish();
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mNetworkDisabledDialog = null;

                                mEventHandler.sendEmptyMessage(3000);
                            }
                        })
                        .show();
            } else {
                L.d("Show >> mNetworkDisabledDialog is not null");
                mNetworkDisabledDialog.show();
            }
        } else {
            if (mNetworkDisabledDialog != null) {
                L.d("Dismiss >> mNetworkDisabledDialog is not null");
                mNetworkDisabledDialog.dismiss();
                mNetworkDisabledDialog = null;
            } else {
                L.d("Dismiss >> mNetworkDisabledDialog is null >> SKIP");
            }
        }
    }

    /**
     * Overrides >>>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Startup order matters. Lifecycle tracking and the keyboard listener come first, then
        // shared state, then the terminal data from the launch intent, then onInit, which starts
        // the first load, and finally the push state and the receivers.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        // With no OTP library instance, IntroActivity is brought up in the same task. Creation of
        // this activity still continues afterwards.
        if (Common.mLibOtp == null) {

            Intent intent = new Intent(this, IntroActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        // Registered both as activity lifecycle callbacks and as component callbacks. Message 2030
        // later asks it whether the app is in the background.
        mApplicationLifecycleHandler = new ApplicationLifecycleHandler();
        this.getApplication().registerActivityLifecycleCallbacks(mApplicationLifecycleHandler);
        this.registerComponentCallbacks(mApplicationLifecycleHandler);

        AppSignatureHashHelper appSignatureHashHelper = new AppSignatureHashHelper(this);

        // Logs the first application signature hash. get(0) needs at least one entry in the
        // returned list.
        Log.i(TAG, "HashKey: " + appSignatureHashHelper.getAppSignatures().get(0));

        // When the soft keyboard opens or closes, the ScrollView around the WebView is shifted
        // according to the display height. Posting to the view runs the scroll after the layout
        // change.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                ScrollView scrollView = findViewById(R.id.scroll_webview);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                        int height = displayMetrics.heightPixels;
                        int width = displayMetrics.widthPixels;

                        // Heights under 2000 px scroll to 210 when the keyboard is open and to 50
                        // when closed. Heights from 2000 to 2099 px always scroll to 160, and from
                        // 2100 px up nothing scrolls. For example, 1920 px with the keyboard open
                        // gives 210.
                        if (height < 2100) {
                            if (height < 2000) {
                                if (isOpen) {
                                    ((ScrollView) findViewById(R.id.scroll_webview)).smoothScrollTo(0, 210);
                                } else {
                                    ((ScrollView) findViewById(R.id.scroll_webview)).smoothScrollTo(0, 50);
                                }
                            } else {
                                if (isOpen) {
                                    ((ScrollView) findViewById(R.id.scroll_webview)).smoothScrollTo(0, 160);
                                } else {
                                    ((ScrollView) findViewById(R.id.scroll_webview)).smoothScrollTo(0, 160);
                                }
                            }
                        }
                    }
                });


            }
        });

        L.i("========== [[ onCreate ]]");

        /** Common **/
        Common.webViewActivity = this;

        // mContext must be set before checkPushData, onInit and the message handlers run, because
        // they all read it.
        mContext = this;
        mCheckingBlePermission = false;
        mCheckingLocationSetting = false;

        mBleActionType = BLE_ACTION_TYPE_NONE;

        // A launch that did not come from a push clears any push data left from an earlier run.
        boolean bIsPushData = getIntent().getBooleanExtra("RECEIVE_STATUS_FROM_GCM", false);
        if (!bIsPushData) {
            Common.setPushData(mContext, null);
        }

        // Must run before onInit, which loads the default URL only when no terminal data was
        // passed. Otherwise onResume loads the URL with the data appended.
        checkTerminalData(getIntent());



        /** Initialize **/
        onInit();

        // Runs after onInit. onResume then calls onPushProc when the loaded push type is 0 or
        // greater.
        checkPushData();

        // These buttons do the same as the startAutoDetect and stopAutoDetect bridge requests,
        // without reporting a result to the page.
        Button btnStartScan = findViewById(R.id.btnStartScan);
        btnStartScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("btnStartScan");

                SPManager.getInstance(mContext).setIsAutoDetect(true);

                Intent serviceIntent = new Intent(WebViewActivity.this, ForeGroundService.class);
                serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                startService(serviceIntent);
            }
        });

        Button btnStopScan = findViewById(R.id.btnStopScan);
        btnStopScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("btnStopScan");

                SPManager.getInstance(mContext).setIsAutoDetect(false);

                Intent serviceIntent = new Intent(WebViewActivity.this, ForeGroundService.class);
                serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(serviceIntent);
            }
        });

        // Listens for screen on, screen off and unlock broadcasts for as long as the activity
        // exists.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_USER_PRESENT);
        screenLockReceiver = new ScreenLockReceiver();
        registerReceiver(screenLockReceiver,screen);


    }
    private void stanbyScanningToForeGroundService() {
        L.e("stanbyScanningToForeGroundService()");
        Message msg = Message.obtain(null, ForeGroundService.HANDLER_SCANNING_STANBY);
        sendMessageToForeGroundService(msg);
    }

    private Messenger mForeGroundServiceMessenger = null;

    /**
     * Messages are dropped when the service was never bound. When it is bound but
     * onServiceConnected has not yet arrived, message 2031 is retried every 100 ms, which calls
     * back here until the messenger exists.
     */
    private void sendMessageToForeGroundService(Message msg) {
        L.e("mIsBound : " + mIsBound + ", mForeGroundServiceMessenger : " + mForeGroundServiceMessenger);
        if (mIsBound) {
            if (mForeGroundServiceMessenger != null) {
                try {
                    mForeGroundServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    L.e(e.getMessage());
                }
            } else {
                mEventHandler.sendEmptyMessageDelayed(2031, 100);
            }
        }
    }

    /**
     * Wraps the service binder in a Messenger on connect. The messenger's presence is what stops
     * onResume from binding again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            L.e("onServiceConnected()");

            mForeGroundServiceMessenger = new Messenger(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        }
    };

    /**
     * The auto-detect flag is saved before the service is started. onDestroy reads it to decide
     * whether Common.mOWProxy must survive for the service.
     */
    private void startForegroundServiceForAutoDetect() {

        SPManager.getInstance(mContext).setIsAutoDetect(true);

        Intent serviceIntent = new Intent(this, ForeGroundService.class);
        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        startService(serviceIntent);
    }

    /**
     * Clearing the flag lets onDestroy drop the shared proxy once this activity ends.
     */
    private void stopForegroundServiceForAutoDetect() {

        SPManager.getInstance(mContext).setIsAutoDetect(false);

        Intent serviceIntent = new Intent(this, ForeGroundService.class);
        serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        startService(serviceIntent);
    }

    /**
     * Without a proximity sensor, the page is told isNear true straight away. Otherwise readings
     * arrive in mSensorEventListener until stopProximitySensor is called.
     */
    private void startProximitySensor() {

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            L.e("No Proximity Sensor Found");
            Toast.makeText(mContext, "No Proximity Sensor Found", Toast.LENGTH_SHORT).show();

            /** Let's assume that the proximity sensor is near **/
            ArrayList<ParamInfo> paramList = new ArrayList<>();
            paramList.add(new ParamInfo("isNear", true));
            sendResultToWeb(new WebResultInfo("setProximityResult", true, getJsonDataForParams(paramList)));

        } else {
            mSensorManager.registerListener(mSensorEventListener, mSensorManager
                    .getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Safe to call before the sensor was ever started, because the manager is then still null.
     */
    private void stopProximitySensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }


    /**
     * Reloads the push type, format, data and auth event from SPManager. A negative type clears
     * all stored push data, and types 0 and 2 clear it when the payload is empty.
     */
    private void checkPushData() {// PUSH
        L.i("checkPushData()");

        mPushAuthEvent = SPManager.getInstance(mContext).getPushAuthEvent();
        mPushType = SPManager.getInstance(mContext).getPushType();
        mPushFormat = SPManager.getInstance(mContext).getPushFormat();
        String pushData = SPManager.getInstance(mContext).getPushData();

        mPushEventInfo = null;
        // The event info is parsed only from a non-empty auth event; otherwise it stays null.
        if (mPushAuthEvent != null && !mPushAuthEvent.isEmpty()) {
            mPushEventInfo = Common.getPushEventInfo(mPushAuthEvent);
        }

        L.e("mPushType : " + mPushType + ", mPushFormat : " + mPushFormat + ", pushData : " + pushData);

        if (mPushType < 0) { // mPushType 이 없을경우, 이전 Push Data 처리, Intent Data를 모두 삭제함.
            Common.setPushData(mContext, null);
        } else if (mPushType == 0 || mPushType == 2) {

            if (pushData == null || pushData.isEmpty()) {
                Common.setPushData(mContext, null);
            }
        }
    }

    private String mTerminalData = null;

    /**
     * Always resets mTerminalData first, so an intent without the terminalData extra leaves no
     * earlier value behind.
     */
    private void checkTerminalData(Intent intent) {
        L.i("checkTerminalData()");
        mTerminalData = null;

        L.e("getIntent().hasExtra(\"detectData\") : " + getIntent().hasExtra("terminalData"));
        if (intent.hasExtra("terminalData")) {
            mTerminalData = intent.getStringExtra("terminalData");

            L.e("========================================================================");
            L.d("mTerminalData : " + mTerminalData);
            L.e("========================================================================");
        }
    }

    /**
     * Reruns on every return to the foreground. It rebinds to the service if needed, re-registers
     * the network receiver, creates the OW proxy if it is missing, loads pending terminal data,
     * and then handles pending push data.
     */
    @Override
    protected void onResume() {
        super.onResume();

        L.i("========== [[ onResume ]]");

        L.e("mForeGroundServiceMessenger : " + mForeGroundServiceMessenger);
        // A non-null Common.foreGroundService is taken to mean the service is running. Binding
        // happens only while no messenger is held, but the standby message is sent on every
        // resume.
        if (Common.foreGroundService != null) {
            if (mForeGroundServiceMessenger == null) {
                bindService(new Intent(this, ForeGroundService.class), mConnection, Context.BIND_AUTO_CREATE);
                mIsBound = true;
            }
            mEventHandler.sendEmptyMessageDelayed(2031, 100);
        }

        // Registered here and unregistered in onPause, so connectivity changes are handled only
        // while the activity is in the foreground.
        Common.registerReceiverNetworkChanged(mContext, mNetworkChangeReceiver);

        // If the proxy cannot be created, initOWireModule shows a dialog that finishes the
        // activity, and the return skips the terminal load and push handling.
        if (Common.mOWProxy == null) {
            showLoading(true);
            if (!initOWireModule()) {
                return;
            }
        }

        // Terminal data that arrives through onNewIntent is loaded here. Message 2002 appends it
        // to the page URL and then clears it.
        if (mTerminalData != null && !mTerminalData.isEmpty()) {
            mEventHandler.sendEmptyMessage(2002);
        } else {
            L.d("mTerminalData not exist");
        }


        // Push handling runs only when no permission request is pending and location services are
        // in the required state. If the location dialog is shown, push handling waits for the
        // resume that follows the return from settings.
        if (mCheckingBlePermission) {
            // METHOD 처리중이면 안함
        } else if (!checkLocationSetting()) {
            // 로케이션 처리중이면 안함
        } else {
            if (mPushType >= 0) {
                onPushProc();
            }
        }
    }


    /**
     * Creates the shared OW proxy with the fixed OTP generation settings shown here and the saved
     * proximity flag, then initializes it. Any exception shows an error dialog that finishes the
     * activity, and the method returns false.
     */
    private boolean initOWireModule() {
        boolean bProximity = SPManager.getInstance(mContext).getIsProximity();

        L.i("initOWireModule(), isProximity : " + bProximity);

        try {
            // The proxy lives in Common, not in this activity, so it outlives this activity while
            // auto-detect is running (see onDestroy).
            OWOtpGenInfo owOtpGenInfo = new OWOtpGenInfo(6, OWHmacAlgo.SHA1, 60L);
            Common.mOWProxy = new OWProxy(owOtpGenInfo, mContext, bProximity);
            OWResultInitialize result = Common.mOWProxy.initialize();
            L.d("[OWResult] getExistkey : " + result.getExistkey() + ", getPublicKey : " + result.getPublicKey());

        } catch (Exception e) {
            e.printStackTrace();
            L.e(e.getMessage());
            Common.showErrorMsgAndFinishWithOnUiThread(mContext, e.getMessage(), mFinishListener);
            showLoading(false);
            return false;
        }

        L.i("initOWireModule() >>> return true");
        showLoading(false);

        return true;
    }


    /**
     * Returns false only when the device needs location services and they are off. The dialog then
     * offers location settings, which on return trigger onResume and this check again, or Cancel,
     * which finishes the activity through mFinishListener.
     */
    private boolean checkLocationSetting() {

        L.i("checkLocationSetting()");
        if (Common.isRequiredLocationSetting()) {
            L.d("Common.isRequiredLocationSetting() is true");
            // 단말 디바이스에 따라 설정된 위치정보 서비스가 한가지로 있거나 두가지로 모두 설정되어 있을때, 위치정보 서비스가 OFF인 경우

            if (!Common.isLocationSetting(this)) {
                L.e("========================Location OFF");

                // 위치 정보 설정 팝업 표시
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(getString(R.string.neet_to_location_setting))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.setting_location), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton(getString(R.string.cancel), mFinishListener).show();

                return false;
            }
        }

        return true;
    }

    /**
     * Only type 2 is handled, and only when its event data is non-empty; every other type is left
     * as stored.
     */
    private void onPushProc() {
        L.d("onPushProc() >>> mPushType : " + mPushType + ", mPushFormat : " + mPushFormat);

        switch (mPushType) {
            case 2:
                if (mPushEventInfo.getData() != null && !mPushEventInfo.getData().isEmpty()) {
                    L.d("mPushType >>> INTENT_VALUE_PUSH_EVENT_TYPE_DIRECT_MSG");

                    /**
                     * DIRECT 인 경우, WebView 에서 직접 받기 위함.
                     * MSG 만 받을수 있으므로,
                     * WebView 에서 받은 후 Push Data 삭제가 필요함.
                     */
                    mEventHandler.sendEmptyMessage(2030);
                }

                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        L.i("========== [[ onNewIntent ]]");

        // Pushes reload the push state. Other intents either store new terminal data, which
        // onResume then loads, or clear the push data.
        boolean bReceivePush = intent.getBooleanExtra("RECEIVE_STATUS_FROM_GCM", false);
        if (!bReceivePush) {
            L.d("onNewIntent INTENT_KEY_RECEIVE_STATUS_FROM_GCM is false");

            if (intent.hasExtra("terminalData")) { // SHOP 에서 들어 온 경우.
                checkTerminalData(intent);
            } else {
                Common.setPushData(mContext, null);
            }
        } else {
            checkPushData();
        }
    }

    /**
     * Both receivers are dropped when the activity leaves the foreground, so an SMS capture
     * started with startSMSparser ends here as well.
     */
    @Override
    protected void onPause() {
        L.i("========== [[ onPause ]]");
        super.onPause();

        Common.unRegisterReceiverNetworkChanged(mContext);

        if (smsReceiver != null) {
            this.unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Teardown runs in this order: receivers, active BLE operations, the shared proxy (unless
     * auto-detect still needs it), the OTP library, the service binding, pending results, push
     * state, and finally the cookies and the WebView.
     */
    @Override
    protected void onDestroy() {
        L.i("========== [[ onDestroy ]]");
        super.onDestroy();

        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        if (screenLockReceiver != null) {
            unregisterReceiver(screenLockReceiver);
            screenLockReceiver = null;
        }

        // Only tagging, near-terminal and send operations have something to stop; a scan finishes
        // by itself after its fixed period.
        if (mBleActionType == BLE_ACTION_TYPE_TAGGING || mBleActionType == BLE_ACTION_TYPE_NEARAP) {
            onBleStopTagging();
        } else if (mBleActionType == BLE_ACTION_TYPE_SEND) {
            onBleStopSendBle();
        }

        mBleActionType = BLE_ACTION_TYPE_NONE;

        // 오토디텍션 실행중인 경우 리소스 해제하면 안됨.
        if (!SPManager.getInstance(mContext).getIsAutoDetect()) {
            if (Common.mOWProxy != null) {
                Common.mOWProxy = null;
            }
        }

        // With mLibOtp set back to null, the next onCreate routes the user to IntroActivity.
        if (Common.mLibOtp != null) {
            Common.mLibOtp.stopOtp();
            Common.mLibOtp.destroy(mContext);
            Common.mLibOtp = null;
        }

        // Unbinds only when this activity bound in onResume. The guard on Common.foreGroundService
        // means nothing is unbound once the service object is gone.
        if (Common.foreGroundService != null) {
            if (mIsBound) {
                unbindService(mConnection);
                mIsBound = false;
            }
        }

        // Drops any queued or retrying results before the WebView they would load into is
        // destroyed.
        mEventHandler.removeMessages(2005);
        Common.webViewActivity = null;

        clearPushStatus();

        // Cookies are cleared before the WebView is destroyed, and clearWebview must come last,
        // because a destroyed WebView cannot be used again.
        clearCookiesAndCache();
        clearWebview();

        shutdown = true;
    }

    @Override
    public void onBackPressed() {
        L.i("========== [[ onBackPressed ]]");

        // Back navigates within the page only off the main page and only when history exists.
        // During a page load the key is ignored rather than leaving the activity.
        if (wvMainWebview.canGoBack() && !mIsMainPage) {
            if (!mIsPageLoading) {
                wvMainWebview.goBack();
            }
        } else { // 히스토리 없을경우 앱 종료.
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Resets the fields and the stored push data together, so onResume and checkPushData see no
     * pending push afterwards.
     */
    private void clearPushStatus() {
        L.i("========== [[ clearPushStatus ]]");

        mPushType = -1;
        mPushFormat = -1;
        mPushEventInfo = null;

        Common.setPushData(mContext, null);
    }

    /** [ Functions ] **/
    private void onInit() {

        // Views and WebView settings must be in place before the first load. The default URL is
        // loaded here only when no terminal data is pending, because onResume loads that case.
        L.i("========== [[ onInit ]]");

        /** init **/
        onWidget();
        onWebViewSet();
        onClickListenerRegister();
        onValueSet();

        L.d("Common.USED_OTP_SERVER : true, Common.mLibOtp : " + Common.mLibOtp);

        if (mTerminalData != null && !mTerminalData.isEmpty()) {
            L.d("mTerminalData exist ");
        } else {
            mEventHandler.sendEmptyMessage(2002);
        }
    }

    private void onWidget() {
        progressBar = findViewById(R.id.progressBarWebview);

        wvMainWebview = findViewById(R.id.wvMainWebview);
    }

    private void onClickListenerRegister() {

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.wvMainWebview) {
                L.i("[onClick], wvMainWebview");
            }
        }
    } ;

    /**
     * The touch listener that counts taps toward opening the log screen is attached only while the
     * page named in setUrlNameAndSetLogListener is shown.
     */
    private void onLogTouchListenerRegister(boolean bSet) {
        if (bSet) {
            wvMainWebview.setOnTouchListener(mOnTouchListener);
        } else {
            wvMainWebview.setOnTouchListener(null);
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP counts as a tap. Returning false keeps every touch flowing to the
            // WebView as usual.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                checkInfoOnClickEvent();
            }
            return false;
        }
    };

    private void onValueSet() {

    }

    /**
     * Tap-counting state for checkInfoOnClickEvent: six taps within 2000 ms of the first one open
     * the log screen.
     */
    long clickedStartedTime = -1;
    final long CLIECKED_COMPLETE_TERM = 2000;
    int clickedInfoCnt = 0;
    final int CLIECKED_COMPLETE_CNT = 6;

    private void checkInfoOnClickEvent() {

        // A count of zero means this tap opens a new 2000 ms window.
        if (clickedInfoCnt <= 0) {
            clickedStartedTime = System.currentTimeMillis();
        }

        clickedInfoCnt++;

        // A tap arriving too late clears the count, and the next tap starts a new window. For
        // example, taps at 0, 400, 800 and 1200 ms followed by one at 2100 ms reset to zero, while
        // six taps finishing by 1500 ms open LogActivity.
        if (System.currentTimeMillis() - clickedStartedTime > CLIECKED_COMPLETE_TERM) {
            L.d("CLIECKED_COMPLETE_TERM OVER");
            clickedInfoCnt = 0;
        } else if (clickedInfoCnt >= CLIECKED_COMPLETE_CNT) {
            clickedInfoCnt = 0;

            // Opens the log screen only when storage write permission is already granted;
            // otherwise the taps are used up with nothing shown.
            if (Common.checkExternalStorageWritePermission(mContext)) {
                startActivity(new Intent(mContext, LogActivity.class));
            } else {
                L.e("Permission Denied!!!");

                return;
            }
        }
    }


    /** WebView - Start */
    private void showLoading(boolean _isLoading){
        // Changes views directly, so it has to be called on the main thread.
        if (_isLoading){
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    private void clearCookiesAndCache() {
        CookieManager cm = CookieManager.getInstance();
        // removeAllCookies exists from Lollipop onward and runs asynchronously, here without a
        // callback. Older releases use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.removeAllCookies(null);
        } else {
            cm.removeAllCookie();
        }
    }

    private void clearWebview() {
        wvMainWebview.clearHistory();
        wvMainWebview.clearCache(true);
        // destroy must come after the clear calls; after it the WebView cannot be used again.
        wvMainWebview.destroy();
    }

    /**
     * Turns on JavaScript and exposes AndroidBridge under Common.ANDROID_BRIDGE_NAME, so the page
     * can call executeMobile(json). DOM storage, database and geolocation are also enabled, and
     * mMainWebChromeClient grants the geolocation prompts.
     */
    private void onWebViewSet(){
        /** 자바스크립트 사용 */
        wvMainWebview.getSettings().setJavaScriptEnabled(true);
        wvMainWebview.addJavascriptInterface(new AndroidBridge(), Common.ANDROID_BRIDGE_NAME);

        wvMainWebview.setWebViewClient(new mMainWebviewClient());
        wvMainWebview.setWebChromeClient(new mMainWebChromeClient());


        wvMainWebview.getSettings().setDatabaseEnabled(true);

        wvMainWebview.getSettings().setDomStorageEnabled(true);

        wvMainWebview.getSettings().setGeolocationEnabled(true);

    }

    private void onLoadWebview(final String _strUrl, boolean showProgress) {
        L.d("onLoadWebview()");

        // When offline, nothing is loaded and no spinner or timeout starts. This also skips result
        // delivery, because results use this same method.
        if (!Common.isConnectedNetwork(mContext)) {
            L.e("onLoadWebview >>>>> Network disabled");
            return;
        }

        // User-visible loads show the spinner and arm the 60 s timeout (message 2000). Result
        // delivery passes false, so injected JavaScript neither shows the spinner nor restarts the
        // timeout.
        if (showProgress) {
            showLoading(true);
            mEventHandler.sendEmptyMessageDelayed(2000, 60000L);
        }

        L.d("onLoadWebview() >>> url : " + _strUrl);
        wvMainWebview.loadUrl(_strUrl);
    }

    /**
     * Same as onLoadWebview, but as a POST. postData must not be null; getCommonPostData, for
     * example, returns null when no user id is saved.
     */
    private void onLoadWebviewToPost(final String _strUrl, String postData, boolean showProgress) {
        L.d("onLoadWebviewToPost()");

        if (!Common.isConnectedNetwork(mContext)) {
            L.e("onLoadWebviewToPost >>>>> Network disabled");
            return;
        }

        if (showProgress) {
            showLoading(true);
            mEventHandler.sendEmptyMessageDelayed(2000, 60000L);
        }

        wvMainWebview.postUrl(_strUrl, postData.getBytes());
    }

    /**
     * Sets mUrlName to the last "/"-separated segment of the URL. For example,
     * ".../app/shopAppInfo.do" gives "shopAppInfo.do" and turns on the tap counter. A trailing "/"
     * is dropped by split, and a query stays attached, so "shopAppInfo.do?x=1" does not match.
     */
    private void setUrlNameAndSetLogListener(String url) {

        if (url != null) {
            String [] arrStrUrl = url.split("/");
            if (arrStrUrl.length > 0) {
                mUrlName = arrStrUrl[arrStrUrl.length - 1];

                if (mUrlName.equalsIgnoreCase("shopAppInfo.do")) {
                    onLogTouchListenerRegister(true);
                } else {
                    onLogTouchListenerRegister(false);
                }
            }
        }
    }
    // upload
    private void runCamera(boolean isCamera) {
        // The capture goes to sample.png in the app's files directory, and each capture overwrites
        // the previous one.
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File path = getFilesDir();
        File file = new File(path, "sample.png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
        } else {
            cameraImageUri = Uri.fromFile(file);
        }
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        // Without capture, a gallery picker is shown with the camera intent added as an extra
        // choice. Both paths return under FILECHOOSER_LOLLIPOP_REQ_CODE.
        if (!isCamera) {
            Intent intentGallery = new Intent(Intent.ACTION_PICK);
            intentGallery.setType(MediaStore.Images.Media.CONTENT_TYPE);
            intentGallery.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent intentChooser = Intent.createChooser(intentGallery, "사진 가져올 방법을 선택하세요.");
            intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] {intentCamera});
            startActivityForResult(intentChooser, FILECHOOSER_LOLLIPOP_REQ_CODE);
        } else {
            startActivityForResult(intentCamera, FILECHOOSER_LOLLIPOP_REQ_CODE);
        }

    }

    /**
     * Reads "key" from the request, fits it to 16 bytes, and passes it to AESCrypt.generateRsa.
     * Elements 0 and 1 of the returned pair are sent as privateKey and publicKey. A missing key or
     * malformed JSON returns setAsyncKey with a failure code.
     */
    private void genKeyPairForAsyncKey(String info) {
        try {
            byte[] keyBytes = makeLength16(new JSONObject(info).getString("key"));
            String[] keyPair = AESCrypt.generateRsa(keyBytes);
            sendResultToWeb(new WebResultInfo("setAsyncKey", true, getJsonForRSA(keyPair[0], keyPair[1])));
        } catch (JSONException e) {
            e.printStackTrace();
            sendResultToWeb(new WebResultInfo("setAsyncKey", false, "100003.11"));
        }
    }

    // Fits the key to 16 bytes, padding with '0'
    private byte[] makeLength16(String key) {
        // Measured in UTF-8 bytes, not characters. "abc" becomes "abc" followed by thirteen '0'
        // bytes, while a 20-byte key is cut to its first 16 bytes by copyOf, and that cut can
        // split a multibyte character.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        int length = keyBytes.length;
        byte[] result = Arrays.copyOf(keyBytes, 16);
        // Starting at the original length means the loop does nothing when the key was already 16
        // bytes or longer.
        for (int ii = length; ii < 16; ii++) {
            result[ii] = '0';
        }
        return result;
    }

    /**
     * Splits the page's comma-separated otpIdList, builds the lookup request, and queries the
     * terminal lookup service through the OW proxy. Success sends the service's extra JSON as
     * setOtpIdInfo, and failures send distinct codes for a negative result and for an exception.
     */
    private void searchOtpIdInfoList(String info) {
        L.i("searchOtpIdInfoList(), info : " + info);

        try {
            String otpIdList = new JSONObject(info).getString("otpIdList");
            L.d("otpIdList : " + otpIdList);

            // Entries are not trimmed, so "a, b" yields the ids "a" and " b".
            String[] otpIds = otpIdList.split(",");
            L.d("list.length : " + otpIds.length);

            String reqData = getRequestDataFromTermianalList(otpIds);
            L.d("req : " + reqData);

            Common.mOWProxy.searchTerminalList(Common.apiUrl("http://terminal-lookup.example:3100/tis/api/rest/client/terminal/terminals/"),
                    reqData, terminal -> {
                        L.d("result >>> " + terminal.toString());

                        // The callback is not assumed to run on the main thread, so the spinner is
                        // hidden through runOnUiThread. sendResultToWeb already hands off through
                        // the handler.
                        runOnUiThread(() -> showLoading(false));
                        if (terminal.getResult()) {
                            L.d("result.getList() : " + terminal.toString());

                            JSONObject resJsonObj = getJsonFromString(terminal.getExtra());
                            L.d("resJsonObj.toString() : " + resJsonObj.toString());

                            sendResultToWeb(new WebResultInfo("setOtpIdInfo", true, resJsonObj));
                        } else {
                            L.e("searchOtpIdInfoList() >>> result false");
                            sendResultToWeb(new WebResultInfo("setOtpIdInfo", false, "100007.5"));
                        }

                        return Unit.INSTANCE;
                    });
        } catch (Exception e) {
            e.printStackTrace();
            L.e("searchOtpIdInfoList() Exception : " + e.getMessage());
            sendResultToWeb(new WebResultInfo("setOtpIdInfo", false, "100007.6"));
        }
    }

    /**
     * Returns null rather than throwing when the text is not a JSON object.
     */
    private JSONObject getJsonFromString(String data) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e(e.getMessage());
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * For example, ids ["A1", "B2"] produce
     * {"list":[{"serviceName":"oterminal-2","id":"A1"},{"serviceName":"oterminal-2","id":"B2"}]}.
     * A JSON error leaves the list out and returns what was built so far.
     */
    private String getRequestDataFromTermianalList(String[] otpIds) {
        JSONObject reqObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int ii = 0; ii < otpIds.length; ii++) {
                JSONObject item = new JSONObject();
                item.put("serviceName", "oterminal-2");
                item.put("id", otpIds[ii]);
                jsonArray.put(item);
            }
            reqObject.put("list", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqObject.toString();
    }

    /**
     * Opens the page-supplied URL in whichever external app handles ACTION_VIEW. A missing or
     * empty url does nothing and returns no result to the page.
     */
    private void showBrowser(String info) {
        L.i("showBrowser(), info : " + info);

        String url = null;
        try {
            url = new JSONObject(info).getString("url");
            L.d("url : " + url);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("showBrowser() Exception : " + e.getMessage());
        }

        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    private void onSound(String info) {
        L.d("onSound() >>> info : " + info);

        try {
            // actionType 1, the default, plays beep_1 and 2 plays beep_2; any other value plays
            // nothing.
            int actionType = new JSONObject(info).optInt("actionType", 1);

            MediaPlayer player = null;
            if (actionType == 1) {
                player = MediaPlayer.create(this, R.raw.beep_1);
            } else if (actionType == 2) {
                player = MediaPlayer.create(this, R.raw.beep_2);
            }

            if (player != null) {
                // Each player releases itself when playback ends, so no reference needs to be
                // kept.
                player.setOnCompletionListener(MediaPlayer::release);
                player.start();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("onSound() Exception : " + e.getMessage());
            Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.err_parsing_error) + " (100003.4)");
        }
    }

    /**
     * Returns "" when "type" is absent and null when the text is not JSON; executeMobile treats
     * both as an invalid request.
     */
    private String getWebviewExcuteType(String info) {
        String strType;
        try {
            strType = new JSONObject(info).optString("type", "");
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getWebviewExcuteType() Exception : " + e.getMessage());
            strType = null;
        }
        return strType;
    }

    /**
     * Every result goes through the handler instead of loading directly. Callers on any thread
     * therefore reach the WebView on the main thread, and the page-loading hold in message 2005
     * applies to all of them.
     */
    private void sendResultToWeb(WebResultInfo info) {
        Message msg = mEventHandler.obtainMessage(2005, info);
        mEventHandler.sendMessage(msg);
    }

    private void sendResultToWebDeleayd(WebResultInfo info, int delayMillis) {
        Message msg = mEventHandler.obtainMessage(2005, info);
        mEventHandler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * "isMain" defaults to true. The status bar color defaults to colorPrimaryDark written as "#"
     * plus Integer.toHexString, so 0xFF303F9F becomes "#ff303f9f", which Color.parseColor reads as
     * ARGB. An invalid color string throws IllegalArgumentException, which is reported with a
     * toast.
     */
    private void setPage(String info) {
        L.i("setPage(), info : " + info);

        try {
            JSONObject jsonObject = new JSONObject(info);
            mIsMainPage = jsonObject.optBoolean("isMain", true);

            String defaultColor = "#" + Integer.toHexString(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
            String statusbarColor = jsonObject.optString("statusbarColor", defaultColor);
            boolean isStatusbarTextDark = jsonObject.optBoolean("isStatusbarTextDark", false);

            setStatusBarColor(statusbarColor, isStatusbarTextDark);
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            L.e("setIsMainPage() Exception : " + e.getMessage());
            Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.err_parsing_error) + " (100003.5)");
        }
    }

    private void setStatusBarColor(String color, boolean isTextDark) {
        // The translucent flag must be cleared and system-bar drawing enabled, or
        // setStatusBarColor has no visible effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.parseColor(color));

        // Dark status bar icons exist only from Android M. Setting visibility to 0 also clears any
        // other system UI flags on the decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isTextDark) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    private void saveUserId(String info) {
        L.i("saveUserId(), info : " + info);

        try {
            // A missing "userId" saves an empty string, which getCommonPostData and getUserId then
            // treat as no user.
            String userId = new JSONObject(info).optString("userId", "");
            SPManager.getInstance(this).setUserId(userId);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("saveUserId() Exception : " + e.getMessage());
            Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.err_parsing_error) + " (100003.6)");
        }
    }

    /**
     * Valid only when both userId and mobile are non-empty. Both fields are assigned even when the
     * check fails, and malformed JSON also returns false.
     */
    private boolean getUserInfo(String info) {
        boolean bValid = false;

        try {
            JSONObject jsonObject = new JSONObject(info);
            mUserId = jsonObject.optString("userId", "");
            mMobile = jsonObject.optString("mobile", "");

            if (mUserId != null && !mUserId.isEmpty() && mMobile != null && !mMobile.isEmpty()) {
                bValid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getUserInfo() Exception : " + e.getMessage());
        }

        return bValid;
    }

    /**
     * Returns false only for malformed JSON. Missing fields fall back to an RSSI of -60 and an
     * empty otpId, which means tag any terminal.
     */
    private boolean getTaggingInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            mTaggingRssi = jsonObject.optInt("taggingRssi", -60);
            mOtpId = jsonObject.optString("otpId", "");

            L.d("mTaggingRssi : " + mTaggingRssi + ", mOtpId : " + mOtpId);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getTaggingInfo() Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Same parsing as getTaggingInfo; the near-terminal flow reads the same two fields.
     */
    private boolean getNearAPInfo(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            mTaggingRssi = jsonObject.optInt("taggingRssi", -60);
            mOtpId = jsonObject.optString("otpId", "");

            L.d("mTaggingRssi : " + mTaggingRssi + ", mOtpId : " + mOtpId);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getNearAPInfo() Exception : " + e.getMessage());
            return false;
        }
    }

    private void checkSendBleProximityType(String info) {
        try {
            // Malformed JSON leaves the earlier proximity type in place and skips the proximity
            // setup.
            mSendBleProximityType = new JSONObject(info).optInt("proximityType", 1);

            checkProximityFlagAndStart();
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("checkSendBleProximityType() Exception : " + e.getMessage());
        }
    }

    private void checkProximityFlagAndStart() {
        boolean isProximity = SPManager.getInstance(mContext).getIsProximity();

        L.d("isProximity : " + isProximity + ", mSendBleProximityType : " + mSendBleProximityType);

        // The sensor runs only when proximity is enabled in settings and the page asked for type 2
        // or 3. For example, proximity off with type 3 stores near as true and starts no sensor.
        if (isProximity && mSendBleProximityType != 1) {
            startProximitySensor();
        } else {
            SPManager.getInstance(mContext).setIsProximityNear(true);
        }
    }

    private void registerOtp() {
        try {
            // The outcome arrives asynchronously in mRegisterOtpResult. Only
            // InvalidParameterException is reported here, both as a toast and as registerOtpResult
            // false.
            Common.mLibOtp.registerUser(mContext, getRegisterData(), mRegisterOtpResult);
        } catch (InvalidParameterException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.2", getString(R.string.err_action), e.getMessage());
            L.e("registerOtp >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("registerOtpResult", false, errInfo.getErrCode()));
        }
    }

    private void requestUserOtp() {
        try {
            // Without a library instance, only a toast is shown, and the page receives no
            // setOtpInfo reply.
            if (Common.mLibOtp != null) {
                Common.mLibOtp.requestOtp(mContext, OTP.OtpType.UserOtp, mOtpInfoResult);
            } else {
                L.d("Common.mLibOtp.requestOtp >> not running because of Common.mLibOtp is null.");
                Toast.makeText(getApplicationContext(), "We are sorry. Please, rerun the applicateion.", Toast.LENGTH_LONG).show();
            }
        } catch (InvalidParameterException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.3", getString(R.string.err_action), e.getMessage());
            L.e("requestUserOtp >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setOtpInfo", false, errInfo.getErrCode()));
        }
    }

    /**
     * Combines the server addresses and ports from Common with the phone number from getUserInfo
     * and the two fixed password fields.
     */
    private String getRegisterData() {
        JSONObject registerData = new JSONObject();
        try {
            registerData.put("otpMobileAddr", Common.serverAddrOtpmobile);
            registerData.put("otpMobilePort", Common.serverPortOtpmobile);
            registerData.put("provisionAddr", Common.serverAddrProvisioning);
            registerData.put("provisionPort", Common.serverPortProvisioning);
            registerData.put("phoneNo", mMobile);
            registerData.put("tempPw", mTempPassword);
            registerData.put("userPw", mPassword);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getRegisterData() Exception : " + e.getMessage());
        }
        return registerData.toString();
    }

    private void registerTerminal(String info) {
        try {
            JSONObject jsonObject = new JSONObject(info);
            String serviceName = jsonObject.optString("serviceName", "");
            String otpId = jsonObject.optString("otpId", "");
            String otpKey = jsonObject.optString("otpKey", "");
            // A missing expireDt reads as -1 and is rejected below. Zero is accepted.
            int expireDt = jsonObject.optInt("expireDt", -1);

            L.d("registerBeaconInfo() >>>>> otpId : " + otpId + ", serviceName : " + serviceName + ", expireDt : " + expireDt);

            // All four values are required. Any missing one answers registerTerminalResult false
            // without touching the proxy.
            if (serviceName != null && !serviceName.isEmpty() && otpId != null && !otpId.isEmpty()
                    && otpKey != null && !otpKey.isEmpty() && expireDt >= 0) {
                onBleRegisterTerminal(serviceName, otpId, otpKey, expireDt);
            } else {
                sendResultToWeb(new WebResultInfo("registerTerminalResult", false, "100005.4"));
            }
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100003.7", getString(R.string.err_action), e.getMessage());
            L.e("registerBeaconInfo() Exception : " + errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("registerTerminalResult", false, errInfo.getErrCode()));
        }
    }

    /**
     * Each ParamInfo is written as its string when the string is non-null, as its int when the int
     * is 0 or greater, and otherwise as its boolean. A null string value therefore falls through
     * to the int and boolean checks, and a repeated key keeps the last value.
     */
    private JSONObject getJsonDataForParams(ArrayList<ParamInfo> paramList) {
        JSONObject jsonObject = new JSONObject();

        try {
            for (int ii = 0; ii < paramList.size(); ii++) {
                String strValue = paramList.get(ii).getStrValue();
                boolean bValue = paramList.get(ii).isbValue();
                int nValue = paramList.get(ii).getnValue();

                if (strValue != null) {
                    jsonObject.put(paramList.get(ii).getKey(), strValue);
                } else if (nValue >= 0) {
                    jsonObject.put(paramList.get(ii).getKey(), nValue);
                } else {
                    jsonObject.put(paramList.get(ii).getKey(), bValue);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.5", getString(R.string.err_parsing_error), e.getMessage());
            L.e("getJsonDataForParams Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        return jsonObject;
    }

    /**
     * Produces {"cnt":n,"list":[{"otpId","otp"},...]}; with no terminals the result is just
     * {"cnt":0}, without a list key.
     */
    private JSONObject getJsonForTerminalList(ArrayList<SignalInfo> list) {
        JSONObject jsonObject = new JSONObject();
        int cnt = list.size();

        try {
            jsonObject.put("cnt", cnt);

            if (cnt > 0) {
                JSONArray jsonArray = new JSONArray();
                for (int ii = 0; ii < cnt; ii++) {
                    String otpId = list.get(ii).getOtpId();
                    String otp = list.get(ii).getOtp();

                    JSONObject item = new JSONObject();
                    item.put("otpId", otpId);
                    item.put("otp", otp);
                    jsonArray.put(item);
                }
                jsonObject.put("list", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.6", getString(R.string.err_parsing_error), e.getMessage());
            L.e("getJsonForTerminalList() Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        L.d("getJsonForTerminalList() >>> " + jsonObject.toString());
        return jsonObject;
    }

    private JSONObject getJsonForOtpInfo(String otp) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("userOtp", otp);
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.7", getString(R.string.err_parsing_error), e.getMessage());
            L.e("getJsonForOtpInfo() Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        L.d("getJsonForOtpInfo() >>> " + jsonObject.toString());
        return jsonObject;
    }

    private JSONObject getJsonForTagging(String otpId, String otp) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("otpId", otpId);
            jsonObject.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.8", getString(R.string.err_parsing_error), e.getMessage());
            L.e("getJsonForTagging() Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        L.d("getJsonForTagging() >>> " + jsonObject.toString());
        return jsonObject;
    }

    private JSONObject getJsonForRSA(String privateKey, String publicKey) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("privateKey", privateKey);
            jsonObject.put("publicKey", publicKey);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e("getJsonForRSA() Exception : " + e.getMessage());
            Common.showToastWithOnUiThreadToLong(mContext, e.getMessage());
        }

        L.d("getJsonForRSA() >>> publicKey : " + publicKey);
        return jsonObject;
    }

    /**
     * Builds the executeWeb call and loads it without the spinner or timeout; it is reached only
     * through message 2005.
     */
    private void onLoadWebViewToResult(String strType, boolean bValue, String strCode, JSONObject jsonData) {
        String url = makeUploadDataAndUrl(strType, bValue, strCode, jsonData);

        L.d("[web_interface] onLoadWebViewToResult(), >>> type : " + strType);
        onLoadWebview(url, false);
    }

    private String makeUploadDataAndUrl(String strType) {
        JSONObject uploadData = new JSONObject();

        try {
            uploadData.put("type", strType);
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.9", getString(R.string.err_parsing_error), e.getMessage());
            L.e("makeUploadDataAndUrl() Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        // Escaped so the JSON stays inside the single-quoted JavaScript string
        String json = uploadData.toString().replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash just added before each quote, and that quote would then end the JavaScript
        // string. For example, {"type":"a'b"} becomes executeWeb('{"type":"a\'b"}').
        return "javascript:executeWeb('" + json + "')";
    }

    private String makeUploadDataAndUrl(String strType, boolean bValue, String strCode, JSONObject jsonData) {
        JSONObject uploadData = new JSONObject();

        try {
            uploadData.put("type", strType);
            uploadData.put("result", bValue);
            uploadData.put("code", strCode);
            // org.json removes a key when it is put with a null value, so a null code or data
            // leaves that key out of the payload instead of sending null.
            uploadData.put("data", jsonData);
        } catch (JSONException e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100005.10", getString(R.string.err_parsing_error), e.getMessage());
            L.e("makeUploadDataAndUrl() Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }

        // Escaped so the JSON stays inside the single-quoted JavaScript string
        String json = uploadData.toString().replace("\\", "\\\\").replace("'", "\\'");
        // For example, setTagging with result true, no code, and data {"otpId":"X","otp":"1"} is
        // delivered as
        // executeWeb('{"type":"setTagging","result":true,"data":{"otpId":"X","otp":"1"}}'); the
        // page receives it as a string argument to parse.
        return "javascript:executeWeb('" + json + "')";
    }


    private class mMainWebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            L.i("shouldOverrideUrlLoading()");

            // Runs before the scheme checks, so the log-tap listener follows every navigation this
            // client is asked about.
            setUrlNameAndSetLogListener(url);

            // http, https 프로토콜 이외에는 사용자 단말에 설치된 애플리케이션 실행.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                // Other sites open in the browser, so that only the shop's own pages reach the bridge.
                if (!Uri.parse(SPManager.getInstance(mContext).getUrlWebview()).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                L.d("http: or https: >>> return false");

                // Returning false lets the WebView load same-host pages itself.
                return false;
            }

            // Otherwise allow the OS to handle it
            // 전화 -- 메일 URI scheme
            if (url.startsWith("tel:")) {
                L.d("tel >>>");

                // tel: opens the dialer with the number filled in but does not place the call.
                Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(tel);
            } else if (url.startsWith("mailto:")) {
                L.d("mailto >>>");

                Intent mail = new Intent(Intent.ACTION_SEND);
                mail.setType("application/octet-stream");
                mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"email address"});
                mail.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                mail.putExtra(Intent.EXTRA_TEXT, "Enter your Question, Enquiry or Feedback below:\n\n");
                startActivity(mail);
            }

            // Every non-http(s) URL is consumed here. Schemes other than tel: and mailto: open
            // nothing and leave the page where it is.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Forwards to the legacy overload so both API levels share one error mapping.
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            L.e("[onReceivedError] errorCode : " + errorCode + ", description : " + description);

            String message = getResources().getString(R.string.webview_error_unkown);

            // Maps the WebViewClient error constant to a localized string. The result is only
            // logged; nothing is shown to the user or sent to the page.
            switch (errorCode) {
                case ERROR_AUTHENTICATION:
                    message = getResources().getString(R.string.webview_error_authentication);
                    break;
                case ERROR_BAD_URL:
                    message = getResources().getString(R.string.webview_error_bad_url);
                    break;
                case ERROR_CONNECT:
                    message = getResources().getString(R.string.webview_error_connect);
                    break;
                case ERROR_FAILED_SSL_HANDSHAKE:
                    message = getResources().getString(R.string.webview_error_failed_ssl_handshake);
                    break;
                case ERROR_FILE:
                    message = getResources().getString(R.string.webview_error_file);
                    break;
                case ERROR_FILE_NOT_FOUND:
                    message = getResources().getString(R.string.webview_error_file_not_found);
                    break;
                case ERROR_HOST_LOOKUP:
                    message = getResources().getString(R.string.webview_error_host_lookup);
                    break;
                case ERROR_IO:
                    message = getResources().getString(R.string.webview_error_io);
                    break;
                case ERROR_PROXY_AUTHENTICATION:
                    message = getResources().getString(R.string.webview_error_proxy_auttentication);
                    break;
                case ERROR_REDIRECT_LOOP:
                    message = getResources().getString(R.string.webview_error_redirect_loop);
                    break;
                case ERROR_TIMEOUT:
                    message = getResources().getString(R.string.webview_error_timeout);
                    break;
                case ERROR_TOO_MANY_REQUESTS:
                    message = getResources().getString(R.string.webview_error_too_many_requests);
                    break;
                case ERROR_UNKNOWN:
                    message = getResources().getString(R.string.webview_error_unkown);
                    break;
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    message = getResources().getString(R.string.webview_error_unsupported_auth_scheme);
                    break;
                case ERROR_UNSUPPORTED_SCHEME:
                    message = getResources().getString(R.string.webview_error_unsupported_scheme);
                    break;
                default:
                    break;
            }

            L.e("[onReceivedError], message : " + message);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            mIsPageLoading = true;
            L.d("[WebViewClient] onPageStarted(), mIsPageLoading : " + mIsPageLoading);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Clearing the flag releases every result held by message 2005 on its next 200 ms
            // retry.
            mIsPageLoading = false;
            L.d("[WebViewClient] onPageFinished(), mIsPageLoading : " + mIsPageLoading);
        }
    }

    public class mMainWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            L.i("onGeolocationPermissionsShowPrompt()");

            // Grants every origin's geolocation request without asking. Passing false for retain
            // means the grant is not remembered, so the callback runs again on later requests.
            callback.invoke(origin, true, false);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            L.d("onProgressChanged, progress : " + progress);

            // Full progress is what cancels the 60 s timeout, so a page that never reaches 100
            // ends the activity through message 2000.
            if (progress == 100) {
                showLoading(false);
                mEventHandler.removeMessages(2000);
            }
        }

        /**
         * Shows the page's alert as a native dialog that cannot be cancelled. Returning true tells
         * the WebView the app has handled it, and the script resumes after OK calls confirm.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    view.getContext());
            builder.setTitle(getText(R.string.notice)).setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        android.content.DialogInterface dialog,
                                        int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();

            return true;
        }

        /**
         * OK confirms and Cancel cancels, so the page's confirm() receives true or false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new android.app.AlertDialog.Builder(
                    view.getContext()).setTitle(getText(R.string.notice))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        android.content.DialogInterface dialog,
                                        int which) {
                                    result.confirm();
                                }
                            })

                    .setNegativeButton(
                            android.R.string.cancel,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        android.content.DialogInterface dialog,
                                        int which) {
                                    result.cancel();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
            L.e("onShowFileChooser()");
            // An earlier chooser that was never answered is given null first, because the WebView
            // waits for a reply to every callback.
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
            }
            filePathCallbackLollipop = filePathCallback;
            // A capture request opens the camera directly; otherwise the gallery chooser with a
            // camera option is shown. The reply arrives in onActivityResult.
            boolean isCapture = fileChooserParams.isCaptureEnabled();
            runCamera(isCapture);
            return true;
        }
    }

    /** WebView - End */

    // Handler for Javascript - Start
    private class AndroidBridge {
        /**
         * Only methods annotated like this are reachable from the page's JavaScript. The request
         * is dispatched on its "type", compared without case; unknown types are ignored and a
         * missing type gives a toast.
         */
        @JavascriptInterface
        public void executeMobile(final String info) {
            mAndroidBridgeHandler.post(new Runnable() {
                @Override
                public void run() {

                    L.e("[mAndroidBridgeHandler] executeMobile : " + info);

                    String strType = getWebviewExcuteType(info);

                    L.d("[web_interface] strType : " + strType);
                    if (strType != null && !strType.isEmpty()) {

                        if (strType.equalsIgnoreCase("setPage")) {
                            WebViewActivity.this.setPage(info);
                        } else if (strType.equalsIgnoreCase("registerOtp")) {

                            // Registration needs both a user id and a mobile number from the
                            // request; without them the page gets registerOtpResult false at once.
                            if (!getUserInfo(info)) {
                                sendResultToWeb(new WebResultInfo("registerOtpResult", false, "100003.2"));
                                return;
                            }

                            registerOtp();
                        } else if (strType.equalsIgnoreCase("getTerminalList")) {
                            // The action type is set before the permission check, so the
                            // permission and Bluetooth-enable callbacks know which flow to
                            // continue.
                            mBleActionType = BLE_ACTION_TYPE_SCANNING;

                            // When permission is granted already, the flow continues at once.
                            // Otherwise onRequestPermissionsResult continues it through
                            // checkBlueTooth.
                            if (checkBlePermission()) {
                                checkBlueTooth();
                            }
                        } else if (strType.equalsIgnoreCase("getOtpInfo")) {

                            requestUserOtp();
                        } else if (strType.equalsIgnoreCase("getTagging")) {

                            if (!getTaggingInfo(info)) {
                                sendResultToWeb(new WebResultInfo("setTagging", false, "100003.3"));
                                return;
                            }

                            mBleActionType = BLE_ACTION_TYPE_TAGGING;

                            if (checkBlePermission()) {
                                checkBlueTooth();
                            }
                        } else if (strType.equalsIgnoreCase("getNearTerminal")) {

                            if (!getNearAPInfo(info)) {
                                sendResultToWeb(new WebResultInfo("setNearTerminal", false, "100003.3"));
                                return;
                            }

                            mBleActionType = BLE_ACTION_TYPE_NEARAP;
                            if (checkBlePermission()) {
                                checkBlueTooth();
                            }
                        } else if (strType.equalsIgnoreCase("getUserId")) {

                            String userId = SPManager.getInstance(mContext).getUserId();
                            ArrayList<ParamInfo> paramList = new ArrayList<>();
                            paramList.add(new ParamInfo("userId", userId));
                            sendResultToWeb(new WebResultInfo("setUserId", true, getJsonDataForParams(paramList)));
                        } else if (strType.equalsIgnoreCase("getAppVersion")) {

                            String version = Common.getAppVersionName(mContext);
                            ArrayList<ParamInfo> paramList = new ArrayList<>();
                            paramList.add(new ParamInfo("appVersion", version));
                            sendResultToWeb(new WebResultInfo("setAppVersion", true, getJsonDataForParams(paramList)));

                        } else if (strType.equalsIgnoreCase("saveUserId")) {
                            saveUserId(info);


                        } else if (strType.equalsIgnoreCase("getPushId")) {

                            String pushId = SPManager.getInstance(mContext).getRegistrationId();

                            // An empty saved registration id is answered with setPushId false and
                            // no data.
                            if (pushId.isEmpty()) {
                                sendResultToWeb(new WebResultInfo("setPushId", false, "100005.1"));
                            } else {
                                ArrayList<ParamInfo> paramList = new ArrayList<>();
                                paramList.add(new ParamInfo("pushId", pushId));
                                sendResultToWeb(new WebResultInfo("setPushId", true, getJsonDataForParams(paramList)));
                            }
                        } else if (strType.equalsIgnoreCase("playSound")) {

                            onSound(info);

                        } else if (strType.equalsIgnoreCase("getTerminalExistence")) {

                            onBleIsExistenceTerminal();

                        } else if (strType.equalsIgnoreCase("getTerminalPublicKey")) {

                            onBleGetTerminalPublicKey();

                        } else if (strType.equalsIgnoreCase("registerTerminal")) {

                            registerTerminal(info);

                        } else if (strType.equalsIgnoreCase("sendBle")) {

                            // Any running send is stopped and the proximity mode set up before
                            // message 2006 starts sending 300 ms later.
                            onBleStopSendBle();

                            checkSendBleProximityType(info);

                            mEventHandler.sendEmptyMessageDelayed(2006, 300);

                        } else if (strType.equalsIgnoreCase("getTerminalInfo")) {

                            onBleGetTerminalInfo();

                        } else if (strType.equalsIgnoreCase("deleteTerminal")) {

                            onBleDeleteTerminal();

                        } else if (strType.equalsIgnoreCase("stopTagging")) {

                            onBleStopTagging();

                        } else if (strType.equalsIgnoreCase("stopSendBle")) {

                            onBleStopSendBle();

                        } else if (strType.equalsIgnoreCase("showBrowser")) {

                            showBrowser(info);

                        } else if (strType.equalsIgnoreCase("getAuthBiometric")) {
                            onStartBiometric();

                        } else if (strType.equalsIgnoreCase("startAutoDetect")) {

                            // Success is reported as soon as the service intent is sent, without
                            // waiting for the service to start scanning.
                            startForegroundServiceForAutoDetect();

                            sendResultToWeb(new WebResultInfo("startAutoDetectResult", true));

                        } else if (strType.equalsIgnoreCase("stopAutoDetect")) {

                            stopForegroundServiceForAutoDetect();

                            sendResultToWeb(new WebResultInfo("stopAutoDetectResult", true));

                        } else if (strType.equalsIgnoreCase("isAutoDetectRunning")) {

                            boolean isAutoDetect = SPManager.getInstance(mContext).getIsAutoDetect();

                            ArrayList<ParamInfo> paramList = new ArrayList<>();
                            paramList.add(new ParamInfo("isRunning", isAutoDetect));
                            sendResultToWeb(new WebResultInfo("isAutoDetectRunningResult", true, getJsonDataForParams(paramList)));

                        } else if (strType.equalsIgnoreCase("isProximity")) {

                            // Reports the near flag stored in SPManager, which was set by
                            // checkProximityFlagAndStart or by type-2 sensor readings. It does not
                            // read the sensor directly.
                            boolean isNear = SPManager.getInstance(mContext).getIsProximityNear();

                            L.d("isProximityNear : " + isNear);

                            ArrayList<ParamInfo> paramList = new ArrayList<>();
                            paramList.add(new ParamInfo("isNear", isNear));
                            sendResultToWeb(new WebResultInfo("setProximityResult", true, getJsonDataForParams(paramList)));

                        } else if (strType.equalsIgnoreCase("getOtpIdInfo")) {

                            searchOtpIdInfoList(info);
                        } else if (strType.equalsIgnoreCase("startSMSparser")) {
                            startSMSListener();
                        } else if (strType.equalsIgnoreCase("stopSMSparser")) {
                            // Stopping before any start is harmless, because the receiver field is
                            // then null.
                            if (smsReceiver != null) {
                                unregisterReceiver(smsReceiver);
                                smsReceiver = null;
                            }
                        } else if (strType.equalsIgnoreCase("getAsyncKey")) {
                            genKeyPairForAsyncKey(info);
                        }


                    } else {
                        L.e("[mAndroidBridgeHandler] executeMobile invalid type params");
                        Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.err_parsing_error) + " (100003.1)");
                    }
                }
            });
        }
    }


    private OtpResult mRegisterOtpResult = new OtpResult() {

        @Override
        public void onReceiveResult(String result) {
            L.e("=======[mLibOtp]======mRegisterOtpResult");

            // The library reports a JSON string holding a boolean "result" and, on failure,
            // errorCode and errorMsg. A null result, or one that fails to parse, is answered with
            // registerOtpResult false.
            if (result != null) {

                try {
                    JSONObject resultObject = new JSONObject(result);
                    boolean res = resultObject.getBoolean("result");

                    if(res) {
                        // When notifications are available and the saved push id is empty or
                        // differs from Common.pushID, the new id is sent to the library.
                        // Completion then waits for mSetPushIdResult instead of sending message
                        // 2003 here.
                        if (Common.availableNotificationSetting(mContext)) {
                            String savedPushId = SPManager.getInstance(mContext).getRegistrationId();

                            if (savedPushId.isEmpty() || !Common.pushID.equals(savedPushId)) {
                                L.e("~~~~~~~~~~~~~~~~>>> Different PushId");
                                L.d("savedPushId : " + savedPushId);
                                L.d("Common.pushID : " + Common.pushID);

                                Common.mLibOtp.setPushId(mContext, Common.pushID, savedPushId, mSetPushIdResult);
                                return;
                            }
                        }

                        // Either way, success reaches the page through message 2003, which saves
                        // the user id and then replies.
                        mEventHandler.sendEmptyMessageDelayed(2003, 100);
                    } else {
                        L.e("mRegisterOtpResult >>> msg : " + resultObject.optString("errorMsg"));
                        sendResultToWeb(new WebResultInfo("registerOtpResult", false, resultObject.optString("errorCode", "")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    ErrorInfo errInfo = Common.getExceptionErrorInfo("100003.8", getString(R.string.err_action), e.getMessage());
                    L.e("mRegisterOtpResult Exception : " + errInfo.getErrMsg());
                    sendResultToWeb(new WebResultInfo("registerOtpResult", false, errInfo.getErrCode()));
                }
            } else {
                L.e("mRegisterOtpResult result null");
                sendResultToWeb(new WebResultInfo("registerOtpResult", false, "100004.1"));

            }
        }
    };

    private OtpResult mSetPushIdResult = new OtpResult() {

        @Override
        public void onReceiveResult(String result) {
            L.e("=======[mLibOtp]======mSetPushIdResult");

            if (result != null) {

                try {
                    JSONObject resultObject = new JSONObject(result);
                    boolean res = resultObject.getBoolean("result");

                    // A successful push id update finishes registration the same way as the direct
                    // path, through message 2003.
                    if(res) {
                        mEventHandler.sendEmptyMessageDelayed(2003, 100);

                    } else {
                        L.e("mSetPushIdResult result is false >>> Error : " + resultObject.optString("errorMsg"));
                        sendResultToWeb(new WebResultInfo("registerOtpResult", false, resultObject.optString("errorCode", "")));
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    ErrorInfo errInfo = Common.getExceptionErrorInfo("100003.9", getString(R.string.err_action), e.getMessage());
                    L.e("mSetPushIdResult Exception : " + errInfo.getErrMsg());
                    sendResultToWeb(new WebResultInfo("registerOtpResult", false, errInfo.getErrCode()));

                }
            } else {
                L.e("mSetPushIdResult result null");
                sendResultToWeb(new WebResultInfo("registerOtpResult", false, "100005.2"));
            }
        }
    };

    private OtpResult mOtpInfoResult = new OtpResult() {

        @Override
        public void onReceiveResult(String result) {
            L.e("=======[mLibOtp]======mOtpInfoResult");

            WebViewActivity.this.showLoading(false);
            if (result != null) {

                try {
                    JSONObject resultObject = new JSONObject(result);
                    boolean res = resultObject.getBoolean("result");

                    if (res) {
                        JSONObject resultObj = resultObject.getJSONObject("data");

                        // The data object must hold otp, startTime and timeLength; a missing field
                        // throws and is reported as setOtpInfo false.
                        mOtpInfo = new OtpInfo(resultObj.getString("otp"), resultObj.getInt("startTime"), resultObj.getInt("timeLength"));

                        mEventHandler.sendEmptyMessage(2004);
                    } else {
                        L.e("mOtpInfoResult >>> msg : " + resultObject.optString("errorMsg"));
                        sendResultToWeb(new WebResultInfo("setOtpInfo", false, resultObject.optString("errorCode", "")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    ErrorInfo errInfo = Common.getExceptionErrorInfo("100003.10", getString(R.string.err_action), e.getMessage());
                    L.e("mOtpInfoResult Exception : " + errInfo.getErrMsg());
                    sendResultToWeb(new WebResultInfo("setOtpInfo", false, errInfo.getErrCode()));

                }
            } else {
                L.e("mOtpInfoResult result null");
                sendResultToWeb(new WebResultInfo("setOtpInfo", false, "100006.3"));

            }
        }
    };

    /**
     * Shared by the error and settings dialogs whose only option is to close the activity.
     */
    private DialogInterface.OnClickListener mFinishListener  = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            WebViewActivity.this.finish();
        }
    };

    private void displayErrorMsgAndFinish(String msg) {
        L.e("[displayErrorMsgAndFinish] message : " + msg);

        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.notice))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Exit finishes the activity; OK goes back one page in the WebView through message 2001.
     */
    private void displayErrorMsgAndPrevOrFinish(String msg) {
        L.e("[displayErrorMsgAndPrevOrFinish] message : " + msg);

        new AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.notice))
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewActivity.this.finish();
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mEventHandler.sendEmptyMessage(2001);
                    }
                })
                .show();
    }

    private boolean checkBlePermission() {

        // Built with Common.PERMISSIONS on every call and marks a permission check as in progress.
        // When everything is granted it returns true, and the caller's checkBlueTooth clears the
        // mark again.
        mPermissionHelper = new PermissionHelper(this, this, Common.PERMISSIONS);
        mCheckingBlePermission = true;

        if (mPermissionHelper.checkPermission()) {
            L.d("========== [[ checkBlePermission ]] >>> true");

            return true;
        } else {
            L.d("========== [[ checkBlePermission ]] >>> false");
            // The answer arrives in onRequestPermissionsResult with
            // PermissionHelper.REQUEST_CODE_PERMISSIONS.
            mPermissionHelper.requestPermission();

            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        L.i("========== [[ onRequestPermissionsResult ]]");
        // Only the Bluetooth/location request is answered here; the log's storage request needs nothing more.
        if (requestCode != PermissionHelper.REQUEST_CODE_PERMISSIONS) {
            return;
        }

        // When granted, the BLE flow continues. When refused, the mark is cleared and the failure
        // goes to the page under the result type of the pending action, or as a toast when no
        // scan, tagging or near-terminal action is pending.
        if (mPermissionHelper.permissionResult(requestCode, permissions, grantResults)) {
            L.d("permissionResult return true");

            checkBlueTooth();

        } else {
            L.d("permissionResult return false");
            mCheckingBlePermission = false;

            if (mBleActionType == BLE_ACTION_TYPE_SCANNING) {
                sendResultToWeb(new WebResultInfo("setTerminalList", false, "100001.1"));
            }
            else if (mBleActionType == BLE_ACTION_TYPE_TAGGING) {
                sendResultToWeb(new WebResultInfo("setTagging", false, "100001.1"));
            }
            else if (mBleActionType == BLE_ACTION_TYPE_NEARAP) {
                sendResultToWeb(new WebResultInfo("setNearTerminal", false, "100001.1"));
            }
            else {
                Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.required_location_permission));
            }
        }
    }

    private void checkBlueTooth() {
        L.i("========== [[ checkBlueTooth ]]");

        // Clears the permission mark, because a check that reached here has been granted.
        mCheckingBlePermission = false;

        // A null default adapter means the device has no Bluetooth. The failure is then reported
        // the same way as a refused permission, with its own code.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            L.e("Blutooth not supported device");

            if (mBleActionType == BLE_ACTION_TYPE_SCANNING) {
                sendResultToWeb(new WebResultInfo("setTerminalList", false, "100001.2"));
            }
            else if (mBleActionType == BLE_ACTION_TYPE_TAGGING) {
                sendResultToWeb(new WebResultInfo("setTagging", false, "100001.2"));
            }
            else if (mBleActionType == BLE_ACTION_TYPE_NEARAP) {
                sendResultToWeb(new WebResultInfo("setNearTerminal", false, "100001.2"));
            }
            else {
                Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.bluetooth_not_supported_device));
            }
        } else {

            // Disabled Bluetooth triggers the system enable dialog under request code 1000. The
            // pending action starts from onActivityResult once the user accepts.
            if (!mBluetoothAdapter.isEnabled()) {

                mIsShowCheckPopup = true;

                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBluetoothIntent, 1000);

            } else {

                // The send and none action types start nothing here; sending is started only
                // through message 2006.
                if (mBleActionType == BLE_ACTION_TYPE_SCANNING) {
                    onBleGetTerminals();
                } else if (mBleActionType == BLE_ACTION_TYPE_TAGGING) {
                    onBleStartTagging();
                } else if (mBleActionType == BLE_ACTION_TYPE_NEARAP) {
                    onBleStartNearTerminal();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case FILECHOOSER_NORMAL_REQ_CODE:
                if (resultCode == RESULT_OK) {
                    if (filePathCallbackNormal == null) return;
                    // Only a successful result reaches this line, so the URI is simply the
                    // returned data, or null when no intent came back.
                    Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();
                    filePathCallbackNormal.onReceiveValue(result);
                    filePathCallbackNormal = null;
                }
                break;

            case FILECHOOSER_LOLLIPOP_REQ_CODE:
                if (resultCode == RESULT_OK) {

                    if (filePathCallbackLollipop == null) return;
                    // A camera capture returns no data URI. Wrapping cameraImageUri in an intent
                    // lets parseResult return it as the single selected file.
                    if (data == null) {
                        data = new Intent();
                    }
                    if (data.getData() == null) {
                        data.setData(cameraImageUri);
                    }
                    filePathCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    filePathCallbackLollipop = null;

                } else {

                    // On cancel, both pending callbacks are answered with null so the page's file
                    // input does not stay blocked.
                    if (filePathCallbackLollipop != null) {
                        filePathCallbackLollipop.onReceiveValue(null);
                        filePathCallbackLollipop = null;
                    }
                    if (filePathCallbackNormal != null) {
                        filePathCallbackNormal.onReceiveValue(null);
                        filePathCallbackNormal = null;
                    }

                }
                break;

            case 1000: // Bluetooth enable request

                mIsShowCheckPopup = false;

                // Accepting continues the pending scan, tagging or near-terminal action. Refusing
                // shows a toast and closes the activity; any other result code does nothing.
                if (resultCode == RESULT_OK) {
                    if (mBleActionType == BLE_ACTION_TYPE_SCANNING) {
                        onBleGetTerminals();
                    } else if (mBleActionType == BLE_ACTION_TYPE_TAGGING) {
                        onBleStartTagging();
                    } else if (mBleActionType == BLE_ACTION_TYPE_NEARAP) {
                        onBleStartNearTerminal();
                    }
                } else if (resultCode == RESULT_CANCELED) {

                    Common.showToastWithOnUiThreadToLong(mContext, getString(R.string.required_bluetooth_setting_and_finish));

                    finish();
                }
                break;



        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Biometric Start */
    private void onStartBiometric() {
        // The callbacks run on the main thread through MainThreadExecutor, so they can send
        // results directly.
        Executor executor = new MainThreadExecutor();

        BiometricPrompt.AuthenticationCallback callback = getAuthenticationCallback();
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor, callback);

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.biometrics_title))
                .setDescription(getString(R.string.biometrics_description))
                .setNegativeButtonText(getString(R.string.cancel))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
        return new BiometricPrompt.AuthenticationCallback() {
            // Errors end the prompt and are reported with result true and a mapped authResult
            // code; the page tells success from failure by that code.
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                L.d("onAuthenticationError() >>> errorCode : " + errorCode + ", errString : " + errString);

                int authCode = getBiometricsErrorCode(errorCode);

                ArrayList<ParamInfo> paramList = new ArrayList<>();
                paramList.add(new ParamInfo("authResult", authCode));
                sendResultToWeb(new WebResultInfo("setAuthBiometric", true, getJsonDataForParams(paramList)));

            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                L.d("onAuthenticationSucceeded()");

                ArrayList<ParamInfo> paramList = new ArrayList<>();
                // Success is reported as authResult 0.
                paramList.add(new ParamInfo("authResult", 0));
                sendResultToWeb(new WebResultInfo("setAuthBiometric", true, getJsonDataForParams(paramList)));
            }

            // A rejected attempt only logs, because the prompt stays open for another try, and
            // only success or an error sends a result to the page.
            @Override
            public void onAuthenticationFailed() {
                L.d("onAuthenticationFailed()");
            }
        };
    }

    /**
     * Maps prompt errors to page codes: timeout 2, no biometrics enrolled 3, user cancel or the
     * negative button 4, temporary or permanent lockout 5. Any other error, such as unavailable
     * hardware, becomes 1.
     */
    private int getBiometricsErrorCode(int errCode) {
        int resCode = 1;

        switch (errCode) {
            case BiometricPrompt.ERROR_TIMEOUT:
                resCode = 2;
                break;
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                resCode = 3;
                break;
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                resCode = 4;
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                resCode = 5;
                break;
            default:
                break;
        }

        return resCode;
    }
    /** Biometric End */

    private void onBleGetTerminals() {
        L.i("onBleGetTerminals()");

        // Filled inside the scan callback and passed on whole once the scan ends.
        ArrayList<SignalInfo> list = new ArrayList<>();

        try {

            // Scans for the fixed service name oterminal-2 for BLE_SCAN_PERIOD_SECONDS. If the
            // scan reports no success, the page receives no setTerminalList reply.
            Common.mOWProxy.getTerminals("oterminal-2", BLE_SCAN_PERIOD_SECONDS, terminal -> {
                L.d("result >>> " + terminal.toString());

                // showLoading is called directly from this callback, so the callback has to arrive
                // on the main thread.
                showLoading(false);
                if (terminal.getResult()) {
                    L.d("result.getList() : " + terminal.getList().toString());

                    List<OWResultTerminalsData> terminalsDataList = terminal.getList();
                    L.d("terminalsDataList.size() : " + terminalsDataList.size());

                    for (int ii = 0; ii < terminalsDataList.size(); ii++) {
                        String otpId = terminalsDataList.get(ii).getOtpId();
                        String otp = terminalsDataList.get(ii).getOtp();
                        list.add(new SignalInfo(otpId, otp));
                    }

                    setTerminalListResult(list);
                }

                return Unit.INSTANCE;
            });

        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.1", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleGetTerminals() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setTerminalList", false, errInfo.getErrCode()));
        }
    }

    /**
     * Logs each terminal, then sends the list as {"cnt":n,"list":[...]}; an empty scan sends
     * {"cnt":0}.
     */
    private void setTerminalListResult(ArrayList<SignalInfo> list) {

        L.i("setTerminalListResult() >>> cnt : " + list.size() + ", list : " + list.toString());

        for (int ii = 0; ii < list.size(); ii++) {
            L.d("setTerminalListResult >>>>> otpId : " + list.get(ii).getOtpId() + ", otp : " + list.get(ii).getOtp());
        }

        sendResultToWeb(new WebResultInfo("setTerminalList", true, getJsonForTerminalList(list)));
    }

    private void onBleStartTagging() {
        L.i("onBleStartTagging(), mTaggingRssi : " + mTaggingRssi);

        try {
            // An empty otpId accepts any terminal above the RSSI threshold; a set otpId accepts
            // only that terminal. Each success sends setTagging and vibrates, and unsuccessful
            // callbacks send nothing.
            if (mOtpId.isEmpty()) {
                L.d("onBleStartTagging() >> otpId X >>> Common.mOWProxy.startTagging()");
                Common.mOWProxy.startTagging("oterminal-2", mTaggingRssi, true, terminal -> {
                    L.d("result : " + terminal.toString());

                    if (terminal.getResult()) {
                        L.d("taggingOtpId : " + terminal.getOtpId() + ", taggingOtp : " + terminal.getOtp());

                        // Send otpId and otp to web.
                        String otpId = terminal.getOtpId();
                        String otp = terminal.getOtp();

                        L.d("onBleStartTagging() >>> otpId : " + terminal.getOtpId() + ", otp : " + terminal.getOtp());

                        sendResultToWeb(new WebResultInfo("setTagging", true, getJsonForTagging(otpId, otp)));
                        Common.onVibrate(mContext, Common.VIBRATE_PATTERN);
                    }

                    return Unit.INSTANCE;
                });

            } else {
                L.d("onBleStartTagging() >> otpId O >>> Common.mOWProxy.startTagging()");
                Common.mOWProxy.startTaggingWithOtpId("oterminal-2", mOtpId, mTaggingRssi, true, terminal -> {
                    L.d("result : " + terminal.toString());

                    if (terminal.getResult()) {
                        L.d("taggingOtpId : " + terminal.getOtpId() + ", taggingOtp : " + terminal.getOtp());

                        // Send otpId and otp to web.
                        String otpId = terminal.getOtpId();
                        String otp = terminal.getOtp();

                        L.d("onBleStartTagging() >>> otpId : " + terminal.getOtpId() + ", otp : " + terminal.getOtp());

                        sendResultToWeb(new WebResultInfo("setTagging", true, getJsonForTagging(otpId, otp)));
                        Common.onVibrate(mContext, Common.VIBRATE_PATTERN);
                    }

                    return Unit.INSTANCE;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.2", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleStartTagging() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setTagging", false, errInfo.getErrCode()));
        }
    }

    /**
     * Runs the same two tagging calls as onBleStartTagging with false instead of true as the
     * boolean argument, and reports under setNearTerminal.
     */
    private void onBleStartNearTerminal() {
        L.i("onBleStartNearTerminal(), mTaggingRssi : " + mTaggingRssi + ", mOtpId : " + mOtpId);

        try {
            if (mOtpId.isEmpty()) {
                L.d("onBleStartNearTerminal() >> otpId X >>> Common.mOWProxy.startTagging()");
                Common.mOWProxy.startTagging("oterminal-2", mTaggingRssi, false, terminal -> {
                    L.d("result : " + terminal.toString());

                    if (terminal.getResult()) {
                        L.d("taggingOtpId : " + terminal.getOtpId() + ", taggingOtp : " + terminal.getOtp());

                        // Send otpId and otp to web.
                        String otpId = terminal.getOtpId();
                        String otp = terminal.getOtp();

                        L.d("onBleStartNearTerminal() >>> otpId : " + terminal.getOtpId() + ", otp : " + terminal.getOtp());

                        sendResultToWeb(new WebResultInfo("setNearTerminal", true, getJsonForTagging(otpId, otp)));
                        Common.onVibrate(mContext, Common.VIBRATE_PATTERN);
                    }

                    return Unit.INSTANCE;
                });
            } else  {
                L.d("onBleStartNearTerminal() >> otpId O >>> Common.mOWProxy.startTaggingWithOtpId()");
                Common.mOWProxy.startTaggingWithOtpId("oterminal-2", mOtpId, mTaggingRssi, false, terminal -> {
                    L.d("result : " + terminal.toString());

                    if (terminal.getResult()) {
                        L.d("taggingOtpId : " + terminal.getOtpId() + ", taggingOtp : " + terminal.getOtp());

                        // Send otpId and otp to web.
                        String otpId = terminal.getOtpId();
                        String otp = terminal.getOtp();

                        L.d("onBleStartNearTerminal() >>> otpId : " + terminal.getOtpId() + ", otp : " + terminal.getOtp());

                        sendResultToWeb(new WebResultInfo("setNearTerminal", true, getJsonForTagging(otpId, otp)));
                        Common.onVibrate(mContext, Common.VIBRATE_PATTERN);
                    }

                    return Unit.INSTANCE;
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.2", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleStartNearTerminal() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setNearTerminal", false, errInfo.getErrCode()));
        }
    }
    private void onBleStopTagging() {
        L.i("onBleStopTagging()");

        try {
            // The action type is reset only when the stop call succeeds, so a thrown stop leaves
            // onDestroy trying again.
            Common.mOWProxy.stopTagging();

            mBleActionType = BLE_ACTION_TYPE_NONE;
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.3", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleStopTagging() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }
    }

    private boolean onBleStartSendBle() {
        L.i("onBleStartSendBle()");

        try {
            // A missing key info makes the log line throw. That exception is reported as
            // sendBleResult false, before sending starts.
            OWKeyInfo keyInfo = Common.mOWProxy.getKeyInfo();

            L.d("ServiceName : " + keyInfo.getServiceName() + ", OtpId : " + keyInfo.getOtpId());

            Common.mOWProxy.startSendBle(result -> {
                L.d("result >>> " + result.toString());
                return Unit.INSTANCE;
            });

            // Success is reported as soon as sending starts; the send callback itself only logs.
            sendResultToWeb(new WebResultInfo("sendBleResult", true));

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.4", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleStartSendBle() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("sendBleResult", false, errInfo.getErrCode()));
        }

        return false;
    }
    private void onBleStopSendBle() {
        L.i("onBleStopSendBle()");

        try {
            // The proximity sensor started for types 2 and 3 is stopped first, so it ends even
            // when stopSendBle throws.
            stopProximitySensor();
            Common.mOWProxy.stopSendBle();
            mBleActionType = BLE_ACTION_TYPE_NONE;
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.5", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleStopSendBle() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());
        }
    }

    private void onBleIsExistenceTerminal() { // 단말 존재 여부 확인.
        L.i("onBleIsExistenceTerminal()");

        try {
            OWKeyInfo keyInfo = Common.mOWProxy.getKeyInfo();

            ArrayList<ParamInfo> paramList = new ArrayList<>();
            // A null key info means no terminal is registered on this device; both cases are
            // reported with result true.
            if (keyInfo == null) { // 단말 존재 하지 않음.
                paramList.add(new ParamInfo("existence", false));
            } else {
                paramList.add(new ParamInfo("existence", true));
            }

            sendResultToWeb(new WebResultInfo("setTerminalExistence", true, getJsonDataForParams(paramList)));
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.6", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleIsExistenceTerminal() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setTerminalExistence", false, errInfo.getErrCode()));
        }
    }

    private void onBleGetTerminalPublicKey() {
        L.i("onBleGetTerminalPublicKey()");

        try {
            String terminalPublicKey = Common.mOWProxy.getPublicKey();

            ArrayList<ParamInfo> paramList = new ArrayList<>();
            paramList.add(new ParamInfo("publicKey", terminalPublicKey));

            sendResultToWeb(new WebResultInfo("setTerminalPublicKey", true, getJsonDataForParams(paramList)));
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.7", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleGetTerminalPublicKey() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setTerminalPublicKey", false, errInfo.getErrCode()));
        }
    }

    private void onBleRegisterTerminal(String serviceName, String otpId, String otpKey, int expIn) {
        L.i("onBleRegisterTerminal()");

        try {
            Common.mOWProxy.registerTerminal(serviceName, otpId, otpKey, expIn);

            sendResultToWeb(new WebResultInfo("registerTerminalResult", true));
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.8", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleRegisterTerminal() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("registerTerminalResult", false, errInfo.getErrCode()));
        }
    }

    private void onBleGetTerminalInfo() {
        L.i("onBleGetTerminalInfo()");

        try {
            OWKeyInfo keyInfo = Common.mOWProxy.getKeyInfo();

            // No registered terminal is reported as setTerminalInfo false. Otherwise otpId and
            // expireDt are returned, and a negative expireDt would be written as a boolean by
            // getJsonDataForParams.
            if (keyInfo == null) {
                sendResultToWeb(new WebResultInfo("setTerminalInfo", false, "100007.4"));
            } else {
                String otpId = keyInfo.getOtpId();
                int expireDt = keyInfo.getExpireDt();

                ArrayList<ParamInfo> paramList = new ArrayList<>();
                paramList.add(new ParamInfo("otpId", otpId));
                paramList.add(new ParamInfo("expireDt", expireDt));

                sendResultToWeb(new WebResultInfo("setTerminalInfo", true, getJsonDataForParams(paramList)));
            }
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.9", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleGetTerminalInfo() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("setTerminalInfo", false, errInfo.getErrCode()));
        }
    }

    private void onBleDeleteTerminal() {
        L.i("onBleDeleteTerminal()");

        try {
            Common.mOWProxy.destroyTerminal();

            sendResultToWeb(new WebResultInfo("deleteTerminalResult", true));
        } catch (Exception e) {
            e.printStackTrace();

            ErrorInfo errInfo = Common.getExceptionErrorInfo("100006.10", getString(R.string.err_ble_action), e.getMessage());
            L.e("onBleDeleteTerminal() >>> Exception : " + errInfo.getErrMsg());

            Common.showToastWithOnUiThreadToLong(mContext, errInfo.getErrMsg());

            sendResultToWeb(new WebResultInfo("deleteTerminalResult", false, errInfo.getErrCode()));
        }
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            L.d("onSensorChanged()");

            boolean isNear = false;
            ArrayList<ParamInfo> paramList = new ArrayList<>();

            // Only a reading of exactly 0 counts as near; any other distance, such as 5.0, counts
            // as far.
            if (event.values[0] == 0) {
                L.d("[Proximity] onSensorChanged() Near : " + String.valueOf(event.values[0]));

                isNear = true;
            } else {
                L.d("[Proximity] onSensorChanged() Far : " + String.valueOf(event.values[0]));
            }

            // Type 3 sends every reading to the page, type 2 stores it for the isProximity
            // request, and type 1 does neither.
            if (mSendBleProximityType == 3) {
                paramList.add(new ParamInfo("isNear", isNear));
                sendResultToWeb(new WebResultInfo("setProximityResult", true, getJsonDataForParams(paramList)));
            } else if (mSendBleProximityType == 2) {
                SPManager.getInstance(mContext).setIsProximityNear(isNear);
            }
        }

        // Accuracy changes are only logged and do not affect the near or far decision.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            L.d("onAccuracyChanged()");

            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    L.d("[Proximity] onAccuracyChanged() SENSOR_STATUS_ACCURACY_HIGH");
                    break;

                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    L.d("[Proximity] onAccuracyChanged() SENSOR_STATUS_ACCURACY_MEDIUM");
                    break;

                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    L.d("[Proximity] onAccuracyChanged() SENSOR_STATUS_ACCURACY_LOW");
                    break;

                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    L.d("[Proximity] onAccuracyChanged() SENSOR_STATUS_UNRELIABLE");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Network 관련 Start - - -
     */

    BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            L.i("intent.getAction() : " + intent.getAction());

            // The first broadcast of a burst schedules one check 500 ms later; broadcasts within
            // that window are skipped. For example, Wi-Fi dropping and mobile data arriving 300 ms
            // apart produce a single check.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (!isNetworkChecking) {
                    isNetworkChecking = true;
                    mEventHandler.sendEmptyMessageDelayed(3000, 500);
                } else {
                    L.d("Network Changed Checking >>> SKIP");
                }
            }
        }
    };

    /**
     * Network 관련 End - - -
     */

    private void startSMSListener() {
        // Replaces any current receiver, registers for SMS_RETRIEVED_ACTION, and starts
        // SmsRetriever. SMSReceiver reports through the three OTPReceiveListener methods below,
        // and failures here are only printed.
        try {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
            }
            smsReceiver = new SMSReceiver();
            smsReceiver.setOTPListener(this);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
            this.registerReceiver(smsReceiver, intentFilter);

            SmsRetrieverClient client = SmsRetriever.getClient(this);

            // Both task listeners are empty, so whether the retriever started is not reported to
            // the page.
            Task<Void> task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onOTPReceived(String otp) {
        // Only messages that ConfirmCodeRegex accepts are forwarded, as setSMSMessage with {"msg":
        // code}.
        if (ConfirmCodeRegex.isMyConfirmCode(otp)) {
            String confirmCode = ConfirmCodeRegex.getConfirmCode(otp);
            ArrayList<ParamInfo> paramList = new ArrayList<>();
            paramList.add(new ParamInfo("msg", confirmCode));
            sendResultToWeb(new WebResultInfo("setSMSMessage", true, getJsonDataForParams(paramList)));
        }

        // The receiver is dropped after any message, matching or not, so the page must send
        // startSMSparser again to capture another code.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Only a toast is shown, and the receiver stays registered until stopSMSparser, onPause or
     * onDestroy.
     */
    @Override
    public void onOTPTimeOut() {
        Common.showToast(this, "OTP Time out");
    }

    /**
     * The error text from SMSReceiver is shown as a toast, and the page receives no reply.
     */
    @Override
    public void onOTPReceivedError(String error) {
        Common.showToast(this, error);
    }

}
