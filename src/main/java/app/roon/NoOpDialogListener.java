/*
 * Dialog button listener whose click does nothing; it keeps no state, so one shared INSTANCE is
 * provided.
 */
package app.roon;

import android.content.DialogInterface;

public final class NoOpDialogListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogListener INSTANCE = new NoOpDialogListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
