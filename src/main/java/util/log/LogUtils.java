/*
 * String-joining helpers that return the joined text. The exceptions are startBuilder, which
 * returns the builder for further appends, and appendAndLog, which appends a part and passes the
 * builder's full text to AppLog.log under the given tag.
 */
package util.log;

import a.m.b.v;

import androidx.fragment.app.Fragment;

import app.roon.AppLog;

import org.xmlpull.v1.XmlPullParser;

// Shared string building helpers
public class LogUtils {
    /**
     * Appends tag.y() to the caller's builder, which is modified, and returns the builder's whole
     * content.
     */
    public static String appendTagValue(v tag, StringBuilder buf) {
        buf.append(tag.y());
        return buf.toString();
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        // Concatenation uses the fragment's toString, or the text "null" when the fragment is
        // null.
        return prefix + fragment + suffix;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder sb, String message) {
        sb.append(parser.getPositionDescription());
        sb.append(message);
        return sb.toString();
    }

    public static StringBuilder startBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }

    public static void appendAndLog(StringBuilder sb, String part, String tag) {
        sb.append(part);
        AppLog.log(tag, sb.toString());
    }
}
