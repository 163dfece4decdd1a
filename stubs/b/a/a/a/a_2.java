/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

/** The billing client type; b_2 is the client. */
public abstract class a_2 {
    /** True while the client is connected to a billing service. */
    public abstract boolean a();
}
