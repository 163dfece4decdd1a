/*
 * Acts as a watchdog for a WebSocketThread. It sleeps for the timeout, then clears the owner's
 * timeoutThread and interrupts the given thread. If its own sleep is interrupted or fails first,
 * it only logs and leaves the owner and the thread untouched.
 */
package app.roon;

public final class CancelThreadTask implements Runnable {
    public final WebSocketThread owner;
    public final long timeoutMillis;
    public final Thread thread;

    public CancelThreadTask(WebSocketThread owner, long timeoutMillis, Thread thread) {
        this.owner = owner;
        this.timeoutMillis = timeoutMillis;
        this.thread = thread;
    }

    @Override
    public final void run() {
        WebSocketThread ownerState = owner;
        long timeout = timeoutMillis;
        Thread threadState = thread;

        try {
            Thread.sleep(timeout);
            AppLog.log("RoonWebSocketThread", "cancelThread: timeout");
            ownerState.timeoutThread = null;
            threadState.interrupt();
        } catch (Exception e) {
            AppLog.log("RoonWebSocketThread", "cancelThread: interrupted");
        }
    }
}
