/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package com.android.billingclient.api;

import org.json.JSONObject;

/** The details of one sku: a is the JSON text, b the parsed JSON. The stand-in creates none. */
public final class SkuDetails {
    public String a;
    public JSONObject b;

    /** The sku. */
    public final String a() {
        return b.optString("productId");
    }

    /** The sku type, "inapp" or "subs". */
    public final String b() {
        return b.optString("type");
    }

    /** The package the sku belongs to, empty when not given. */
    public final String c() {
        return b.optString("skuPackageName");
    }
}
