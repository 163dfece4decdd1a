/*
 * Runnable that reports the shared result r.k, with a null second argument, to the listener.
 */
package b.a.a.a;

public final class w implements Runnable {
    public final i b_4;

    public w(i listener) {
        b_4 = listener;
    }

    @Override
    public final void run() {
        i listener = this.b_4;
        e result = r.k;
        listener.a(result, null);
    }
}
