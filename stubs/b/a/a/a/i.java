/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/** Receives the result of an sku details query; the list is null when there is none. */
public interface i {
    void a(e result, List<SkuDetails> skuDetailsList);
}
