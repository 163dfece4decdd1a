/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package com.android.billingclient.api;

import b.a.a.a.e;

import java.util.List;

import org.json.JSONObject;

/** A purchase; c is its JSON. The stand-in creates none. */
public final class Purchase {
    public JSONObject c;

    /** The result of a purchases query: a is the list, null when there is none. */
    public static final class a_2 {
        public final List<Purchase> a;

        /**
         * The result is dropped, while the library's purchases result keeps it beside the list.
         */
        public a_2(e result, List<Purchase> list) {
            // The callers read only the list.
            a = list;
        }
    }
}
