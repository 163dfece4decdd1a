/*
 * Dialog button handler that reads three radio buttons and reports which one is checked, as 1, 2
 * or 3, to the callback cast to MainActivityCallback.
 */
package app.roon;

import android.content.DialogInterface;
import android.widget.RadioButton;

public final class RadioChoiceListener
        implements DialogInterface.OnClickListener {
    public final RadioButton firstRadio;
    public final ChoiceCallback callback;
    public final RadioButton secondRadio;
    public final RadioButton thirdRadio;

    public RadioChoiceListener(RadioButton first, ChoiceCallback callback, RadioButton second, RadioButton third) {
        this.firstRadio = first;
        this.callback = callback;
        this.secondRadio = second;
        this.thirdRadio = third;
    }

    @Override
    public void onClick(DialogInterface dialog, int x)
    {
        // The buttons are tested first to third, so the first checked one wins; 0 is sent when
        // none is checked.
        int selected = 0;
        if (this.firstRadio.isChecked())
            selected = 1;
        else if (this.secondRadio.isChecked())
            selected = 2;
        else if (this.thirdRadio.isChecked())
            selected = 3;

        ((MainActivityCallback) this.callback).selectOutput(selected);
    }
}
