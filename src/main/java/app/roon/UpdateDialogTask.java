/*
 * A runnable that holds only the activity and looks up its title and message from resources when
 * it runs, not when it is created.
 */
package app.roon;

import android.app.Activity;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

/**
 * Shows the update-available title and message on the given activity through UiHelpers.showMessage.
 */
public final class UpdateDialogTask implements Runnable
{
    public final MainActivity activity;

    public UpdateDialogTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        Activity activity = this.activity;
        UiHelpers.showMessage(activity, activity.getString(R.string.roonext_update_available_title),
                                         activity.getString(R.string.roonext_update_available));
    }
}
