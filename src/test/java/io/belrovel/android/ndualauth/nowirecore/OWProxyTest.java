/*
 * Exercises the proxy end to end under Robolectric. A terminal key is RSA-encrypted under the
 * proxy's public key and registered; advertising, scanning, tagging and an HTTP terminal lookup
 * are then driven through shadowed Bluetooth objects. Results come back through Kotlin callbacks,
 * which the tests store in lists or AtomicReferences and poll with runUntil. Each test starts from
 * a fresh proxy with a 30 s step, and tearDown stops any advertising a test left running.
 * initialize must come before getPublicKey and registerTerminal, so most tests begin with
 * register.
 */
package io.belrovel.android.ndualauth.nowirecore;

import static com.belrovel.shopcareap.opencard.AppHost.feedScan;
import static com.belrovel.shopcareap.opencard.AppHost.runUntil;
import static com.belrovel.shopcareap.opencard.AppHost.terminalScan;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.belrovel.shopcareap.opencard.AppHost;
import com.zenmezo.kotlinonetimepassword.HmacAlgorithm;
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordConfig;
import com.zenmezo.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class OWProxyTest {

    static final String NAME = "oterminal-2";
    static final String ID1 = "000009000000000001";
    static final String ID2 = "000009000000000002";
    /**
     * This is the same ASCII seed as the RFC vectors, so the advertised OTP can be recomputed with
     * the reference generator.
     */
    static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    /**
     * The fixed OTPs 111111 and 222222 show which terminal's UUID a result was parsed from.
     */
    static final UUID T1 = OWHelper.INSTANCE.makeOWireServiceUuid(ID1, "111111");
    static final UUID T2 = OWHelper.INSTANCE.makeOWireServiceUuid(ID2, "222222");

    private Application app;
    private BluetoothAdapter adapter;
    private OWProxy proxy;
    private final List<OWResultGetTaggingTerminal> tagged = new ArrayList<>();
    /**
     * Appends each tagging result in arrival order; a Kotlin function type called from Java must
     * return Unit.INSTANCE.
     */
    private final Function1<OWResultGetTaggingTerminal, Unit> collect = r -> {
        tagged.add(r);
        return Unit.INSTANCE;
    };

    @Before
    public void setUp() throws Exception {
        app = AppHost.deviceReady();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Uses a 30-second step, the same step the advertising test gives its reference generator.
        proxy = newProxy(30);
    }

    @After
    public void tearDown() {
        // Ends any advertising and its timer, so ticks from one test cannot reach the next.
        proxy.stopSendBle();
    }

    /**
     * Keeps only the latest callback value, which runUntil then polls for.
     */
    private static <T> Function1<T, Unit> into(AtomicReference<T> ref) {
        return value -> {
            ref.set(value);
            return Unit.INSTANCE;
        };
    }

    private OWProxy newProxy(long step) {
        return new OWProxy(new OWOtpGenInfo(6, OWHmacAlgo.SHA1, step), app, false);
    }

    /** What the web page does: RSA/PKCS#1 under the X.509 key in Base64. */
    static String encrypt(String publicKey, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(data));
    }

    /**
     * initialize must run first: it makes the public key available, and registerTerminal fails
     * before that.
     */
    private void register() throws Exception {
        proxy.initialize();
        assertTrue(proxy.registerTerminal(NAME, ID1, encrypt(proxy.getPublicKey(), KEY), 365));
    }

    /** Does every running scan's filter let this result through, as the Bluetooth stack would? */
    private boolean scanAccepts(UUID uuid) {
        ScanResult result = terminalScan(NAME, uuid, -50);
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        // Returns false when no scan is running; otherwise every active scan needs at least one
        // filter that matches the result.
        return !scans.isEmpty() && scans.stream().allMatch(p -> p.scanFilters().stream().anyMatch(f -> f.matches(result)));
    }

    /** A registered terminal is kept across instances until destroyTerminal or clearReference. */
    @Test
    public void registerKeepsTheTerminalUntilDestroyed() throws Exception {
        OWResultInitialize first = proxy.initialize();
        // Nothing is stored yet, and the returned public key equals the one the getter reports.
        assertFalse(first.getExistkey());
        assertEquals(proxy.getPublicKey(), first.getPublicKey());
        assertFalse(proxy.isFirstRun());
        assertNull(proxy.getKeyInfo());
        assertTrue(proxy.registerTerminal(NAME, ID1, encrypt(first.getPublicKey(), KEY), 365));
        // The stored key is KEY's 20 bytes written as 40 hex digits, with '1' becoming 31.
        OWKeyInfo expected = new OWKeyInfo(NAME, ID1, "3132333435363738393031323334353637383930", 365);
        assertEquals(expected, proxy.getKeyInfo());

        // A new instance sees the registration, so it is stored beyond the proxy object.
        OWProxy again = newProxy(30);
        assertTrue(again.initialize().getExistkey());
        assertEquals(expected, again.getKeyInfo());
        // destroyTerminal clears the registration for this instance and for later ones.
        again.destroyTerminal();
        assertNull(again.getKeyInfo());
        assertFalse(newProxy(30).initialize().getExistkey());

        register();
        // clearReference also removes the stored terminal, since a fresh instance then finds no
        // key.
        proxy.clearReference();
        again = newProxy(30);
        assertFalse(again.initialize().getExistkey());
        assertNull(again.getKeyInfo());
    }

    /** Before getPublicKey, or with a cipher text it can't open, registerTerminal throws and changes nothing. */
    @Test
    public void registerRefusesWhatItCannotDecrypt() throws Exception {
        // The Base64 of 300 zero bytes is a cipher text the proxy cannot open.
        String unreadable = Base64.getEncoder().encodeToString(new byte[300]);
        // Before initialize the proxy's key is an unset Kotlin lateinit property, so the call
        // fails with that exception.
        assertThrows(kotlin.UninitializedPropertyAccessException.class, () -> proxy.registerTerminal(NAME, ID1, "AAAA", 365));
        proxy.initialize();
        assertThrows(Exception.class, () -> proxy.registerTerminal(NAME, ID1, unreadable, 365));
        // The failed registration left nothing for a new instance to find.
        assertFalse(newProxy(30).initialize().getExistkey());

        register();
        OWKeyInfo kept = proxy.getKeyInfo();
        // A failed re-registration keeps the terminal that is already stored.
        assertThrows(Exception.class, () -> proxy.registerTerminal("other", ID2, unreadable, 30));
        assertEquals(kept, proxy.getKeyInfo());
    }

    /** The advertisement is named serviceName and carries otpId + the key's current TOTP under each algorithm. */
    @Test
    public void sendBleAdvertisesTheCurrentOtp() throws Exception {
        register();
        for (OWHmacAlgo algo : OWHmacAlgo.values()) {
            // Switches the algorithm in the proxy's OTP settings before each start.
            proxy.getMOtpInfo().setAlgo(algo);
            AtomicReference<String> answer = new AtomicReference<>();
            long before = System.currentTimeMillis();
            proxy.startSendBle(into(answer));
            // The first service UUID of the last advertisement holds the otpId and the OTP.
            String sent = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids().get(0).toString();
            long after = System.currentTimeMillis();
            // HmacAlgorithm.valueOf(algo.name()) works only while both enums share constant names.
            TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator(KEY,
                    new TimeBasedOneTimePasswordConfig(30, TimeUnit.SECONDS, 6, HmacAlgorithm.valueOf(algo.name())));
            // The step may turn while this runs: then either step's code is right.
            List<String> expected = List.of(OWHelper.INSTANCE.makeOWireServiceUuid(ID1, totp.generate(new Date(before))).toString(),
                    OWHelper.INSTANCE.makeOWireServiceUuid(ID1, totp.generate(new Date(after))).toString());
            // Codes for the times before and after the start cover a step that turns mid-call.
            assertTrue(algo + ": " + sent, expected.contains(sent));
            assertEquals(NAME, adapter.getName());
            // Waits up to 5 s for the callback; the last space-separated word of its text must be
            // the advertised UUID.
            String reported = runUntil(answer::get, 5000);
            assertTrue(reported, expected.contains(reported.substring(reported.lastIndexOf(' ') + 1)));
            proxy.stopSendBle();
            // stopSendBle clears the timer field.
            assertNull(proxy.getMTimer());
        }
        // Once the last stop is answered, a start, a restart and a stop, each answered, leave no advertisement.
        shadowOf(Looper.getMainLooper()).idle();
        proxy.startSendBle(null);
        shadowOf(Looper.getMainLooper()).idle();
        proxy.startSendBle(null);
        shadowOf(Looper.getMainLooper()).idle();
        proxy.stopSendBle();
        shadowOf(Looper.getMainLooper()).idle();
        // The count of advertising sets is back to zero.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisingSetRequestCount());
    }

    /** The timer re-advertises at each step; a restart leaves one timer, and stopSendBle ends it. */
    @Test
    public void sendBleTimerRunsUntilStopped() throws Exception {
        // A 1-second step makes the timer tick every second, so the test finishes within seconds.
        proxy = newProxy(1);
        register();
        AtomicInteger sent = new AtomicInteger();
        Function1<String, Unit> count = s -> {
            sent.incrementAndGet();
            return Unit.INSTANCE;
        };
        proxy.startSendBle(count);
        proxy.startSendBle(count);
        // Two starts give 2 at once (each call); more come only from ticks in a new step.
        assertNotNull(runUntil(() -> sent.get() >= 7, 15000));
        proxy.stopSendBle();
        // Waits past one step so a tick already under way lands before the count is taken;
        // runUntil with a condition that never holds only waits out its 100 ms.
        Thread.sleep(1500);
        runUntil(() -> false, 100);
        int stopped = sent.get();
        // 2.5 s spans two more steps, so an unchanged count shows that no timer still runs.
        Thread.sleep(2500);
        runUntil(() -> false, 100);
        assertEquals(stopped, sent.get());
    }

    /** getTerminals gathers the terminals seen for duration seconds, under the registered name when given none. */
    @Test
    public void getTerminalsListsWhatTheScanSaw() throws Exception {
        register();
        AtomicReference<OWResultGetTerminals> out = new AtomicReference<>();
        // An empty name falls back to the registered NAME, so the scan filter accepts T1.
        proxy.getTerminals("", 1, into(out));
        assertTrue(scanAccepts(T1));
        // Feeds two terminals; each result carries the otpId and OTP parsed from its UUID, plus
        // its RSSI.
        feedScan(terminalScan(NAME, T1, -50));
        feedScan(terminalScan(NAME, T2, -70));
        OWResultGetTerminals result = runUntil(out::get, 15000);
        assertTrue(result.getResult());
        // The comparison is made on sets, so the order of the list does not matter.
        assertEquals(Set.of(new OWResultTerminalsData(ID1, "111111", -50), new OWResultTerminalsData(ID2, "222222", -70)),
                Set.copyOf(result.getList()));

        out.set(null);
        // This is the form without a name; with no scans fed, the 1 s window ends with an empty
        // list.
        proxy.getTerminals(1, into(out));
        assertTrue(runUntil(out::get, 15000).getList().isEmpty());
    }

    /** startTagging (each form) reports the first terminal at or above the RSSI and stops; stopTagging ends it. */
    @Test
    public void taggingReportsTheFirstCloseTerminal() throws Exception {
        register();
        proxy.startTagging(NAME, -60, false, collect);
        // -61 is weaker than the -60 threshold and is ignored.
        feedScan(terminalScan(NAME, T1, -61));
        assertTrue(tagged.isEmpty());
        // -60 equals the threshold, so it is taken and the scan then stops.
        feedScan(terminalScan(NAME, T1, -60));
        assertEquals(List.of(new OWResultGetTaggingTerminal(ID1, "111111", "", true)), tagged);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        // The empty-name and no-name forms both use the registered NAME, so each scan accepts T2
        // and reports once.
        for (Runnable start : new Runnable[]{() -> proxy.startTagging("", -60, collect), () -> proxy.startTagging(-60, collect)}) {
            start.run();
            assertTrue(scanAccepts(T2));
            feedScan(terminalScan(NAME, T2, -50));
        }
        // One result from the first scan plus one from each form.
        assertEquals(3, tagged.size());

        proxy.startTagging(NAME, -60, collect);
        // Stopping before any result means even a -40 scan adds nothing.
        proxy.stopTagging();
        feedScan(terminalScan(NAME, T1, -40));
        assertEquals(3, tagged.size());
    }

    /** startTaggingWithOtpId (each form) reports only the terminal with that otpId. */
    @Test
    public void taggingWithOtpIdTakesOnlyThatTerminal() throws Exception {
        register();
        proxy.startTaggingWithOtpId(NAME, ID2, -60, false, collect);
        // T1 is strong enough but has the wrong otpId.
        feedScan(terminalScan(NAME, T1, -40));
        assertTrue(tagged.isEmpty());
        feedScan(terminalScan(NAME, T2, -50));
        assertEquals(List.of(new OWResultGetTaggingTerminal(ID2, "222222", "", true)), tagged);

        // Each form sees T1 first and still reports only T2.
        for (Runnable start : new Runnable[]{() -> proxy.startTaggingWithOtpId(NAME, ID2, -60, collect), () -> proxy.startTaggingWithOtpId(ID2, -60, collect)}) {
            start.run();
            assertTrue(scanAccepts(T2));
            feedScan(terminalScan(NAME, T1, -40));
            feedScan(terminalScan(NAME, T2, -50));
        }
        assertEquals(3, tagged.size());
        assertEquals(ID2, tagged.get(2).getOtpId());
    }

    /** startTaggingWithUuid scans for that service UUID only and reports the terminal advertising it. */
    @Test
    public void taggingWithUuidTakesThatUuid() throws Exception {
        register();
        proxy.startTaggingWithUuid(NAME, T2.toString(), -60, collect);
        // The filter is the service UUID, so T1 does not pass even under the same name.
        assertTrue(scanAccepts(T2));
        assertFalse(scanAccepts(T1));
        feedScan(terminalScan(NAME, T2, -50));
        assertEquals(List.of(new OWResultGetTaggingTerminal(ID2, "222222", "", true)), tagged);

        // This is the form without a name.
        proxy.startTaggingWithUuid(T1.toString(), -60, collect);
        assertTrue(scanAccepts(T1));
        feedScan(terminalScan(NAME, T1, -50));
        assertEquals(ID1, tagged.get(1).getOtpId());
    }

    /** The lookup answers the known terminals as JSON; an unreachable server answers false. */
    @Test
    public void searchTerminalListAsksTheApiServer() throws Exception {
        // Appends the path to the base URL of a local test server.
        String path = AppHost.startApiServer().baseUrl() + "/tis/api/rest/client/terminal/terminals/";
        AtomicReference<OWResultGetTaggingTerminal> out = new AtomicReference<>();
        // Asks about two ids, of which the server knows only ID2.
        proxy.searchTerminalList(path, "{\"list\":[{\"serviceName\":\"oterminal-2\",\"id\":\"" + ID2 + "\"},"
                + "{\"serviceName\":\"oterminal-2\",\"id\":\"000009000000000099\"}]}", into(out));
        OWResultGetTaggingTerminal found = runUntil(out::get, 15000);
        assertTrue(found.getResult());
        // extra carries the server's JSON, whose list holds just the known terminal.
        JSONArray list = new JSONObject(found.getExtra()).getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("Checkout 1", list.getJSONObject(0).getString("name"));

        int closed;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the request cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        out.set(null);
        proxy.searchTerminalList("http://127.0.0.1:" + closed + "/tis/api/rest/client/terminal/terminals/", "{}", into(out));
        // A failed connection reports result false rather than throwing.
        assertFalse(runUntil(out::get, 15000).getResult());
    }
}
