/*
 * Each test starts an ExtensionServer on its own port, builds an AppHost against it and drives the
 * app through clicks, broadcasts, alarms and host steps. It then checks what the server printed to
 * System.out. captureServerLog runs before every test and tees stdout into serverLog; stop
 * restores stdout and tears down the activity, then the service, then the server. received and
 * printed count matching log lines, dialogText reads the latest dialog, and data writes altered
 * copies of the shared JSON file.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.roon.AppLog;
import app.roon.NowPlayingFragment;
import app.roon.PopupMenu;
import app.roon.WebSocketThread;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import extension.ExtensionServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Connection jobs against the extension stand-in: test connection, choosing an output, keep-alive and reconnect, discovery, and the welcome's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class ConnectionTest
{
    /**
     * A relative path, resolved against the working directory in which the tests run.
     */
    static final String DATA = "stubs/extension/data.json";
    /**
     * Kept so that output still reaches the real console and can be restored after the test.
     */
    final PrintStream console = System.out;
    final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    ExtensionServer server;
    AppHost host;

    /** What the stand-in prints (each message it receives) is kept for the checks. */
    @Before
    public void captureServerLog()
    {
        // The stream flushes automatically, and each byte goes both to the console and to
        // serverLog. serverLog is locked because writes may come from other threads while the test
        // reads it.
        System.setOut(new PrintStream(new OutputStream()
        {
            @Override
            public void write(int b)
            {
                console.write(b);
                synchronized (serverLog) {
                    serverLog.write(b);
                }
            }
        }, true));
    }

    @After
    public void stop() throws Exception
    {
        // stdout is restored first, so output during teardown is not captured.
        System.setOut(console);
        if (host != null && host.activity != null)
            host.activity.pause().stop().destroy();
        // The static service instance can outlive the host's controllers, so its resources are
        // released here as well.
        if (RoonExtService.instance != null)
            RoonExtService.instance.releaseResources();
        if (server != null)
            server.stop();
    }

    /** How many messages the server received that contain all the parts. */
    int received(String... parts)
    {
        return printed("recv: ", parts);
    }

    /** How many lines the server printed that start with start and contain all the parts. */
    int printed(String start, String... parts)
    {
        String log;
        synchronized (serverLog) {
            log = serverLog.toString();
        }
        int n = 0;
        // For example, printed("recv: ", "\"get_zone\"", "zone-kitchen") counts lines that start
        // with recv: and contain both parts; with no parts, every line with the prefix counts.
        for (String line : log.split("\n")) {
            boolean all = line.startsWith(start);
            for (String part : parts)
                all &= line.contains(part);
            n += all ? 1 : 0;
        }
        return n;
    }

    String dialogText()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog has been shown or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    /** The data file with one top-level value changed (null removes it). */
    static String data(String key, String value) throws Exception
    {
        // Only a top-level key changes; for example, data("version", null) drops the version
        // entirely. The temp file is deleted when the JVM exits.
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(DATA))).getAsJsonObject();
        data.remove(key);
        if (value != null)
            data.addProperty(key, value);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.writeString(file.toPath(), data.toString());
        return file.getPath();
    }

    /** Fires the app's pending alarm for the action, as the alarm manager does when it falls due. */
    void fireAlarm(String action) throws Exception
    {
        // Unlike AppHost.fireAlarms, this sends every matching alarm whatever its trigger time and
        // leaves it scheduled; step(0) then delivers what the alarm started.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                alarm.operation.send();
        host.step(0);
    }

    /** test connection succeeds; with nothing listening the error dialog shows reason and code. */
    @Test
    public void testConnection() throws Exception
    {
        server = ExtensionServer.start(18041, DATA);
        host = new AppHost().settings("127.0.0.1", "18041");
        MainActivity activity = host.start();
        NowPlayingFragment help = activity.getNowPlayingFragment();
        // Before any test, the help screen shows the test button.
        assertEquals(View.VISIBLE, help.testConnectionButton.getVisibility());
        help.testConnectionButton.performClick();
        // The wait dialog shows at once, and the field becomes null once the test has finished.
        assertTrue(help.pleaseWaitDialog.isShowing());
        assertTrue(host.until(5000, () -> help.pleaseWaitDialog == null));
        assertTrue(host.app.getSharedPreferences("AppData", 0).getBoolean("connection_tested", false));
        assertEquals(View.INVISIBLE, help.testConnectionButton.getVisibility());
        assertEquals(activity.getString(R.string.help_almost_done), help.helpText.getText().toString());
        // Testing the connection does not leave the service running.
        assertFalse(RoonExtService.serviceRunning);

        // Nothing listens on 18049, so the connect fails. The regex needs some reason text
        // followed by " (-1)".
        host.settings("127.0.0.1", "18049");
        activity.OnBtnTestConnection(null);
        assertTrue(host.until(5000, () -> help.pleaseWaitDialog == null));
        assertTrue(dialogText(), dialogText().matches(".+ \\(-1\\)"));

        // a host name with a trailing space is a malformed URI: it fails like any other connect
        ShadowDialog.getLatestDialog().dismiss();
        host.settings("127.0.0.1 ", "18041");
        help.testConnectionButton.performClick();
        assertTrue(host.until(5000, () -> help.pleaseWaitDialog == null));
        // The URI parser's own message reaches the dialog text.
        assertTrue(dialogText(), dialogText().startsWith("Illegal character"));
        assertFalse(RoonExtService.serviceRunning);
    }

    /** A welcome with another extension id, no version or a bad version string fails the test. */
    @Test
    public void invalidWelcome() throws Exception
    {
        // The host and activity are reused for every case, while each case gets a new server on
        // the same port.
        host = new AppHost().settings("127.0.0.1", "18042");
        MainActivity activity = host.start();
        NowPlayingFragment help = activity.getNowPlayingFragment();
        // Each case changes one top-level key: a different extension_id, no version at all, and a
        // version that is not purely numeric.
        String[][] cases = {{"extension_id", "org.example.other"}, {"version", null}, {"version", "1.x.9"}};
        for (String[] c : cases) {
            server = ExtensionServer.start(18042, data(c[0], c[1]));
            help.OnBtnTestConnection(null);
            assertTrue(host.until(5000, () -> help.pleaseWaitDialog == null));
            // The case, for example "version=null", is the assertion message, so a failure names
            // its case; every case expects code -101.
            assertEquals(c[0] + "=" + c[1], "Invalid Protocol (-101)", dialogText());
            // A failed check never sets connection_tested.
            assertFalse(host.app.getSharedPreferences("AppData", 0).getBoolean("connection_tested", false));
            ShadowDialog.getLatestDialog().dismiss();
            server.stop();
        }
        // Cleared because the last server is already stopped, so stop does not stop it again.
        server = null;
    }

    /** the output button lists every zone's outputs; picking one runs the service for it. */
    @Test
    public void chooseOutput() throws Exception
    {
        server = ExtensionServer.start(18043, DATA);
        host = new AppHost().settings("127.0.0.1", "18043");
        // Pre-set so that the app starts as if a connection test had already succeeded.
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true).commit();
        MainActivity activity = host.start();
        activity.outputButton.performClick();
        // The popup appears only after the app has fetched the zones, hence the wait.
        assertTrue(host.until(5000, () -> PopupMenu.current != null));
        LinearLayout rows = PopupMenu.current.view.findViewById(R.id.ll_menu);
        List<String> titles = new ArrayList<>();
        View kitchen = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            String title = ((TextView) rows.getChildAt(i).findViewById(R.id.tv_menu_item)).getText().toString();
            titles.add(title);
            if (title.equals("Kitchen"))
                kitchen = rows.getChildAt(i);
        }
        // Four rows, one per output in the data file.
        assertEquals(4, titles.size());
        assertTrue(titles.toString(), titles.containsAll(List.of("Living Room", "Kitchen", "Patio", "Study")));
        kitchen.performClick();
        // Both the instance and its queue are set once the service has loaded the chosen zone.
        assertTrue(host.until(5000, () -> RoonExtService.instance != null && RoonExtService.instance.queue != null));
        RoonExtService service = RoonExtService.instance;
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(13956));
        // Exactly one get_zone and one get_queue for the chosen zone so far.
        assertEquals(1, received("\"get_zone\"", "zone-kitchen"));
        assertEquals(1, received("\"get_queue\"", "zone-kitchen"));
        assertEquals("Kitchen", activity.outputNameView.getText().toString());
        assertEquals(2, activity.pagerAdapter.getItemCount());
        // The chosen output is saved, and the next start reads it back.
        assertEquals("output-kitchen", host.app.getSharedPreferences("AppData", 0).getString("current_output_id", null));

        // the app and its service end; the next start resumes the output
        host.activity.pause().stop().destroy();
        // Removing the controller from host.services before destroying it means nothing of it
        // carries over.
        host.services.remove(RoonExtService.class.getName()).destroy();
        // The new host gets no settings call; the preferences written earlier persist in the same
        // application.
        host = new AppHost();
        MainActivity next = host.start();
        assertTrue(host.until(5000, () -> "Kitchen".equals(next.outputNameView.getText().toString())));
        // serverLog keeps lines across hosts, so the count reaches 2: one request from the first
        // run and one from resuming.
        assertTrue(host.until(2000, () -> received("\"get_zone\"", "zone-kitchen") == 2));

        // the server's own app opens only when it is installed
        next.OnBtnRoon(null);
        // No launcher activity is registered for the package, so nothing starts.
        assertNull(shadowOf(next).getNextStartedActivity());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.roon.mobile");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.roon.mobile";
        info.activityInfo.name = "Main";
        // Registering a launcher entry makes the package resolvable, so OnBtnRoon starts it.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        next.OnBtnRoon(null);
        assertEquals("com.roon.mobile", shadowOf(next).getNextStartedActivity().getComponent().getPackageName());
    }

    /**
     * the check alarm and screen-on send keep_alive and the answer keeps the link; queue
     * images go through JobsService; a command left unanswered closes the link; with the server
     * gone the quick retries hand over to ReconnectWorker, which restarts the service once the
     * server is back.
     */
    @Test
    public void keepAliveAndReconnect() throws Exception
    {
        server = ExtensionServer.start(18044, DATA);
        host = new AppHost().settings("127.0.0.1", "18044");
        // A saved output makes start connect to it straight away.
        host.app.getSharedPreferences("AppData", 0).edit().putString("current_output_id", "output-living").commit();
        host.start();
        // Waits for two queue-image requests, then for one image to land in the static cache.
        assertTrue(host.until(5000, () -> received("\"get_image\"", "queue_image") == 2));
        assertTrue(host.until(2000, () -> RoonExtService.imageCache.get("art-small-weather") != null));
        RoonExtService service = RoonExtService.instance;
        // Kept so later checks can confirm the same link object stays in use.
        WebSocketThread link = service.connection;

        // The alarm sends the first keep_alive; after a second of running the link is still the
        // same open socket, so the answer was accepted.
        fireAlarm("ACTION_CHECK_CONNECTION");
        assertTrue(host.until(2000, () -> received("\"keep_alive\"") == 1));
        host.run(1000);
        assertSame(link, service.connection);
        assertTrue(link.socket.isOpen());

        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // Screen-on enqueues ACTION_RECONNECT for JobsService; the queue is read before step(0)
        // drains it.
        assertEquals(1, AppHost.Jobs.work.size());
        assertEquals(JobsService.ACTION_RECONNECT, ((JobWorkItem) AppHost.Jobs.work.get(0)[1]).getIntent().getAction());
        host.step(0);
        assertTrue(host.until(2000, () -> received("\"keep_alive\"") == 2));

        // the server hangs once it has answered: the next keep_alive stays unanswered and the link is closed
        assertTrue(host.until(2000, () -> printed("send: keep_alive") == 2));
        Field state = ExtensionServer.class.getDeclaredField("state");
        state.setAccessible(true);
        // Holding the server's state lock keeps it from answering, so the third keep_alive arrives
        // unanswered.
        synchronized (state.get(server)) {
            host.run(100);
            fireAlarm("ACTION_CHECK_CONNECTION");
            assertTrue(host.until(2000, () -> received("\"keep_alive\"") == 3));
            // sent marks when the third keep_alive was seen; the link has to close at least 700 ms
            // and at most about 1500 ms later.
            long sent = System.currentTimeMillis();
            assertTrue(link.socket.isOpen());
            assertTrue(host.until(1500, () -> link.socket == null || !link.socket.isOpen()));
            assertTrue(System.currentTimeMillis() - sent >= 700);
            // commandHandler is null afterwards, as CommandTimeoutTask leaves it after closing the
            // link.
            assertTrue(service.commandHandler == null);
        }
        // and goes down
        server.stop();
        server = null;
        // With nothing listening, the quick retries run until the service ends; the log records a
        // wait of 1001ms between them.
        assertTrue(host.until(8000, () -> RoonExtService.instance == null));
        assertTrue(AppLog.dump(), AppLog.dump().contains("waiting 1001ms"));
        // Exactly one ReconnectWorker is queued and has not run yet.
        List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosByTag("itroxs.tag.ReconnectWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());

        server = ExtensionServer.start(18044, DATA);
        // Up to 15 s, because AppHost.runWork starts the worker only once its delay has passed;
        // the worker then restarts the service.
        assertTrue(host.until(15000, () -> RoonExtService.instance != null));
        assertTrue(AppLog.dump().contains("ReconnectWorker: tryConnect: canConnect = true"));
        assertTrue(host.until(5000, () -> RoonExtService.instance.zone != null));
        // The restarted service takes up the saved output again.
        assertEquals("output-living", RoonExtService.instance.outputId);
    }

    /** ACTION_DISCOVER sent to the address setting gets the responder's reply, logged. */
    @Test
    public void discovery() throws Exception
    {
        // The constructor is not public, hence setAccessible; it takes an address, port, name and
        // version, and the responder runs as its own thread.
        Constructor<?> responder = Class.forName("extension.DiscoveryResponder").getDeclaredConstructor(InetAddress.class, int.class, String.class, String.class);
        responder.setAccessible(true);
        ((Thread) responder.newInstance(InetAddress.getByName("127.0.0.1"), 18045, "Extension stand-in", "1.0.9")).start();
        host = new AppHost();
        // Points discovery at loopback, where the responder listens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pref_key_discovery_address", "127.0.0.1").commit();
        // Waits until the responder reports it is listening, so the request cannot arrive before
        // it.
        assertTrue(host.until(2000, () -> serverLog.toString().contains("discovery: listening")));
        // The work goes to AppHost.Jobs, and step(0) runs onHandleWork on the test thread; the
        // checks right after rely on the exchange finishing before step returns.
        JobIntentService.enqueueWork(host.app, RoonDiscoveryService.class, 1, new Intent("ACTION_DISCOVER"));
        host.step(0);
        String log = AppLog.dump();
        // The parsed reply carries http_port 18045 and the responder's name.
        assertTrue(log, log.contains("ParseSoodResponse: key = http_port"));
        assertTrue(log, log.contains("ParseSoodResponse: value = 18045"));
        assertTrue(log, log.contains("ParseSoodResponse: value = Extension stand-in"));
        assertTrue(log, log.contains("ParseSoodResponse: done"));
    }
}
