/*
 * Dialog button handler that only cancels the dialog it was clicked in.
 */
package app.roon;

import android.content.DialogInterface;

public final class DialogCancelListener
        implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
