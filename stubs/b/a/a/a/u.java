/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The purchases-updated receiver; b_4 is set while it is registered. */
public final class u extends BroadcastReceiver {
    public final h a;
    public boolean b_4;
    public final v c;

    public u(v owner, h listener) {
        c = owner;
        a = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // No store sends this broadcast here. Whatever arrives is passed on with its response
        // code and without purchases, so nothing counts as bought.
        e result = new e();
        result.a = b.c.a.a.a.a.a_2.d(intent.getExtras(), "BillingBroadcastManager");
        a.a(result, null);
    }
}
