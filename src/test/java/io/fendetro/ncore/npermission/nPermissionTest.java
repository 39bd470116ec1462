/*
 * Grants and denies permissions through Robolectric's shadow application, then checks both
 * nPermission callbacks. The plain callback receives (ok, detail), and the Rx one also receives an
 * error. The confirm helper records each callback's arguments as strings in call order.
 */
package io.fendetro.ncore.npermission;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class nPermissionTest {

    /**
     * Nothing waits for the callbacks, so the size checks rely on both having run before confirm
     * returns.
     */
    private static List<String> confirm(Application app, String... permissions) {
        List<String> got = new ArrayList<>();
        nPermission.INSTANCE.confirmPsermision(app, permissions, (ok, detail) -> {
            got.add(ok + " " + detail);
            // A Java lambda for a Kotlin function type that returns Unit must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        nPermission.INSTANCE.confirmPsermisionRx(app, permissions, (ok, detail, e) -> {
            got.add(ok + " " + detail + " " + e);
            return Unit.INSTANCE;
        });
        return got;
    }

    /** Each call answers once: true when all are granted, else false naming the denied ones. */
    @Test
    public void grantedAndDenied() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        List<String> denied = confirm(app, CAMERA, ACCESS_FINE_LOCATION);
        assertEquals(2, denied.size());
        // The detail's string form is the bracketed list of denied permissions. CAMERA is granted,
        // so only the location permission appears.
        assertEquals("false [" + ACCESS_FINE_LOCATION + "]", denied.get(0));
        String rx = denied.get(1);
        // The Rx form is checked loosely: it must be false, mention only the denied permission,
        // and end with a null error.
        assertTrue(rx, rx.startsWith("false ") && rx.contains(ACCESS_FINE_LOCATION) && !rx.contains(CAMERA) && rx.endsWith(" null"));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // With everything granted, the detail prints as an empty string, so the results are "true
        // " and, with the null error added, "true  null" with two spaces.
        assertEquals(List.of("true ", "true  null"), confirm(app, CAMERA, ACCESS_FINE_LOCATION));
    }
}
