/*
 * Confirm-button click handler for an AlertDialog. It passes the text field's contents to
 * applyCustomTime on the validator, cast to CustomSleepTimer. The dialog is cancelled only when
 * that returns true, or without any check when the field or validator is null.
 */
package app.roon;

import android.view.View;
import android.widget.EditText;

public final class DialogConfirmClickListener
        implements View.OnClickListener {
    public final EditText textField;
    public final androidx.appcompat.app.AlertDialog dialog;
    public final TextInputCallback validator;

    public DialogConfirmClickListener(EditText text, TextInputCallback validator, androidx.appcompat.app.AlertDialog dialog) {
        this.textField = text;
        this.validator = validator;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        boolean close = true;
        EditText editText = this.textField;
        if (editText != null && this.validator != null) {
            String value = editText.getText().toString();
            close = ((CustomSleepTimer)validator).applyCustomTime(value);
        }
        if (close)
            this.dialog.cancel();
    }
}
