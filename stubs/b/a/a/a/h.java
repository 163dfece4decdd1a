/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import com.android.billingclient.api.Purchase;

import java.util.List;

/** Receives purchase updates; purchases is null when there are none. */
public interface h {
    void a(e result, List<Purchase> purchases);
}
