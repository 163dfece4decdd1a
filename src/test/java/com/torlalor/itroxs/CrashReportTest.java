/*
 * Checks the two reports the app offers at start in an AlertDialog. One is a stored crash from an
 * uncaught exception; the other is the stack of an exception that the extension server sends with
 * its welcome. Each phase restarts the app with restart, answers the dialog with answer, and
 * checks the AppData keys that record what is pending or already shown. The phases run in order
 * because each one relies on the keys the previous one left.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import extension.ExtensionServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** crash and exception reports, against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class CrashReportTest
{
    ExtensionServer server;

    @After
    public void stop() throws Exception
    {
        // RoonExtService.instance is static, so it is released after each test; otherwise one
        // test's service would carry into the next.
        if (server != null)
            server.stop();
        if (RoonExtService.instance != null)
            RoonExtService.instance.releaseResources();
    }

    /** The report offered at start, or null; its button is clicked and the chooser's text returned. */
    static String answer(AppHost host, int button)
    {
        Dialog latest = ShadowDialog.getLatestDialog();
        // When no AlertDialog is showing, no report was offered; null keeps that case apart from a
        // button that sent nothing.
        if (!(latest instanceof AlertDialog) || !latest.isShowing())
            return null;
        ((AlertDialog) latest).getButton(button).performClick();
        host.run(50);
        Intent chooser = shadowOf(host.activity.get()).getNextStartedActivity();
        // If no activity was started, the button sent nothing and "" is returned; otherwise the
        // text of the intent wrapped in the chooser is returned.
        if (chooser == null)
            return "";
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A crash (an uncaught exception on a worker thread) if asked, then the next start of the app. */
    static AppHost restart(AppHost host, boolean crash) throws Exception
    {
        if (crash) {
            // The exception escapes run, so it reaches the default uncaught exception handler,
            // which is expected to store it under app_crash. join waits for that before the
            // restart.
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom in a worker");
            });
            thread.start();
            thread.join();
        }
        AppHost next = RemindersTest.restart(host);
        next.start();
        return next;
    }

    /** a crash is stored and offered (yes sends and clears, no clears); a welcome's exception report is offered once. */
    @Test
    public void crashAndExceptionReports() throws Exception
    {
        server = ExtensionServer.start(18071, RemindersTest.data("1.0.9",
                "{\"stack\": \"Error: zone lost\\n    at extension.js:42\", \"timestamp\": 1700000000000}"));
        AppHost host = new AppHost().settings("127.0.0.1", "18071");
        SharedPreferences prefs = host.app.getSharedPreferences("AppData", 0);
        prefs.edit().putBoolean("connection_tested", true).putBoolean("output_selected", true)
                .putString("current_output_id", "output-living").commit();
        host.start();
        // Waiting until exception_timestamp equals the welcome's timestamp shows that the report
        // was stored before the first restart.
        assertTrue(host.until(10000, () -> prefs.getLong("exception_timestamp", 0) == 1700000000000L));

        host = restart(host, true);
        String crash = prefs.getString("app_crash", "");
        assertTrue(crash.contains("IllegalStateException: boom in a worker"));
        assertEquals(crash, answer(host, DialogInterface.BUTTON_POSITIVE));
        assertFalse(prefs.contains("app_crash"));
        // Sending the crash report clears current_output_id as well as app_crash.
        assertNull(prefs.getString("current_output_id", null));

        host = restart(host, true);
        assertTrue(prefs.contains("app_crash"));
        assertEquals("", answer(host, DialogInterface.BUTTON_NEGATIVE));
        assertFalse(prefs.contains("app_crash"));

        // The server's exception is offered once: the first restart shows its stack, and the next
        // restart shows no dialog.
        host = restart(host, false);
        assertEquals("Error: zone lost\n    at extension.js:42", answer(host, DialogInterface.BUTTON_POSITIVE));
        host = restart(host, false);
        assertNull(answer(host, DialogInterface.BUTTON_POSITIVE));

        // a newer report from a later welcome (the output button connects): no acknowledges it
        server.stop();
        server = ExtensionServer.start(18078, RemindersTest.data("1.0.9", "{\"stack\": \"Error: again\", \"timestamp\": 1700000000001}"));
        // Clicking the output button with the new port connects to the second server, whose
        // welcome carries the newer timestamp.
        host.settings("127.0.0.1", "18078").activity.get().outputButton.performClick();
        assertTrue(host.until(10000, () -> prefs.getLong("exception_timestamp", 0) == 1700000000001L));
        host = restart(host, false);
        assertEquals("", answer(host, DialogInterface.BUTTON_NEGATIVE));
        // Declining still records the timestamp as shown, so the next restart offers nothing.
        assertEquals(1700000000001L, prefs.getLong("exception_timestamp_shown", 0));
        host = restart(host, false);
        assertNull(answer(host, DialogInterface.BUTTON_NEGATIVE));
    }
}
