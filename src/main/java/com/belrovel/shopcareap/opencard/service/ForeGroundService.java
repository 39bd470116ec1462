/*
 * Runs a foreground service that repeatedly asks a proximity library for nearby terminals, looks
 * their ids up over HTTP and posts one notification per terminal found. Control moves through
 * mEventHandler. play() schedules HANDLER_CHECK_START_SCANNING. That step checks that none of the
 * app's listed activities is on top and that permission, Bluetooth and location all pass, then
 * fires HANDLER_BLE_GET_TERMINALS and re-arms itself. The library callback feeds
 * setTerminalListResult, searchTerminalList fetches details, and HANDLER_REGISTER_NOTIFICATION
 * posts the notifications back on the handler's thread. A tap on a terminal's action button
 * returns an ACTION_NOTIFICATION intent, which posts that terminal's id and the user id to a
 * second endpoint. mScanning and mIsPlaying gate the loop; pause() and finish() clear them and
 * drop pending loop messages.
 */
package com.belrovel.shopcareap.opencard.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.IntroActivity;
import com.belrovel.shopcareap.opencard.R;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.common.PermissionHelper;
import com.belrovel.shopcareap.opencard.info.TerminalInfo;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.belrovel.shopcareap.opencard.utils.WakeLock;

import io.belrovel.android.ndualauth.nowirecore.OWHmacAlgo;
import io.belrovel.android.ndualauth.nowirecore.OWOtpGenInfo;
import io.belrovel.android.ndualauth.nowirecore.OWProxy;
import io.belrovel.android.ndualauth.nowirecore.OWResultInitialize;
import io.belrovel.android.ndualauth.nowirecore.OWResultTerminalsData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForeGroundService extends Service {
    /**
     * Private message codes for mEventHandler. 1000 and 1001 drive the scan loop; the others carry
     * results from HTTP callback threads back onto the handler's thread.
     */
    private static final int HANDLER_CHECK_START_SCANNING = 1000;
    private static final int HANDLER_BLE_GET_TERMINALS = 1001;
    private static final int HANDLER_SHOW_TOAST = 1002;
    private static final int HANDLER_SHOW_TOAST_AND_FINISH = 1003;
    private static final int HANDLER_REGISTER_NOTIFICATION = 1004;

    /**
     * Codes that bound clients send through mMessenger; STANBY clears scan notifications and
     * restarts play().
     */
    public static final int HANDLER_SCANNING_STANBY = 2000;
    public static final int HANDLER_SCANNING_START = 2001;

    /**
     * Actions dispatched in onStartCommand. The service notification's buttons send TOGGLE_PLAY
     * and STOP_FOREGROUND_SERVICE, and a terminal notification's action button sends NOTIFICATION
     * back to this same service.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_PLAY = "ACTION_PLAY";
    public static final String ACTION_PAUSE = "ACTION_PAUSE";
    public static final String ACTION_TOGGLE_PLAY = "ACTION_TOGGLE_PLAY";
    public static final String ACTION_NOTIFICATION = "ACTION_NOTIFICATION";

    private Context mContext;

    /**
     * Decides which icon updateRemoteViewForService shows and which way ACTION_TOGGLE_PLAY
     * switches; only play() sets it and only pause() clears it.
     */
    boolean mIsPlaying = false;

    /**
     * Gates both the check loop and setTerminalListResult, so a library result that arrives after
     * pause or finish only clears notifications.
     */
    boolean mScanning = true;

    /**
     * Written on the OkHttp callback thread before HANDLER_SHOW_TOAST is sent, then read on the
     * handler's thread to show the toast.
     */
    String mMessage = null;

    /**
     * mReqTerminalList holds the terminals and OTPs reported by the library, kept so getOtpFromRes
     * can match each server entry to its OTP; mResTerminalList holds server entries in response
     * order, and entry i becomes notification id 11+i.
     */
    private ArrayList<TerminalInfo> mReqTerminalList = null;
    private ArrayList<TerminalInfo> mResTerminalList = null;

    /**
     * The raw "list" array from the lookup response, and a {"list":[...]} object of every entry
     * with its otp merged in, which becomes the summary notification's extra.
     */
    private JSONArray mJsonArrTerminalList = null;
    private JSONObject mTotalJsonObjTerminalList = null;

    private final int BLE_SCAN_PERIOD_SECONDS = 2; // 2초
    private final int BLE_SCAN_TERM = 60000; // 60초

    /**
     * Simple class names that checkScanningState prefixes with the package name; while one of them
     * is the top activity, scanning waits.
     */
    private final String[] ACTIVITY_LISTS = {"IntroActivity", "WebViewActivity"};

    private boolean bSubmit;

    /**
     * Kept so updateRemoteViewForService can change the icon and text and re-post under id 2.
     * mServiceNotiDesc lets the loop skip re-posting when the "play" text is already shown.
     */
    private RemoteViews mServiceRemoteViews = null;
    private NotificationManagerCompat mServiceNotificationManager = null;
    private NotificationCompat.Builder mServiceBuilder = null;
    private String mServiceNotiDesc = "";

    /**
     * mScanNotificationManager stays null until the first scanNotification, so the
     * onScanNotificationClear overloads do nothing before any scan result has been shown.
     */
    private RemoteViews mScanRemoteViews;
    private NotificationManagerCompat mScanNotificationManager = null;
    private NotificationCompat.Builder mScanBuilder = null;

    /**
     * The summary's visible child uses id 10 and sort key "10", and terminal notifications start
     * at 11, so the child never shares an id with a terminal; the group summary itself is posted
     * as id 3.
     */
    private static final int SCAN_CUSTOM_SUMMARY_ID = 10;
    private static final int SCAN_CUSTOM_SUMMARY_SORT_KEY = 10;
    private static final String SCAN_GROUP_KEY = "bleScanNotification";

    /**
     * Every notify path sends ACQUIRE and then RELEASE 3000 ms later, so the CPU stays awake for
     * three seconds around each alert.
     */
    private final int HANDLER_WAKELOCK_ACQUIRE = 9000;
    private final int HANDLER_WAKELOCK_RELEASE = 9001;

    private Messenger mClient = null;

    /**
     * Must run before updateRemoteViewForService, because it creates the manager, builder and
     * RemoteViews that method reuses. Channels exist only from API 26, so channel-02 is created
     * only there. The content intent restarts this service with no action, which onStartCommand
     * just logs.
     */
    private void startForegroundService() {
        L.i("startForegroundService()");

        mServiceNotificationManager = NotificationManagerCompat.from(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelIdServiceNotification = "channel-02";
            CharSequence nameServiceNotificationName = "ChannelNameService";

            NotificationChannel serviceNotificationChannel = new NotificationChannel(channelIdServiceNotification, nameServiceNotificationName, NotificationManager.IMPORTANCE_HIGH);
            mServiceNotificationManager.createNotificationChannel(serviceNotificationChannel);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent notificationIntent = new Intent(this, ForeGroundService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);

        if (mServiceRemoteViews == null) {
            mServiceRemoteViews = createServiceRemoteView();
        }

        String channelIdServiceNotification = "channel-02";

        mServiceBuilder = new NotificationCompat.Builder(this, channelIdServiceNotification);

        mServiceBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setContent(mServiceRemoteViews)
                .setVibrate(new long[] {200, 200, 1000})
                .setSound(sound)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Id 2 must match the id updateRemoteViewForService notifies with; otherwise updates would
        // appear as a second notification instead of replacing the foreground one.
        startForeground(2, mServiceBuilder.build());

        mEventHandler.sendEmptyMessage(HANDLER_WAKELOCK_ACQUIRE);
        mEventHandler.sendEmptyMessageDelayed(HANDLER_WAKELOCK_RELEASE, 3000);
    }

    /**
     * Both PendingIntents use request code 0 but carry different actions, and intent matching
     * compares actions, so the play/pause and close buttons keep separate intents.
     */
    private RemoteViews createServiceRemoteView() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_service);

        Intent playIntent = new Intent(this, ForeGroundService.class);
        playIntent.setAction(ForeGroundService.ACTION_TOGGLE_PLAY);
        PendingIntent actionPlayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent stopIntent = new Intent(this, ForeGroundService.class);
        stopIntent.setAction(ForeGroundService.ACTION_STOP_FOREGROUND_SERVICE);
        PendingIntent actionStopIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        remoteViews.setOnClickPendingIntent(R.id.btnServiceNotiPlayPause, actionPlayIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnServiceNotiClose, actionStopIntent);

        return remoteViews;
    }


    /**
     * Rebuilds from the same builder, which still holds mServiceRemoteViews, so the icon and text
     * changes made here show up in the re-posted notification. It relies on startForegroundService
     * having set all three service-notification fields.
     */
    private void updateRemoteViewForService(String desc) {
        L.i("updateRemoteViewForService(), desc : " + desc);
        if(mIsPlaying){
            mServiceRemoteViews.setImageViewResource(R.id.btnServiceNotiPlayPause, R.drawable.noti_pause);
        }else{
            mServiceRemoteViews.setImageViewResource(R.id.btnServiceNotiPlayPause, R.drawable.noti_play);
        }

        mServiceNotiDesc = desc;
        mServiceRemoteViews.setTextViewText(R.id.tvServiceNotiDesc, desc);

        mServiceNotificationManager.notify(2, mServiceBuilder.build());
    }


    /**
     * Only type "2" gets the action button. Its PendingIntent uses notiId as the request code, so
     * terminals at ids 11 and 12 get distinct intents with their own extras; FLAG_UPDATE_CURRENT
     * replaces the extras when an id is reused by a later scan.
     */
    private RemoteViews createScanRemoteView(String terminalName, int notiId, String type, String jsonData) {
        mScanRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_scan);
        mScanRemoteViews.setTextViewText(R.id.tvScanNotiTitle, terminalName + " " + getString(R.string.noti_scan_item_title));

        if(type.equals("2")) {
            Intent intent = new Intent(this, ForeGroundService.class);
            intent.setAction(ForeGroundService.ACTION_NOTIFICATION);
            intent.putExtra("notiID", notiId);
            intent.putExtra("terminalData", jsonData);

            PendingIntent actionNotificationIntent = PendingIntent.getService(this, notiId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mScanRemoteViews.setOnClickPendingIntent(R.id.tvScanNotiComm, actionNotificationIntent);

            mScanRemoteViews.setViewVisibility(R.id.tvScanNotiComm, View.VISIBLE);
        }else{
            mScanRemoteViews.setViewVisibility(R.id.tvScanNotiComm, View.GONE);
        }

        return mScanRemoteViews;
    }

    /**
     * Posts one terminal's notification into SCAN_GROUP_KEY under notiId, and tapping it opens
     * IntroActivity with that terminal's {"list":[entry]} JSON. Re-creating channel-03 on every
     * call does no harm, because creating a channel that already exists does not add a new one.
     */
    private void scanNotification(int notiId, String sortKey, String name, boolean isOneNoti, String type, String jsonData) {
        L.i("scanNotification() >>>>> notiID : " + notiId + ", sortKey : " + sortKey + ", name : " + name + ", isOneNoti : " + isOneNoti + ", type : " + type);
        L.d("scanNotification() >>>>> extra : " + jsonData);

        mScanNotificationManager = NotificationManagerCompat.from(this);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "channel-03";
            CharSequence channelName = "ChannelNameScanning";

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mScanNotificationManager.createNotificationChannel(mChannel);
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("terminalData", jsonData);

        PendingIntent activityIntent = PendingIntent.getActivity(this, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews contentView = createScanRemoteView(name, notiId, type, jsonData);

        String title = name + " " + getString(R.string.noti_scan_item_title);

        String channelId = "channel-03";

        mScanBuilder = new NotificationCompat.Builder(this, channelId);
        mScanBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(activityIntent)
                .setContent(contentView)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(SCAN_GROUP_KEY)
                .setSortKey(sortKey);

        // isOneNoti is true only in the single-terminal case; with several terminals,
        // summaryNotification takes the wake lock once instead of once per notification.
        if(isOneNoti) {
            mEventHandler.sendEmptyMessage(HANDLER_WAKELOCK_ACQUIRE);
            mEventHandler.sendEmptyMessageDelayed(HANDLER_WAKELOCK_RELEASE, 3000);
        }


        mScanNotificationManager.notify(notiId, mScanBuilder.build());
    }

    /**
     * Posts two grouped notifications. The child at id 10 shows the count, for example cnt 3 gives
     * "3" followed by the summary description, and opens IntroActivity with every terminal's JSON.
     * The summary at id 3 has setGroupSummary(true), so the system folds the group under it.
     */
    private void summaryNotification(int cnt, String jsonData) {
        L.i("summaryNotification() >>>>> cnt : " + cnt);
        L.d("summaryNotification() >>>>> extra : " + jsonData);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("terminalData", jsonData);

        PendingIntent activityIntent = PendingIntent.getActivity(this, SCAN_CUSTOM_SUMMARY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String CHANNEL_ID = "channel-03";

        NotificationCompat.Builder mFirstBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Sort key "10" places this child ahead of the terminal notifications, whose keys start at
        // "11".
        mFirstBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentText(Integer.toString(cnt)+getString(R.string.noti_summary_desc))
                .setContentIntent(activityIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(SCAN_GROUP_KEY)
                .setSortKey(Integer.toString(SCAN_CUSTOM_SUMMARY_SORT_KEY));

        NotificationCompat.Builder mSummaryBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mSummaryBuilder.setSmallIcon(R.drawable.ic_launcher)
                .setContentText("notification setContentText")
                .setContentTitle("notification setContentTitle")
                .setStyle(new NotificationCompat.InboxStyle().setSummaryText(getString(R.string.noti_summary_title)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup(SCAN_GROUP_KEY)
                .setGroupSummary(true);

        // Uses mScanNotificationManager without a null check; registerNotification always calls
        // scanNotification first, and that sets it.
        mScanNotificationManager.notify(SCAN_CUSTOM_SUMMARY_ID, mFirstBuilder.build());
        mScanNotificationManager.notify(3, mSummaryBuilder.build());

        mEventHandler.sendEmptyMessage(HANDLER_WAKELOCK_ACQUIRE);
        mEventHandler.sendEmptyMessageDelayed(HANDLER_WAKELOCK_RELEASE, 3000);
    }

    private PendingIntent getOkPendingIntent(int notiID, String terminalData) {
        Intent intent = new Intent(this, ForeGroundService.class);
        intent.setAction(ForeGroundService.ACTION_NOTIFICATION);
        intent.putExtra("notiID", notiID);
        intent.putExtra("terminalData", terminalData);

        PendingIntent pendingIntent;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            pendingIntent = PendingIntent.getForegroundService(this, notiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            pendingIntent = PendingIntent.getService(this, notiID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * Bound clients get mMessenger's binder, so they talk to the service only through the
     * HANDLER_SCANNING_* codes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.w("================================== onCreate ===============================");
    }

    /**
     * Publishes this instance in Common.foreGroundService and reloads user config on every start,
     * even with a null intent. START_STICKY lets the system recreate the service after a kill with
     * a null intent; that case only reloads config and does not restart scanning.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        L.w("========== [[ onStartCommand ]]");

        Common.foreGroundService = this;

        mContext = getApplicationContext();
        Common.loadUserConfig(mContext);

        if (intent != null) {
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                L.e("onStartCommand() >>> action is mull or empty");
            } else {
                switch (action) {
                    case ACTION_START_FOREGROUND_SERVICE:
                        L.e("onStartCommand() >>> ACTION_START_FOREGROUND_SERVICE");
                        startForegroundService();
                        play();
                        break;
                    case ACTION_STOP_FOREGROUND_SERVICE:
                        L.e("onStartCommand() >>> ACTION_STOP_FOREGROUND_SERVICE");
                        // Turning auto-detect off in preferences before finish() records that the
                        // user stopped the service on purpose.
                        SPManager.getInstance(mContext).setIsAutoDetect(false);
                        finish();
                        break;
                    case ACTION_PLAY:
                        L.e("onStartCommand() >>> ACTION_PLAY");
                        Toast.makeText(getApplicationContext(), "You click Play button.", Toast.LENGTH_LONG).show();
                        mEventHandler.sendEmptyMessage(HANDLER_CHECK_START_SCANNING);
                        break;
                    case ACTION_PAUSE:
                        L.e("onStartCommand() >>> ACTION_PAUSE");
                        pause(getString(R.string.noti_service_pause));
                        break;
                    case ACTION_TOGGLE_PLAY:
                        L.e("onStartCommand() >>> ACTION_TOGGLE_PLAY");
                        if (mIsPlaying) {
                            pause(getString(R.string.noti_service_pause));
                        } else {
                            play();
                        }
                        break;
                    case ACTION_NOTIFICATION:
                        L.e("onStartCommand() >>> ACTION_NOTIFICATION");
                        // -1 is the fallback when the extra is missing; createScanRemoteView
                        // always puts the terminal's notification id here.
                        int notiID = intent.getIntExtra("notiID", -1);
                        L.e("ACTION_NOTIFICATION, notiID : " + notiID);
                        String notiData = intent.getStringExtra("terminalData");
                        L.e("ACTION_NOTIFICATION, extra : " + notiData);
                        onRequestNotiAction(notiID, notiData);
                        // Sends ACTION_CLOSE_SYSTEM_DIALOGS so the notification shade collapses
                        // after the action button is tapped.
                        closedNotification();
                        break;
                }
            }
        }

        return START_STICKY;
    }

    private void closedNotification() {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.sendBroadcast(it);
    }


    /**
     * Each check helper returns false on failure, and all but the no-adapter case first call
     * pause() with a reason string, so the service notification tells the user what is blocking
     * the scan.
     */
    private boolean checkBlePermission() {
        PermissionHelper permissionHelper = new PermissionHelper(null, this, Common.PERMISSIONS);

        if(permissionHelper.checkPermission()){
            L.d("========== [[ checkBlePermission ]] >>> true");
            return true;
        }else{
            L.d("========== [[ checkBlePermission ]] >>> false");
            pause(getString(R.string.noti_service_required_permission));
            return false;
        }
    }

    private boolean checkBlueTooth() {
        L.d("checkBlueTooth()");
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter returns false without calling pause(), so the
        // notification text stays as it was.
        if (mBluetoothAdapter == null) {
            L.e("Blutooth not supported device");
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                L.d("[checkBlueTooth] state is inactive");
                pause(getString(R.string.noti_service_required_bluetooth_setting));
                return false;
            } else {
                L.d("[checkBlueTooth] state is active");
                return true;
            }
        }
    }

    /**
     * The location check applies only when Common.isRequiredLocationSetting() says so; otherwise
     * this always passes.
     */
    private boolean checkLocationSetting() {
        L.i("checkLocationSetting()");
        if(Common.isRequiredLocationSetting()) {
            L.d("Common.isRequiredLocationSetting() is true");
            if(!Common.isLocationSetting(mContext)) {
                L.e("========================Location OFF");
                pause(getString(R.string.noti_service_required_location_setting));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order: permission, then Bluetooth, then location. The first failure stops the
     * rest, so only one pause reason is shown.
     */
    private boolean checkBleSetting() {
        if(!checkBlePermission()) {
            return false;
        }
        if(!checkBlueTooth()) {
            return false;
        }
        if(!checkLocationSetting()) {
            return false;
        }

        return true;
    }

    /**
     * Bails out if a check fails, since that check has already called pause(). Otherwise it
     * removes any pending check before scheduling a new one 200 ms later, so repeated play() calls
     * never leave two check loops running.
     */
    private void play() {
        L.i("play()");

        if(!checkBleSetting()) {
            return;
        }

        mIsPlaying = true;
        mScanning = true;
        L.e("=================================mScanning = true");

        // When a listed activity is on top, the loop will wait, so the notification shows the
        // "ready" text; otherwise the loop's first pass sets the "play" text.
        if(!checkScanningState()){updateRemoteViewForService(getString(R.string.noti_service_play_ready));}

        mEventHandler.removeMessages(HANDLER_CHECK_START_SCANNING);
        mEventHandler.sendEmptyMessageDelayed(HANDLER_CHECK_START_SCANNING, 200);
    }

    /**
     * Clears both flags, cancels all scan notifications and drops queued loop messages. A library
     * or HTTP request already in flight can still call back later; setTerminalListResult then sees
     * mScanning false.
     */
    private void pause(String desc) {
        L.i("pause(), msg : " + desc);
        mIsPlaying = false;
        mScanning = false;
        L.e("=================================mScanning = false");

        onScanNotificationClear();

        mEventHandler.removeMessages(HANDLER_CHECK_START_SCANNING);
        mEventHandler.removeMessages(HANDLER_BLE_GET_TERMINALS);
        updateRemoteViewForService(desc);
    }

    /**
     * Drops the static reference before finish() so Common no longer points at a destroyed
     * service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        L.w("================================== onDestroy ===============================");

        onScanNotificationClear();
        Common.foreGroundService = null;
        finish();
    }

    private boolean checkRunningApp() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procinfo = am.getRunningAppProcesses();

        L.e( "getPackageName() : " + getPackageName() );
        boolean isAppRunning = false;
        for(int i = 0; i < procinfo.size(); i ++ ) {

            if( procinfo.get( i ).processName.equals(getPackageName()) ){
                isAppRunning = true;
                L.e( "App is running - Doesn't need to reload" );
                break;
            } else {
                L.e( "App is not running - Needs to reload" );
            }
        }

        return isAppRunning;
    }

    // Returns false while one of the app's own listed activities is on top, true otherwise
    private boolean checkScanningState() {
        boolean result = false;

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Only entry 0, the top task, is examined below.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(9999);

        if(taskInfo.size() > 0) {
            L.e("activity:" + taskInfo.get(0).topActivity.getPackageName() + " >> " + taskInfo.get(0).topActivity.getClassName());
        }


        // An empty list or a top task from another package counts as "may scan". For example, a
        // top class of <package>.WebViewActivity matches the second list entry and returns false,
        // while <package>.OtherActivity returns true.
        if(taskInfo.size()> 0 &&
                taskInfo.get(0).topActivity.getPackageName().equals(getPackageName())){
            String runningClassName = taskInfo.get(0).topActivity.getClassName();

            for(int i = 0; i < ACTIVITY_LISTS.length; i++) {
                String activityName = getPackageName() + "." + ACTIVITY_LISTS[i];

                L.d("runningClassName : " + runningClassName);
                L.d("activityName : " + activityName);

                if (runningClassName.equals(activityName)) {
                    result = false;
                    break;
                } else {
                    result = true;
                }
            }

        }else{
            result = true;
        }

        return result;
    }

    /**
     * Builds a new OWProxy from fixed generation settings and the proximity preference, stores it
     * in Common.mOWProxy and initializes it. On any exception it shows the message on the UI
     * thread and returns false, and the HANDLER_BLE_GET_TERMINALS caller then pauses with an error
     * text.
     */
    private boolean initOWireModule() {
        boolean isProximity = SPManager.getInstance(mContext).getIsProximity();
        L.i("initOWireModule(), isProximity : " + isProximity);
        try {
            OWOtpGenInfo genInfo = new OWOtpGenInfo(6, OWHmacAlgo.SHA1, 60L);

            Common.mOWProxy = new OWProxy(genInfo, mContext, isProximity);
            OWResultInitialize result = Common.mOWProxy.initialize();
            L.d("[OWResult] getExistkey : " + result.getExistkey() + ", getPublicKey : " + result.getPublicKey());

        } catch (Exception e) {
            e.printStackTrace();
            L.e(e.getMessage());
            Common.showErrorMsgWithOnUiThread(mContext, e.getMessage());
            return false;
        }

        L.i("initOWireModule() >>> return true");

        return true;
    }

    /**
     * Starts a fresh request list each call, then asks the proxy for "oterminal-2" terminals. The
     * callback turns each successful entry into a TerminalInfo carrying its otp and passes the
     * list on. A failed result does nothing, and the check loop simply retries a minute later.
     */
    private void onBleGetTerminals() {
        L.i("onBleGetTerminals()");

        mReqTerminalList = new ArrayList<TerminalInfo>();

        try {
            Common.mOWProxy.getTerminals("oterminal-2", 2, result -> {
                L.d("result >>> " + result.toString());
                if(result.getResult()) {
                    L.d("result.getList() : " + result.getList().toString());

                    List<OWResultTerminalsData> terminalsDataList = result.getList();
                    L.d("terminalsDataList.size() : " + terminalsDataList.size());

                    for(int i=0; i<terminalsDataList.size(); i++) {
                        String otpId = terminalsDataList.get(i).getOtpId();
                        String otp = terminalsDataList.get(i).getOtp();

                        TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", otpId, otp);
                        mReqTerminalList.add(terminalInfo);
                    }

                    setTerminalListResult(mReqTerminalList);
                }

                // The callback is a Kotlin function type, so it must return Unit.INSTANCE from
                // Java.
                return kotlin.Unit.INSTANCE;
            });
        } catch (Exception e) {
            e.printStackTrace();
            L.e("onBleGetTerminals(), Exception : " + e.getMessage());
        }
    }

    private void getTestReqTerminalList() {
        {
            TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", "000009000000000001", "111111");
            mReqTerminalList.add(terminalInfo);
        }

        {
            TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", "000009000000000002", "222222");
            mReqTerminalList.add(terminalInfo);
        }

        {
            TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", "000009000000000003", "333333");
            mReqTerminalList.add(terminalInfo);
        }

        {
            TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", "000009000000000004", "444444");
            mReqTerminalList.add(terminalInfo);
        }

        {
            TerminalInfo terminalInfo = new TerminalInfo("oterminal-2", "000009000000000005", "555555");
            mReqTerminalList.add(terminalInfo);
        }
    }

    /**
     * mScanning is read again here because the callback can arrive after pause() or finish(). An
     * empty result or a stopped scan clears old notifications so terminals that went away
     * disappear.
     */
    private void setTerminalListResult(ArrayList<TerminalInfo> terminalList) {
        L.i("setTerminalListResult() >>> cnt : " + terminalList.size());

        for(int i=0; i<terminalList.size(); i++) {
            L.d("setTerminalListResult >>>>> otpId : " + terminalList.get(i).getId() + ", otp : " + terminalList.get(i).getOtp());
        }

        L.d("mScanning : " + mScanning);

        if(mScanning) {
            if(terminalList.size() > 0) {
                String terminalListStr = getRequestDataFromTermianalList(terminalList);

                if(terminalListStr != null) {
                    searchTerminalList(terminalListStr);
                } else {
                    L.e("getRequestDataFromTermianalList return null");
                }
            } else {
                onScanNotificationClear();
            }
        } else {
            onScanNotificationClear();
        }
    }

    /**
     * Builds {"list":[{"serviceName":"oterminal-2","id":...}, ...]} with one object per terminal
     * and no OTPs. After a JSONException it still returns whatever text the object holds, so the
     * result is never null.
     */
    private String getRequestDataFromTermianalList(ArrayList<TerminalInfo> terminalList) {
        JSONObject jO = new JSONObject();
        try {
            JSONArray jA = new JSONArray();
            for(int i=0; i<terminalList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("serviceName", "oterminal-2");
                jsonObject.put("id", terminalList.get(i).getId());
                jA.put(jsonObject);
            }

            jO.put("list", jA);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jO.toString();
    }

    /**
     * Returns the "id" of the first list entry, which is the only entry in a per-terminal
     * notification extra. It returns null for an empty list, and also when "list" or "id" is
     * missing, since those throw JSONException.
     */
    private String getTerminalId(String terminalInfo) {
        try {
            JSONObject object = new JSONObject(terminalInfo);
            JSONArray jsonArray = object.getJSONArray("list");
            JSONObject terminalObject;
            String terminalId = null;
            if (jsonArray != null && !jsonArray.isNull(0)) {
                terminalObject = jsonArray.getJSONObject(0);
                terminalId = terminalObject.getString("id");
            }
            return terminalId;
        } catch (JSONException e) {
            e.printStackTrace();
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Posts the terminal id, the stored user id and mobileOS "0" as a form. The callback runs on
     * an OkHttp thread, so the toast goes through mEventHandler. A "true" result also cancels that
     * terminal's notification, while any other value only shows the failure toast.
     */
    private void onRequestNotiAction(int notiID, String notiData) {
        L.i("onRequestNotiAction(), notiID : " + notiID + ", notiData : " + notiData);
        String userId = SPManager.getInstance(this).getUserId();

        String apId = getTerminalId(notiData);
        L.d("userId : " + userId + ", apId : " + apId);

        String url = Common.apiUrl("http://203.0.113.10/admin/idcard/autoDetectAction");

        L.e("url : " + url);

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        FormBody requestBody = new FormBody.Builder()
                .add("ap_id", apId)
                .add("user_id", userId)
                .add("mobileOS", "0")
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e("=================== onFailure() >>> " + e.getMessage());
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                L.e("=================== onResponse() >>> " + result);

                if(result != null && !result.isEmpty()) {
                    try {
                        final JSONObject json = new JSONObject(result);
                        String res = json.getString("result");

                        if (res.equals("true")) {
                            L.d("onRequestNotiAction() result ------- true");
                            mMessage = getString(R.string.noti_action_success);
                            onScanNotificationClear(notiID);
                        } else {
                            L.d("onRequestNotiAction() result ------- false");
                            mMessage = getString(R.string.noti_action_fail);
                        }

                        mEventHandler.sendEmptyMessage(HANDLER_SHOW_TOAST);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        L.e(getString(R.string.connection_failed_retry_later));
                    }

                } else {
                    L.e(getString(R.string.connection_failed_retry_later));
                }
            }
        });
    }

    /**
     * URL-encodes the request JSON and appends it to the lookup path. The response's list is
     * parsed on the OkHttp thread into fields that the handler reads after
     * HANDLER_REGISTER_NOTIFICATION.
     */
    private void searchTerminalList(String terminalList) {
        L.i("searchTerminalList()");
        String encodingTerminalList = Common.getURLEncoding(terminalList);
        L.d("terminalList = " + encodingTerminalList);
        String url = Common.apiUrl("http://tis.service.example:3100/tis/api/rest/client/terminal/terminals/")+encodingTerminalList;

        L.e("url : " + url);

        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        final Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                L.e("=================== onFailure() >>> " + e.getMessage());
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                L.e("=================== onResponse() >>> " + result);

                if(result != null && !result.isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(result);

                        mJsonArrTerminalList = json.getJSONArray("list");
                        L.d("mResTerminalList.length() : " + mJsonArrTerminalList.length());

                        mResTerminalList = new ArrayList<TerminalInfo>();

                        mTotalJsonObjTerminalList = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        // Each entry must contain serviceName, id, name and type. A missing field
                        // throws, which abandons the whole response before any message is sent, so
                        // the notifications on screen stay as they were.
                        for(int i = 0; i< mJsonArrTerminalList.length(); i++) {
                            JSONObject jsonObject = mJsonArrTerminalList.getJSONObject(i);
                            String serviceName = jsonObject.getString("serviceName");
                            String id = jsonObject.getString("id");
                            String name = jsonObject.getString("name");
                            String type = jsonObject.getString("type");

                            L.d("serviceName : " + serviceName + ", id : " + id + ", name : " + name + ", type : " + type);

                            TerminalInfo terminalInfo = getTerminalInfoFromRes(jsonObject);

                            mResTerminalList.add(terminalInfo);
                            // The merged JSON, including otp, is what ends up in the summary
                            // extra.
                            jsonArray.put(new JSONObject(terminalInfo.getOriginalSrc()));
                        }
                        mTotalJsonObjTerminalList.put("list", jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        L.e(getString(R.string.connection_failed_retry_later));
                        return;
                    }

                    mEventHandler.sendEmptyMessage(HANDLER_REGISTER_NOTIFICATION);
                } else {
                    L.e(getString(R.string.connection_failed_retry_later));
                }
            }
        });
    }

    /**
     * Adds the matched otp into the server's own JSON object, which is also the entry held in
     * mJsonArrTerminalList, then keeps the result as originalSrc so notification extras carry the
     * otp.
     */
    private TerminalInfo getTerminalInfoFromRes(JSONObject jsonObject) {

        try {
            String serviceName = jsonObject.getString("serviceName");
            String id = jsonObject.getString("id");
            String name = jsonObject.getString("name");
            String type = jsonObject.getString("type");

            String otp = getOtpFromRes(id);
            L.d("otp : " + otp);

            jsonObject.put("otp", otp);

            String originalSrc = jsonObject.toString();

            TerminalInfo terminalInfo = new TerminalInfo(originalSrc, serviceName, id, name, type, otp);

            return terminalInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Linear search of the latest request list by id. For example, if the response contains id B
     * and the request had A→111111 and B→222222, the entry gets 222222; an id that was never
     * requested gets "".
     */
    private String getOtpFromRes(String id) {

        for(int i=0; i<mReqTerminalList.size(); i++) {
            if(mReqTerminalList.get(i).getId().equals(id)) {
                return mReqTerminalList.get(i).getOtp();
            }
        }

        return "";
    }

    /**
     * Always clears the previous scan notifications first. One terminal posts id 11 with the wake
     * lock; three terminals post ids 11, 12 and 13 with sort keys "11" to "13", then the summary
     * child at 10 and the group summary at 3; zero terminals leaves nothing shown.
     */
    private void registerNotification() {
        L.d("registerNotification()");

        onScanNotificationClear();

        if(mResTerminalList.size() <= 0) {
            L.d("mResTerminalList.size() <= 0");
        } else if(mResTerminalList.size() == 1) {
            L.d("mResTerminalList.size() == 1");
            scanNotification(11, Integer.toString(11), mResTerminalList.get(0).getName(), true, mResTerminalList.get(0).getType(), getExtraItemForScanNotification(mResTerminalList.get(0).getOriginalSrc()));
        } else {
            L.d("mResTerminalList.size() > 1");
            for(int i = 0; i< mResTerminalList.size(); i++) {
                scanNotification(11+i, Integer.toString(11+i), mResTerminalList.get(i).getName(), false, mResTerminalList.get(i).getType(), getExtraItemForScanNotification(mResTerminalList.get(i).getOriginalSrc()));
            }

            summaryNotification(mResTerminalList.size(), mTotalJsonObjTerminalList.toString());
        }
    }

    /**
     * Wraps one terminal's JSON as {"list":[entry]}, the same shape as the summary extra, so
     * IntroActivity and getTerminalId read both extras the same way. It returns null if the text
     * fails to parse.
     */
    private String getExtraItemForScanNotification(String originalSrc) {
        String result = null;

        try {
            JSONObject terminalObject = new JSONObject(originalSrc);

            JSONArray terminalArray = new JSONArray();
            terminalArray.put(terminalObject);

            JSONObject listObject = new JSONObject();
            listObject.put("list", terminalArray);

            result = listObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void onScanNotificationClear() {
        L.i("onScanNotificationClear()");
        if(mScanNotificationManager != null) {
            mScanNotificationManager.cancelAll();
        }
    }

    /**
     * Cancels only the one terminal notification whose action succeeded and leaves the rest of the
     * group visible.
     */
    private void onScanNotificationClear(int notiID) {
        L.i("onScanNotificationClear(), notiID : " + notiID);
        if(mScanNotificationManager != null) {
            mScanNotificationManager.cancel(notiID);
        }
    }

    /**
     * Stops the loop and removes the service notification. Common.mOWProxy is dropped only when no
     * listed activity is on top, so an open activity keeps its proxy; HANDLER_BLE_GET_TERMINALS
     * rebuilds it when it is needed again.
     */
    private void finish() {
        L.i("finish()");
        mScanning = false;

        L.e("=================================mScanning = false");

        mEventHandler.removeMessages(HANDLER_CHECK_START_SCANNING);
        mEventHandler.removeMessages(HANDLER_BLE_GET_TERMINALS);
        onScanNotificationClear();

        if(checkScanningState()){
            if (Common.mOWProxy != null) {
                Common.mOWProxy = null;
            }
        }


        stopForeground(true);
        stopSelf();

        L.i("finish() end");
    }


    /**
     * Runs the scan loop and receives results from the callback threads. While mScanning is set
     * and scanning is allowed, each HANDLER_CHECK_START_SCANNING fetches terminals and re-arms
     * after BLE_SCAN_TERM (60000 ms). While a listed activity is on top, it only re-checks every 2
     * × 1000 = 2000 ms.
     */
    Handler mEventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case HANDLER_CHECK_START_SCANNING:
                    L.w("mEventHandler >> HANDLER_CHECK_START_SCANNING > mScanning : " + mScanning);
                    if(mScanning) {
                        if(checkScanningState()) {
                            // A failed check has already called pause(). Breaking without
                            // re-arming ends the loop until play() is called again.
                            if(!checkBleSetting()) break;
                            // Compares against the current text so the notification is not rebuilt
                            // and re-posted every minute.
                            if(!mServiceNotiDesc.equals(getString(R.string.noti_service_play))) {
                                updateRemoteViewForService(getString(R.string.noti_service_play));
                            }
                            mEventHandler.sendEmptyMessage(HANDLER_BLE_GET_TERMINALS);
                            mEventHandler.sendEmptyMessageDelayed(HANDLER_CHECK_START_SCANNING, BLE_SCAN_TERM);

                        } else {
                            mEventHandler.sendEmptyMessageDelayed(HANDLER_CHECK_START_SCANNING, (BLE_SCAN_PERIOD_SECONDS*1000));
                        }
                    }
                    break;
                case HANDLER_BLE_GET_TERMINALS:
                    L.w("mEventHandler >> HANDLER_BLE_GET_TERMINALS");
                    // The proxy is created lazily here, both on the first fetch and after finish()
                    // has cleared it.
                    if(Common.mOWProxy == null) {
                        L.d("Common.mOWProxy is null, retry initOWireModule");
                        if(initOWireModule()) {
                            L.d("initOWireModule successed");
                            onBleGetTerminals();
                        } else {
                            L.d("initOWireModule failed");
                            pause(getString(R.string.err_ble_action));
                        }
                    } else {
                        onBleGetTerminals();
                    }

                    break;
                case HANDLER_SHOW_TOAST:
                    L.i("mEventHandler >> HANDLER_SHOW_TOAST");
                    Common.showToast(mContext, mMessage);
                    break;
                case HANDLER_SHOW_TOAST_AND_FINISH:
                    L.i("mEventHandler >> HANDLER_SHOW_TOAST_AND_FINISH");
                    Common.showToast(mContext, mMessage);
                    finish();
                    break;
                case HANDLER_REGISTER_NOTIFICATION:
                    L.w("mEventHandler >> HANDLER_REGISTER_NOTIFICATION");

                    // Reads mResTerminalList on the handler's thread after the OkHttp thread has
                    // finished filling it; registerNotification then rebuilds the whole
                    // notification group from it.
                    L.d("mResTerminalList.size() : " + mResTerminalList.size());
                    for(int i=0; i<mResTerminalList.size(); i++) {
                        TerminalInfo terminalInfo = mResTerminalList.get(i);
                        L.e("id : " + terminalInfo.getId() + ", otp : " + terminalInfo.getOtp() + ", src : " + terminalInfo.getOriginalSrc());
                    }

                    registerNotification();
                    break;
                case HANDLER_WAKELOCK_ACQUIRE:
                    L.i("mEventHandler >> HANDLER_WAKELOCK_ACQUIRE");
                    WakeLock.acquireCpuWakeLock(getApplicationContext());
                    break;
                case HANDLER_WAKELOCK_RELEASE:
                    L.i("mEventHandler >> HANDLER_WAKELOCK_RELEASE");
                    WakeLock.releaseCpuLock();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives commands from bound clients. STANBY clears scan notifications, drops queued loop
     * messages and calls play(), which re-checks the settings and restarts the loop after 200 ms.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    private final Messenger mMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            L.e("ForeGroundService Messenger what : " + msg.what + ", msg.obj : " + msg.obj);
            switch (msg.what) {
                case HANDLER_SCANNING_STANBY:
                    L.i("HANDLER_SCANNING_STANBY");
                    onScanNotificationClear();
                    mEventHandler.removeMessages(HANDLER_CHECK_START_SCANNING);
                    mEventHandler.removeMessages(HANDLER_BLE_GET_TERMINALS);
                    play();
                    break;
                case HANDLER_SCANNING_START:
                    L.i("HANDLER_SCANNING_START");
                    break;
            }
            return false;
        }
    }));

}
