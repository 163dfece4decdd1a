/*
 * Receives the radio dialog's choice and passes its index to the activity's startPurchase, with
 * true as the second argument.
 */
package app.roon;

import com.torlalor.itroxs.MainActivity;

public final class MainActivityCallback implements ChoiceCallback {
    public final MainActivity activity;

    public MainActivityCallback (MainActivity activity) {
        this.activity = activity;
    }

    public final void selectOutput(int idx) {
        this.activity.startPurchase(idx, true);
    }
}
