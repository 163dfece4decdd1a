/*
 * Handles the text entered for a custom sleep timer: a positive whole number is saved as the last
 * custom time and passed with the standby and fadeout flags to the activity's setSleepTimer.
 */
package app.roon;

import android.content.Context;

import com.torlalor.itroxs.MainActivity;

public final class CustomSleepTimer implements TextInputCallback
{
    public final MainActivity activity;
    public final boolean standby;
    public final boolean fadeout;

    public CustomSleepTimer(MainActivity activity, boolean standby, boolean fadeout)
    {
        this.activity = activity;
        this.standby = standby;
        this.fadeout = fadeout;
    }

    public final boolean applyCustomTime(String text)
    {
        boolean accepted = false;
        if (text != null && !text.isEmpty())
        {
            int time = 0;
            try
            {
                time = Integer.parseInt(text);
            }
            catch (NumberFormatException e)
            {
                // not a number: rejected by the check below
            }
            // Zero, negative numbers and text that does not parse, such as "abc" or "1.5", leave
            // time at or below 0, so nothing is saved and false is returned.
            if (time > 0)
            {
                // The entered text is stored as typed, so "007" stays "007" while the timer gets
                // 7.
                activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit()
                        .putString("sleep_timer_custom_time", text).apply();
                activity.setSleepTimer(time, standby, fadeout);
                accepted = true;
            }
        }
        return accepted;
    }
}
