/*
 * Makes the given activity the static MainActivity.instance, then, if a service instance exists,
 * switches that service to the stored output id. The activity is registered even when there is no
 * service.
 */
package app.roon;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;

public final class SetActivityTask implements Runnable {
    public final MainActivity activity;
    public final String outputId;

    public SetActivityTask(MainActivity activity, String outputId) {
        this.activity = activity;
        this.outputId = outputId;
    }

    @Override
    public final void run() {
        MainActivity.instance = activity;
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            service.switchToOutput(outputId);
        }
    }
}
