/*
 * Click handler that forwards every click to the activity's OnBtnOutput, passing null instead of
 * the clicked view.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;

public final class OutputButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public OutputButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        this.activity.OnBtnOutput(null);
    }
}
