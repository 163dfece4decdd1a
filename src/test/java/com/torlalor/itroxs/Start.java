/*
 * Runs MainActivity as a manual driver rather than a check. System properties pick qualifiers,
 * connection settings and a remembered output; then the host runs for a number of seconds and taps
 * views in turn, with 2 s of host time after each, and writes a screenshot. A tap is resolved by
 * last(), first inside the shown PopupMenu and otherwise in the activity's window. Dialogs and
 * popup menus are not in the screenshot, so their message text and position are printed
 * afterwards.
 */
package com.torlalor.itroxs;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import app.roon.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): runs the app under Robolectric as a user would, with the host name and port
 * typed into Settings given as -Dhost and -Dport (and with -Doutput the output chosen on an earlier
 * run, which the app resumes), for -Dseconds, then taps the views named by -Dclick and writes the
 * screen to -Dscreen, with the text of a dialog and the place of a menu shown; -Dlog=true prints
 * the app's own log (AppLog's last lines).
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
        // Qualifiers such as "land" are set before the app starts, so its first layout already
        // uses them.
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
        MainActivity activity = host.start();
        // Host time to run, in ms: the default of 15 seconds gives 15,000.
        host.run(1000L * Integer.parseInt(System.getProperty("seconds", "15")));
        // -Dclick: the ids of views a user then taps in turn, on the screen or in the menu shown
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty())
                continue;
            // a menu's generated rows have their index as id
            int id = name.matches("\\d+") ? Integer.parseInt(name) : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            PopupMenu menu = PopupMenu.current;
            // The menu is searched only while its popup shows; otherwise, or when the menu has no
            // such view, the activity's window is searched.
            View view = menu != null && menu.popup.isShowing() ? last(menu.view, id) : null;
            if (view == null)
                view = last(activity.getWindow().getDecorView(), id);
            view.performClick();
            // Two seconds of host time let each tap's result settle before the next tap.
            host.run(2000);
        }
        File screen = new File(System.getProperty("screen", "target/screen.png"));
        host.screenshot(screen);
        System.out.println("screen written to " + screen.getAbsolutePath());
        // windows the screen does not draw: the dialog and the menu shown
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.findViewById(android.R.id.message) != null)
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        if (PopupMenu.current != null && PopupMenu.current.popup.isShowing()) {
            // The popup's window position is read from the layout params of its content's root
            // view.
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) PopupMenu.current.popup.getContentView().getRootView().getLayoutParams();
            System.out.println("menu at " + at.x + "," + at.y + ", " + PopupMenu.current.width + "x" + PopupMenu.current.height);
        }
        // Boolean.getBoolean reads the system property "log", so only -Dlog=true prints the log.
        if (Boolean.getBoolean("log"))
            System.out.println(app.roon.AppLog.dump());
    }

    /** The last view with the id in layout order (the bottom bar's btn_radio, not the page's). */
    static View last(View view, int id)
    {
        // Depth-first search in which a later match replaces an earlier one. With btn_radio on the
        // page and again in the bottom bar, the bottom bar's, found later, is returned.
        View found = view.getId() == id ? view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = last(((ViewGroup) view).getChildAt(i), id);
            found = child != null ? child : found;
        }
        return found;
    }
}
