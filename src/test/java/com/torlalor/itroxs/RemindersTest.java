/*
 * Drives MainActivity under Robolectric against a local ExtensionServer and checks the extension
 * update reminder, the features that answer with the update message, and the swipe and donate
 * hints. Each test writes the extension's version into a copy of stubs/extension/data.json and
 * seeds the AppData preferences (connection tested, output chosen, install time) through host().
 * It then starts the app and polls with host.until. restart() tears down the activity and services
 * and resets ShadowDialog before a new AppHost starts, so the next start sees the preferences the
 * last one wrote. messages() and drags() only see what happens after their reset or registration,
 * so their order against each step matters.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.roon.PopupMenu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import extension.ExtensionServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** reminders (extension update, swipe hint, donate hint), against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class RemindersTest
{
    /**
     * One hour in milliseconds (3,600,000), used to back-date install and reminder times; 25 *
     * HOUR is 90,000,000 ms.
     */
    static final long HOUR = 3600 * 1000L;

    /**
     * The server of the running test; versionPacking sets it to null after each stop, so stop()
     * below never stops one twice.
     */
    ExtensionServer server;

    @After
    public void stop() throws Exception
    {
        // Runs after every test, so no server and no static service instance carries over into the
        // next test.
        if (server != null)
            server.stop();
        if (RoonExtService.instance != null)
            RoonExtService.instance.releaseResources();
    }

    /** The stand-in's data with another version and exception report, in a temp file. */
    static String data(String version, String exception) throws Exception
    {
        // The path is relative, so it resolves against the working directory; the tests must run
        // from the project root.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/extension/data.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        data.addProperty("version", version);
        // The exception text is parsed as JSON, so "null" stores a JSON null rather than the
        // string "null".
        data.add("exception", JsonParser.parseString(exception));
        // Each call makes its own file, deleted when the JVM exits; the caller passes the returned
        // path to ExtensionServer.start.
        File file = File.createTempFile("extension", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** The messages of the dialogs shown since the last reset. */
    static List<String> messages()
    {
        List<String> list = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            // Dialogs without the standard message view (custom layouts) are skipped, so their
            // text never shows up in the list.
            if (message != null)
                list.add(message.getText().toString());
        }
        return list;
    }

    /** A host set up with an output chosen earlier (output-living), the app installed hoursAgo. */
    AppHost host(int port, long hoursAgo)
    {
        AppHost host = new AppHost().settings("127.0.0.1", String.valueOf(port));
        // connection_tested, output_selected and current_output_id make the app connect and resume
        // output-living without asking. installation_time is back-dated, e.g. hoursAgo 25 puts it
        // 90,000,000 ms in the past. commit() writes synchronously, so the values are in place
        // before start.
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true)
                .putBoolean("output_selected", true).putString("current_output_id", "output-living")
                .putLong("installation_time", System.currentTimeMillis() - hoursAgo * HOUR).commit();
        return host;
    }

    /** The next start of the app, as a new process. */
    static AppHost restart(AppHost host)
    {
        // The old activity goes through pause, stop and destroy in Android's order before the new
        // host starts.
        host.activity.pause().stop().destroy();
        // Every service the old host started is destroyed, so the new host starts them afresh.
        for (Object c : host.services.values().toArray())
            ((ServiceController<?>) c).destroy();
        // The reset makes messages() report only dialogs of the next start.
        ShadowDialog.reset();
        return new AppHost();
    }

    /** Records the pager's drags (the swipe hint's fake drags among them). */
    static List<Integer> drags(MainActivity activity)
    {
        List<Integer> drags = new ArrayList<>();
        activity.pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state)
            {
                // Only entries into the dragging state are recorded, so the list length is the
                // number of drags started, fake ones included.
                if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    drags.add(state);
            }
        });
        return drags;
    }

    /** with an older extension, the update reminder, gated features, swipe and donate hints. */
    @Test
    public void reminders() throws Exception
    {
        // The extension reports 0.9.0, which the app treats as outdated and answers with the
        // update reminder; the "null" exception means no report.
        server = ExtensionServer.start(18072, data("0.9.0", "null"));
        // Installed 25 hours ago, past the 24-hour mark, so the donate hint is due on this start
        // too.
        AppHost host = host(18072, 25);
        SharedPreferences prefs = host.app.getSharedPreferences("AppData", 0);
        MainActivity activity = host.start();
        // Registered right after start, so the swipe hint's drags are counted.
        List<Integer> firstDrags = drags(activity);
        String update = activity.getString(R.string.roonext_update_available);
        String please = activity.getString(R.string.please_update_extension);
        assertTrue(host.until(10000, () -> messages().contains(update)));
        assertTrue(messages().contains(activity.getString(R.string.donate_hint_msg)));
        assertTrue(prefs.getBoolean("donate_hint_shown", false));
        // The swipe hint sets swipe_shown and performs two drags.
        assertTrue(host.until(10000, () -> prefs.getBoolean("swipe_shown", false) && firstDrags.size() == 2));

        // sleep timer, library and transfer answer with the update message; restart is greyed out
        ShadowDialog.reset();
        // The output menu is a PopupMenu; PopupMenu.current is the one now shown, so its rows can
        // be clicked directly.
        activity.outputMenuButton.performClick();
        PopupMenu.current.view.findViewById(R.id.menu_item_sleep_timer).performClick();
        assertTrue(host.until(5000, () -> messages().contains(please)));
        ShadowDialog.reset();
        activity.radioButton.performClick();
        assertEquals(List.of(please), messages());
        ShadowDialog.reset();
        activity.transferZoneButton.performClick();
        // A menu's rows have their index as id, so id 0 is the transfer menu's first row.
        PopupMenu.current.view.findViewById(0).performClick();
        assertEquals(List.of(please), messages());
        // An alpha of 0.4 is how the restart item shows as greyed out; the delta of 0 demands that
        // exact value.
        assertEquals(0.4f, MainMenuTest.menu(activity, R.id.menu_item_restart).getAlpha(), 0f);

        // the next start the same day: no reminder, no hint
        host = restart(host);
        activity = host.start();
        List<Integer> drags = drags(activity);
        // A zone on the service means the app has reached the extension. The 1500 ms that follow
        // give a reminder or hint time to appear before asserting none did.
        assertTrue(host.until(10000, () -> RoonExtService.instance != null && RoonExtService.instance.zone != null));
        host.run(1500);
        assertEquals(List.of(), messages());
        assertEquals(List.of(), drags);
    }

    /** Version packing: three numeric parts, one byte each; anything else ends the link as a protocol error. */
    @Test
    public void versionPacking() throws Exception
    {
        // No host or port is set here; each round sets them before tapping the output button.
        AppHost host = new AppHost();
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true).commit();
        MainActivity activity = host.start();
        int port = 18073;
        // "1.5" has two parts and "1.b.0" a non-numeric one, so both end the link; "1.5.0" is the
        // valid one and comes last, so its value is the one left stored.
        for (String version : new String[] {"1.5", "1.b.0", "1.5.0"}) {
            server = ExtensionServer.start(port, data(version, "null"));
            // Each round takes the next port (18073, 18074, 18075) for its own server.
            host.settings("127.0.0.1", String.valueOf(port++));
            ShadowDialog.reset();
            // Clearing the menu and dialogs lets the wait below see only this round's outcome: an
            // error dialog or the output menu.
            PopupMenu.current = null;
            activity.outputButton.performClick();
            assertTrue(host.until(10000, () -> !messages().isEmpty() || PopupMenu.current != null));
            server.stop();
            server = null;
            if (!version.equals("1.5.0"))
                assertEquals(List.of("Invalid Protocol (-101)"), messages());
        }
        // 0x010500 packs 1.5.0 one byte per part: 1 << 16 | 5 << 8 | 0.
        assertEquals(0x010500, host.app.getSharedPreferences("AppData", 0).getInt("roonextversion", 0));
    }

    /** The update reminder: not again within a day of the last one, again once a full day has passed. */
    @Test
    public void updateReminderOnceADay() throws Exception
    {
        // 1.0.8 is a version the app answers with the update reminder, as the end of this test
        // shows.
        server = ExtensionServer.start(18076, data("1.0.8", "null"));
        AppHost host = host(18076, 0);
        SharedPreferences prefs = host.app.getSharedPreferences("AppData", 0);
        // The last reminder was 23 hours ago, within a day, so this start must leave
        // last_update_message unchanged and show nothing.
        long last = System.currentTimeMillis() - 23 * HOUR;
        prefs.edit().putLong("last_update_message", last).commit();
        MainActivity activity = host.start();
        String update = activity.getString(R.string.roonext_update_available);
        assertTrue(host.until(10000, () -> RoonExtService.instance != null && RoonExtService.instance.zone != null));
        assertEquals(last, prefs.getLong("last_update_message", 0));

        // a day and a bit later the user picks the output again
        prefs.edit().putLong("last_update_message", System.currentTimeMillis() - 25 * HOUR).commit();
        activity.outputButton.performClick();
        // Rows are found by their index ids; the loop relies on a row reading Living Room being in
        // the menu.
        int row = 0;
        while (!((TextView) PopupMenu.current.view.findViewById(row).findViewById(R.id.tv_menu_item)).getText().toString().equals("Living Room"))
            row++;
        PopupMenu.current.view.findViewById(row).performClick();
        assertTrue(host.until(5000, () -> messages().contains(update)));
        // Showing the reminder stores the current time, so it is now less than an hour old.
        assertTrue(System.currentTimeMillis() - prefs.getLong("last_update_message", 0) < HOUR);
    }

    /** The donate hint: not before 24 hours after install, nor before an output was chosen (nor the swipe hint). */
    @Test
    public void donateHintAfter24Hours()
    {
        // No host or server is set, so only the local hint logic runs.
        AppHost host = new AppHost();
        SharedPreferences prefs = host.app.getSharedPreferences("AppData", 0);
        // 23 hours is short of the 24-hour mark, so no donate hint may appear, even with an output
        // chosen.
        prefs.edit().putBoolean("output_selected", true).putLong("installation_time", System.currentTimeMillis() - 23 * HOUR).commit();
        String hint = host.app.getString(R.string.donate_hint_msg);
        host.start();
        assertFalse(messages().contains(hint));

        // prefs still points at the AppData file, so the edits below reach the new start.
        host = restart(host);
        // Now 25 hours have passed but no output was chosen, so neither the donate hint nor the
        // swipe hint may run.
        prefs.edit().putBoolean("output_selected", false).putLong("installation_time", System.currentTimeMillis() - 25 * HOUR).commit();
        List<Integer> drags = drags(host.start());
        host.run(1500);
        assertFalse(messages().contains(hint));
        assertFalse(prefs.getBoolean("donate_hint_shown", false));
        assertEquals(List.of(), drags);
    }
}
