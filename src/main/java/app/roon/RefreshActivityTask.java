/*
 * Restarts the purchase flow on the activity with its stored pendingBillingCode, passing false as
 * the second argument.
 */
package app.roon;

import com.torlalor.itroxs.MainActivity;

public final class RefreshActivityTask implements Runnable {
    public final MainActivity activity;

    public RefreshActivityTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.startPurchase(activity.pendingBillingCode, false);
    }
}
