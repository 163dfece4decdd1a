/*
 * Repeats volume steps while a button is held. Each run checks that the fragment is still
 * adjusting, then sends -1 for down, which wins when both buttons are pressed, or +1 for up. It
 * then shows the slider and schedules a fresh repeater 100 ms later. When neither button is
 * pressed, it clears volumeAdjusting and stops.
 */
package app.roon;

import android.os.Handler;

import com.torlalor.itroxs.RoonExtService;

public final class VolumeRepeater implements Runnable {
    public final NowPlayingFragment fragment;

    public VolumeRepeater(NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        NowPlayingFragment fragment = this.fragment;
        if (fragment.volumeAdjusting) {
            fragment.getActivity();
            boolean volDown = this.fragment.volDownButton.isPressed();
            boolean volUp = this.fragment.volUpButton.isPressed();
            AppLog.log("NowPlayingFragment", "vol up = " + volUp + ", vol down = " + volDown);
            if (volUp || volDown) {
                RoonExtService service = RoonExtService.instance;
                if (service != null) {
                    if (volDown) {
                        service.adjustVolume(-1);
                    } else {
                        service.adjustVolume(1);
                    }
                }
                // This is posted even without a service, so the chain ends only once no button is
                // pressed or volumeAdjusting is false.
                new Handler().postDelayed(new VolumeRepeater(this.fragment), 100);
                this.fragment.showVolumeSlider();
            } else {
                this.fragment.volumeAdjusting = false;
                AppLog.log("NowPlayingFragment", "stopping volume adjustment...");
            }
        }
    }
}
