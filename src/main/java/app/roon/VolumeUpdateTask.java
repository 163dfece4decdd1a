/*
 * Ends a volume override: it clears the service's override flag, looks up the current output's
 * volume, and passes it to the media volume provider and to the activity if one exists. Finally it
 * clears the service's check handler and task.
 */
package app.roon;

import android.media.VolumeProvider;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

import util.log.LogUtils;

public final class VolumeUpdateTask implements Runnable
{
    public final RoonExtService service;

    public VolumeUpdateTask(RoonExtService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        RoonExtService s = this.service;
        s.volumeOverridden = false;
        RoonObj.Output o = s.findOutput(s.zone, s.outputId);
        if (o != null)
        {
            RoonObj.Volume v = o.volume;
            if (v != null)
            {
                AppLog.log("RoonExtService", LogUtils.startBuilder("set volume -> ").append(v.value).toString());
                VolumeProvider p = s.volumeProvider;
                if (p != null)
                {
                    if (s.absoluteVolume && (v.step > 0))
                    {
                        // The provider takes a step count from the minimum: value -12 with min -80
                        // and step 2 gives 34. This is done only for absolute volume with a
                        // positive step, which also avoids dividing by zero.
                        p.setCurrentVolume((int) ((v.value - v.min) / v.step));
                    }
                }
                MainActivity activity = MainActivity.instance;
                if (activity != null)
                {
                    activity.setVolume(o.volume);
                }
            }
        }
        // Cleared even when no output or volume was found.
        s.checkHandler = null;
        s.checkTask = null;
    }
}
