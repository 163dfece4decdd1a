/*
 * Handles the transfer popup menu, in which each item id is an index into the outputs array. A
 * click logs the target zone. If the service's apiVersion is at least 65545, it sends
 * transfer_zone from the service's current zone to the chosen zone and starts the command timeout.
 * One second later, it runs SetActivityTask with the chosen output id on the main thread. Lower
 * versions get an update message instead.
 */
package app.roon;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;
import com.torlalor.itroxs.SocketMessageOut;

import util.log.LogUtils;

public class TransferMenuListener implements PopupMenu.MenuCallback
{
    public final MainActivity activity;
    public final RoonObj.Output[] outputs;

    public TransferMenuListener(MainActivity activity, RoonObj.Output[] outputs) {
        this.activity = activity;
        this.outputs = outputs;
    }

    @Override
    public boolean onMenuItemClick(int id, View view) {
        // outputs is indexed directly by id, so menu ids must run from 0 to outputs.length - 1, or
        // this throws ArrayIndexOutOfBoundsException.
        LogUtils.appendAndLog(LogUtils.startBuilder("transfer to: "), outputs[id].zone_id, "MainActivity");
        String outputId = outputs[id].output_id;
        String zoneId = outputs[id].zone_id;
        RoonExtService service = RoonExtService.instance;
        if (service != null) {
            if (service.apiVersion < 65545) {
                UiHelpers.showMessage(activity, activity.getString(R.string.roonext_update_available_title),
                        activity.getString(R.string.please_update_extension));
            } else {
                // MainActivity.instance is cleared before sending, and the delayed task below
                // still runs when there is no connection or zone.
                MainActivity.instance = null;
                WebSocketThread connection = service.connection;
                if (connection != null) {
                    RoonObj.Zone zone = service.zone;
                    if (zone != null) {
                        // Ask the extension to move playback from the current zone to the chosen one
                        SocketMessageOut message = new SocketMessageOut();
                        message.command = "transfer_zone";
                        message.zone_id = zone.zone_id;
                        message.zone_id_dest = zoneId;
                        connection.send(message);
                        service.startCommandTimeout();
                    }
                }
                new Handler(Looper.getMainLooper()).postDelayed(new SetActivityTask(activity, outputId), 1000L);
            }
        }
        return true;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }
}
