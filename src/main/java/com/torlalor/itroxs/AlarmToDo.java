/*
 * Schedules and cancels one-shot wake-up alarms that broadcast back to this receiver, one pending
 * alarm per action, and records each scheduled trigger time in the AppData preferences. When an
 * alarm fires, the connection-check actions ask the running RoonExtService to check its
 * connection; other actions are only logged.
 */
package com.torlalor.itroxs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import app.roon.AppLog;

public class AlarmToDo extends BroadcastReceiver
{
    public static void scheduleAlarm(Context context, long delayMs, String action, String extra, boolean exact)
    {
        long timeMs = System.currentTimeMillis();
        AlarmManager myAlarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (myAlarm != null)
        {
            AppLog.log("AlarmToDo", "set: delay = " + delayMs + ", action = " + action + ", extra = " + extra + ", exact = " + exact);
            Intent intent2 = new Intent(context, AlarmToDo.class);
            intent2.setAction(action);
            intent2.putExtra("extra", extra);

            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            // Uses request code 0 with FLAG_CANCEL_CURRENT. Pending intents match by action and
            // target, not by extras, so scheduling the same action again replaces the earlier
            // alarm while other actions keep theirs.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, flags);

            // The trigger is wall-clock time, so a delay of 60000 ms scheduled at time T fires at
            // T + 60000.
            long nextAlarmMs = timeMs + delayMs;
            if (exact)
                myAlarm.setExact(AlarmManager.RTC_WAKEUP, nextAlarmMs, pendingIntent);
            else
                myAlarm.set(AlarmManager.RTC_WAKEUP, nextAlarmMs, pendingIntent);

            // remember time of next Alarm
            SharedPreferences myPrefs = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
            // Stored as alarm_ plus the action, for example alarm_ACTION_CHECK_CONNECTION.
            String key = "alarm_" + action;
            SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
            myPrefsEditor.putLong(key, nextAlarmMs).apply();
        }
    }

    public static void cancelAlarm(Context context, String action)
    {
        AlarmManager myAlarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (myAlarm != null)
        {
            AppLog.log("AlarmToDo", "cancel: action = " + action);
            Intent intent1 = new Intent(context, AlarmToDo.class);
            intent1.setAction(action);
            int flags = PendingIntent.FLAG_NO_CREATE;
            // FLAG_NO_CREATE returns null instead of making a new intent when no alarm with this
            // action is pending, so cancelling an unscheduled action only logs; the stored trigger
            // time is not removed.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent1, flags);
            if (pendingIntent != null)
            {
                AppLog.log("AlarmToDo", "cancelling...");
                pendingIntent.cancel();
                myAlarm.cancel(pendingIntent);
            }
            else
            {
                AppLog.log("AlarmToDo", "cancel: pendingIntent not found...");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null) return;

        AppLog.log("AlarmToDo", "onReceive: tid = " + Process.myTid());
        String action = intent.getAction();
        if (action == null) return;

        String extra = intent.getStringExtra("extra");
        AppLog.log("AlarmToDo", "onReceive: action = " + action + ", extra = " + extra);

        // just check the connection
        if ((action.equals("ACTION_CHECK_CONNECTION") ||
             action.equals("ACTION_CHECK_CONNECTION_EOF")) &&
             RoonExtService.instance != null)
        {
            // Both check actions map to one service action, and no service is started when none is
            // running.
            Intent myIntent = new Intent(context, RoonExtService.class);
            myIntent.setAction("ACTION_CHECK_CONNECTION");
            context.startService(myIntent);
        }
    }
}
