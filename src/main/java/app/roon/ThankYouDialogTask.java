package app.roon;

import android.app.Activity;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

/**
 * Shows the app name and the thank-you message on the given activity through UiHelpers.showMessage.
 */
public final class ThankYouDialogTask implements Runnable
{
    public final MainActivity activity;

    public ThankYouDialogTask(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        Activity activity = this.activity;
        UiHelpers.showMessage(activity, activity.getString(R.string.app_name), activity.getString(R.string.thank_you));
    }
}
