package com.belrovel.shopcareap.opencard;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;

import apistub.ApiStubServer;

import com.belrovel.shopcareap.opencard.common.Common;
import com.belrovel.shopcareap.opencard.sharedpreferences.SPManager;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part under Robolectric: the API stand-in server, and what the device and its user
 * give the app (network, notifications, permissions, Bluetooth, location, overlays).
 */
public final class AppHost {

    private static ApiStubServer server = null;

    /** Starts the stand-in API server once, on a free port, and points the API addresses at it. */
    public static ApiStubServer startApiServer() throws IOException {
        if (server == null) {
            server = ApiStubServer.start(0, new File("stubs/data"));
        }
        System.setProperty(Common.API_BASE_URL, server.baseUrl());
        return server;
    }

    /** A fresh process: no state kept from an earlier app in this JVM, and a ready device. */
    public static Application deviceReady() throws Exception {
        Common.mOWProxy = null;
        Common.mLibOtp = null;
        Common.pushID = null;
        Common.foreGroundService = null;
        Field instance = SPManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Common.PERMISSIONS);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        // An installed app is signed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082016c30820115a003020102")};
        // Android starts the manifest's providers with the process; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.belrovel.shopcareap.opencard.firebaseinitprovider");
        return app;
    }

    /**
     * Runs the main thread's tasks, its clock keeping up with real time, until probe gives a value,
     * or null after timeoutMillis.
     */
    public static <T> T runUntil(Supplier<T> probe, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * What a scanner receives from a terminal advertising uuid under name: flags, the 128-bit
     * service UUID and the complete local name.
     */
    public static ScanResult terminalScan(String name, UUID uuid, int rssi) {
        ByteBuffer uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuidBytes.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length);
        record.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).put(uuidBytes.array());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        return new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record.array()),
                rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands a scan result to every scan running now. */
    public static void feedScan(ScanResult result) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The page finished loading (a WebView under Robolectric never says so itself). */
    public static void pageLoaded(WebView webView) {
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }
}
