/*
 * Handles the sleep timer popup menu. The standby and fadeout rows act as checkboxes whose state
 * lives in this listener. The duration rows start a timer through the activity with 15, 30, 45, 60
 * or 120 and the current checkbox states, and the cancel row sets the timer to 0. The custom row
 * opens a dialog after a short delay. isItemEnabled enables the cancel row only while a timer
 * runs, and it also redraws both checkbox icons from the stored flags whenever those rows are
 * queried.
 */
package app.roon;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;

public class SleepTimerMenuListener implements PopupMenu.MenuCallback
{
    public final MainActivity activity;
    /**
     * These values are given at construction and never change; toggling updates only the two
     * checked flags below.
     */
    public final boolean initialStandby;
    public final boolean initialFadeout;
    public boolean standbyChecked;
    public boolean fadeoutChecked;

    public SleepTimerMenuListener(MainActivity activity, boolean standby, boolean fadeout) {
        this.activity = activity;
        this.initialStandby = standby;
        this.initialFadeout = fadeout;
        this.standbyChecked = standby;
        this.fadeoutChecked = fadeout;
    }

    @Override
    public boolean onMenuItemClick(int id, View view) {
        if (id == R.id.menu_item_sleep_timer_cancel)
            activity.setSleepTimer(0, false, false);
        else if (id == R.id.menu_item_sleep_timer_standby) {
            // Checkbox rows flip their flag and swap the icon in place. They return false, while
            // every other branch returns true.
            standbyChecked = !standbyChecked;
            ((ImageView)view.findViewById(R.id.iv_checkbox_standby)).setImageResource(standbyChecked ? R.drawable.baseline_check_box_white_24 : R.drawable.baseline_check_box_outline_blank_white_24);
            return false;
        }
        else if (id == R.id.menu_item_sleep_timer_fadeout) {
            fadeoutChecked = !fadeoutChecked;
            ((ImageView)view.findViewById(R.id.iv_checkbox_fadeout)).setImageResource(fadeoutChecked ? R.drawable.baseline_check_box_white_24 : R.drawable.baseline_check_box_outline_blank_white_24);
            return false;
        }
        else if (id == R.id.menu_item_sleep_timer_15) {
            activity.setSleepTimer(15, standbyChecked, fadeoutChecked);
        }
        else if (id == R.id.menu_item_sleep_timer_30) {
            activity.setSleepTimer(30, standbyChecked, fadeoutChecked);
        }
        else if (id == R.id.menu_item_sleep_timer_45) {
            activity.setSleepTimer(45, standbyChecked, fadeoutChecked);
        }
        else if (id == R.id.menu_item_sleep_timer_60) {
            activity.setSleepTimer(60, standbyChecked, fadeoutChecked);
        }
        else if (id == R.id.menu_item_sleep_timer_120) {
            activity.setSleepTimer(120, standbyChecked, fadeoutChecked);
        }
        else if (id == R.id.menu_item_sleep_timer_custom) {
            // The custom dialog is posted 100 ms later instead of being opened inside this
            // handler; SleepTimerDialogTask receives this listener.
            Handler handler = new Handler();
            handler.postDelayed(new SleepTimerDialogTask(this), 100);
        }

        // Reached by cancel, the duration rows, the custom row and any unknown id.
        return true;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        // Cancel is enabled only while the service exists and reports time remaining above zero.
        if (id == R.id.menu_item_sleep_timer_cancel) {
            RoonExtService service = RoonExtService.instance;
            return (service != null && service.getSleepTimerRemaining() > 0);
        }
        if (id == R.id.menu_item_sleep_timer_standby)
            ((ImageView)view.findViewById(R.id.iv_checkbox_standby)).setImageResource(standbyChecked ? R.drawable.baseline_check_box_white_24 : R.drawable.baseline_check_box_outline_blank_white_24);
        if (id == R.id.menu_item_sleep_timer_fadeout)
            ((ImageView)view.findViewById(R.id.iv_checkbox_fadeout)).setImageResource(fadeoutChecked ? R.drawable.baseline_check_box_white_24 : R.drawable.baseline_check_box_outline_blank_white_24);
        return true;
    }
}
