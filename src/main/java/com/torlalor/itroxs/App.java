package com.torlalor.itroxs;

import a.b.c.j;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import app.roon.AppLog;
import app.roon.CrashHandler;

import java.lang.ref.WeakReference;

/**
 * Runs once per process, before any activity, service or receiver.
 */
public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppLog.log("App", "onCreate...");

        // set the default night mode to 2 and let the registered delegates apply it
        int batNight = j.b_4;
        if (j.b_4 != 2)
        {
            j.b_4 = 2;

            synchronized (j.d_3)
            {
                for (WeakReference<j> ref : j.c)
                {
                    j delegate = ref.get();
                    if (delegate != null)
                        delegate.d();
                }
            }
        }

        IntentFilter myFilter = new IntentFilter();
        myFilter.addAction(Intent.ACTION_SCREEN_ON);
        myFilter.addAction(Intent.ACTION_SCREEN_OFF);
        ActionReceiver myReceiver = new ActionReceiver();
        // Screen on and off broadcasts only reach receivers registered at runtime, so this
        // receiver lives as long as the process.
        registerReceiver(myReceiver, myFilter);

        // Installed last, so exceptions thrown earlier in onCreate still go to the previous
        // default handler.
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
