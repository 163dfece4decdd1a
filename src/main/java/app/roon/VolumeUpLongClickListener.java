/*
 * Long-press listener that calls the given NowPlayingFragment's OnBtnVolUpLong on every long
 * press, whichever view was pressed.
 */
package app.roon;

import android.view.View;

public final class VolumeUpLongClickListener implements View.OnLongClickListener {
    public final NowPlayingFragment fragment;

    public VolumeUpLongClickListener(NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, so a normal click can still follow.
        this.fragment.OnBtnVolUpLong();
        return false;
    }
}
