/*
 * Checks that this NLogKt shows errors as an alert dialog on a given activity and warnings as a
 * toast, printing only the warnings. Without an activity, it prints every message instead. Each
 * test's output is captured by swapping System.out in @Before and restoring it in @After.
 */
package io.fendetro.ncore.nlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NLogTest {

    /**
     * JUnit creates a new instance for each test, so this buffer never holds output from an
     * earlier test.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream saved;

    @Before
    public void capture() {
        // The real stream is kept before the swap so that restore() can put it back even when a
        // test fails.
        saved = System.out;
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restore() {
        System.setOut(saved);
    }

    /**
     * Each loge call replaces the latest dialog, so the checks run right after each call to tie a
     * dialog to that call.
     */
    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // isShowing() shows that the dialog was displayed, not only built.
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** Errors become an alert (titled by the tag, or "Error"), warnings a toast; errors are not printed. */
    @Test
    public void withActivityShowsOnIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NLogKt.loge("disk full", activity);
        // With no tag, the title falls back to "Error".
        assertDialog("Error", "disk full");
        NLogKt.loge("Sync", "no route", activity);
        assertDialog("Sync", "no route");
        NLogKt.loge(new IllegalStateException("bad state"), activity);
        // The dialog shows only the exception's message, not the bracketed class name used when
        // printing.
        assertDialog("Error", "bad state");
        NLogKt.loge("Sync", new IOException("timeout"), activity);
        assertDialog("Sync", "timeout");
        NLogKt.logw("low battery", activity);
        assertEquals("low battery", ShadowToast.getTextOfLatestToast());

        // The warning is printed as well as toasted, while no error line is printed at all.
        assertTrue(out.toString().contains("[inf] - low battery"));
        assertFalse(out.toString().contains("[err]"));
    }

    @Test
    public void withoutActivityPrints() {
        // The cast gives null the Activity type, so each call resolves to the overload that takes
        // an activity.
        NLogKt.loge("disk full", (Activity) null);
        NLogKt.loge("Sync", "no route", (Activity) null);
        NLogKt.loge(new IllegalStateException("bad state"), (Activity) null);
        NLogKt.loge("Sync", new IOException("timeout"), (Activity) null);
        NLogKt.logw("low battery", (Activity) null);

        String printed = out.toString();
        // Here a tag with a message is printed bracketed ("[Sync] no route").
        for (String line : new String[]{"[err] - disk full", "[err] - [Sync] no route", "[err] - [IllegalStateException] bad state",
                "[err] - [Sync] timeout", "[inf] - low battery"}) {
            assertTrue(line, printed.contains(line));
        }
        // With no activity there is nowhere to show UI, so no dialog or toast may exist.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
