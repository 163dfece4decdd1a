/*
 * Plays an internet radio item picked from a popup menu: the tapped id indexes the load result's
 * items, and that item's key is sent as an internet_radio browse aimed at the running service's
 * current output.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

public class InternetRadioMenuListener implements PopupMenu.MenuCallback {
    public final MainActivity activity;
    public final RoonObj.LoadResult result;

    public InternetRadioMenuListener(MainActivity activity, RoonObj.LoadResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public boolean isItemEnabled(int id, View view) {
        return true;
    }

    @Override
    public boolean onMenuItemClick(int id, View view) {
        AppLog.log("MainActivity", "clicked on: item = " + id);
        // The id serves directly as an index into result.items, so an id outside that array
        // throws.
        String itemKey = result.items[id].item_key;
        RoonExtService service = RoonExtService.instance;
        // Only act while the extension service is running
        if (service != null) {
            RoonObj.BrowseOptionsItemKey key = new RoonObj.BrowseOptionsItemKey();
            key.hierarchy = "internet_radio";
            key.zone_or_output_id = service.outputId;
            key.item_key = itemKey;
            service.browse(key, "menu_library_iradio_play");
        }
        // Reports the click as handled even when no service is running.
        return true;
    }

    @Override
    public void onDismiss() {

    }
}
