/*
 * Every test first makes a ready device and points the app at the API stub server. It then changes
 * one condition (network, proximity sensor, certificate age, location, permission or Bluetooth)
 * and builds IntroActivity. nextActivity and dialog poll the main looper through AppHost.runUntil
 * until the chain starts something or shows an alert, or until WAIT passes. ok clicks an alert's
 * positive button and runs what that click posts. registeredDaysAgo runs a whole intro to get the
 * OTP library, registers a user and back-dates the registration. It then clears the process state
 * again, so the test's own intro reads the old registration.
 */
package com.belrovel.shopcareap.opencard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.belrovel.otplibrary.libotp.OTP;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.common.PermissionHelper;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: IntroActivity's chain of checks ends in WebViewActivity, or stops where a check fails.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    /**
     * Upper bound in milliseconds for each wait; a passing wait returns as soon as its value
     * appears.
     */
    private static final long WAIT = 20000;

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startApiServer();
        // Clears Common's statics and the SPManager singleton, so each test's intro starts as in a
        // new process.
        app = AppHost.deviceReady();
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Each test starts with a proximity sensor; the test for a missing sensor removes it
        // again.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    }

    private Intent nextActivity(IntroActivity intro) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next
        // start, or null.
        return AppHost.runUntil(() -> shadowOf(intro).getNextStartedActivity(), WAIT);
    }

    private AlertDialog dialog() throws InterruptedException {
        // getLatestAlertDialog keeps returning the last dialog shown, so tests reset it when an
        // earlier dialog must not count.
        return AppHost.runUntil(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), WAIT);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, such as the next check of the chain or finish().
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Registers a user in the OTP library as WebViewActivity's registerOtp does, daysAgo days back. */
    private void registeredDaysAgo(long daysAgo) throws Exception {
        // A full intro run first, because Common.mLibOtp only exists once the chain has created
        // it.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertNotNull(nextActivity(intro));
        Common.mLibOtp.registerUser(app, "{\"phoneNo\":\"01012345678\",\"userPw\":\"1111\",\"tempPw\":\"1111\"}", result -> { });
        // checkRegisteredUser gives false until the registration is done, and runUntil keeps
        // polling on false.
        AppHost.runUntil(() -> Common.mLibOtp.checkRegisteredUser(app), WAIT);
        // The stand-in keeps the registration's time; move it back as if that many days had passed.
        app.getSharedPreferences("otplib_stub_state", Context.MODE_PRIVATE).edit()
                .putLong("registerTime", System.currentTimeMillis() - daysAgo * 86400000L - 60000L).commit();
        // Clears the statics and SPManager again. The back-dated time stays in shared preferences,
        // e.g. daysAgo 3 leaves it three days and one minute back.
        AppHost.deviceReady();
    }

    @Test
    public void chainEndsInWebViewActivityWithEveryStepDone() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Intent next = nextActivity(intro);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        // The intro finishes itself once it hands over to WebViewActivity.
        assertTrue(intro.isFinishing());
        // The push id, the proximity model (the stand-in server knows this model) and both libraries.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), Common.pushID);
        // The push token is kept both in Common and in SPManager's stored registration id.
        assertEquals(Common.pushID, SPManager.getInstance(app).getRegistrationId());
        assertTrue(SPManager.getInstance(app).getIsProximity());
        // Both were set to null by deviceReady, so non-null values show the chain created them.
        assertNotNull(Common.mOWProxy);
        assertNotNull(Common.mLibOtp);
    }

    @Test
    public void noNetworkShowsValidNetworkActivityAndTheChainGoesOnOnceItIsBack() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With no active network, the chain stops at ValidNetworkActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();

        Intent next = nextActivity(intro.get());
        assertEquals(ValidNetworkActivity.class.getName(), next.getComponent().getClassName());
        ValidNetworkActivity validNetwork = Robolectric.buildActivity(ValidNetworkActivity.class, next).setup().get();
        // ValidNetworkActivity stays open while no network is active.
        assertFalse(validNetwork.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // ValidNetworkActivity learns of the new network only through this broadcast, and then
        // finishes itself.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // isFinishing gives false until then, which runUntil treats as no value yet.
        assertNotNull(AppHost.runUntil(validNetwork::isFinishing, WAIT));

        // Pausing and resuming, as when the user comes back, runs the checks again, and now they
        // all pass.
        intro.pause().resume();
        assertEquals(WebViewActivity.class.getName(), nextActivity(intro.get()).getComponent().getClassName());
    }

    @Test
    public void withoutAProximitySensorTheModelsAnswerIsOverruled() throws Exception {
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        // Removes the sensor that setUp added.
        shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        assertNotNull(nextActivity(intro));
        // With no sensor the saved proximity flag is false, although the server's answer for this
        // model is true.
        assertFalse(SPManager.getInstance(app).getIsProximity());
    }

    @Test
    public void certificateNearItsEndIsWarnedOfAndOkGoesOn() throws Exception {
        // CERT_VALID_DAYS - 5 days (and a minute) back leaves 5 days, the number the warning must
        // show.
        registeredDaysAgo(OTP.CERT_VALID_DAYS - 5);
        // Forgets dialogs from registeredDaysAgo's own intro run, so dialog() waits for this
        // intro's warning.
        ShadowAlertDialog.reset();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        AlertDialog warning = dialog();
        assertTrue(message(warning).contains("5"));
        // The message must not keep the !!remainday!! token; it must show the day count in its
        // place.
        assertFalse(message(warning).contains("!!remainday!!"));
        // The chain waits while the warning is open.
        assertTrue(shadowOf(intro).getNextStartedActivity() == null);

        ok(warning);
        assertEquals(WebViewActivity.class.getName(), nextActivity(intro).getComponent().getClassName());
    }

    @Test
    public void expiredCertificateEndsTheIntro() throws Exception {
        // A full CERT_VALID_DAYS (and a minute) back counts as expired.
        registeredDaysAgo(OTP.CERT_VALID_DAYS);
        ShadowAlertDialog.reset();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        AlertDialog refusal = dialog();
        // OK on the refusal finishes the intro, and nothing else is started.
        ok(refusal);
        assertTrue(intro.isFinishing());
        assertTrue(shadowOf(intro).getNextStartedActivity() == null);
    }

    @Test
    public void locationOffIsAskedForUntilItIsOnThenTheChainGoesOn() throws Exception {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Both providers are off, so no location source is available.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();

        // In the first round location stays off, so the resumed intro asks again. In the second
        // round GPS comes on and the chain goes on.
        for (boolean on : new boolean[]{false, true}) {
            AlertDialog ask = dialog();
            assertEquals(app.getString(R.string.neet_to_location_setting), message(ask));
            // Reset before OK, so the next round's dialog() sees only a newly shown dialog.
            ShadowAlertDialog.reset();
            ok(ask);
            // OK sends the user to the system's location source settings.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextActivity(intro.get()).getAction());
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            // The resume is what makes the intro check location again.
            intro.pause().resume();
        }
        assertEquals(WebViewActivity.class.getName(), nextActivity(intro.get()).getComponent().getClassName());
    }

    @Test
    public void deniedLocationPermissionEndsTheIntro() throws Exception {
        shadowOf(app).denyPermissions(Common.PERMISSIONS);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        // Waits until the intro has asked for permissions; the answer is then given by hand, as
        // Robolectric shows no prompt.
        assertNotNull(AppHost.runUntil(() -> shadowOf(intro).getLastRequestedPermission(), WAIT));
        // Answers with PermissionHelper's request code, with fine location denied.
        intro.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_PERMISSIONS,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog refusal = dialog();
        // A denied location permission gets this alert, and its OK ends the intro.
        assertEquals(app.getString(R.string.required_location_permission_and_finish), message(refusal));
        ok(refusal);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void bluetoothOffIsAskedForAndRefusingItEndsTheIntro() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With the adapter off, the intro asks the system to enable Bluetooth.
        adapter.disable();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        Intent request = nextActivity(intro);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Answers request code 1000 with RESULT_CANCELED, the user's refusal.
        intro.onActivityResult(1000, android.app.Activity.RESULT_CANCELED, null);

        // A refusal shows a toast, not a dialog, and finishes the intro.
        assertEquals(app.getString(R.string.required_bluetooth_setting_and_finish), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }
}
