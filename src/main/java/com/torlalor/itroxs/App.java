/*
 * Does process-wide setup when the application starts. It forces night mode, registers
 * ActionReceiver for screen on and off broadcasts, and installs CrashHandler as the default
 * handler for uncaught exceptions on every thread.
 */
package com.torlalor.itroxs;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatDelegate;

import app.roon.AppLog;
import app.roon.CrashHandler;

public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLog.log("App", "onCreate...");

        // set the default night mode and let the registered delegates apply it
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(Intent.ACTION_SCREEN_ON);
        myFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ActionReceiver myReceiver = new ActionReceiver();
        // Screen on and off are only delivered to receivers registered at runtime, and this one
        // stays registered for the life of the process.
        registerReceiver(myReceiver, myFilter);

        Thread.UncaughtExceptionHandler handler = new CrashHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Override
    public void onTerminate()
    {
        AppLog.log("App", "onTerminate...");
        super.onTerminate();
    }
}
