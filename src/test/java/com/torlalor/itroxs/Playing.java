/*
 * Holds the AppHost, the ExtensionServer and the MainActivity that a now-playing test drives, and
 * shuts them down after each test. play, or a test that sets host and a itself, must run before
 * the view and notification helpers, since they all read those fields.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.roon.NowPlayingFragment;
import app.roon.PopupMenu;
import extension.ExtensionServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.android.controller.ServiceController;

/** What the now-playing tests share: the stand-in, the host and the app on an output. */
abstract class Playing
{
    static final String DATA = "stubs/extension/data.json";

    AppHost host;
    ExtensionServer server;
    MainActivity a;

    /**
     * Services are destroyed first, then the activity is paused, stopped and destroyed, and the
     * server is stopped last; each part is skipped when the test never created it.
     */
    @After
    public void stop() throws Exception
    {
        if (host != null) {
            for (ServiceController<?> c : host.services.values())
                c.destroy();
            host.activity.pause().stop().destroy();
        }
        if (server != null)
            server.stop();
    }

    /** The stand-in on port with data, and the app resuming outputId as on a later start (swipe hint seen). */
    MainActivity play(int port, String data, String outputId) throws Exception
    {
        server = ExtensionServer.start(port, data);
        host = new AppHost().settings("127.0.0.1", "" + port);
        // The flags and the current output are committed before host.start, so the activity finds
        // them when it starts and goes to outputId.
        host.app.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putBoolean("connection_tested", true)
                .putBoolean("output_selected", true).putBoolean("swipe_shown", true).putString("current_output_id", outputId).commit();
        return a = host.start();
    }

    /** A data file for the stand-in, written with ' for ". */
    static String data(String json) throws Exception
    {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        // Replacing every ' with " lets the JSON be written in Java strings without escapes, so
        // the data itself cannot hold a '; the returned path is what ExtensionServer.start takes.
        Files.write(file.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
        return file.getPath();
    }

    void until(BooleanSupplier condition)
    {
        // Fails the test unless the condition becomes true within 4000 ms of host time.
        assertTrue(host.until(4000, condition));
    }

    NowPlayingFragment screen()
    {
        return a.getNowPlayingFragment();
    }

    static String text(View v)
    {
        return ((TextView) v).getText().toString();
    }

    /** Picks an output from the output button's list, as a user does. */
    void choose(String name)
    {
        a.outputButton.performClick();
        // step(0) runs the pending work so the popup exists before its rows are read; a name with
        // no matching row clicks nothing.
        host.step(0);
        LinearLayout rows = PopupMenu.current.view.findViewById(R.id.ll_menu);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (name.equals(text(rows.getChildAt(i).findViewById(R.id.tv_menu_item))))
                rows.getChildAt(i).performClick();
        host.step(0);
    }

    Notification notification()
    {
        // Returns null when nothing is posted under id 13956, as after the stop action.
        return shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13956);
    }

}
