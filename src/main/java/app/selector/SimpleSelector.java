/*
 * A selector holding one non-null string that matches when that string is an entry of a
 * comma-separated list; equality and hashing go by the value alone, and copy makes a new instance
 * with the same value.
 */
package app.selector;

public class SimpleSelector implements Selector {
    @Override
    public Selector copy() {
        return new SimpleSelector(value);
    }

    @Override
    public String toString() {
        return value;
    }

    final public String value;

    public SimpleSelector(final String parValue) {
        if (parValue == null) {
            throw new IllegalArgumentException();
        }
        value = parValue;
    }

    @Override
    public String getValue() {
        return value;
    }

    // true if the value is one of the comma separated entries, spaces ignored
    @Override
    public boolean matches(final String parString) {
        // All spaces are removed before splitting, so "a, b" gives entries a and b; parString must
        // not be null.
        String[] split = parString.replaceAll(" ", "").split(",");
        for (String entry : split) {
            if (value.equals(entry)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(final Object parO) {
        if (this == parO) return true;
        if (parO == null || getClass() != parO.getClass()) return false;
        final SimpleSelector that = (SimpleSelector) parO;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
