/*
 * Declares no methods; RadioChoiceListener holds one and casts it to MainActivityCallback.
 */
package app.roon;

public interface ChoiceCallback {

}
