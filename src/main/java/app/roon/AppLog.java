/*
 * Keeps the latest 250 timestamped log lines in a shared ring buffer and returns them oldest first
 * as one text, and moves the saved output id to a restore key in the AppData preferences.
 */
package app.roon;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppLog
{
    public final static String[] buffer = new String[250];
    public static int writeIndex = 0, size = 0;

    public static String dump()
    {
        String s = "";
        boolean b = size > 0;
        if (b)
        {
            StringBuilder builder = new StringBuilder();
            synchronized(buffer)
            {
                // Once the buffer has wrapped, writeIndex points at the oldest line; before that,
                // slot 0 is oldest. For example, after 260 logs writeIndex is 10, so reading
                // starts at slot 10 and wraps through slot 9.
                int index = size == buffer.length ? writeIndex : 0;
                for (int i = 0; i < size; i++)
                {
                    String traceLine = buffer[index];
                    if (traceLine != null)
                    {
                        builder.append(traceLine + "\n");
                    }
                    ++index;
                    index %= buffer.length;
                }
            }
            s = builder.toString();
        }
        return s;
    }

    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
    }

    public static void moveOutputIdToRestore(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        String s = prefs.getString("current_output_id", "");
        if (s == null) {s = "";}
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("restore_output_id", s);
        // The current id is removed after copying, so only the restore key holds it; an absent id
        // is stored as an empty string.
        editor.remove("current_output_id");
        editor.apply();
    }

    public static void log(String tag, String message)
    {
        long t = System.currentTimeMillis();
        String fmt = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss.SSS: ").format(new Date(t));
        String full = fmt + tag + ": " + message;
        synchronized(buffer)
        {
            buffer[writeIndex] = full;
            ++writeIndex;
            writeIndex %= buffer.length;
            // size stops at 250 while writeIndex keeps wrapping, so each new line then overwrites
            // the oldest one.
            if (size < buffer.length) {++size;}
        }
    }
}
