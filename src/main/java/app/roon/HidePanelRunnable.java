/*
 * Hides the fragment's volume slider frame and nulls its handler and hide-task fields, so that no
 * hide stays recorded as pending.
 */
package app.roon;

import android.view.View;

public final class HidePanelRunnable implements Runnable {
    public final NowPlayingFragment fragment;

    public HidePanelRunnable(NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.volSliderFrame.setVisibility(View.INVISIBLE);
        this.fragment.volSliderHandler = null;
        this.fragment.volSliderHideTask = null;
    }
}
