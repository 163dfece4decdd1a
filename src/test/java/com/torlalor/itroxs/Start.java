package com.torlalor.itroxs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app under Robolectric as a user would, with the host name and port
 * typed into Settings given as -Dhost and -Dport (and with -Doutput the output chosen on an earlier
 * run, which the app resumes), for -Dseconds, then writes the screen to -Dscreen; -Dlog=true
 * prints the app's own log (AppLog's last lines).
 * Not a test: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.Jobs.class)
public class Start
{
    @Test
    public void run() throws Exception
    {
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty())
            RuntimeEnvironment.setQualifiers(qualifiers);
        AppHost host = new AppHost();
        if (System.getProperty("host") != null)
            host.settings(System.getProperty("host"), System.getProperty("port", "8090"));
        // -Doutput: the output a user chose on an earlier run (tested, chosen, remembered)
        if (System.getProperty("output") != null)
            host.app.getSharedPreferences("AppData", 0).edit().putBoolean("connection_tested", true)
                    .putBoolean("output_selected", true).putString("current_output_id", System.getProperty("output")).commit();
        host.start();
        host.run(1000L * Integer.parseInt(System.getProperty("seconds", "15")));
        File screen = new File(System.getProperty("screen", "target/screen.png"));
        host.screenshot(screen);
        System.out.println("screen written to " + screen.getAbsolutePath());
        if (Boolean.getBoolean("log"))
            System.out.println(app.roon.AppLog.dump());
    }
}
