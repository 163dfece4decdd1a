/*
 * Reacts to the socket thread closing. It cancels the service's pending command and check task. If
 * a connection was still set, it clears it under the service lock and, unless this was a test
 * connection, arranges a reconnect. Otherwise the thread's close code and reason are stored on the
 * service and handleDisconnected runs.
 */
package app.roon;

import android.os.Handler;

import com.torlalor.itroxs.ReconnectWorker;
import com.torlalor.itroxs.RoonExtService;

public final class OnDisconnectedTask implements Runnable {
    public final WebSocketThread owner;

    @Override
    public final void run() {
        WebSocketThread thisThread = owner;
        RoonExtService service = thisThread.service;
        if (service == null) {
            return;
        }

        // The thread's closeCode and closeReason are reported as the disconnect code and reason.
        int disconnectCode = thisThread.closeCode;
        String disconnectReason = thisThread.closeReason;
        service.cancelPendingCommand();
        service.cancelCheckTask();
        AppLog.log("RoonExtService", "disconnected: code = " + disconnectCode + ", reason = " + disconnectReason);
        if (service.connection != null) {
            synchronized (service.lock) {
                service.connection = null;
            }
            if (!service.testConnection) {
                int reconnectDelay;
                // Retry quickly a couple of times while restoring before handing over to the worker
                if (service.restoring && service.connectionAttempts < 2) {
                    // With connectionAttempts at 0 the delay is 1 ms, and at 1 it is 1001 ms; from
                    // the third attempt, or when not restoring, ReconnectWorker takes over. This
                    // branch returns early, so handleDisconnected and the code and reason fields
                    // are skipped.
                    reconnectDelay = service.connectionAttempts * 1000;
                    long delay = (long) (1 + reconnectDelay);
                    AppLog.log("RoonExtService", "waiting " + delay + "ms...");
                    service.connectionAttempts++;
                    service.reconnectHandler = new Handler();
                    service.reconnectTask = new ReconnectTask(service);
                    service.reconnectHandler.postDelayed(service.reconnectTask, delay);
                    return;
                }

                ReconnectWorker.scheduleReconnect(service);
            }
        }
        service.disconnectCode = disconnectCode;
        service.disconnectReason = disconnectReason;
        service.handleDisconnected();
    }

    public OnDisconnectedTask(WebSocketThread webSocketThread) {
        this.owner = webSocketThread;
    }
}
