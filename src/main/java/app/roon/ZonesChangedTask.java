/*
 * Runnable bound to one RoonExtService; run calls handleZonesChanged first and clears the timer
 * fields only afterwards, so they stay set while the handler runs.
 */
package app.roon;

import com.torlalor.itroxs.RoonExtService;

public final class ZonesChangedTask implements Runnable
{
    public final RoonExtService service;

    public ZonesChangedTask(RoonExtService service)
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
