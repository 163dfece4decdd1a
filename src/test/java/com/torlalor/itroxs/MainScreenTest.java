/*
 * Starts MainActivity under Robolectric in portrait, landscape and large-landscape configurations
 * and checks which pages and fragments appear. It also checks the global setup done at start:
 * night mode, the crash handler and the screen on/off receiver. The help test walks the
 * now-playing help through its states. Each time it pauses the activity, changes host and port or
 * the AppData flags, resumes, and steps once so the change reaches the views. No server is started
 * here.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import app.roon.CrashHandler;
import app.roon.NowPlayingFragment;
import app.roon.QueueFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** Start and the first-run help on the now-playing page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    AppHost host = new AppHost();

    @Test
    public void startPortraitShowsPagesNightModeCrashHandlerScreenReceiver()
    {
        MainActivity a = host.start();
        assertNotNull(a.pager);
        assertEquals(1, a.pager.getAdapter().getItemCount()); // no output yet: no queue page
        assertNotNull(a.getNowPlayingFragment());
        assertEquals(View.VISIBLE, a.getNowPlayingFragment().getView().getVisibility());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // uiMode also carries the UI type, so only the night bits are compared after masking.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        boolean screenReceiver = false;
        // Looks through all registered receivers for an ActionReceiver whose filter has both the
        // screen-on and screen-off actions; the OR keeps the flag true once one is found.
        for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers())
            screenReceiver |= w.broadcastReceiver instanceof ActionReceiver
                    && w.intentFilter.hasAction(Intent.ACTION_SCREEN_ON) && w.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF);
        assertTrue(screenReceiver);
    }

    @Test
    @Config(qualifiers = "land")
    public void startLandscapeShowsTwoPanes()
    {
        MainActivity a = host.start();
        // In landscape there is no pager; each fragment sits in its own container and is found by
        // its tag.
        assertNull(a.pager);
        NowPlayingFragment f0 = (NowPlayingFragment) fragment(a, "f0_h", R.id.container_f0);
        // The plain landscape layout has no third line, so line3Text is null, while the large
        // variant has one.
        assertTrue(f0.landscape && !f0.largeLandscape && f0.line3Text == null);
        assertTrue(fragment(a, "f1_h", R.id.container_f1) instanceof QueueFragment);
        assertTrue(a.getNowPlayingFragment() == f0 && a.getQueueFragment() != null);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void startLargeLandscapeShowsLargeVariant()
    {
        MainActivity a = host.start();
        assertNull(a.pager);
        NowPlayingFragment f0 = (NowPlayingFragment) fragment(a, "f0_h_l", R.id.container_f0);
        assertTrue(f0.largeLandscape && f0.line3Text != null);
        assertTrue(fragment(a, "f1_h", R.id.container_f1) instanceof QueueFragment);
    }

    /**
     * Finds the fragment by tag and asserts that it sits in the expected container and is resumed
     * and visible before returning it.
     */
    static Fragment fragment(MainActivity a, String tag, int container)
    {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(container, f.getId());
        assertTrue(f.isResumed() && f.getView().isShown());
        return f;
    }

    @Test
    public void helpStatesFollowHostAndTest()
    {
        // no host: help text and link
        MainActivity a = host.start();
        NowPlayingFragment f = a.getNowPlayingFragment();
        assertEquals(a.getString(R.string.help_no_host), f.helpText.getText().toString());
        assertEquals(a.getString(R.string.github_help_link), f.linkText.getText().toString());
        assertTrue(f.helpText.isShown() && f.linkText.isShown() && !f.testConnectionButton.isShown());

        // host and port set in Settings, not yet tested: the test button only
        host.activity.pause();
        host.settings("127.0.0.1", "18020");
        host.activity.resume();
        host.step(0);
        // With a host and port but no passed test, only the test-connection button shows.
        assertTrue(f.testConnectionButton.isShown() && !f.helpText.isShown() && !f.linkText.isShown());

        // an empty port counts as none
        host.activity.pause();
        host.settings("127.0.0.1", "");
        host.activity.resume();
        host.step(0);
        assertEquals(a.getString(R.string.help_no_host), f.helpText.getText().toString());

        // tested, no output yet: "almost done"
        host.activity.pause();
        host.settings("127.0.0.1", "18020");
        // connection_tested is written straight to AppData rather than by running a connection
        // test.
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true).commit();
        host.activity.resume();
        host.step(0);
        assertEquals(a.getString(R.string.help_almost_done), f.helpText.getText().toString());
        assertTrue(f.helpText.isShown() && !f.linkText.isShown() && !f.testConnectionButton.isShown());

        // tested and an output chosen: no help
        host.activity.pause();
        host.app.getSharedPreferences("AppData", 0).edit().putBoolean("output_selected", true).commit();
        host.activity.resume();
        host.step(0);
        // With both flags set, none of the help views show.
        assertTrue(!f.helpText.isShown() && !f.linkText.isShown() && !f.testConnectionButton.isShown());
    }
}
