/*
 * Holds one constant tag string, set in a static initializer.
 */
package app.roon;

public class LogTags {
    public static final String TAG;

    static {
        TAG = "v0";
    }
}
