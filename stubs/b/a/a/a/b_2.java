/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The billing client. State a is 0 disconnected, 1 connecting, 2 connected, 3 closed. The
 * stand-in never reaches 2: no billing service is found, and a bound one is let go (see q).
 */
public final class b_2 extends a_2 {
    public int a;
    public final String b_4;
    public final v d;
    public final Context e;
    /** The bound billing service; never set, as no store exists. */
    public IBinder f;
    public q g;
    /** Features a store would report; all stay false. */
    public boolean h, i, k, l, n, o, p, q;
    public ExecutorService r_2;

    /** version is the library version reported to a store; null takes the stand-in's own. */
    public b_2(String version, Context context, h listener) {
        b_4 = version != null ? version : "stand-in";
        e = context.getApplicationContext();
        d = new v(e, listener);
    }

    @Override
    public final boolean a() {
        return a == 2 && f != null;
    }

    /** The result reported when a task could not be queued. */
    public final e c() {
        return a == 0 || a == 3 ? r.j : r.h;
    }

    /** Reports result to the purchases listener on the main thread, without purchases. */
    public final void d(final e result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                d.b_4.a.a(result, null);
            }
        });
    }

    /**
     * Runs callable on the client's threads. When it has not finished after timeout ms it is
     * cancelled and onTimeout, if any, runs on the main thread. Returns null when it could not be
     * queued.
     */
    public final Future<?> e(Callable<?> callable, long timeout, final Runnable onTimeout) {
        if (r_2 == null) {
            r_2 = Executors.newCachedThreadPool(new z(this));
        }
        try {
            final Future<?> future = r_2.submit(callable);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!future.isDone() && !future.isCancelled()) {
                        future.cancel(true);
                        b.c.a.a.a.a.a_2.b("BillingClient", "Task timed out and was cancelled.");
                        if (onTimeout != null) {
                            onTimeout.run();
                        }
                    }
                }
            }, timeout);
            return future;
        } catch (Exception ex) {
            b.c.a.a.a.a.a_2.b("BillingClient", "Task could not be queued: " + ex);
            return null;
        }
    }
}
