/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** The buy intent request. */
public final class j implements Callable<Bundle> {
    public j(b_2 client, SkuDetails sku, String skuType) {
        // No store is asked, so the arguments are not kept.
    }

    @Override
    public final Bundle call() {
        // No store answers: the response carries code 3 (billing unavailable) and no buy intent.
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 3);
        return response;
    }
}
