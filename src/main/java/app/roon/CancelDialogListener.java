/*
 * Dialog button listener that cancels the dialog it belongs to; it keeps no state, so one shared
 * INSTANCE is enough.
 */
package app.roon;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
