/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;

import java.util.concurrent.Callable;

/** The buy intent request with extra params. */
public final class e0 implements Callable<Bundle> {
    public e0(b_2 client, int apiVersion, SkuDetails sku, String skuType, d params, Bundle extras) {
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
