/*
 * Drives the now-playing controls under Robolectric against a local ExtensionServer. Each test
 * calls play with its own port, waits with until for the screen and zone to settle, then works a
 * control and checks both the view and the service's state. The helpers reach the same commands
 * three ways: screen buttons, notification actions sent as PendingIntents, and the MediaSession
 * callback stub that receives media and volume keys. touch and slide send real MotionEvents, so
 * long-press repeats and seek-bar position mapping run as they would on a device. Each helper ends
 * with host.step(0), so work posted by the event has run before the next assertion.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.roon.NowPlayingFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Transport, repeat/shuffle/radio and volume, run against the extension stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Jobs.class)
public class ControlsTest extends Playing
{
    String title()
    {
        return text(screen().line1Text);
    }

    /**
     * Reads the drawable resource Robolectric recorded for the view's current image, so play/pause
     * and repeat states are checked by resource id rather than by pixels.
     */
    static int icon(ImageView v)
    {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** Taps the notification's action with that title. */
    void notificationAction(String title) throws Exception
    {
        // Actions are matched by their title text, so a renamed or missing action ends in the
        // AssertionError below instead of silently sending nothing.
        for (Notification.Action action : notification().actions)
            if (action.title.equals(title)) {
                host.send(action.actionIntent);
                return;
            }
        throw new AssertionError("no action " + title);
    }

    /** The system's side of the media session: what it hands over for media and volume keys. */
    Object session() throws Exception
    {
        // The field is not public, so it is read by reflection; it holds the object that media and
        // volume key events are delivered to, so calling it runs the session's callbacks as a real
        // key would.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        return stub.get(RoonExtService.instance.mediaSession);
    }

    void mediaKey(int keyCode) throws Exception
    {
        Object session = session();
        // One key press is a down event followed by an up event, each wrapped in an
        // ACTION_MEDIA_BUTTON intent; the other arguments are "android", zeros and no
        // ResultReceiver.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            session.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                    .invoke(session, "android", 0, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, null);
        // Runs what the callbacks posted, so the command is under way before the caller starts
        // waiting.
        host.step(0);
    }

    void volumeKey(int direction) throws Exception
    {
        Object session = session();
        // Sends the adjustment and then 0, a press and a release of the volume key; volumeKey(1)
        // below raises 60 to 61.
        for (int d : new int[] {direction, 0})
            session.getClass().getMethod("onAdjustVolume", String.class, int.class, int.class, int.class).invoke(session, "android", 0, 0, d);
        host.step(0);
    }

    /** A finger on the view for ms, then lifted. */
    void touch(View v, float x, long ms)
    {
        // Both events share t as their down time, so the view treats them as one gesture. The up
        // event's time is read after host.run(ms), so the hold lasts ms of simulated time, which
        // is what lets a long press and its repeats fire.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        host.run(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
        host.step(0);
    }

    void slide(float fraction)
    {
        SeekBar bar = screen().volSlider;
        // Maps fraction onto the track between the two paddings. For example, 0.6 lands 60% of the
        // way across the usable width, and the test then expects the volume to read 60.
        touch(bar, bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()), 50);
    }

    String volume()
    {
        return text(screen().volumeText);
    }

    @Test
    public void transportFromScreenNotificationAndMediaKeys() throws Exception
    {
        // Each test starts its server on a different port.
        play(18052, DATA, "output-living");
        until(() -> screen() != null && title().equals("Harbour Lights") && a.playing);
        NowPlayingFragment f = screen();
        f.skipNextButton.performClick();
        until(() -> title().equals("Salt and Rope"));
        f.skipPrevButton.performClick();
        until(() -> title().equals("Harbour Lights"));
        f.playPauseButton.performClick();
        // A pause is confirmed three ways: a.playing, the button's icon changing to play, and the
        // zone state held by the service.
        until(() -> !a.playing && icon(f.playPauseButton) == R.drawable.ic_play_arrow_white_48dp);
        assertEquals("paused", RoonExtService.instance.zone.state);

        // The same commands sent through the notification's actions, which are found by their
        // titles.
        notificationAction("Play");
        until(() -> a.playing && icon(f.playPauseButton) == R.drawable.ic_pause_white_48dp);
        notificationAction("Next");
        until(() -> title().equals("Salt and Rope"));
        notificationAction("Prev");
        until(() -> title().equals("Harbour Lights"));

        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> !a.playing);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        until(() -> a.playing);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        until(() -> title().equals("Salt and Rope"));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        until(() -> title().equals("Harbour Lights"));
        // PLAY_PAUSE goes from playing to paused, then HEADSETHOOK resumes playback, so both keys
        // toggle.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until(() -> !a.playing);
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        until(() -> a.playing);
    }

    @Test
    public void repeatShuffleAndRadioChangeSettings() throws Exception
    {
        play(18053, DATA, "output-living");
        until(() -> screen() != null && title().equals("Harbour Lights"));
        NowPlayingFragment f = screen();
        // Alpha 0.3 marks a setting that is off, and a click raises it above 0.5. Repeat cycles
        // from off to loop (repeat icon), then to one (repeat-one icon), then back to disabled.
        assertEquals(0.3f, f.repeatButton.getAlpha(), 0.01f);
        f.repeatButton.performClick();
        until(() -> f.repeatButton.getAlpha() > 0.5f && icon(f.repeatButton) == R.drawable.ic_repeat_white_24dp);
        assertEquals("loop", RoonExtService.instance.zone.settings.loop);
        f.repeatButton.performClick();
        until(() -> icon(f.repeatButton) == R.drawable.ic_repeat_one_white_24dp);
        f.repeatButton.performClick();
        until(() -> f.repeatButton.getAlpha() < 0.5f && icon(f.repeatButton) == R.drawable.ic_repeat_white_24dp);
        assertEquals("disabled", RoonExtService.instance.zone.settings.loop);

        f.shuffleButton.performClick();
        until(() -> f.shuffleOn && f.shuffleButton.getAlpha() > 0.5f);
        // radioOn is already true before the radio button is touched, so one click turns it off,
        // and the zone's auto_radio follows.
        assertTrue(f.radioOn);
        f.radioButton.performClick();
        until(() -> !f.radioOn && f.radioButton.getAlpha() < 0.5f);
        assertFalse(RoonExtService.instance.zone.settings.auto_radio);
    }

    @Test
    public void volumeButtonsSliderAndKeys() throws Exception
    {
        play(18054, DATA, "output-living");
        until(() -> screen() != null && volume().equals("35"));
        NowPlayingFragment f = screen();
        // Button clicks update the shown value at once, without waiting for the server: 35 goes to
        // 36 and back, and the first change opens the slider frame.
        f.volUpButton.performClick();
        assertEquals("36", volume());
        assertEquals(View.VISIBLE, f.volSliderFrame.getVisibility());
        f.volDownButton.performClick();
        assertEquals("35", volume());
        // held for 1.2 s: a step when the long press starts, more every 100 ms after 300 ms;
        // lifting the finger stops them
        touch(f.volUpButton, 5, 1200);
        // Accepting 40 to 42 leaves room for where the repeat ticks fall relative to the lift. The
        // run(300) that follows proves no more steps come once the finger is up.
        int held = Integer.parseInt(volume());
        assertTrue("" + held, held >= 40 && held <= 42);
        host.run(300);
        assertEquals("" + held, volume());
        slide(0.6f);
        assertEquals("60", volume());
        volumeKey(1);
        assertEquals("61", volume());
        // The value the provider reports to the system must match the 61 on screen.
        assertEquals(61, RoonExtService.instance.volumeProvider.getCurrentVolume());
        // the server's value shows once the local change has settled
        until(() -> !RoonExtService.instance.volumeOverridden);
        assertEquals("61", volume());

        // Choosing Patio switches to a fixed volume, which shows vol_fixed and dims the buttons to
        // 0.3. Study is incremental: it shows vol_incremental, keeps the buttons at 0.9, reports
        // 50 to the provider, and a click sends a relative step of 1 rather than an absolute
        // value.
        choose("Patio");
        until(() -> volume().equals(a.getString(R.string.vol_fixed)));
        assertEquals(0.3f, f.volUpButton.getAlpha(), 0.01f);
        choose("Study");
        until(() -> volume().equals(a.getString(R.string.vol_incremental)));
        assertEquals(0.9f, f.volUpButton.getAlpha(), 0.01f);
        assertEquals(50, RoonExtService.instance.volumeProvider.getCurrentVolume());
        f.volUpButton.performClick();
        assertEquals(1f, RoonExtService.instance.targetVolume, 0f);
        assertFalse(RoonExtService.instance.absoluteVolume);
    }

    /**
     * A single zone whose output has min 0, max 100, value 79, a soft_limit of 50 and hard limits
     * of 10 and 80, used to check clamping.
     */
    static final String LIMITS = "{'extension_id': 'com.torlalor.itroxs.ext', 'version': '1.0.9', 'zones': ["
            + "{'zone_id': 'zone-a', 'display_name': 'Amp', 'state': 'stopped', 'queue': [], 'outputs': [{'output_id': 'output-a',"
            + " 'display_name': 'Amp', 'volume': {'type': 'number', 'min': 0, 'max': 100, 'value': 79, 'step': 1,"
            + " 'soft_limit': 50, 'hard_limit_min': 10, 'hard_limit_max': 80}}]}]}";

    @Test
    public void volumeStaysWithinLimits() throws Exception
    {
        play(18055, data(LIMITS), "output-a");
        until(() -> screen() != null && volume().equals("79"));
        NowPlayingFragment f = screen();
        // Two clicks from 79 would reach 81, but hard_limit_max holds the value at 80.
        f.volUpButton.performClick();
        f.volUpButton.performClick();
        assertEquals("80", volume());
        // Sliding to 0 stops at hard_limit_min, 10.
        slide(0f);
        assertEquals("10", volume());
        // one jump past the soft limit stops at it; steps may go on past it
        slide(0.9f);
        // 0.9 maps to 90, but a jump from 10 across the soft_limit of 50 stops at 50. A single
        // step then reaches 51, and that value stays once the server has settled.
        assertEquals("50", volume());
        f.volUpButton.performClick();
        assertEquals("51", volume());
        until(() -> !RoonExtService.instance.volumeOverridden);
        assertEquals("51", volume());
        // a jump from above it lowers nothing
        slide(0.7f);
        // 0.7 maps to 70; starting from 51, already past the soft limit, the value stays at 51.
        assertEquals("51", volume());
    }
}
