package com.torlalor.itroxs;

import a.t.k;
import a.t.m;
import a.t.s;
import a.t.v.l;
import a.t.v.s.o;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.roon.AppLog;
import app.roon.WebSocketThread;

import java.util.concurrent.TimeUnit;

/**
 * Retries the reconnect in the background. Every request carries the tag
 * "itroxs.tag.ReconnectWorker", which stopWork uses to find it.
 */
public class ReconnectWorker extends Worker
{
    public ReconnectWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    public static void stopWork(Context context)
    {
        l workMgr= l.b(context);
        // hand the task for the reconnect tag to the work manager's executor
        a.t.v.t.b_2 stopTask = new a.t.v.t.b_2(workMgr, "itroxs.tag.ReconnectWorker");
        ((a.t.v.t.q.b_2) workMgr.d).a.execute(stopTask);
    }

    public static void scheduleReconnect(Context context)
    {
        // Earlier work with the same tag is handed off for stopping before the new request is
        // built.
        ReconnectWorker.stopWork(context);

        // require an unmetered network
        a.t.c_2.a_2 constraintsBuilder = new a.t.c_2.a_2();
        constraintsBuilder.a_4 = a.t.l.UNMETERED;
        a.t.c_2 constraints = new a.t.c_2(constraintsBuilder);

        s.a_2 builder = new m.a_2(ReconnectWorker.class);
        o spec = builder.c;
        spec.j = constraints;

        // initial delay of 10 seconds
        TimeUnit unit = TimeUnit.SECONDS;
        spec.g = unit.toMillis(10L);
        // Guards the scheduled time, now plus delay, against long overflow. With 10 s, which is
        // 10000 ms, it cannot throw.
        if (Long.MAX_VALUE - System.currentTimeMillis() <= builder.c.g)
        {
            throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
        }
        builder.d.add("itroxs.tag.ReconnectWorker");

        // exponential backoff of 20 seconds, clamped to the allowed range
        a.t.a_2 policy = a.t.a_2.EXPONENTIAL;
        builder.a = true;
        o backoffSpec = builder.c;
        backoffSpec.l = policy;
        long backoffMs = unit.toMillis(20L);
        // Clamped to the range 10000 ms to 18000000 ms, which is 5 hours. 20 s is 20000 ms and
        // passes unchanged; the exponential policy then doubles the wait on each retry: 20 s, 40
        // s, 80 s.
        if (backoffMs > 18000000L)
        {
            k.c().f(o.r, "Backoff delay duration exceeds maximum value");
            backoffMs = 18000000L;
        }
        if (backoffMs < 10000L)
        {
            k.c().f(o.r, "Backoff delay duration less than minimum value");
            backoffMs = 10000L;
        }
        backoffSpec.m = backoffMs;

        m request = (m) builder.a();

        l workMgr= l.b(context);
        workMgr.a(request);
    }

    @Override
    public ListenableWorker.a_2 g()
    {
        Context context = b_4;
        long tid = Thread.currentThread().getId();
        AppLog.log("ReconnectWorker", "doWork: tid = " + tid);

        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only Wi-Fi counts as connected here, even though the request only requires an unmetered
        // network.
        boolean isWifi = wifi.isConnected();
        AppLog.log("ReconnectWorker", "connected = " + isWifi);
        if (isWifi)
        {
            AppLog.log("ReconnectWorker", "tryConnect...");

            // Starts true, so a running service or a missing output id takes the same return as a
            // successful probe and ends the retries.
            boolean canConnect = true;
            if (RoonExtService.instance == null)
            {
                SharedPreferences myPrefs = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
                String outputId = myPrefs.getString("current_output_id", "");
                if (outputId != null && !outputId.isEmpty())
                {
                    WebSocketThread wsThread = new WebSocketThread(context,
                            null, false);
                    // Probes before starting the service, the same way JobsService does.
                    canConnect = wsThread.connect(true, 1500);
                    AppLog.log("ReconnectWorker", "tryConnect: canConnect = " + canConnect);

                    // start service
                    if (canConnect)
                    {
                        Intent intent2 = new Intent(context, RoonExtService.class);
                        intent2.putExtra("output_id", outputId);
                        intent2.putExtra("caller", "worker");
                        intent2.setAction("ACTION_START_FOREGROUND_SERVICE");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.startForegroundService(intent2);
                        else
                            context.startService(intent2);
                    }
                }
            }
            if (canConnect)
                return new ListenableWorker.a_2.c_2();
        }

        // Reached when Wi-Fi is off or the probe fails.
        return new ListenableWorker.a_2.b_2();
    }
}
