/*
 * Shows the settings screen. The activity hosts a SettingsFragment that loads the preference XML
 * and keeps the host name and port summaries in step with their stored values. Summaries are
 * filled on each resume. A change listener, registered in onResume and removed in onPause, updates
 * them while the screen is visible. The up button acts as back.
 */
package com.torlalor.itroxs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.roon.AppLog;

public class PrefsActivity extends AppCompatActivity
{
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            Preference hint = findPreference("pref_key_host_address_hint");
            if (hint != null)
            {
                hint.setEnabled(false); // prevent from beeing clickable
                hint.setSelectable(false); // prevent from beeing clickable
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // Port defaults to 8090 and name to empty here and in onSharedPreferenceChanged; keep
            // the defaults equal in both places or the summary will differ between first display
            // and after an edit.
            String hostName = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getString("pref_key_host_name", "");
            String hostPort = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                    getString("pref_key_host_port", "8090");

            Preference port = findPreference("pref_key_host_port");
            if (port != null)
            {
                // Empty or missing values show the not_yet_specified text; otherwise the raw value
                // is the summary, for example 8090 when no port was ever saved.
                if (hostPort == null || hostPort.isEmpty())
                    port.setSummary(R.string.not_yet_specified);
                else
                    port.setSummary(hostPort);
            }

            Preference name = findPreference("pref_key_host_name");
            if (name != null)
            {
                if (hostName == null || hostName.isEmpty())
                    name.setSummary(R.string.not_yet_specified);
                else
                    name.setSummary(hostName);
            }

            // Registering here and unregistering in onPause pairs each listener add with one
            // remove, so callbacks stop while the fragment is paused.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Activity myActivity = getActivity();
            AppLog.log("Preferences", "onSharedPreferenceChanged: key = " + key);

            // Only the two host keys update summaries; changes to any other key are only logged.
            if (key.equals("pref_key_host_port"))
            {
                String hostPort = PreferenceManager.getDefaultSharedPreferences(myActivity).
                        getString("pref_key_host_port", "8090");
                Preference port = findPreference("pref_key_host_port");
                // A missing preference ends the handler early; the two branches are exclusive, so
                // nothing else is skipped.
                if (port == null) return;
                if (hostPort == null || hostPort.isEmpty())
                    port.setSummary(R.string.not_yet_specified);
                else
                    port.setSummary(hostPort);
            }
            else if (key.equals("pref_key_host_name"))
            {
                String hostName = PreferenceManager.getDefaultSharedPreferences(myActivity).
                        getString("pref_key_host_name", "");
                Preference name = findPreference("pref_key_host_name");
                if (name == null) return;
                if (hostName == null || hostName.isEmpty())
                    name.setSummary(R.string.not_yet_specified);
                else
                    name.setSummary(hostName);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so the created views use it; the layout then
        // provides the container the fragment is placed in.
        setTheme(R.style.ActivityTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);

        // apply preferences
        getFragmentManager().beginTransaction().
                replace(R.id.container, new SettingsFragment(), "tagPrefsActivity").commit();

        ActionBar myActionbar = getSupportActionBar();
        if (myActionbar != null)
        {
            myActionbar.setDisplayHomeAsUpEnabled(true);
            myActionbar.setHomeButtonEnabled(true);
        }

        //noinspection deprecation
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // Treats the up arrow enabled in onCreate as a back press, returning to the previous
            // screen instead of starting a parent activity.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
