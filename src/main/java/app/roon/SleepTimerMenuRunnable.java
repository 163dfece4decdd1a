/*
 * Opens the sleep timer popup menu at the top right of the output menu button. Its listener is
 * seeded with the standby and fadeout choices saved in the AppData preferences, both false when
 * unset. If the service reports an apiVersion below 65536, an update message is shown instead.
 * When no service instance exists, nothing happens.
 */
package app.roon;

import android.content.Context;
import android.view.Gravity;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;

import java.util.Objects;

public final class SleepTimerMenuRunnable implements Runnable {
    public final MainActivity.MainMenuListener parent;

    public SleepTimerMenuRunnable(MainActivity.MainMenuListener parent) {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        MainActivity activity = parent.activity;
        Objects.requireNonNull(activity);
        RoonExtService service = RoonExtService.instance;
        // The else belongs to the inner if, so a null service skips both the message and the menu.
        if (service != null)
            if (service.apiVersion < 65536)
                UiHelpers.showMessage(activity, activity.getString(R.string.roonext_update_available_title), activity.getString(R.string.please_update_extension));
            else {
                boolean standby = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("sleep_timer_standby", false);
                boolean fadeout = activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getBoolean("sleep_timer_fadeout", false);
                PopupMenu popup = new PopupMenu(activity, R.layout.menu_sleep_timer, new SleepTimerMenuListener(activity, standby, fadeout), activity.tintColor, activity.backgroundTint, null, null, null);
                popup.showAtAnchor(activity.outputMenuButton, Gravity.RIGHT | Gravity.TOP, 0);
            }
    }
}
