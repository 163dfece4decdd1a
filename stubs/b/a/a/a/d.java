/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/** The parameters of a purchase flow. */
public final class d {
    public boolean a;
    public String b;
    public String c;
    public String d;
    public String e;
    public int f;
    public ArrayList<SkuDetails> g;
    public boolean h;
}
