/*
 * DialogInterface button handler that hands the field's text to applyCustomTime on the validator,
 * cast to CustomSleepTimer. The dialog is cancelled when that returns true, or with no check at
 * all when the field or validator is null.
 */
package app.roon;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogTextConfirmListener
        implements DialogInterface.OnClickListener {
    public final EditText textField;
    public final TextInputCallback validator;

    public DialogTextConfirmListener(EditText text, TextInputCallback validator) {
        this.textField = text;
        this.validator = validator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean close = true;
        EditText text = this.textField;
        if (text != null && this.validator != null) {
            String value = text.getText().toString();
            close = ((CustomSleepTimer)validator).applyCustomTime(value);
        }
        if (close)
            dialog.cancel();
    }
}
