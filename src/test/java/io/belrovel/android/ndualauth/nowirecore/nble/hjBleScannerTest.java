/*
 * Drives the BLE scanner directly under Robolectric: scans are started through hjBleScanner,
 * results are pushed in with feedScan, and the shadow scanner shows which scans are running and
 * with which filters. The timer mode hands over a map after its duration, the tagging modes
 * compare each RSSI with a threshold, and the last test covers a failed registration and Bluetooth
 * switched off.
 */
package io.belrovel.android.ndualauth.nowirecore.nble;

import static com.belrovel.shopcareap.opencard.AppHost.feedScan;
import static com.belrovel.shopcareap.opencard.AppHost.terminalScan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.belrovel.shopcareap.opencard.AppHost;

import io.belrovel.android.ndualauth.nowirecore.OWHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class hjBleScannerTest {

    static final String NAME = "oterminal-2";
    /**
     * These are two terminals' service UUIDs, built the same way as in the proxy tests.
     */
    static final UUID T1 = OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000001", "111111");
    static final UUID T2 = OWHelper.INSTANCE.makeOWireServiceUuid("000009000000000002", "222222");
    static final int LOW_LATENCY = ScanSettings.SCAN_MODE_LOW_LATENCY;
    static final int ALL = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;

    private Application app;
    private ShadowBluetoothLeScanner ble;
    private hjBleScanner scanner;
    private final List<ScanResult> got = new ArrayList<>();
    /**
     * Keeps every delivered result in order and ignores the callback type.
     */
    private final Function2<Integer, ScanResult, Unit> collect = (type, result) -> {
        got.add(result);
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() throws Exception {
        app = AppHost.deviceReady();
        ble = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner());
        // Each test gets a new scanner over the ready device.
        scanner = new hjBleScanner(app);
    }

    /** Results until the timer ends, the latest per service UUID, handed over once; then the scan stops. */
    @Test
    public void timerCollectsLatestPerTerminal() throws Exception {
        // far and near share T1, so only the one fed later should remain in the map.
        ScanResult far = terminalScan(NAME, T1, -80), near = terminalScan(NAME, T1, -50), other = terminalScan(NAME, T2, -70);
        AtomicReference<Map<String, ScanResult>> out = new AtomicReference<>();
        // Starts with a duration of 2; the map is copied so the assertions see it exactly as it
        // was handed over.
        assertTrue(scanner.startTimer(2, NAME, ScanSettings.SCAN_MODE_LOW_LATENCY, ALL, map -> {
            out.set(new HashMap<>(map));
            return Unit.INSTANCE;
        }));
        // The running scan filters on the device name.
        assertEquals(NAME, ble.getActiveScans().get(0).scanFilters().get(0).getDeviceName());
        feedScan(far);
        feedScan(near);
        feedScan(other);

        Map<String, ScanResult> map = AppHost.runUntil(out::get, 15000);
        assertNotNull("the timer never handed the results over", map);
        assertEquals(2, map.size());
        // Keys are the service UUID strings; near replaced far because it came last.
        assertSame(near, map.get(T1.toString()));
        assertSame(other, map.get(T2.toString()));
        // Handing over the results also stopped the scan.
        assertTrue(ble.getActiveScans().isEmpty());
    }

    /** Tagging stops at the first result at or above the threshold; weaker ones are ignored. */
    @Test
    public void taggingStopsAtFirstStrongEnough() {
        // Uses a threshold of -60 with the one-shot Tagging mode.
        assertTrue(scanner.startTagging(-60, hjBleScanner.ScanMode.Tagging, NAME, LOW_LATENCY, ALL, collect));
        feedScan(terminalScan(NAME, T1, -61));
        assertTrue(got.isEmpty());
        // Exactly -60 counts as strong enough.
        ScanResult hit = terminalScan(NAME, T2, -60);
        feedScan(hit);
        assertEquals(List.of(hit), got);
        assertTrue(ble.getActiveScans().isEmpty());
    }

    /** TaggedContinue delivers every strong enough result and keeps going, past a record it can't read. */
    @Test
    public void taggedContinueKeepsDelivering() {
        // A plain scan is already running, so the tagging start has one to replace.
        scanner.start(NAME, LOW_LATENCY, ALL, collect);
        assertTrue(scanner.startTagging(-60, hjBleScanner.ScanMode.TaggedContinue, NAME, LOW_LATENCY, ALL, collect));
        assertEquals("a new scan replaces the running one", 1, ble.getActiveScans().size());
        ScanResult a = terminalScan(NAME, T1, -50), b = terminalScan(NAME, T2, -55);
        // This record is strong at -40 but has no readable service UUID; it is skipped and the
        // scan goes on.
        feedScan(new ScanResult(a.getDevice(), ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), -40, 0));
        feedScan(a);
        // This result is weaker than -60, so it is not delivered.
        feedScan(terminalScan(NAME, T2, -75));
        feedScan(b);
        assertEquals(List.of(a, b), got);
        // The scan is still running after two deliveries.
        assertEquals(1, ble.getActiveScans().size());
        scanner.stop();
        assertTrue(ble.getActiveScans().isEmpty());
    }

    /** A failed scan registration is logged, not thrown; with Bluetooth off a scanner is made and refuses to start. */
    @Test
    public void failedScanAndBluetoothOffAreReportedNotThrown() {
        scanner.start(NAME, LOW_LATENCY, ALL, collect);
        // Fails every registered callback; none of this may throw.
        for (ScanCallback callback : ble.getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED);
        }
        scanner.stop();

        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.disable();
        // With the adapter off and BLE scanning not always available, there is no way left to
        // scan.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // Constructing the scanner still succeeds; start returns false, and stop does not throw.
        hjBleScanner off = new hjBleScanner(app);
        assertFalse(off.start(NAME, LOW_LATENCY, ALL, collect));
        off.stop();
    }
}
