/*
 * Plain mutable counters; count starts at 0 and maxSteps at 25.
 */
package app.roon;

public class RetryState {
    public int count = 0;
    public int index;
    public int maxSteps = 25;
    public int step;
}
