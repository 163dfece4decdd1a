/*
 * Checks the Settings screen's host and port summaries and the About screen's extension version
 * and privacy link, building PrefsActivity and AboutActivity directly with Robolectric. Values go
 * in either through the EditTextPreference while the screen is up or beforehand through
 * AppHost.settings and the AppData preferences. There, roonextversion holds a version packed one
 * byte per part. The privacy link is found by its text; its tap is checked first with no activity
 * able to show the URL, then after one is registered with the shadow package manager.
 */
package com.torlalor.itroxs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings (host and port summaries) and About (extension version, privacy link). */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest
{
    /**
     * JUnit makes a new instance per test, so each test gets a fresh AppHost.
     */
    AppHost host = new AppHost();

    /**
     * String.valueOf turns a null summary into "null", so a missing summary fails the assertion
     * instead of throwing.
     */
    static String summary(PreferenceFragment f, String key)
    {
        return String.valueOf(f.findPreference(key).getSummary());
    }

    @Test
    public void settingsShowHostAndPortOrNotYetSpecified()
    {
        // setup() takes the activity through create, start and resume, so the preference fragment
        // is attached.
        PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        // The preference fragment is registered under the tag "tagPrefsActivity"; every lookup
        // here uses it.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentByTag("tagPrefsActivity");
        String none = a.getString(R.string.not_yet_specified);
        assertEquals(none, summary(f, "pref_key_host_name"));
        assertEquals("8090", summary(f, "pref_key_host_port")); // the default until set

        // typed in while the screen shows: each summary follows its value, empty is none
        ((EditTextPreference) f.findPreference("pref_key_host_name")).setText("music.local");
        ((EditTextPreference) f.findPreference("pref_key_host_port")).setText("18020");
        assertEquals("music.local", summary(f, "pref_key_host_name"));
        assertEquals("18020", summary(f, "pref_key_host_port"));
        ((EditTextPreference) f.findPreference("pref_key_host_port")).setText("");
        // An empty value shows the not_yet_specified text, not an empty summary.
        assertEquals(none, summary(f, "pref_key_host_port"));

        // values stored while the screen was away show on its return
        host.settings("", "18021");
        a = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        f = (PreferenceFragment) a.getFragmentManager().findFragmentByTag("tagPrefsActivity");
        assertEquals(none, summary(f, "pref_key_host_name"));
        assertEquals("18021", summary(f, "pref_key_host_port"));
        assertFalse(f.findPreference("pref_key_host_address_hint").isEnabled());
    }

    @Test
    public void aboutShowsExtensionVersionAndOpensPrivacyOnlyWithViewer()
    {
        // 0x010203 unpacks one byte per part to 1.2.3.
        host.app.getSharedPreferences("AppData", 0).edit().putInt("roonextversion", 0x010203).commit();
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().endsWith("1.2.3"));

        // no viewer: the tap does nothing
        View link = privacyLink(a);
        link.performClick();
        // No started intent means the tap did nothing when no activity could handle the link.
        assertNull(shadowOf(a).getNextStartedActivity());

        // a viewer is installed: the tap opens the policy in it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/app/privacy_policy.html"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "browser";
        viewer.activityInfo.name = "browser.View";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(view, viewer);
        link.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
    }

    static View privacyLink(AboutActivity a)
    {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.privacy_statement), View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the privacy_statement text; get(0) throws if the About layout has
        // none.
        return found.get(0);
    }

    @Test
    @Config(qualifiers = "land")
    public void settingsAndAboutOpenInLandscape()
    {
        // 0x000109 unpacks to 0.1.9: major 0, minor 1, patch 9.
        host.app.getSharedPreferences("AppData", 0).edit().putInt("roonextversion", 0x000109).commit();
        host.settings("127.0.0.1", "18022");
        PrefsActivity p = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        assertEquals("127.0.0.1", summary((PreferenceFragment) p.getFragmentManager().findFragmentByTag("tagPrefsActivity"), "pref_key_host_name"));
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) a.findViewById(R.id.about_version)).getText().toString().endsWith("0.1.9"));
    }
}
