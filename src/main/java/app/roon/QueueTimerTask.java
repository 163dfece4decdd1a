/*
 * Per-second tick that redraws the fragment's time labels from the seconds passed since
 * playStartMillis, then reposts the fragment's tick. Adding 100 ms before the integer division
 * rounds readings just under a second up, e.g. 2950 ms counts as 3 s.
 */
package app.roon;

public final class QueueTimerTask implements Runnable {

	public final QueueFragment fragment;

	public QueueTimerTask(QueueFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		QueueFragment f = fragment;

		long elapsed = (System.currentTimeMillis() - f.playStartMillis +
			100L
		) / 1000L;

		f.setTimeText(
			f.elapsedBase + elapsed,
			f.durationSeconds,
			f.remainingSeconds - elapsed
		);

		// Reposts f.tick rather than this instance, so the loop continues only while the
		// fragment's handler and tick are set.
		f.handler.postDelayed(f.tick, 1000L);
	}
}
