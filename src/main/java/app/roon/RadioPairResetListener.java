/*
 * Click listener that resets a pair of radio buttons by unchecking both, whatever view triggered
 * it.
 */
package app.roon;

import android.view.View;
import android.widget.RadioButton;

public final class RadioPairResetListener implements View.OnClickListener {
    public final RadioButton secondRadio;
    public final RadioButton firstRadio;

    public RadioPairResetListener(RadioButton firstRadio, RadioButton secondRadio) {
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
    }

    @Override
    public final void onClick(View it) {
        RadioButton firstRadio = this.firstRadio;
        RadioButton secondRadio = this.secondRadio;

        // The order does not matter; both end unchecked regardless of their prior state.
        firstRadio.setChecked(false);
        secondRadio.setChecked(false);
    }
}
