/*
 * Declares no methods; the dialog confirm listeners hold one and cast it to CustomSleepTimer.
 */
package app.roon;

public interface TextInputCallback {

}
