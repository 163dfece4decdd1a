/*
 * Everything is driven by step, which advances the main looper by the elapsed time and then
 * repeats service, job, alarm and WorkManager delivery, idling the looper after each round, until
 * a round does nothing. run and until call step on a wall-clock schedule, so timeouts inside the
 * app play out in real time. Service controllers are kept by class name in services and reused
 * across rounds; Jobs.work is a static queue that the job-scheduler shadow fills and deliverJobs
 * drains. A test builds the host, optionally calls settings, then calls start before stepping.
 */
package com.torlalor.itroxs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.app.JobIntentService;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import app.roon.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's host under Robolectric, for the start and the tests: it plays Android's part for what
 * the app hands to the system. It runs the main looper in step with the wall clock, creates and
 * starts the services the app starts, hands work enqueued for a JobIntentService to its
 * onHandleWork, fires alarms that fall due, runs WorkManager jobs once their delay has passed, and
 * draws the window to a PNG file.
 */
public class AppHost
{
    /** Work that JobIntentService.enqueueWork handed to the job scheduler, kept for the host. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl
    {
        /**
         * Every access locks the list, so an enqueue from any thread cannot interleave with the
         * drain in deliverJobs.
         */
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item)
        {
            synchronized (work) {
                work.add(new Object[] {job, item});
            }
            // Reporting success makes the caller treat the work as scheduled, although nothing
            // runs until deliverJobs picks it up.
            return JobScheduler.RESULT_SUCCESS;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the service's class name, giving one controller per service class, as Android keeps
     * one instance per service.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Maps a job id to the wall-clock time runWork first saw that job; the job's minimum latency
     * is measured from that time.
     */
    public final Map<Integer, Long> jobsSeen = new HashMap<>();
    public ActivityController<MainActivity> activity;
    /**
     * Pre-incremented before each onStartCommand, so the first start gets startId 1.
     */
    public int startId = 0;

    /** The host's network is this machine's loopback, on an unmetered (Wi-Fi) link. */
    public AppHost()
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The connected, available Wi-Fi info is registered both as the Wi-Fi network and as the
        // active network, so both kinds of lookup find it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        installProviders();
        // a new process starts with the app's static state empty
        RoonExtService.imageCache.clear();
        MainActivity.albumArt = null;
        MainActivity.albumArtKey = null;
        PopupMenu.current = null;
    }

    /**
     * Creates the content providers the manifest declares (WorkManager's initializer among them),
     * as the system does when the app's process starts. A new host is a new process, so nothing
     * of an earlier WorkManager stays.
     */
    @SuppressWarnings("unchecked")
    void installProviders()
    {
        try {
            // Clears WorkManagerImpl's static singletons by reflection, so the provider created
            // below initialises a fresh WorkManager; a missing field ends as
            // IllegalStateException.
            for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // GET_PROVIDERS fills info.providers from the manifest; each provider class is then
            // built and created with its ProviderInfo.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers)
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores the host name and port as the Settings screen does. */
    public AppHost settings(String host, String port)
    {
        // commit writes synchronously, so the values are in place before start or the app reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_host_name", host).putString("pref_key_host_port", port).commit();
        return this;
    }

    public MainActivity start()
    {
        // setup takes the activity through create, start, postCreate, resume and visible; step(0)
        // then lets the host react to whatever the activity started, without advancing time.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        step(0);
        return activity.get();
    }

    /** Runs the host for ms of wall-clock time, in steps of about 20 ms, each crediting the looper with the whole time since the last. */
    public void run(long ms)
    {
        // t is the time of the last step. Each step credits the looper with now - t, so a sleep
        // that actually lasts 25 ms advances the looper 25 ms. Because of the do-while, a call
        // with ms of 0 still runs one step.
        long t = System.currentTimeMillis(), end = t + ms;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the run at once, without a further step.
                return;
            }
            long now = System.currentTimeMillis();
            step(now - t);
            t = now;
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the condition holds or ms have passed; returns the condition. */
    public boolean until(long ms, java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before each 20 ms run, so a condition that already holds
        // returns without any stepping. The final check reports the state at the deadline.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(20);
        return condition.getAsBoolean();
    }

    /** One round of the system's part: the looper, services, jobs, alarms and work. */
    public void step(long elapsedMs)
    {
        // idleFor moves the looper's clock forward and runs every message that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
        boolean busy = true;
        while (busy) {
            // The non-short-circuit | makes all four run every round; if any of them did work,
            // another round follows, since that work may have queued more.
            busy = deliverServices() | deliverJobs() | fireAlarms() | runWork();
            // Runs what the deliveries just posted at the current looper time before the next
            // check.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends a PendingIntent as the system does (deliver), then runs a round of the host. */
    public void send(PendingIntent pending) throws Exception
    {
        deliver(pending);
        step(0);
    }

    /**
     * A broadcast that names its receiver reaches only that receiver, as the manifest declares it,
     * in a new instance (Robolectric would also hand it to a receiver of the same class registered
     * at run time); any other PendingIntent is sent.
     */
    void deliver(PendingIntent pending) throws PendingIntent.CanceledException
    {
        Intent intent = shadowOf(pending).getSavedIntent();
        if (shadowOf(pending).isBroadcast() && intent.getComponent() != null) {
            // The receiver class needs a public no-argument constructor, and it gets a copy of the
            // intent, so it cannot change the saved one.
            try {
                ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getConstructor().newInstance())
                        .onReceive(app, new Intent(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else
            pending.send();
    }

    public Service service(Class<? extends Service> cls)
    {
        ServiceController<? extends Service> c = services.get(cls.getName());
        // null when no controller is kept, that is, the service was never started or has since
        // been destroyed.
        return c == null ? null : c.get();
    }

    boolean deliverServices()
    {
        boolean any = false;
        Intent intent;
        // Stops are handled before starts, so a stop followed by a start of the same service in
        // one round destroys the old instance and creates a new one. A stop for a service with no
        // controller still counts as work.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(intent.getComponent().getClassName());
            if (c != null)
                c.destroy();
            any = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // controller creates the service on its first start; each intent then goes to
            // onStartCommand with flags 0 and the next startId.
            controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            any = true;
        }
        // Iterates over a copy of the keys because entries are removed along the way; a stopSelf
        // call is read from the service's shadow.
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> c = services.get(name);
            if (shadowOf(c.get()).isStoppedBySelf()) {
                services.remove(name);
                c.destroy();
                any = true;
            }
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> controller(ComponentName component)
    {
        ServiceController<? extends Service> c = services.get(component.getClassName());
        if (c == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                // Built with create only; startCommand is left to the caller, so deliverJobs can
                // reach a service that was never started.
                c = Robolectric.buildService(cls).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), c);
        }
        return c;
    }

    boolean deliverJobs()
    {
        List<Object[]> todo;
        // Takes and clears the queue under the lock, then runs the work outside it. onHandleWork
        // can therefore enqueue more work without blocking, and that new work waits for the next
        // round.
        synchronized (Jobs.work) {
            todo = new ArrayList<>(Jobs.work);
            Jobs.work.clear();
        }
        for (Object[] w : todo) {
            // The job's service component selects the controller, and the service is created if it
            // does not exist yet.
            Service s = controller(((JobInfo) w[0]).getService()).get();
            try {
                // onHandleWork is protected in JobIntentService, so it is called by reflection, on
                // the current thread, one work item at a time.
                Method m = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                m.setAccessible(true);
                m.invoke(s, ((JobWorkItem) w[1]).getIntent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return !todo.isEmpty();
    }

    boolean fireAlarms()
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean any = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms still in the future, or set without a PendingIntent, are skipped.
            if (alarm.getTriggerAtMs() > System.currentTimeMillis() || alarm.operation == null)
                continue;
            ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
            try {
                deliver(alarm.operation);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent counts as no work.
                continue;
            }
            any = true;
        }
        return any;
    }

    /** WorkManager's jobs: once the delay has passed, the host's network (loopback) meets them. */
    boolean runWork()
    {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        boolean any = false;
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Only WorkManager's SystemJobService jobs run here; JobIntentService work reaches the
            // host through Jobs instead.
            if (!job.getService().getClassName().equals(SystemJobService.class.getName()))
                continue;
            Long seen = jobsSeen.get(job.getId());
            if (seen == null)
                jobsSeen.put(job.getId(), seen = System.currentTimeMillis());
            // The clock starts at the first sighting, not at scheduling time. A job with a 1000 ms
            // minimum latency first seen at time T starts in the first step at or after T + 1000.
            if (System.currentTimeMillis() - seen < job.getMinLatencyMillis())
                continue;
            // Removed from the scheduler and from jobsSeen before it starts, so a later round
            // cannot start it a second time.
            scheduler.cancel(job.getId());
            jobsSeen.remove(job.getId());
            // EXTRA_WORK_SPEC_ID names the WorkSpec, which WorkManager then runs.
            WorkManagerImpl.getInstance(app).startWork(job.getExtras().getString("EXTRA_WORK_SPEC_ID"));
            any = true;
        }
        return any;
    }

    /** Draws the activity's window into a PNG file. */
    public void screenshot(File file) throws Exception
    {
        View root = activity.get().getWindow().getDecorView();
        // The bitmap takes the decor view's current size; a window that has not been laid out has
        // size 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a relative path a parent, so the missing directories can be
        // created.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
