/*
 * Declares a copyable selector holding a string value and a matching test.
 */
package app.selector;

public interface Selector {

    Selector copy();

    String getValue();

    boolean matches(String list);

    @Override
    String toString();
}
