/*
 * Plays a swipe hint on the main activity's pager: it records swipe_shown in the "AppData"
 * preferences, fake-drags the pager by three fifths of its width in the negative direction, and
 * schedules a ViewPagerScroller with the same distance 1200 ms later.
 */
package app.roon;

import android.content.Context;

import com.torlalor.itroxs.MainActivity;

public final class SwipeHintRunnable implements Runnable {

	public final MainActivity activity;

	public SwipeHintRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override public final void run() {

		if(activity.pager != null) {

			float dx = activity.pager.getWidth() * 3 / 5f;

			// A pager that has not been laid out has width 0, so nothing is recorded or dragged;
			// e.g. a width of 1000 px gives dx 600.
			if(dx > 0) {
				// remember that the swipe hint was shown
				activity.getSharedPreferences("AppData", Context.MODE_PRIVATE)
					.edit()
					.putBoolean("swipe_shown", true)
					.apply();

				activity.pager.beginFakeDrag();
				activity.pager.fakeDragBy(-dx);

				activity.pager.endFakeDrag();
				activity.pager.postDelayed(new ViewPagerScroller(activity, dx), 1200L);
			}
		}
	}
}
