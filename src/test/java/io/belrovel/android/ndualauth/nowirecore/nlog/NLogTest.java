/*
 * Checks that this NLogKt only prints, even when it is handed a live activity. The test swaps
 * System.out for an in-memory stream, calls each loge overload and logw, and puts System.out back.
 * It then looks for each expected line in the output and checks that no alert dialog or toast was
 * shown.
 */
package io.belrovel.android.ndualauth.nowirecore.nlog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NLogTest {

    /** This library only prints, with or without an activity. */
    @Test
    public void printsAndShowsNothing() {
        // setup() takes the activity through create, start and resume, so the logger gets an
        // activity that could show UI.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Autoflush is on, so each print reaches out as soon as it is made.
        System.setOut(new PrintStream(out, true));
        try {
            NLogKt.loge("disk full", activity);
            NLogKt.loge("Sync", "no route", activity);
            NLogKt.loge(new IllegalStateException("bad state"), activity);
            NLogKt.loge("Sync", new IOException("timeout"), activity);
            NLogKt.logw("low battery", activity);
        } finally {
            System.setOut(saved);
        }
        // A tag with a message prints unbracketed ("Sync no route"), while a tag with an exception
        // prints bracketed ("[Sync] timeout"). An untagged exception prints its simple class name
        // in brackets.
        for (String line : new String[]{"[err] - disk full", "[err] - Sync no route", "[err] - [IllegalStateException] bad state",
                "[err] - [Sync] timeout", "[inf] - low battery"}) {
            // Passing the line as the message makes a failure name the missing line; contains()
            // ignores any other text around it.
            assertTrue(line, out.toString().contains(line));
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }
}
