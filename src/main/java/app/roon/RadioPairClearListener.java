/*
 * Click listener that unchecks both radio buttons of a pair, whichever view was clicked.
 */
package app.roon;

import android.view.View;
import android.widget.RadioButton;

public final class RadioPairClearListener implements View.OnClickListener {
    public final RadioButton secondRadio;
    public final RadioButton firstRadio;

    public RadioPairClearListener(RadioButton firstRadio, RadioButton secondRadio) {
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
    }

    @Override
    public final void onClick(View it) {
        RadioButton firstRadio = this.firstRadio;
        RadioButton secondRadio = this.secondRadio;

        // Both are cleared rather than toggled, so repeated clicks leave the pair unchecked.
        firstRadio.setChecked(false);
        secondRadio.setChecked(false);
    }
}
