/*
 * Turns broadcast actions into calls on the running RoonExtService. A screen-on event enqueues a
 * reconnect job in JobsService. The play, pause, next, previous, cancel, stop and cycle actions
 * act on the static RoonExtService.instance; apart from closing MainActivity on cancel, each does
 * nothing when that instance is null. Actions with no branch, such as screen-off, which App also
 * registers for, are only logged.
 */
package com.torlalor.itroxs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.roon.AppLog;

import java.util.Set;

public class ActionReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null) return;

        String myAction = intent.getAction();
        if (myAction == null) return;

        AppLog.log("ActionReceiver", "onReceive: action = " + myAction);

        if (myAction.equals(Intent.ACTION_SCREEN_ON))
        {
            Intent myIntent = new Intent(context, JobsService.class);
            myIntent.setAction(JobsService.ACTION_RECONNECT);
            // Every enqueue to JobsService must use the same JOB_ID; the job itself decides
            // whether to start the service or just check the connection.
            JobIntentService.enqueueWork(context, JobsService.class, JobsService.JOB_ID, myIntent);
        }
        else if (myAction.equals("ACTION_CANCEL"))
        {
            // Cancel tears down both sides, disconnecting the service and closing the main screen,
            // each only if it exists.
            if (RoonExtService.instance != null)
            {
                AppLog.moveOutputIdToRestore(context);
                RoonExtService.instance.handleDisconnected();
            }

            if (MainActivity.instance != null)
                MainActivity.instance.finish();
        }
        else if (myAction.equals("ACTION_PLAY"))
        {
            if (RoonExtService.instance != null)
                RoonExtService.instance.play();
        }
        else if (myAction.equals("ACTION_PAUSE"))
        {
            if (RoonExtService.instance != null)
                RoonExtService.instance.pause();
        }
        else if (myAction.equals("ACTION_NEXT"))
        {
            if (RoonExtService.instance != null)
                RoonExtService.instance.next();
        }
        else if (myAction.equals("ACTION_PREV"))
        {
            if (RoonExtService.instance != null)
                RoonExtService.instance.previous();
        }
        else if (myAction.equals("ACTION_CYCLE"))
        {
            // Cycling needs a current zone and output, because the search starts from the current
            // output's position among all outputs.
            if (RoonExtService.instance != null &&
                    RoonExtService.instance.zone != null &&
                    RoonExtService.instance.outputId != null)
            {
                RoonExtService roonExtSrv = RoonExtService.instance;
                Set<String> outputSet = roonExtSrv.getAllOutputs().keySet();

                if (outputSet.size() > 0)
                {
                    int size = outputSet.size();
                    String[] outputArray = new String[size];
                    outputSet.toArray(outputArray);

                    // Finds the current output, then walks forward with wraparound to the first
                    // other output whose zone has something now playing; if none does, the walk
                    // returns to the start and nothing switches. With three outputs and the
                    // current one at index 2, indexes 0 and 1 are tried before the loop stops at
                    // 2.
                    for (int i = 0; i < size; i++)
                    {
                        if (outputArray[i].equals(RoonExtService.instance.outputId))
                        {
                            // switch to the next output that has something playing
                            int myIdx = i;
                            RoonObj.Zone myZone;
                            while (true)
                            {
                                i = (i + 1) % size;
                                if (i == myIdx) break;

                                myZone = roonExtSrv.findZone(roonExtSrv.zones, outputArray[i]);
                                if (myZone != null && myZone.now_playing != null)
                                {
                                    roonExtSrv.switchToOutput(outputArray[i]);
                                    break;
                                }
                            }
                            // Leaves the outer loop too, since i was moved by the inner walk and
                            // must not continue the search.
                            break;
                        }
                    }
                }
            }
        }
        else if (myAction.equals("ACTION_STOP"))
        {
            if (RoonExtService.instance != null)
            {
                // hasPlayed is cleared first, whatever the zone state.
                RoonExtService.instance.hasPlayed = false;

                RoonObj.Zone myZone = RoonExtService.instance.zone;
                if (myZone != null)
                {
                    // Playing or loading zones are paused; any other state only rebuilds the
                    // notification.
                    boolean isPlaying = myZone.state.equals("playing") ||
                            myZone.state.equals("loading");
                    if (isPlaying)
                        RoonExtService.instance.pause();
                    else
                        RoonExtService.instance.buildNotification();
                }
            }
        }
    }
}
