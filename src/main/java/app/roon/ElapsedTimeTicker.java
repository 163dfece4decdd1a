/*
 * Once-a-second tick that moves the now-playing position forward by the time since the fragment's
 * last update, then reposts the fragment's positionRunnable.
 */
package app.roon;

import java.util.Objects;

public final class ElapsedTimeTicker implements Runnable {
    public final NowPlayingFragment fragment;

    public ElapsedTimeTicker(NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        NowPlayingFragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        // Adding 100 ms before dividing rounds up ticks that land just short of a second: 2950 ms
        // becomes 3 seconds.
        long elapsedSeconds = (System.currentTimeMillis() - fragment.lastTickTime + 100) / 1000;
        fragment.setPosition(fragment.lastPosition + elapsedSeconds,
                fragment.lastLength);
        fragment.positionHandler.postDelayed(this.fragment.positionRunnable, 1000);
    }
}
