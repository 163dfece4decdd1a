/*
 * Shows the about screen. It sets the theme before super.onCreate and enables the up button. It
 * fills the version text by unpacking a stored integer into three byte fields, which become the
 * arguments of the about_txt format string. A button handler opens the privacy statement in
 * whatever app handles web links.
 */
package com.torlalor.itroxs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.roon.AppLog;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setTheme(R.style.ActivityTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar myActionbar = getSupportActionBar();
        if (myActionbar != null)
        {
            myActionbar.setDisplayHomeAsUpEnabled(true);
            myActionbar.setHomeButtonEnabled(true);
        }

        //noinspection deprecation
        getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));

        SharedPreferences myPrefs = getSharedPreferences("AppData", MODE_PRIVATE);
        int currentVersion = myPrefs.getInt("roonextversion",0);

        String aboutStr = getString(R.string.about_txt);
        // Bits 16 to 23, 8 to 15 and 0 to 7 become the three format arguments, so 0x010203 gives
        // 1, 2, 3; with no stored value all three are 0.
        String formattedStr = String.format(Locale.getDefault(), aboutStr,
                (currentVersion >> 16) & 0xFF,
                (currentVersion >> 8) & 0xFF,
                currentVersion & 0xFF);

        TextView myView = findViewById(R.id.about_version);
        myView.setText(formattedStr);
    }

    public void onPrivacyStatement(@SuppressWarnings("UnusedParameters") View view)
    {
        AppLog.log("AboutActivity", "onPrivacyStatement...");
        Uri url = Uri.parse("https://vendor.example/app/privacy_policy.html");
        Intent intent = new Intent (Intent.ACTION_VIEW, url);
        // Without a matching activity the tap does nothing, instead of letting startActivity
        // throw.
        if (intent.resolveActivity(getPackageManager()) != null)
        {
            startActivity(intent);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
