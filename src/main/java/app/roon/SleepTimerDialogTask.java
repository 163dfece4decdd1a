/*
 * Builds and shows a dialog where the user types a custom sleep-timer length in minutes, prefilled
 * from "sleep_timer_custom_time" in the "AppData" preferences. On each run it reads the activity
 * and the standby and fadeout flags from the stored menu listener, wraps them in a
 * CustomSleepTimer, and passes that timer with the text field to the OK handlers. After show(),
 * the OK button gets a second listener.
 */
package app.roon;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;

public final class SleepTimerDialogTask implements Runnable {
    /**
     * Supplies the activity and the standby and fadeout flags, read anew on every run.
     */
    public final SleepTimerMenuListener options;

    @Override
    public final void run() {
        SleepTimerMenuListener listener = options;
        MainActivity activity = listener.activity;
        boolean standby = listener.standbyChecked;
        boolean fadeout = listener.fadeoutChecked;
        final EditText editSomething;
        AlertDialog dialog;
        String savedTime=activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).getString("sleep_timer_custom_time", "");
        String title = activity.getString(R.string.menu_sleep_timer);
        String summary = activity.getString(R.string.set_custom_sleep_timer);
        String msg = activity.getString(R.string.minutes);
        // The flags are copied here, so changing them while the dialog is open does not affect
        // this timer.
        CustomSleepTimer customTimer = new CustomSleepTimer(activity, standby, fadeout);
        AlertDialog.Builder builder=null;
        // When the title string is null, nothing is built or shown.
        if (title != null) {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            LayoutInflater inflater = activity.getLayoutInflater();
            View layout = inflater.inflate(R.layout.enter_something_dlg, null);
            builder.setView(layout);
            if (summary != null && !summary.isEmpty()) {
                TextView tv = (TextView) layout.findViewById(R.id.tv_help_something);
                if (tv != null) tv.setText(summary);
            }
            editSomething = (EditText) layout.findViewById(R.id.edit_something);
            if (editSomething != null) {
                if (savedTime != null && !savedTime.isEmpty()) {
                    editSomething.setText(savedTime);
                    // Puts the cursor after the prefilled text, e.g. "45" gives selection (2, 2),
                    // so typing appends.
                    editSomething.setSelection(savedTime.length(), savedTime.length());
                }
                if (msg != null) {
                    editSomething.setHint(msg);
                } else {
                    editSomething.setHint("");
                }
                // Asks for a numeric keyboard so only digits are entered.
                editSomething.setInputType(InputType.TYPE_CLASS_NUMBER);
                editSomething.requestFocus();
            }
            String okButtonText = activity.getString(R.string.ok);
            DialogInterface.OnClickListener okClick = new DialogTextConfirmListener(editSomething, customTimer);
            builder.setPositiveButton(okButtonText, okClick);
            String cancelButtonText=activity.getString(R.string.cancel);
            DialogInterface.OnClickListener cancelClick = new DialogCancelListener();
            builder.setNegativeButton(cancelButtonText, cancelClick);
            dialog=builder.create();
            // Together with requestFocus above, this keeps the soft keyboard up as soon as the
            // dialog appears.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.show();
            // Take over the OK button's click handling once the dialog is shown
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // This listener replaces the builder's OK handler on the button and also receives the
            // dialog itself.
            okButton.setOnClickListener(new DialogConfirmClickListener(editSomething, customTimer, dialog));
        }
    }

    public SleepTimerDialogTask(SleepTimerMenuListener options) {
        this.options=options;
    }
}
