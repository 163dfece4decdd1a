/*
 * Holds the context and a u built from this object and the listener; a() uses the context to
 * unregister the receiver kept in that u.
 */
package b.a.a.a;

import android.content.Context;

public final class v {
    public final Context a;
    public final u b_4;

    /** Unregisters the broadcast receiver if it is registered. */
    public final void a() {
        u state = this.b_4;
        Context context = this.a;
        // Clearing the flag after unregistering makes any repeated call take the logging branch.
        if (state.b_4) {
            context.unregisterReceiver(state.c.b_4);
            state.b_4 = false;
        } else {
            b.c.a.a.a.a.a_2.b("BillingBroadcastManager", "Receiver is not registered.");
        }
    }

    public v(Context context, h listener) {
        this.a = context;
        b_4 = new u(this, listener);
    }
}
