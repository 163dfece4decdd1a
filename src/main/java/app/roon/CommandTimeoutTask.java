/*
 * Runnable bound to one RoonExtService; run reads the service's fields when it runs, not at
 * construction, so it acts on whatever connection is current at that moment.
 */
package app.roon;

import com.torlalor.itroxs.RoonExtService;

public final class CommandTimeoutTask implements Runnable
{
    public final RoonExtService service;

    public CommandTimeoutTask(RoonExtService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        RoonExtService service = this.service;
        WebSocketThread thread = service.connection;
        // Closes the current connection if there is one. Clearing commandHandler and commandTask
        // marks that no stop is pending.
        if (thread != null) {thread.close();}
        service.commandHandler = null;
        service.commandTask = null;
    }
}
