/*
 * When any dialog button is pressed, stores the given exception timestamp as the one already shown
 * in the AppData preferences.
 */
package app.roon;

import android.content.Context;
import android.content.DialogInterface;

import com.torlalor.itroxs.MainActivity;

public final class ExceptionAckListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    /**
     * Written unchanged under exception_timestamp_shown.
     */
    public final long timestamp;

    @Override
    public void onClick(DialogInterface dialog, int whichButton)
    {
        activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putLong("exception_timestamp_shown", timestamp)
                .apply();
    }

    public ExceptionAckListener(MainActivity activity, long timestamp)
    {
        this.activity = activity;
        this.timestamp = timestamp;
    }
}
