/*
 * Records an uncaught exception and then ends the process. The stack trace is put after AppLog's
 * dump under a fixed header, and the result is stored under the key app_crash in the private
 * AppData preferences.
 */
package app.roon;

import android.content.Context;

import com.torlalor.itroxs.App;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final App app;

    public CrashHandler(App app) {
        this.app = app;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.app;
        Objects.requireNonNull(context);
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        String crashLog = "App Crash (1.12):\n\n" + AppLog.dump() + "\n\n" + stringWriter.toString();
        // commit() writes synchronously, so the log is saved before killProcess ends the process
        // on the next line.
        context.getSharedPreferences("AppData", Context.MODE_PRIVATE).edit().putString("app_crash", crashLog).commit();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
