/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.Callable;

/** The sku details query; the listener hears the result on the main thread. */
public final class m implements Callable<Void> {
    public final i a;

    /**
     * Only the listener is kept; unlike the library, which sends the sku type and skus to the
     * store, this ignores them.
     */
    public m(b_2 client, String skuType, List<t> skus, i listener) {
        a = listener;
    }

    @Override
    public final Void call() {
        // No store knows any sku: billing unavailable and no details.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                a.a(r.b, null);
            }
        });
        return null;
    }
}
