/*
 * Sends every click on the view it is attached to to the held activity's showLibraryMenu, ignoring
 * which view was clicked.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;

public final class ActivityClickListener implements View.OnClickListener
{
    public final MainActivity activity;

    @Override
    public void onClick(View v)
    {
        activity.showLibraryMenu();
    }

    public ActivityClickListener(MainActivity activity)
    {
        this.activity = activity;
    }
}
