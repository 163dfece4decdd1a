/*
 * Waits one second and then shows the thank-you dialog for the activity, by posting a
 * ThankYouDialogTask through a Handler bound to the thread that runs this task.
 */
package app.roon;

import android.os.Handler;

import com.torlalor.itroxs.MainActivity;

public final class DelayedStartTask implements Runnable {
    public final MainActivity activity;

    public DelayedStartTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        new Handler().postDelayed(new ThankYouDialogTask(mainActivity), 1000L);
    }
}
