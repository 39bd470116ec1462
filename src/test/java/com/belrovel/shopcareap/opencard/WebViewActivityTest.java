/*
 * Each test runs the real intro chain into WebViewActivity (open), acts as the page by calling the
 * bridge's executeMobile through reflection (call), and reads the activity's reply from the
 * javascript:executeWeb URL it loads last (answer). Before each call the WebView is pointed at
 * about:blank, so a reply left from an earlier call can't pass for the new one. Bluetooth scan
 * results come through AppHost; the sensor, SMS, push, biometric and file-chooser events come
 * through Robolectric's shadows. Common.mOWProxy is static, so tearDown stops any advertising or
 * tagging a test left running.
 */
package com.belrovel.shopcareap.opencard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrovel.otplibrary.utils.L;
import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.common.PermissionHelper;
import com.belrovel.shopcareap.opencard.log.LogActivity;
import com.belrovel.shopcareap.opencard.service.ForeGroundService;
import com.belrovel.shopcareap.opencard.service.PushMessagingService;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.belrovel.shopcareap.opencard.smsreceiver.SMSReceiver;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;

import io.belrovel.android.ndualauth.nowirecore.OWHelper;
import io.belrovel.android.ndualauth.nowirecore.notp.hjOtp;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.zenmezo.kotlinonetimepassword.HmacAlgorithm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's bridge and WebViewActivity's other jobs, with the page played by the test: it calls
 * executeMobile on the bridge object and reads the javascript:executeWeb(...) answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Upper bound in milliseconds for each wait; passing waits return as soon as their value
     * appears.
     */
    private static final long WAIT = 20000;
    /**
     * The name used both for the terminal the device advertises and for the terminals fed to
     * scans.
     */
    private static final String SERVICE_NAME = "oterminal-2";

    private Application app;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity web;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        AppHost.startApiServer();
        app = AppHost.deviceReady();
        // Each test starts with WebViewActivity open and its page reported loaded, with no extra
        // intent data.
        open(intent -> { });
    }

    @After
    public void tearDown() {
        // Common.mOWProxy outlives the test's activity, so its advertising and scans would
        // otherwise reach the next test.
        if (Common.mOWProxy != null) {
            Common.mOWProxy.stopSendBle();
            Common.mOWProxy.stopTagging();
        }
    }

    /** The intro chain, then WebViewActivity on the intent it starts (given extras), loaded. */
    private void open(Consumer<Intent> extras) throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent next = AppHost.runUntil(() -> shadowOf(intro).getNextStartedActivity(), WAIT);
        // Extras go onto the intent before WebViewActivity is built from it, so its onCreate sees
        // them.
        extras.accept(next);
        controller = Robolectric.buildActivity(WebViewActivity.class, next).setup();
        web = controller.get();
        webView = web.findViewById(R.id.wvMainWebview);
        // The bridge only answers after the page has loaded, and Robolectric's WebView never
        // reports that on its own.
        AppHost.pageLoaded(webView);
    }

    /** The page calls executeMobile(json) and waits for the answer of type answerType. */
    private JSONObject page(String json, String answerType) throws Exception {
        // For types that reply; calls with no reply use call alone.
        call(json);
        return answer(answerType);
    }

    private void call(String json) throws Exception {
        // Resets the last loaded URL, so answer waits for a reply loaded after this call.
        webView.loadUrl("about:blank");
        // The object the activity registered under Common.ANDROID_BRIDGE_NAME, which is what the
        // page's script would call.
        Object bridge = shadowOf(webView).getJavascriptInterface(Common.ANDROID_BRIDGE_NAME);
        java.lang.reflect.Method executeMobile = bridge.getClass().getMethod("executeMobile", String.class);
        // Calling through reflection also needs access to the bridge's class, which need not be
        // public.
        executeMobile.setAccessible(true);
        executeMobile.invoke(bridge, json);
    }

    private JSONObject answer(String type) throws InterruptedException {
        String prefix = "javascript:executeWeb('";
        JSONObject answer = AppHost.runUntil(() -> {
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url == null || !url.startsWith(prefix)) {
                return null;
            }
            try {
                // Drops the prefix and the closing "')", then undoes the escaping of quotes and
                // backslashes, e.g. javascript:executeWeb('{"a":"it\'s"}') gives {"a":"it's"}.
                String json = url.substring(prefix.length(), url.length() - 2).replace("\\'", "'").replace("\\\\", "\\");
                JSONObject result = new JSONObject(json);
                // A reply of another type keeps the wait going; each poll sees only the latest
                // URL, so the wanted reply must be the last one loaded.
                return type.equals(result.getString("type")) ? result : null;
            } catch (Exception e) {
                // An executeWeb URL that isn't valid JSON fails at once, with the URL in the
                // message.
                throw new AssertionError(url, e);
            }
        }, WAIT);
        assertNotNull("no answer " + type, answer);
        return answer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    private void waitForScan() throws InterruptedException {
        // Scans start asynchronously, and a result fed before the callback is registered would
        // reach nothing; false keeps runUntil polling.
        assertNotNull(AppHost.runUntil(() -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), WAIT));
    }

    @Test
    public void simpleTypesAnswerThePageAndABadTypeIsRefused() throws Exception {
        assertEquals("1.0.0", page("{\"type\":\"getAppVersion\"}", "setAppVersion").getJSONObject("data").getString("appVersion"));

        // saveUserId sends no reply, so the value is checked by reading it back with getUserId.
        call("{\"type\":\"saveUserId\",\"userId\":\"kim\"}");
        JSONObject userId = page("{\"type\":\"getUserId\"}", "setUserId");
        assertEquals("kim", userId.getJSONObject("data").getString("userId"));

        JSONObject pushId = page("{\"type\":\"getPushId\"}", "setPushId");
        // result is true when the intro obtained a push token; the token is the one kept in
        // Common.
        assertTrue(pushId.getBoolean("result"));
        assertEquals(Common.pushID, pushId.getJSONObject("data").getString("pushId"));

        // No auto-detect service has been started yet in this test.
        assertFalse(page("{\"type\":\"isAutoDetectRunning\"}", "isAutoDetectRunningResult").getJSONObject("data").getBoolean("isRunning"));

        call("{\"type\":\"setPage\",\"isMain\":true,\"statusbarColor\":\"#112233\"}");
        idle();
        // The page's #RRGGBB color is applied with full alpha, e.g. #112233 becomes 0xFF112233.
        assertEquals(0xFF112233, web.getWindow().getStatusBarColor());

        call("{\"type\":\"showBrowser\",\"url\":\"https://example.com/help\"}");
        idle();
        // showBrowser leaves the WebView alone and starts a VIEW intent for the URL.
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/help"), browser.getData());
        // A link to another site opens in the browser too; the shop's own pages stay in the WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/offer"));
        // true from the client keeps the URL out of the WebView; the activity started a VIEW
        // intent for it.
        assertEquals(Uri.parse("https://example.com/offer"), shadowOf(web).getNextStartedActivity().getData());
        // The shop's own pages give false, so the WebView loads them itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shopcare.vendor.example/shopcare/cart.do"));

        // The device plays the raw sounds (a 300 ms tone).
        ShadowMediaPlayer[] sound = new ShadowMediaPlayer[1];
        // Catches the shadow of the player the activity creates, so its state can be read
        // afterwards.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sound[0] = shadow);
        // Each data source reports a 300 ms length, so the shadow player can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        call("{\"type\":\"playSound\",\"actionType\":2}");
        idle();
        // STARTED shows the activity both prepared and started the player.
        assertEquals(ShadowMediaPlayer.State.STARTED, sound[0].getState());

        // A JSON without "type" is refused; the toast text ends with the error code in
        // parentheses.
        call("{\"kind\":\"getAppVersion\"}");
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(100003.1)"));
    }

    @Test
    public void registerOtpThenGetOtpInfoGivesTheLibrarysOtp() throws Exception {
        JSONObject refused = page("{\"type\":\"registerOtp\",\"userId\":\"kim\"}", "registerOtpResult");
        assertFalse(refused.getBoolean("result"));
        // Without mobile, registration is refused with code 100003.2.
        assertEquals("100003.2", refused.getString("code"));

        JSONObject registered = page("{\"type\":\"registerOtp\",\"userId\":\"kim\",\"mobile\":\"01012345678\"}", "registerOtpResult");
        assertTrue(registered.getBoolean("result"));
        // A successful registration also saves the page's userId.
        assertEquals("kim", SPManager.getInstance(app).getUserId());

        String[] libraryOtp = new String[1];
        // The library's own code for the registered user, read only after the page's reply has
        // arrived.
        Common.mLibOtp.requestOtp(app, com.belrovel.otplibrary.libotp.OTP.OtpType.UserOtp,
                json -> libraryOtp[0] = json);
        JSONObject otpInfo = page("{\"type\":\"getOtpInfo\"}", "setOtpInfo");
        assertTrue(otpInfo.getBoolean("result"));
        String otp = otpInfo.getJSONObject("data").getString("userOtp");
        // The page gets the library's code as six digits.
        assertTrue(otp.matches("\\d{6}"));
        assertEquals(new JSONObject(libraryOtp[0]).getJSONObject("data").getString("otp"), otp);
    }

    @Test
    public void terminalRegisteredFromThePageIsAdvertisedAndDeleted() throws Exception {
        assertFalse(page("{\"type\":\"getTerminalExistence\"}", "setTerminalExistence").getJSONObject("data").getBoolean("existence"));
        // Without otpKey and expireDt, registration is refused with code 100005.4.
        JSONObject missing = page("{\"type\":\"registerTerminal\",\"serviceName\":\"oterminal-2\",\"otpId\":\"000009000000000007\"}", "registerTerminalResult");
        assertEquals("100005.4", missing.getString("code"));

        // The page gets the device's RSA public key as X.509 Base64 and encrypts the OTP secret
        // with it, using PKCS#1 v1.5 padding as decryptRSAToByteArray expects.
        String publicKey = page("{\"type\":\"getTerminalPublicKey\"}", "setTerminalPublicKey").getJSONObject("data").getString("publicKey");
        // 20 bytes, the hash length of HmacAlgorithm.SHA1 used below.
        byte[] otpKey = "12345678901234567890".getBytes();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        String encrypted = Base64.encodeToString(rsa.doFinal(otpKey), Base64.NO_WRAP);
        JSONObject register = new JSONObject().put("type", "registerTerminal").put("serviceName", SERVICE_NAME)
                .put("otpId", "000009000000000007").put("otpKey", encrypted).put("expireDt", 30);
        assertTrue(page(register.toString(), "registerTerminalResult").getBoolean("result"));

        JSONObject info = page("{\"type\":\"getTerminalInfo\"}", "setTerminalInfo").getJSONObject("data");
        assertEquals("000009000000000007", info.getString("otpId"));
        // expireDt comes back as it was registered: 30.
        assertEquals(30, info.getInt("expireDt"));
        assertTrue(page("{\"type\":\"getTerminalExistence\"}", "setTerminalExistence").getJSONObject("data").getBoolean("existence"));

        hjOtp totp = new hjOtp(otpKey, 6, HmacAlgorithm.SHA1, 60, TimeUnit.SECONDS);
        // Codes made just before and just after sendBle bound the window in which the activity
        // made its own code.
        String before = totp.generate(new java.util.Date());
        call("{\"type\":\"sendBle\",\"proximityType\":1}");
        // Runs the main thread's tasks for 300 ms of clock time, so work posted with a delay also
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(answer("sendBleResult").getBoolean("result"));
        UUID advertised = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).getUuid();
        String after = totp.generate(new java.util.Date());
        // A time step may have ended during sendBle, so a UUID built from either code is accepted.
        assertTrue(advertised.equals(OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000007", before))
                || advertised.equals(OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000007", after)));
        // hjBleAdvertiser.start sets the adapter name to the service name, so scanners find the
        // device by it.
        assertEquals(SERVICE_NAME, adapter().getName());
        // Without proximity the sender counts as near.
        assertTrue(page("{\"type\":\"isProximity\"}", "setProximityResult").getJSONObject("data").getBoolean("isNear"));

        call("{\"type\":\"stopSendBle\"}");
        idle();
        // No advertising set remains, so stopSendBle ended the one started above.
        assertEquals(0, shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());

        assertTrue(page("{\"type\":\"deleteTerminal\"}", "deleteTerminalResult").getBoolean("result"));
        // Once the terminal is deleted, getTerminalInfo fails with code 100007.4.
        assertEquals("100007.4", page("{\"type\":\"getTerminalInfo\"}", "setTerminalInfo").getString("code"));
    }

    @Test
    public void scannedAndTaggedTerminalsReachThePage() throws Exception {
        call("{\"type\":\"getTerminalList\"}");
        waitForScan();
        // Each fed terminal carries a UUID built from an otpId and a code; the page gets both
        // back.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111"), -70));
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000002", "222222"), -40));
        JSONObject list = answer("setTerminalList").getJSONObject("data");
        // Two distinct terminals give a count of 2.
        assertEquals(2, list.getInt("cnt"));
        JSONArray terminals = list.getJSONArray("list");
        // The order of the list isn't checked; each otpId followed by its code must appear in the
        // joined text.
        String found = terminals.getJSONObject(0).getString("otpId") + terminals.getJSONObject(0).getString("otp")
                + terminals.getJSONObject(1).getString("otpId") + terminals.getJSONObject(1).getString("otp");
        assertTrue(found.contains("000009000000000001111111") && found.contains("000009000000000002222222"));

        // Tagging: the first terminal at or above the page's RSSI.
        call("{\"type\":\"getTagging\",\"taggingRssi\":-60}");
        // getTagging starts a fresh scan, which must be registered before results are fed.
        waitForScan();
        // -75 is below the page's -60, so this terminal is passed over.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111"), -75));
        // -50 is at or above -60, so this terminal is tagged.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000002", "222222"), -50));
        JSONObject tagged = answer("setTagging").getJSONObject("data");
        assertEquals("000009000000000002", tagged.getString("otpId"));
        assertEquals("222222", tagged.getString("otp"));
        // A tag makes the device vibrate with Common.VIBRATE_PATTERN.
        assertArrayEquals(Common.VIBRATE_PATTERN, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        // The page stops a tagging that has found nothing.
        call("{\"type\":\"getTagging\",\"taggingRssi\":-60}");
        waitForScan();
        call("{\"type\":\"stopTagging\"}");
        idle();
        // No scan callback remains, so stopTagging ended the scan.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Near terminal with an otpId: other terminals, however close, are passed over.
        call("{\"type\":\"getNearTerminal\",\"taggingRssi\":-60,\"otpId\":\"000009000000000003\"}");
        waitForScan();
        // At -30 this terminal is the strongest signal, but its otpId isn't the one asked for.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111"), -30));
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000003", "333333"), -50));
        JSONObject near = answer("setNearTerminal").getJSONObject("data");
        assertEquals("000009000000000003", near.getString("otpId"));
        // The scan ends once the asked-for terminal is found.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void onAProximityModelTaggingWaitsForNearAndSendBleReportsIt() throws Exception {
        // A model that the API server marks for proximity, with the sensor: 5 cm range.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // hjProximity reads values below 5 as Near and 5 or more as Far.
        shadowOf(sensor).setMaximumRange(5f);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        shadowOf(sensorManager).addSensor(sensor);
        // The intro runs again with the new sensor present, after a fresh reset, so the proximity
        // setting is read with it.
        controller.pause().stop().destroy();
        AppHost.deviceReady();
        open(intent -> { });
        // This model is marked for proximity and the sensor now exists, so the saved flag is true.
        assertTrue(SPManager.getInstance(app).getIsProximity());

        call("{\"type\":\"getTagging\",\"taggingRssi\":-60}");
        waitForScan();
        // 5 is not below the 5 cm range, so this reads as Far and the next terminal, although at
        // -50, is passed over.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5f}).build());
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111"), -50));
        // 0 reads as Near, so the next terminal at -50 is tagged.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000002", "222222"), -50));
        assertEquals("000009000000000002", answer("setTagging").getJSONObject("data").getString("otpId"));

        // With an otpId: its terminal seen while far is passed over, and once near only it is tagged.
        call("{\"type\":\"getTagging\",\"taggingRssi\":-60,\"otpId\":\"000009000000000003\"}");
        waitForScan();
        // Far again, so the asked-for terminal seen next is still passed over.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{5f}).build());
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000003", "333333"), -50));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        // Near now, but this terminal's otpId isn't the one asked for.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111"), -50));
        // Near, and the asked-for otpId, so this one is tagged.
        AppHost.feedScan(AppHost.terminalScan(SERVICE_NAME, OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000003", "333333"), -50));
        assertEquals("000009000000000003", answer("setTagging").getJSONObject("data").getString("otpId"));

        // sendBle with proximity type 3 tells the page each change of the sensor.
        call("{\"type\":\"sendBle\",\"proximityType\":3}");
        idle();
        // Resets the last URL, so the wait below only sees a reply caused by the sensor event.
        webView.loadUrl("about:blank");
        // 0 is below the 5 cm range, so the page is told isNear true.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0f}).build());
        assertTrue(answer("setProximityResult").getJSONObject("data").getBoolean("isNear"));
    }

    @Test
    public void otpIdInfoComesFromTheApiServer() throws Exception {
        // Asks about two ids, given comma-separated in one string.
        JSONObject info = page("{\"type\":\"getOtpIdInfo\",\"otpIdList\":\"000009000000000001,000009000000000009\"}", "setOtpIdInfo");
        assertTrue(info.getBoolean("result"));
        JSONArray list = info.getJSONObject("data").getJSONArray("list");
        // The API server answers for the first id only, so the list has one entry.
        assertEquals(1, list.length());
        assertEquals("000009000000000001", list.getJSONObject(0).getString("id"));
    }

    @Test
    public void asyncKeyDecryptsWithThePagesKeyToThePrivateHalf() throws Exception {
        // The page's key is seven characters, shorter than an AES-128 key.
        JSONObject keys = page("{\"type\":\"getAsyncKey\",\"key\":\"pagekey\"}", "setAsyncKey").getJSONObject("data");

        // The test expects "pagekey" padded with '0' to 16 bytes (seven characters plus nine
        // zeros), and the same bytes used as the IV, as AESCrypt does.
        byte[] key = "pagekey000000000".getBytes();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        // Decryption gives the private key's Base64 PKCS#8 text, not raw key bytes.
        String privateKey = new String(aes.doFinal(Base64.decode(keys.getString("privateKey"), Base64.DEFAULT)));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(Base64.decode(keys.getString("publicKey"), Base64.DEFAULT)));
        // The same modulus and public exponent show that the two keys form one pair.
        assertEquals(pub.getModulus(), priv.getModulus());
        assertEquals(pub.getPublicExponent(), priv.getPublicExponent());
    }

    @Test
    public void smsConfirmCodeReachesThePage() throws Exception {
        // startSMSparser registers the SMSReceiver that the broadcast below reaches.
        call("{\"type\":\"startSMSparser\"}");
        idle();
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        // 482913 is the first lone run of 4 to 8 digits, which ConfirmCodeRegex picks.
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your confirm code is 482913. FA+9qCX9VSu");
        app.sendBroadcast(sms);

        assertEquals("482913", answer("setSMSMessage").getJSONObject("data").getString("msg"));

        call("{\"type\":\"startSMSparser\"}");
        // Start and then stop: the stop must unregister the receiver the start registered.
        call("{\"type\":\"stopSMSparser\"}");
        idle();
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof SMSReceiver);
        }
    }

    @Test
    public void biometricOutcomesReachThePage() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // The prompt shows asynchronously, so the wait comes before the session is completed.
        call("{\"type\":\"getAuthBiometric\"}");
        assertNotNull(AppHost.runUntil(ShadowBiometricPrompt::getCurrentPrompt, WAIT));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The page gets 0 for a successful authentication.
        assertEquals(0, answer("setAuthBiometric").getJSONObject("data").getInt("authResult"));

        call("{\"type\":\"getAuthBiometric\"}");
        assertNotNull(AppHost.runUntil(ShadowBiometricPrompt::getCurrentPrompt, WAIT));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
        // The page gets 4 for a prompt the user cancelled.
        assertEquals(4, answer("setAuthBiometric").getJSONObject("data").getInt("authResult"));
    }

    @Test
    public void autoDetectionIsStartedAndStoppedByThePageAndTheButtons() throws Exception {
        assertTrue(page("{\"type\":\"startAutoDetect\"}", "startAutoDetectResult").getBoolean("result"));
        // startAutoDetect starts ForeGroundService with its start action.
        assertEquals(ForeGroundService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertTrue(page("{\"type\":\"isAutoDetectRunning\"}", "isAutoDetectRunningResult").getJSONObject("data").getBoolean("isRunning"));
        // Each page call is checked against the service intent it sends next, so a start and a
        // stop aren't mixed up.
        assertTrue(page("{\"type\":\"stopAutoDetect\"}", "stopAutoDetectResult").getBoolean("result"));
        assertEquals(ForeGroundService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());

        // The buttons start and stop the same service as the page, and they also save the
        // auto-detect flag.
        web.findViewById(R.id.btnStartScan).performClick();
        assertEquals(ForeGroundService.ACTION_START_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertTrue(SPManager.getInstance(app).getIsAutoDetect());
        web.findViewById(R.id.btnStopScan).performClick();
        assertEquals(ForeGroundService.ACTION_STOP_FOREGROUND_SERVICE, shadowOf(app).getNextStartedService().getAction());
        assertFalse(SPManager.getInstance(app).getIsAutoDetect());
    }

    /** The WebView provider's part that Robolectric lacks: reading a file chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Null for a cancelled result or one with no Uri; otherwise the single chosen Uri.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsTheCameraOrGalleryPictureToThePage() throws Exception {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;

        // Without capture the activity opens a chooser for the gallery.
        chrome.onShowFileChooser(webView, callback, chooserParams(false));
        Intent gallery = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(web).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked Uri from the result reaches the page's callback unchanged.
        assertArrayEquals(new Uri[]{picked}, chosen[0]);

        chrome.onShowFileChooser(webView, callback, chooserParams(true));
        Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
        // With capture the activity starts the camera instead.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a Uri from the app's FileProvider.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.belrovel.shopcareap.opencard.fileprovider", output.getAuthority());
        // The camera returns no data, so the page gets the output Uri the activity gave the
        // camera.
        shadowOf(web).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen[0]);
    }

    private static WebChromeClient.FileChooserParams chooserParams(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            // Only the mode, the accept types and capture are set; the other getters give null.
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The push service hands the app's receiver a message: it reaches the open page, and the page in the background. */
    @Test
    public void pushDirectMessageReachesThePageOnce() throws Exception {
        Map<String, String> push = new HashMap<>();
        // authEvent holds the JSON that the page should receive as setPushDirectMsg's data.
        push.put("authEvent", "{\"event\":\"directMsg\",\"data\":{\"title\":\"Hello\"}}");
        push.put("type", "2");
        push.put("format", "0");
        push.put("data", "directMsg");
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The manifest routes the messaging event to PushMessagingService, so this is the service
        // the system would start.
        assertEquals(PushMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        PushMessagingService receiver = Robolectric.setupService(PushMessagingService.class);

        // The page asks for terminals and the Bluetooth permission is refused: the page is told, and pushes still come.
        shadowOf(app).denyPermissions(Common.PERMISSIONS);
        // getTerminalList needs the denied permissions, so the activity asks for them instead of
        // scanning.
        call("{\"type\":\"getTerminalList\"}");
        idle();
        int[] refused = new int[Common.PERMISSIONS.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        // Answers the request with every permission in Common.PERMISSIONS denied.
        web.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_PERMISSIONS, Common.PERMISSIONS, refused);
        // The page is told of the refusal with code 100001.1.
        assertEquals("100001.1", answer("setTerminalList").getString("code"));

        // First round: the page is paused but visible. Second round: it is stopped, as when the
        // app is in the background.
        for (boolean inBackground : new boolean[]{false, true}) {
            controller.pause();
            if (inBackground) {
                controller.stop();
            }
            // Resets the last URL, so only the reply to this push is read.
            webView.loadUrl("about:blank");
            // The service starts WebViewActivity with the push data, rather than calling the page
            // itself.
            receiver.onMessageReceived(new RemoteMessage.Builder("opencard@fcm.googleapis.com").setData(push).build());
            // Android hands the started intent to the page on top (singleTop).
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            if (inBackground) {
                // A stopped activity goes through restart before it can be resumed.
                controller.restart();
            }
            // The intent must be delivered before resume, the order Android uses for a singleTop
            // activity.
            controller.newIntent(intent).resume();

            assertEquals("Hello", answer("setPushDirectMsg").getJSONObject("data").getString("title"));
            // The stored push type goes back to -1 once it is handled, so the same push isn't
            // handed to the page again.
            assertEquals(-1, SPManager.getInstance(app).getPushType());
        }
    }

    @Test
    public void terminalDataFromANotificationGoesOnThePageUrl() throws Exception {
        // A fresh open with terminalData in the intent, as a notification would start it.
        open(intent -> intent.putExtra("terminalData", "{\"list\":[{\"id\":\"000009000000000001\"}]}"));

        // The page URL gets the JSON URL-encoded as the terminalData query parameter.
        assertEquals(Common.mUrlShopCareAp + "?terminalData=" + Common.getURLEncoding("{\"list\":[{\"id\":\"000009000000000001\"}]}"),
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void sixQuickTapsOnTheAppInfoPageOpenTheLog() throws Exception {
        String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Taps only count on the app info page, so that URL is handed to the client first.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shopcare.vendor.example/shopcare/shopAppInfo.do");
        // The first six ask for the storage permission; granted, the next six open the log.
        for (int tap = 0; tap < 12; tap++) {
            // Each tap's down and up share one timestamp, and the taps follow each other at once,
            // so all twelve count as quick.
            long now = SystemClock.uptimeMillis();
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            // The sixth tap asks for storage permission instead of opening the log.
            if (tap == 5) {
                assertEquals(storage, shadowOf(web).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(app).grantPermissions(storage);
                web.onRequestPermissionsResult(0, new String[]{storage}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
                idle();
                // With the permission granted, no refusal toast is shown.
                assertNull(ShadowToast.getTextOfLatestToast());
            }
        }

        // The twelfth tap, the sixth after the grant, starts LogActivity.
        Intent log = shadowOf(web).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        // A line logged through L must appear in the log screen's text.
        L.i("shown in the log");
        LogActivity logActivity = Robolectric.buildActivity(LogActivity.class, log).setup().get();
        assertTrue(((TextView) logActivity.findViewById(R.id.tvLog)).getText().toString().contains("shown in the log"));
    }

    @Test
    public void lostNetworkOpensValidNetworkActivity() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs 500 ms of delayed main-thread work, so a delayed network check also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();

        Intent next = shadowOf(web).getNextStartedActivity();
        assertEquals(ValidNetworkActivity.class.getName(), next.getComponent().getClassName());
        // Only one ValidNetworkActivity is started for the lost network.
        assertNull(shadowOf(web).getNextStartedActivity());
    }
}
