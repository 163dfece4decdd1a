/*
 * Retries restoring the connection in the background through WorkManager. scheduleReconnect
 * replaces any queued request carrying the reconnect tag with one that waits 10 seconds for an
 * unmetered network. When Wi-Fi is up and no service is running, doWork probes the server and
 * starts RoonExtService in the foreground for the stored output. It asks for a retry with backoff
 * when Wi-Fi is down or the probe fails.
 */
package com.torlalor.itroxs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.roon.AppLog;
import app.roon.WebSocketThread;

import java.util.concurrent.TimeUnit;

public class ReconnectWorker extends Worker
{
    public ReconnectWorker(Context context, WorkerParameters workerParams)
    {
        super(context, workerParams);
    }

    public static void stopWork(Context context)
    {
        WorkManager workMgr= WorkManager.getInstance(context);
        // hand the cancelling of the reconnect tag to the work manager's executor
        workMgr.cancelAllWorkByTag("itroxs.tag.ReconnectWorker");
    }

    public static void scheduleReconnect(Context context)
    {
        // Cancelling first means repeated calls replace the earlier tagged request instead of
        // adding another.
        ReconnectWorker.stopWork(context);

        // require an unmetered network
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED).build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ReconnectWorker.class);
        builder.setConstraints(constraints);

        // initial delay of 10 seconds
        TimeUnit unit = TimeUnit.SECONDS;
        builder.setInitialDelay(10L, unit);
        builder.addTag("itroxs.tag.ReconnectWorker");

        // exponential backoff of 20 seconds, clamped by the builder to the range 10000 ms to
        // 18000000 ms, which is 5 hours. 20 s passes unchanged; the exponential policy then
        // doubles the wait on each retry: 20 s, 40 s, 80 s.
        builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 20L, unit);

        OneTimeWorkRequest request = builder.build();

        WorkManager workMgr= WorkManager.getInstance(context);
        workMgr.enqueue(request);
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        Context context = getApplicationContext();
        long tid = Thread.currentThread().getId();
        AppLog.log("ReconnectWorker", "doWork: tid = " + tid);

        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network counts here, while the constraint asks for any unmetered network,
        // so an unmetered link that is not Wi-Fi leads to retry.
        boolean isWifi = wifi.isConnected();
        AppLog.log("ReconnectWorker", "connected = " + isWifi);
        if (isWifi)
        {
            AppLog.log("ReconnectWorker", "tryConnect...");

            // Starts true so that a running service, or no stored output, counts as success and
            // ends the work.
            boolean canConnect = true;
            if (RoonExtService.instance == null)
            {
                SharedPreferences myPrefs = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
                String outputId = myPrefs.getString("current_output_id", "");
                if (outputId != null && !outputId.isEmpty())
                {
                    WebSocketThread wsThread = new WebSocketThread(context,
                            null, false);
                    canConnect = wsThread.connect(true, 1500);
                    AppLog.log("ReconnectWorker", "tryConnect: canConnect = " + canConnect);

                    // start service
                    if (canConnect)
                    {
                        Intent intent2 = new Intent(context, RoonExtService.class);
                        intent2.putExtra("output_id", outputId);
                        // The caller extra is worker here and jobs in JobsService; the two start
                        // paths differ only in this extra.
                        intent2.putExtra("caller", "worker");
                        intent2.setAction("ACTION_START_FOREGROUND_SERVICE");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            context.startForegroundService(intent2);
                        else
                            context.startService(intent2);
                    }
                }
            }
            // For example, with Wi-Fi up, no service and an output stored, a failed probe gives
            // retry; a successful probe, or nothing to restore, gives success.
            if (canConnect)
                return ListenableWorker.Result.success();
        }

        // Reached when Wi-Fi is down or the probe failed; WorkManager then reruns doWork after the
        // backoff set in scheduleReconnect.
        return ListenableWorker.Result.retry();
    }
}
