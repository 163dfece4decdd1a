package b.a.a.a;

import com.torlalor.itroxs.MainActivity;

public final class y implements Runnable {
    public final g b_4;
    public final f c;

    @Override
    public final void run() {
        g listener = this.b_4;
        e result = r.k;
        String value = c.a;
        ((MainActivity.StringResultListener) listener).onResult(result, value);
    }

    public y(g listener, f params) {
        b_4 = listener;
        c = params;
    }
}
