/*
 * Click listener that clears both radio buttons it holds, ignoring the clicked view.
 */
package app.roon;

import android.view.View;
import android.widget.RadioButton;

public final class RadioPairDeselectListener implements View.OnClickListener {
    public final RadioButton secondRadio;
    public final RadioButton firstRadio;

    public RadioPairDeselectListener(RadioButton firstRadio, RadioButton secondRadio) {
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
    }

    @Override
    public final void onClick(View it) {
        RadioButton firstRadio = this.firstRadio;
        RadioButton secondRadio = this.secondRadio;

        // Setting false on an already unchecked button changes nothing, so every click has the
        // same outcome.
        firstRadio.setChecked(false);
        secondRadio.setChecked(false);
    }
}
