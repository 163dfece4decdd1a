package app.roon;

import androidx.viewpager2.widget.ViewPager2;

import com.torlalor.itroxs.MainActivity;

public final class ViewPagerScroller implements Runnable {
    public final MainActivity activity;
    public final float offset;

    public ViewPagerScroller(MainActivity activity, float offset) {
        this.activity = activity;
        this.offset = offset;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        float offset = this.offset;
        ViewPager2 pager = activity.pager;
        // Begins a fake drag, drags by the offset, then ends it, in that order. Does nothing while the pager is null.
        if (pager != null) {
            pager.beginFakeDrag();
            activity.pager.fakeDragBy(offset);
            activity.pager.endFakeDrag();
        }
    }
}
