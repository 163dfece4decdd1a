/*
 * Runs once the socket thread has connected. It resets the service's connectionAttempts, which
 * OnDisconnectedTask uses to pace its quick retries, and requests queue images with a count of 3
 * when both the activity and service instances exist. Nothing happens if the thread has no
 * service.
 */
package app.roon;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;

public final class OnConnectedTask implements Runnable {
    public final WebSocketThread.Listener owner;

    @Override
    public final void run() {
        RoonExtService service = this.owner.thread.service;
        if (service == null) {
            return;
        }
        AppLog.log("RoonExtService", "connected...");
        service.connectionAttempts = 0;
        if (MainActivity.instance != null) {
            RoonExtService extInstance = RoonExtService.instance;
            if (extInstance != null) {
                extInstance.requestQueueImages(3);
            }
        }
    }

    public OnConnectedTask(WebSocketThread.Listener listener) {
        this.owner = listener;
    }
}
