package app.roon;

import com.torlalor.itroxs.RoonExtService;

public final class ReconnectTask implements Runnable
{
    public final RoonExtService service;

    public ReconnectTask(RoonExtService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        RoonExtService s = this.service;
        AppLog.log("RoonExtService", "reconnecting...");
        // The third argument is the test connection flag. When it is true, connect starts no
        // CancelThreadTask.
        s.connection = new WebSocketThread(s, s, s.testConnection);
        s.connection.start();
    }
}
