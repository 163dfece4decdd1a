/*
 * Long-press listener that calls the given fragment's OnBtnVolDownLong; it returns false, so the
 * press is not consumed.
 */
package app.roon;

import android.view.View;

public final class VolumeDownLongClickListener implements View.OnLongClickListener {
    public final NowPlayingFragment fragment;

    public VolumeDownLongClickListener(NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View view) {
        this.fragment.OnBtnVolDownLong();
        return false;
    }
}
