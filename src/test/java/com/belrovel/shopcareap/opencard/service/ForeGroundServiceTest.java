/*
 * Robolectric tests drive ForeGroundService through its start intents and check what its
 * notifications show. Each test starts the service with start(), feeds BLE scan results through
 * AppHost once a scan is running, and waits with AppHost.runUntil for the service or the local API
 * server to answer. The helpers read notifications by id from the shadow NotificationManager: id 2
 * is the service notification, 3 the group summary, 10 the "found nearby" summary and 11 onward
 * one per known terminal. Clicks on notification views are turned back into service intents and
 * delivered with command(), so each step goes through onStartCommand the way a real tap would.
 */
package com.belrovel.shopcareap.opencard.service;

import static android.os.Looper.getMainLooper;
import static com.belrovel.shopcareap.opencard.service.ForeGroundService.ACTION_START_FOREGROUND_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrovel.shopcareap.opencard.AppHost;
import com.belrovel.shopcareap.opencard.R;
import com.belrovel.shopcareap.opencard.WebViewActivity;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;

import io.belrovel.android.ndualauth.nowirecore.OWHelper;
import io.belrovel.android.ndualauth.nowirecore.OWProxy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Auto-detection: the foreground service driven by its intents, the BLE scanner and the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForeGroundServiceTest {

    private static final String ID = "00000900000000000"; // + one digit: terminals.json's ids
    /**
     * Upper bound handed to AppHost.runUntil for conditions that depend on a scan or a server
     * round trip; shorter explicit bounds are used where a test expects nothing to happen.
     */
    private static final long WAIT = 20000;

    private Application app;
    private NotificationManager nm;
    private ServiceController<ForeGroundService> controller;
    private OWProxy proxy;
    /**
     * Raised on each startCommand so every delivered intent gets a fresh start id, as the system
     * would give.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // Started before every test; the lookup-failure test points the service elsewhere and
        // calls this again in its finally block to restore it.
        AppHost.startApiServer();
        app = AppHost.deviceReady();
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // Destroying the service here keeps its timers and foreground state from leaking into the
        // next test.
        if (controller != null) {
            controller.destroy();
        }
        if (proxy != null) {
            // proxy is only set by awaitScanning, so tests that never reached a scan skip this.
            proxy.stopTagging(); // ends a scan still running, and its timer
        }
    }

    @Test
    public void startScansLooksUpFoundTerminalsAndNotifiesEachWithSummary() throws Exception {
        start();
        // Traced: terminals 1 and 2 are known, so notifications 11 and 12 appear, 13 stays empty,
        // and the summary counts 2.
        scanFinds("1", "2", "5"); // 5 is unknown to the server
        // Waiting on the group summary (id 3) is the signal that the per-terminal notifications
        // have been posted.
        assertNotNull(AppHost.runUntil(() -> notification(3), WAIT));

        assertEquals(app.getString(R.string.noti_service_play), serviceText());
        assertEquals(R.drawable.noti_pause, playPauseIcon());

        View first = view(notification(11));
        assertEquals("Main entrance " + app.getString(R.string.noti_scan_item_title), text(first, R.id.tvScanNotiTitle));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvScanNotiComm).getVisibility()); // type 2
        // The first terminal's notification carries its id and the otp the scan advertised, "1"
        // repeated six times.
        JSONObject data = new JSONObject(terminalData(notification(11))).getJSONArray("list").getJSONObject(0);
        assertEquals(ID + "1", data.getString("id"));
        assertEquals("111111", data.getString("otp"));

        View second = view(notification(12));
        assertEquals("Checkout 1 " + app.getString(R.string.noti_scan_item_title), text(second, R.id.tvScanNotiTitle));
        assertEquals(View.GONE, second.findViewById(R.id.tvScanNotiComm).getVisibility()); // type 1
        assertTrue(terminalData(notification(12)).contains(ID + "2")); // each opens the app on its own terminal
        assertNull(notification(13));

        assertEquals("2 terminals found nearby",
                notification(10).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, new JSONObject(terminalData(notification(10))).getJSONArray("list").length());
        assertTrue((notification(3).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
    }

    @Test
    public void nextScanReplacesTheNotificationsAndOneTerminalGetsNoSummary() throws Exception {
        start();
        scanFinds("1", "2");
        assertNotNull(AppHost.runUntil(() -> notification(3), WAIT));

        // Advancing the main looper clock by 60 s lets the service's periodic timer start the next
        // scan.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60)); // the next periodic scan
        scanFinds("3");
        // With only one terminal found, the group summary disappears, which marks the end of the
        // repost.
        assertNotNull(AppHost.runUntil(() -> notification(3) == null, WAIT));
        assertEquals("Staff door " + app.getString(R.string.noti_scan_item_title), text(view(notification(11)), R.id.tvScanNotiTitle));
        assertTrue(terminalData(notification(11)).contains(ID + "3"));
        // The earlier terminal's notification is gone rather than kept, and the "found nearby"
        // summary is not posted for a single terminal.
        assertNull(notification(12));
        assertNull(notification(10));
    }

    @Test
    public void lookupAnswerThatIsNotTheListNotifiesNothingAndScanningGoesOn() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 on loopback lets the OS pick a free port, read back below to build the base URL.
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", exchange -> {
            asked.incrementAndGet();
            // A 200 answer whose body is not the expected list, so only the content decides the
            // outcome.
            byte[] page = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        busy.start();
        // Redirects the service's API calls to this server for the rest of the test.
        System.setProperty(Common.API_BASE_URL, "http://127.0.0.1:" + busy.getAddress().getPort());
        try {
            start();
            scanFinds("1");
            // Confirms the lookup reached the server before checking that it produced no
            // notification.
            assertNotNull(AppHost.runUntil(() -> asked.get() > 0, WAIT));
            assertNull(AppHost.runUntil(() -> notification(11), 1000));
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
            // The next periodic scan must still start after the bad answer.
            awaitScanning();
        } finally {
            busy.stop(0);
            AppHost.startApiServer();
        }
    }

    @Test
    public void notificationActionPostsToServerAndCancelsOnlyOnSuccess() throws Exception {
        SPManager.getInstance(app).setUserId("user-1");
        start();
        scanFinds("1", "3");
        assertNotNull(AppHost.runUntil(() -> notification(3), WAIT));

        // Notification 11 is terminal 1, whose type shows the action view; the clicked intent is
        // delivered back to the service.
        command(click(notification(11), R.id.tvScanNotiComm));
        assertNotNull(AppHost.runUntil(() -> toastIs(R.string.noti_action_success), WAIT));
        assertNull(notification(11));
        // Only the notification whose action succeeded is cancelled; terminal 3's notification (id
        // 12) stays.
        assertNotNull(notification(12));

        // With an empty user id the request fails, the failure toast shows and notification 12
        // remains.
        SPManager.getInstance(app).setUserId(""); // the server refuses a request without a user
        command(click(notification(12), R.id.tvScanNotiComm));
        assertNotNull(AppHost.runUntil(() -> toastIs(R.string.noti_action_fail), WAIT));
        assertNotNull(notification(12));
    }

    @Test
    public void toggleFromTheNotificationPausesAndResumesAndCloseStopsTheService() throws Exception {
        SPManager.getInstance(app).setIsAutoDetect(true);
        ForeGroundService service = start();
        scanFinds("1");
        // The pause is sent while the scan started by scanFinds is still running, so its results
        // must be dropped.
        command(click(notification(2), R.id.btnServiceNotiPlayPause)); // pause before the scan ends
        assertEquals(app.getString(R.string.noti_service_pause), serviceText());
        assertEquals(R.drawable.noti_play, playPauseIcon());
        assertNotNull(AppHost.runUntil(() -> !scanning(), WAIT));
        // A null here means notification 11 never appeared within 3000.
        assertNull("a scan ending after the pause notified", AppHost.runUntil(() -> notification(11), 3000));

        command(click(notification(2), R.id.btnServiceNotiPlayPause));
        awaitScanning();
        assertEquals(app.getString(R.string.noti_service_play), serviceText());
        assertEquals(R.drawable.noti_pause, playPauseIcon());

        // Close stops the service, clears the auto-detect setting and drops the shared proxy.
        command(click(notification(2), R.id.btnServiceNotiClose));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(SPManager.getInstance(app).getIsAutoDetect());
        assertNull(Common.mOWProxy);
        assertNotNull(AppHost.runUntil(() -> !scanning(), WAIT));

        // Started again (the page's startAutoDetect), a new service shows that it detects.
        controller.destroy();
        // A fresh service must show the playing state again even though auto-detect was cleared by
        // the close.
        start();
        awaitScanning();
        assertEquals(app.getString(R.string.noti_service_play), serviceText());
    }

    @Test
    public void pausesWithTheReasonWhenAScanCannotRun() throws Exception {
        // The library's saved state is unreadable: the service cannot build its OWProxy.
        app.getSharedPreferences("io.belrovel.android.owirewrap.referenceDataId", 0).edit()
                .putBoolean("reffirstrunid", true).putString("refdataid", "{broken").commit();
        // With the proxy unbuildable, the service shows the BLE error and the play icon, meaning
        // it is paused.
        start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(app.getString(R.string.err_ble_action), serviceText());
        assertEquals(R.drawable.noti_play, playPauseIcon());

        // Each toggle re-checks preconditions in turn: permissions first, then Bluetooth, each
        // with its own text.
        shadowOf(app).denyPermissions(Common.PERMISSIONS);
        command(action(ForeGroundService.ACTION_TOGGLE_PLAY));
        assertEquals(app.getString(R.string.noti_service_required_permission), serviceText());

        shadowOf(app).grantPermissions(Common.PERMISSIONS);
        bluetooth().disable();
        command(action(ForeGroundService.ACTION_TOGGLE_PLAY));
        assertEquals(app.getString(R.string.noti_service_required_bluetooth_setting), serviceText());

        // Turned off while scanning: the next periodic check pauses.
        bluetooth().enable();
        // With everything granted and enabled, the toggle resumes scanning; awaitScanning also
        // records the new proxy.
        command(action(ForeGroundService.ACTION_TOGGLE_PLAY));
        awaitScanning();
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both location providers are off, so the check run by the 60 s timer pauses the service
        // with the location reason.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(app.getString(R.string.noti_service_required_location_setting), serviceText());
        assertEquals(R.drawable.noti_play, playPauseIcon());
    }

    @Test
    public void webViewOnTopPutsScanningOnStandbyThroughTheMessengerUntilItLeaves() throws Exception {
        start();
        scanFinds("1", "2");
        assertNotNull(AppHost.runUntil(() -> notification(3), WAIT));

        // WebViewActivity comes to the top: its first resume binds and tells the service to stand by.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, WebViewActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // Binding the activity's component returns the service's own binder, so the activity's
        // messenger reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindService(task.topActivity, controller.get().onBind(action(null)));
        Robolectric.buildActivity(WebViewActivity.class).setup();
        // Standby removes the terminal notifications and the group summary, and no scan runs
        // afterwards.
        assertNotNull(AppHost.runUntil(() -> notification(11) == null, WAIT));
        assertNull(notification(3));
        assertEquals(app.getString(R.string.noti_service_play_ready), serviceText());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(scanning());

        // It leaves: scanning starts again within the 2 s recheck.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        // With no task on top, the recheck 2 s later resumes scanning.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitScanning();
        assertEquals(app.getString(R.string.noti_service_play), serviceText());
    }

    // --- helpers

    private ForeGroundService start() {
        // The start intent carries ACTION_START_FOREGROUND_SERVICE, delivered right after create()
        // as a real startForegroundService would.
        controller = Robolectric.buildService(ForeGroundService.class, action(ACTION_START_FOREGROUND_SERVICE))
                .create().startCommand(0, startId++);
        return controller.get();
    }

    private void command(Intent intent) {
        // Reuses the same service instance, so state from earlier commands carries over.
        controller.withIntent(intent).startCommand(0, startId++);
    }

    private Intent action(String action) {
        return new Intent(app, ForeGroundService.class).setAction(action);
    }

    /** Clicks a view of a notification's layout; returns the service intent its PendingIntent sends. */
    private Intent click(Notification n, int viewId) {
        // performClick fires the view's PendingIntent; Robolectric records the service start
        // instead of delivering it, hence the read below.
        view(n).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedService();
    }

    private BluetoothAdapter bluetooth() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    private boolean scanning() {
        // A scan counts as running while the shadow scanner holds at least one registered
        // callback.
        return !shadowOf(bluetooth().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /** Lets a pending check run and waits until the scan has started. */
    private void awaitScanning() throws InterruptedException {
        // The 250 ms idle lets checks already posted to the main looper run before polling.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull("no scan started", AppHost.runUntil(this::scanning, WAIT));
        // Kept so tearDown can stop this proxy's scan and timer.
        proxy = Common.mOWProxy;
    }

    /** The next scan finds terminals with ids ending in these digits (otp: the digit six times). */
    private void scanFinds(String... lastDigits) throws InterruptedException {
        List<ScanResult> results = new ArrayList<>();
        for (String d : lastDigits) {
            // For "2": id ID + "2", otp "222222", RSSI -50, all packed into the service UUID the
            // scanner matches.
            results.add(AppHost.terminalScan("oterminal-2", OWHelper.INSTANCE.makeOWireServiceUuid(ID + d, d.repeat(6)), -50));
        }
        // Results are built first and fed only once the scan is running, since results fed earlier
        // would have no callback to reach.
        awaitScanning();
        results.forEach(AppHost::feedScan); // at once: the scan lasts 2 s
    }

    private Notification notification(int id) {
        return shadowOf(nm).getNotification(id);
    }

    private View view(Notification n) {
        // Inflates the RemoteViews into a throwaway parent so its views can be found and clicked.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String serviceText() {
        return text(view(notification(2)), R.id.tvServiceNotiDesc);
    }

    private int playPauseIcon() {
        ImageView image = view(notification(2)).findViewById(R.id.btnServiceNotiPlayPause);
        // Reads back the drawable resource id the image was set from, to compare against noti_play
        // or noti_pause.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static String terminalData(Notification n) {
        // The tap intent's terminalData extra is a JSON object whose "list" holds the terminals
        // that notification opens.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("terminalData");
    }

    private boolean toastIs(int resId) {
        // Only the latest toast is compared, so an earlier toast with the same text cannot satisfy
        // a later check.
        return app.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }
}
