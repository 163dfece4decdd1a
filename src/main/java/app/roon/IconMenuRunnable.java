/*
 * Opens the icon popup menu from layout menu_icons with the activity's tint colours and a
 * ZoneIconMenuListener. The menu is anchored at the top right of the output menu button.
 */
package app.roon;

import android.view.Gravity;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

public final class IconMenuRunnable implements Runnable {
    public final MainActivity.MainMenuListener parent;

    public IconMenuRunnable(MainActivity.MainMenuListener parent) {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        MainActivity activity = parent.activity;
        PopupMenu popup = new PopupMenu(activity, R.layout.menu_icons, new ZoneIconMenuListener(activity), activity.tintColor, activity.backgroundTint, null, null, null);
        popup.showAtAnchor(activity.outputMenuButton, Gravity.RIGHT | Gravity.TOP, 0);
    }
}
