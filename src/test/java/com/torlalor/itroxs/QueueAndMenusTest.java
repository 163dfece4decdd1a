/*
 * Exercises the queue page, the output menu, zone transfer and the library popups of MainActivity
 * against a local ExtensionServer that serves zone data from a JSON file. Each test calls start,
 * which brings up the activity and then the server, and picks an output through the output popup
 * as a user would. Later steps click through PopupMenu.current and wait with host.until, because
 * replies from the server arrive asynchronously. The helpers read state back from
 * RoonExtService.instance and from the views.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.roon.PopupMenu;
import app.roon.QueueFragment;

import extension.ExtensionServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Queue page, output menu, transfer zone and library against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class QueueAndMenusTest
{
    /**
     * A relative path, read both by the server and by queueCountPlus through Paths.get, so it
     * resolves against the test run's working directory.
     */
    static final String DATA = "stubs/extension/data.json";

    ExtensionServer server;
    AppHost host;
    MainActivity activity;

    /**
     * The activity is not destroyed here; only the server is stopped and the running service's
     * resources are released.
     */
    @After
    public void stop() throws Exception
    {
        if (server != null)
            server.stop();
        if (RoonExtService.instance != null)
            RoonExtService.instance.releaseResources();
    }

    /** A user who has tested the connection taps the output button and picks the output by name. */
    void start(int port, String data, String output) throws Exception
    {
        host = new AppHost().settings("127.0.0.1", Integer.toString(port));
        // Unlike Playing.play, no current output is stored, so the output is chosen through the
        // popup below.
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true).commit();
        activity = host.start();
        server = ExtensionServer.start(port, data);
        activity.OnBtnOutput(activity.outputButton);
        assertTrue(host.until(5000, () -> PopupMenu.current != null));
        click(output);
        // The wait needs both a queue in the service and the output's name in the header, so every
        // test begins with the zone loaded.
        assertTrue(host.until(5000, () -> service() != null && service().queue != null
                && output.equals(activity.outputNameView.getText().toString())));
    }

    RoonExtService service()
    {
        return RoonExtService.instance;
    }

    RoonObj.Output output()
    {
        return service().getCurrentOutput();
    }

    String nowPlaying()
    {
        RoonObj.Zone zone = service().zone;
        // Returns null when no zone is set or nothing plays; otherwise the first of the three
        // lines, e.g. "Harbour Lights".
        return zone == null || zone.now_playing == null ? null : zone.now_playing.three_line.line1;
    }

    /** The row titles of the popup menu shown now. */
    List<String> rows()
    {
        List<String> titles = new ArrayList<>();
        ViewGroup menu = PopupMenu.current.view.findViewById(R.id.ll_menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.tv_menu_item)).getText().toString());
        return titles;
    }

    /** Clicks the row with that title in the popup menu shown now. */
    void click(String title)
    {
        // indexOf takes the first row with that title, and the assertion names the missing title
        // when there is none.
        int i = rows().indexOf(title);
        assertTrue(title, i >= 0);
        ((ViewGroup) PopupMenu.current.view.findViewById(R.id.ll_menu)).getChildAt(i).performClick();
        host.step(0);
    }

    /** Waits for a popup menu with that row and clicks it. */
    void clickId(int id)
    {
        // The row must be in a popup that is showing, so a click waits out menus that open or
        // replace themselves asynchronously.
        assertTrue(host.until(3000, () -> PopupMenu.current != null && PopupMenu.current.popup.isShowing()
                && PopupMenu.current.view.findViewById(id) != null));
        PopupMenu.current.view.findViewById(id).performClick();
        // step(0) runs the work posted by the click before the test looks again.
        host.step(0);
    }

    void outputMenu(int row)
    {
        activity.OnBtnOutputMenu(activity.outputMenuButton);
        clickId(row);
    }

    static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int seconds(CharSequence mmss)
    {
        String[] p = mmss.toString().split(":");
        // "04:02" becomes 4*60 + 2 = 242; the text must have exactly the mm and ss parts.
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static int drawable(ImageView view)
    {
        // The Robolectric shadow keeps the resource id a drawable was created from, so icons are
        // compared by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** the swiped-to queue page lists the queue; "play from here" plays that row and the list follows. */
    @Test
    public void queuePage() throws Exception
    {
        start(18060, DATA, "Living Room");
        // A swipe to the left.
        activity.pager.beginFakeDrag();
        // A left drag of 0.6 of the pager width, more than half of it, lets the pager settle on
        // page 1, the queue.
        activity.pager.fakeDragBy(-0.6f * activity.pager.getWidth());
        activity.pager.endFakeDrag();
        assertTrue(host.until(3000, () -> activity.pager.getCurrentItem() == 1 && activity.getQueueFragment() != null));
        QueueFragment q = activity.getQueueFragment();
        assertTrue(host.until(3000, () -> q.queueList.getCount() == 4));
        assertEquals("4 tracks", q.tracksRemainingText.getText().toString());
        // Child 1 is the second visible row, numbered "2".
        View row = q.queueList.getChildAt(1);
        assertEquals("2", text(row, R.id.tv_number));
        assertEquals("Gull Song", text(row, R.id.tv_line1));
        assertEquals("The Tidewater Trio - Low Tide", text(row, R.id.tv_line23));
        assertEquals("04:02", text(row, R.id.tv_length));
        // Harbour Lights (215 s) plays from 42 s on; the four tracks after it last 891 s.
        int track = seconds(q.remainingText.getText());
        // The remainder must equal the 215 s length minus the server's seek position within 2 s,
        // since playback moves on between reads, and it cannot be above 215 - 42 = 173.
        assertTrue(track <= 215 - 42 && Math.abs(track - (215 - service().zone.now_playing.seek_position)) <= 2);
        // Subtracting the current track's remainder from the total leaves the lengths of the later
        // tracks alone.
        assertEquals(891, seconds(q.totalLengthText.getText()) - track);
        // The art arrives after the rows.
        assertTrue(host.until(3000, () -> {
            for (int i = 0; i < q.queueList.getChildCount(); i++) {
                ImageView art = q.queueList.getChildAt(i).findViewById(R.id.iv_album_art_h);
                if (!(art.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) art.getDrawable()).getBitmap() == null)
                    return false;
            }
            return true;
        }));

        // Clicking row 1 opens a row popup; after "play from here" the list keeps only the tracks
        // after the new current one and numbers them again from 1.
        q.queueList.performItemClick(row, 1, q.queueList.getItemIdAtPosition(1));
        clickId(R.id.menu_item_play_from_here);
        assertTrue(host.until(3000, () -> "Gull Song".equals(nowPlaying()) && q.queueList.getCount() == 2));
        assertEquals("playing", service().zone.state);
        assertEquals("2 tracks", q.tracksRemainingText.getText().toString());
        assertEquals("Paper Boats", text(q.queueList.getChildAt(0), R.id.tv_line1));
        assertEquals("1", text(q.queueList.getChildAt(0), R.id.tv_number));
    }

    /** standby, sleep timer with toggles, countdown and cancel, zone icon, disconnect. */
    @Test
    public void outputMenu() throws Exception
    {
        start(18061, DATA, "Living Room");
        outputMenu(R.id.menu_item_standby);
        // Standby shows in the first source control's status, and the zone's state turns to
        // paused.
        assertTrue(host.until(3000, () -> "standby".equals(output().source_controls[0].status)));
        assertEquals("paused", service().zone.state);

        outputMenu(R.id.menu_item_sleep_timer);
        clickId(R.id.menu_item_sleep_timer_standby);
        // These two clicks turn both options on; the next click turns standby off again and the
        // popup stays open, so toggles do not close the menu.
        clickId(R.id.menu_item_sleep_timer_fadeout);
        View menu = PopupMenu.current.view;
        assertEquals(R.drawable.baseline_check_box_white_24, drawable(menu.findViewById(R.id.iv_checkbox_standby)));
        clickId(R.id.menu_item_sleep_timer_standby);
        assertTrue(PopupMenu.current.popup.isShowing());
        assertEquals(R.drawable.baseline_check_box_outline_blank_white_24, drawable(menu.findViewById(R.id.iv_checkbox_standby)));
        assertEquals(R.drawable.baseline_check_box_white_24, drawable(menu.findViewById(R.id.iv_checkbox_fadeout)));
        // before bounds the moment of the request, so the server's fade start must lie 30 min
        // minus 30 s, 1770000 ms, after it.
        long before = System.currentTimeMillis();
        clickId(R.id.menu_item_sleep_timer_30);
        assertTrue(host.until(3000, () -> output().sleep_timer != null));
        // The server holds the time the fade starts, 30 s before the end.
        RoonObj.SleepTimer timer = output().sleep_timer;
        assertTrue(!timer.standby && timer.fadeout);
        assertTrue(timer.time >= before + 1770000 && timer.time <= System.currentTimeMillis() + 1770000);
        long left = service().getSleepTimerRemaining();
        // Remaining time runs to the end, 1800000 ms for 30 minutes, so it is just under that.
        assertTrue(left > 1790000 && left <= 1800000);

        activity.OnBtnOutputMenu(activity.outputMenuButton);
        TextView countdown = PopupMenu.current.view.findViewById(R.id.tv_menu_item_sleep_timer);
        String shown = countdown.getText().toString();
        // The countdown reads hours, minutes and seconds, e.g. "00:29:58"; seconds in the 40s or
        // 50s allow for the time spent since the timer was set.
        assertTrue(shown, shown.matches("00:29:[45]\\d"));
        // The text must change within 2.5 s, so the open popup refreshes it.
        assertTrue(host.until(2500, () -> !shown.equals(countdown.getText().toString())));
        clickId(R.id.menu_item_sleep_timer);
        clickId(R.id.menu_item_sleep_timer_cancel);
        assertTrue(host.until(3000, () -> output().sleep_timer == null));
        assertEquals(0, service().getSleepTimerRemaining());

        outputMenu(R.id.menu_item_icon);
        clickId(R.id.menu_item_zone_kitchen_24);
        // The choice is stored under the output id plus "_icon" and applied both to the output
        // button and to the notification's small icon.
        assertEquals("icon_kitchen", host.app.getSharedPreferences("AppData", 0).getString("output-living_icon", null));
        assertEquals(R.drawable.zone_kitchen_24, drawable(activity.outputButton));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(R.drawable.zone_kitchen_24, shadowOf(nm).getNotification(13956).getSmallIcon().getResId());

        outputMenu(R.id.menu_item_disconnect);
        // Disconnect removes the service, clears current_output_id and shows the no-output label.
        assertTrue(host.until(3000, () -> !host.services.containsKey(RoonExtService.class.getName())));
        assertNull(RoonExtService.instance);
        assertNull(host.app.getSharedPreferences("AppData", 0).getString("current_output_id", null));
        assertEquals(activity.getString(R.string.no_output_selected), activity.outputNameView.getText().toString());
    }

    /** transfer lists the other zones' outputs and moves playback to the one picked. */
    @Test
    public void transferZone() throws Exception
    {
        start(18062, DATA, "Living Room");
        activity.OnBtnTransferZone(activity.transferZoneButton);
        List<String> outputs = rows();
        // The popup's order is not checked, so the titles are sorted; the current output, Living
        // Room, is not among them.
        outputs.sort(null);
        assertEquals(List.of("Kitchen", "Patio", "Study"), outputs);
        click("Study");
        // The output id and header change first, while the zone state and track may come in a
        // later update, hence the second wait.
        assertTrue(host.until(4000, () -> "output-study".equals(service().outputId)
                && "Study".equals(activity.outputNameView.getText().toString())));
        assertTrue(host.until(2000, () -> "playing".equals(service().zone.state) && "Harbour Lights".equals(nowPlaying())));
        assertEquals("zone-study", service().zone.zone_id);
        // After the move the zone at index 0 of the service's list reports stopped, while
        // zone-study plays.
        assertEquals("stopped", service().zones[0].state);
        assertEquals("output-study", host.app.getSharedPreferences("AppData", 0).getString("current_output_id", null));
    }

    /** The current popup opens right of and above the library button, wholly on the screen. */
    void besideLibraryButton()
    {
        // The popup's window position comes from its root view's layout params; where puts every
        // value into the failure message.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) PopupMenu.current.popup.getContentView().getRootView().getLayoutParams();
        int[] button = new int[2];
        activity.radioButton.getLocationOnScreen(button);
        String where = "popup at " + at.x + "," + at.y + " size " + PopupMenu.current.width + "x" + PopupMenu.current.height
                + ", button at " + button[0] + "," + button[1];
        // The popup's left edge must sit at the button's right edge, and its bottom, y plus
        // height, at the button's top.
        assertEquals(where, button[0] + activity.radioButton.getWidth(), at.x);
        assertEquals(where, button[1], at.y + PopupMenu.current.height);
        assertTrue(where, at.y >= 0 && at.x + PopupMenu.current.width <= activity.getResources().getDisplayMetrics().widthPixels);
    }

    /** the library lists stations and playlists; a station plays, a playlist's "Play Now" plays it. */
    @Test
    public void library() throws Exception
    {
        start(18063, DATA, "Kitchen");
        // radioButton is the library button that besideLibraryButton measures.
        activity.radioButton.performClick();
        besideLibraryButton();
        clickId(R.id.menu_item_iradio);
        // The wait ends when the station list has replaced the first menu, so its iradio row no
        // longer exists.
        assertTrue(host.until(3000, () -> PopupMenu.current != null && PopupMenu.current.view.findViewById(R.id.menu_item_iradio) == null));
        assertEquals(List.of("Harbour Jazz Radio", "Northern Classics", "Morning Talk FM"), rows());
        besideLibraryButton();
        click("Northern Classics");
        assertTrue(host.until(3000, () -> "Northern Classics".equals(nowPlaying()) && "playing".equals(service().zone.state)));

        activity.radioButton.performClick();
        clickId(R.id.menu_item_playlists);
        assertTrue(host.until(3000, () -> PopupMenu.current != null && PopupMenu.current.view.findViewById(R.id.menu_item_playlists) == null));
        assertEquals(List.of("Sunday Morning", "Road Trip"), rows());
        besideLibraryButton();
        click("Road Trip");
        // Clicking a playlist opens an action menu headed by its name instead of playing it.
        assertTrue(host.until(3000, () -> PopupMenu.current != null && rows().contains("Play Now")));
        assertEquals(List.of("Play Now", "Add Next", "Queue"), rows());
        assertEquals("Road Trip", text(PopupMenu.current.view, R.id.tv_menu_header));
        besideLibraryButton();
        click("Play Now");
        // Play Now replaces the kitchen zone's queue: Mile Marker plays and the queue holds 2
        // items.
        assertTrue(host.until(3000, () -> "Mile Marker".equals(nowPlaying())
                && service().getQueue() != null && service().getQueue().length == 2));
        assertEquals("zone-kitchen", service().zone.zone_id);
    }

    /** A queue cut at max_queue_items counts its tracks with "+"; a shorter one without. */
    @Test
    public void queueCountPlus() throws Exception
    {
        File data = File.createTempFile("data", ".json");
        data.deleteOnExit();
        // Only the exact text "max_queue_items": 100 is changed to 3, in a temporary copy; a file
        // spelled differently would be copied unchanged.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8")
                .replace("\"max_queue_items\": 100", "\"max_queue_items\": 3").getBytes("UTF-8"));
        start(18064, data.getPath(), "Living Room");
        // setCurrentItem without smooth scrolling goes straight to the queue page, with no drag.
        activity.pager.setCurrentItem(1, false);
        assertTrue(host.until(3000, () -> activity.getQueueFragment() != null
                && activity.getQueueFragment().queueList.getCount() == 2));
        QueueFragment q = activity.getQueueFragment();
        // With the limit at 3, Living Room's list shows 2 rows and the count carries "+".
        assertEquals("2+ tracks", q.tracksRemainingText.getText().toString());
        // Kitchen has two tracks from its current one on: under the limit.
        activity.OnBtnOutput(activity.outputButton);
        click("Kitchen");
        assertTrue(host.until(3000, () -> "zone-kitchen".equals(service().zone.zone_id) && q.queueList.getCount() == 1));
        assertEquals("1 tracks", q.tracksRemainingText.getText().toString());
    }

    /** The custom time must be a positive number of minutes; a refused entry keeps the dialog open. */
    @Test
    public void customSleepTime() throws Exception
    {
        start(18065, DATA, "Living Room");
        outputMenu(R.id.menu_item_sleep_timer);
        clickId(R.id.menu_item_sleep_timer_standby);
        clickId(R.id.menu_item_sleep_timer_custom);
        assertTrue(host.until(2000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText minutes = dialog.findViewById(R.id.edit_something);
        // An empty text, zero and a non-number are each refused, and the dialog stays open after
        // each.
        for (String refused : new String[] {"", "0", "x"}) {
            minutes.setText(refused);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(refused, dialog.isShowing());
        }
        // Running 300 ms gives a request from a refused entry time to arrive, and still the output
        // has no timer.
        host.run(300);
        assertNull(output().sleep_timer);
        minutes.setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 20 is accepted, closes the dialog and is saved as the custom time.
        assertFalse(dialog.isShowing());
        assertTrue(host.until(3000, () -> output().sleep_timer != null));
        assertTrue(output().sleep_timer.standby && !output().sleep_timer.fadeout);
        long left = service().getSleepTimerRemaining();
        // 20 minutes is 1200000 ms, so a little less remains.
        assertTrue(left > 1190000 && left <= 1200000);
        assertEquals("20", host.app.getSharedPreferences("AppData", 0).getString("sleep_timer_custom_time", null));
    }

    /** Remaining time counts to the end of playback: with fade-out that is 30 s after the time sent. */
    @Test
    public void sleepTimerRemaining() throws Exception
    {
        start(18066, DATA, "Living Room");
        long[] sent = new long[2];
        boolean[] fadeout = {true, false};
        for (int i = 0; i < 2; i++) {
            long before = System.currentTimeMillis();
            // A 1 minute timer, first with fade-out and then without.
            activity.setSleepTimer(1, false, fadeout[i]);
            int n = i;
            assertTrue(host.until(3000, () -> output().sleep_timer != null && output().sleep_timer.fadeout == fadeout[n]));
            // sent holds how far the server's time lies after the moment of the request.
            sent[i] = output().sleep_timer.time - before;
            long left = service().getSleepTimerRemaining();
            assertTrue(left > 50000 && left <= 60000);
        }
        // With fade-out the time sent is the fade's start, 30 s before the 60 s end; without it,
        // it is the end itself.
        assertTrue(sent[0] >= 30000 && sent[0] < 35000);
        assertTrue(sent[1] >= 60000 && sent[1] < 65000);
        // A fade under way still counts down; a negative time counts by its size; a past end is 0.
        RoonObj.SleepTimer timer = output().sleep_timer;
        long now = System.currentTimeMillis();
        timer.fadeout = true;
        timer.time = now - 10000;
        // With fade-out the end is the time plus 30 s: now - 10000 + 30000 = now + 20000, about 20
        // s away.
        assertTrue(Math.abs(service().getSleepTimerRemaining() - 20000) < 1000);
        timer.time = -(now - 10000);
        // -(now - 10000) has size now - 10000, so the result matches the line above within 1 s.
        assertTrue(Math.abs(service().getSleepTimerRemaining() - 20000) < 1000);
        timer.time = now - 31000;
        // now - 31000 + 30000 = now - 1000 is already past, so the result is 0, not negative.
        assertEquals(0, service().getSleepTimerRemaining());
    }
}
