/*
 * Clears the crash marker when a dialog button is pressed: any click removes the app_crash key
 * from the activity's private AppData preferences and applies the change asynchronously.
 */
package app.roon;

import android.content.Context;
import android.content.DialogInterface;

import com.torlalor.itroxs.MainActivity;

public final class CrashDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().remove("app_crash").apply();
    }

    public CrashDialogListener(MainActivity activity) {
        this.activity = activity;
    }
}
