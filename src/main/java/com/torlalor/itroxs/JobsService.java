/*
 * Runs background work queued through JobIntentService. A reconnect job asks the running
 * RoonExtService to check its connection. When no service exists, the job instead restores the
 * last output by probing the server over Wi-Fi and starting the service in the foreground. It
 * falls back to ReconnectWorker when Wi-Fi or the probe fails. An image job forwards a request to
 * the running service.
 */
package com.torlalor.itroxs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.app.JobIntentService;

import app.roon.AppLog;
import app.roon.WebSocketThread;

public class JobsService extends JobIntentService
{
    /**
     * Default for a missing image_size; since only sizes above 0 are handled, a missing size drops
     * the request.
     */
    public final static int initialValue = 0;

    static final String ACTION_RECONNECT = "ACTION_RECONNECT";
    static final String ACTION_REQUEST_IMAGE = "ACTION_REQUEST_IMAGE";
    static final int JOB_ID = 3984; // job id used when enqueueing work

    @Override
    public void onHandleWork(Intent intent)
    {
        if (intent == null) return;

        String action = intent.getAction();
        if (action == null) return;

        if (action.equals(ACTION_RECONNECT))
        {
            AppLog.log("JobsService", "onReconnect...");

            if (RoonExtService.instance == null)
            {
                SharedPreferences myPrefs = getSharedPreferences("AppData", MODE_PRIVATE);
                String outputId = myPrefs.getString("current_output_id", "");
                // No stored output means nothing to restore, so no retry is scheduled either.
                if (outputId == null || outputId.isEmpty()) return;

                // verify that we're on network
                ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isWifi = wifi != null && wifi.isConnected();
                AppLog.log("JobsService", "onReconnect: wifi = " + isWifi);
                if (!isWifi)
                {
                    ReconnectWorker.scheduleReconnect(this);
                    return;
                }

                WebSocketThread wsThread = new WebSocketThread(this,
                        null, false);
                // A probe connection with the 1500 argument; only its boolean result is used here.
                boolean canConnect = wsThread.connect(true, 1500);
                AppLog.log("JobsService", "onReconnect: canConnect = " + canConnect);
                if (!canConnect)
                {
                    ReconnectWorker.scheduleReconnect(this);
                    return;
                }

                // start service
                Intent intent2 = new Intent(this, RoonExtService.class);
                intent2.putExtra("output_id", outputId);
                intent2.putExtra("caller", "jobs");
                intent2.setAction("ACTION_START_FOREGROUND_SERVICE");
                // From Android O, a service started this way must call startForeground soon after,
                // or the system stops it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent2);
                else
                    startService(intent2);
            }
            else // or just check the connection
            {
                Intent myIntent = new Intent(this, RoonExtService.class);
                myIntent.setAction("ACTION_CHECK_CONNECTION");
                startService(myIntent);
            }
        }
        else if (action.equals(ACTION_REQUEST_IMAGE))
        {
            String image_key = intent.getStringExtra("image_key");
            int image_size = intent.getIntExtra("image_size", initialValue);
            String image_tag = intent.getStringExtra("image_tag");
            // Both a positive size and a non-empty key are required, and the request is dropped
            // when the service is not running.
            if (image_size > 0 && (image_key != null && image_key.length() != 0))
            {
                if (RoonExtService.instance != null)
                {
                    RoonExtService.instance.requestImage(image_key, image_size, image_tag);
                }
            }
        }
    }
}
