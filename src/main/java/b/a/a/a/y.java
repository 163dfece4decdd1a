/*
 * Runnable that reports the shared result r.k to the listener, together with field a of the given
 * f.
 */
package b.a.a.a;

public final class y implements Runnable {
    public final g b_4;
    public final f c;

    @Override
    public final void run() {
        g listener = this.b_4;
        e result = r.k;
        String value = c.a;
        listener.a(result, value);
    }

    public y(g listener, f params) {
        b_4 = listener;
        c = params;
    }
}
