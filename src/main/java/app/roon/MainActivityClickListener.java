/*
 * View click listener that opens the library menu on the activity it was built with, whichever
 * view was clicked.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.showLibraryMenu();
    }
}
