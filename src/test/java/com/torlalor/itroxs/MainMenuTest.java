/*
 * Opens the main menu of a MainActivity connected to a local ExtensionServer and works each row.
 * Settings and about start their activities, send debug log starts a chooser, donate runs the
 * billing dialog, and restart asks the server to close the link. menu clicks the menu button and
 * then looks the row up in PopupMenu.current. It must therefore be called again before each row.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.roon.AppLog;
import app.roon.PopupMenu;

import extension.ExtensionServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** the main menu against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class MainMenuTest
{
    ExtensionServer server;

    @After
    public void stop() throws Exception
    {
        if (server != null)
            server.stop();
        if (RoonExtService.instance != null)
            RoonExtService.instance.releaseResources();
    }

    /** Opens the main menu from its button and returns the row. */
    static View menu(MainActivity activity, int row)
    {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its content description, which equals the menu_settings string;
        // get(0) takes the first match.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.menu_settings),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        return PopupMenu.current.view.findViewById(row);
    }

    /** settings, about, restart, send debug log, donate (stays unpaid). */
    @Test
    public void mainMenu() throws Exception
    {
        server = ExtensionServer.start(18070, "stubs/extension/data.json");
        AppHost host = new AppHost().settings("127.0.0.1", "18070");
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true)
                .putBoolean("output_selected", true).putString("current_output_id", "output-living").commit();
        MainActivity activity = host.start();
        // The test waits for the service's zone before using the menu, so the restart row below
        // reflects a connected server.
        assertTrue(host.until(10000, () -> RoonExtService.instance != null && RoonExtService.instance.zone != null));
        assertFalse(host.app.getSharedPreferences("AppData", 0).contains("last_update_message"));

        menu(activity, R.id.menu_item_settings).performClick();
        assertEquals(PrefsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(activity, R.id.menu_item_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // send debug log: a send chooser holding the log's lines
        menu(activity, R.id.menu_item_send_debug_log).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("clicked on: send debug log..."));

        // donate: the dialog runs the billing path to its unpaid end
        int setups = AppLog.dump().split("billingResponseCode = 3").length;
        menu(activity, R.id.menu_item_donate).performClick();
        AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(donate.isShowing());
        donate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);
        assertTrue(AppLog.dump().split("billingResponseCode = 3").length > setups);
        // These show the donate flow ended without a purchase: no billing client, pending code or
        // purchase activity is kept, nothing was started, and donate_hint_shown stays false.
        assertNull(activity.billingClient);
        assertEquals(0, activity.pendingBillingCode);
        assertNull(activity.purchaseActivity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(host.app.getSharedPreferences("AppData", 0).getBoolean("donate_hint_shown", false));

        // restart: enabled for 1.0.9, sent to the server, which closes the link to restart
        View restart = menu(activity, R.id.menu_item_restart);
        // Full alpha marks the row as enabled for this server's version.
        assertEquals(1f, restart.getAlpha(), 0f);
        restart.performClick();
        // The close code and reason the server sends show up in the app log, which is how the test
        // sees the restart.
        assertTrue(host.until(10000, () -> AppLog.dump().contains("code = 1001, reason = restart")));
    }
}
