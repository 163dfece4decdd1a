/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

/** Receives the result of the billing setup. */
public interface c_2 {
    void a(e result);
}
