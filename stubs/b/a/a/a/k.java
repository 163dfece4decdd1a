/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import com.android.billingclient.api.Purchase;

import java.util.concurrent.Callable;

/** The query of owned purchases. */
public final class k implements Callable<Purchase.a_2> {
    public k(b_2 client, String skuType) {
        // No store is asked, so the arguments are not kept.
    }

    @Override
    public final Purchase.a_2 call() {
        // No store holds a purchase: billing unavailable and no list.
        return new Purchase.a_2(r.b, null);
    }
}
