/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/** The consume request; the listener hears the result on the main thread. */
public final class x implements Callable<Void> {
    public final g a;
    public final f b_4;

    public x(b_2 client, f params, g listener) {
        a = listener;
        b_4 = params;
    }

    @Override
    public final Void call() {
        // No store holds the purchase: billing unavailable, nothing is consumed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                a.a(r.b, b_4.a);
            }
        });
        return null;
    }
}
