/*
 * Shows the sleep timer's remaining time in the menu label as hh:mm:ss and reschedules itself
 * through the parent's handler every second while time remains. If the service is absent, the
 * label is null or no time is left, the label goes back to the plain menu text. The parent's
 * runnable and handler are then nulled, which ends the countdown.
 */
package app.roon;

import android.widget.TextView;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;

import java.util.Locale;
import java.util.Objects;

public final class SleepTimerCountdownRunnable implements Runnable {
    public final MainActivity.MainMenuListener parent;

    public SleepTimerCountdownRunnable(MainActivity.MainMenuListener parent) {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        MainActivity.MainMenuListener parent = this.parent;
        Objects.requireNonNull(parent);
        RoonExtService service = RoonExtService.instance;
        if (service != null && parent.sleepTimerText != null) {
            long remaining = service.getSleepTimerRemaining();
            if (remaining > 0) {
                // Milliseconds become seconds, which are then split: 3725000 ms gives 3725 s,
                // shown as 01:02:05.
                remaining /= 1000;
                long seconds = remaining % 60;
                remaining /= 60;
                long minutes = remaining % 60;
                remaining /= 60;
                long hours = remaining;
                String text = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
                parent.sleepTimerText.setText(text);
                parent.sleepTimerHandler.postDelayed(parent.sleepTimerRunnable, 1000);
                return;
            }
        }

        TextView text = parent.sleepTimerText;
        if (text != null)
            text.setText(R.string.menu_sleep_timer);
        parent.sleepTimerRunnable = null;
        parent.sleepTimerHandler = null;
    }
}
