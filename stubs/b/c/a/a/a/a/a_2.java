/*
 * Stand-in for the Play Billing library, which is not served here. No store exists: the client's
 * own lookup of a billing service finds none, setup reports code 3 (billing unavailable), the
 * donation flow ends unpaid and nothing is charged.
 */
package b.c.a.a.a.a;

import android.os.Bundle;
import android.util.Log;

/** The billing log helper, and the reader of a response bundle's code and message. */
public final class a_2 {
    public static void a(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void b(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** The response code; a missing bundle or code counts as an error (6), never as success. */
    public static int d(Bundle bundle, String tag) {
        if (bundle == null) {
            b(tag, "No response bundle.");
            return 6;
        }
        // A bundle that lacks RESPONSE_CODE gives 6 here, unlike the Play Billing library, whose
        // reader takes a missing code as OK (0).
        return bundle.getInt("RESPONSE_CODE", 6);
    }

    /** The response's debug message, empty when there is none. */
    public static String e(Bundle bundle, String tag) {
        return bundle != null ? bundle.getString("DEBUG_MESSAGE", "") : "";
    }
}
