package app.roon;

import com.torlalor.itroxs.RoonExtService;

public final class ServiceDisconnectTask implements Runnable
{
    public final RoonExtService service;

    public ServiceDisconnectTask(RoonExtService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        RoonExtService s = this.service;
        // Handles the zone change, then clears timerHandler and timerTask to mark the timer as
        // spent.
        s.handleZonesChanged();
        s.timerHandler = null;
        s.timerTask = null;
    }
}
