/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to a billing service. Ending the client clears c and sets b_4 under lock a, so
 * no setup result is reported afterwards.
 */
public final class q implements ServiceConnection {
    public final Object a = new Object();
    public boolean b_4;
    public c_2 c;
    public final b_2 d;

    public q(b_2 client, c_2 listener) {
        d = client;
        c = listener;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Reached only when something else answers the bind. The stand-in speaks no store
        // protocol, so it lets the binding go and setup reports code 3 (billing unavailable).
        d.e.unbindService(this);
        d.g = null;
        d.a = 0;
        synchronized (a) {
            if (!b_4 && c != null) {
                c.a(r.b);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Unlike the Play Billing library, which also tells the setup listener that the service
        // disconnected, this only resets the client's state.
        d.f = null;
        d.a = 0;
    }
}
