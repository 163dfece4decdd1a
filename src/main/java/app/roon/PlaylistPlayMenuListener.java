/*
 * Plays a playlist picked from a popup menu: the tapped id indexes the load result's items, and
 * the item's key is browsed in the playlists hierarchy against the running service's current
 * output.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

public class PlaylistPlayMenuListener implements PopupMenu.MenuCallback {
    public final MainActivity activity;
    public final RoonObj.LoadResult result;

    public PlaylistPlayMenuListener(MainActivity activity, RoonObj.LoadResult result) {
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
        // An id outside result.items throws here, before the service is even checked.
        String itemKey = result.items[id].item_key;
        RoonExtService service = RoonExtService.instance;
        // Only act while the extension service is running
        if (service != null) {
            RoonObj.BrowseOptionsItemKey key = new RoonObj.BrowseOptionsItemKey();
            key.hierarchy = "playlists";
            key.zone_or_output_id = service.outputId;
            key.item_key = itemKey;
            // Unlike the open-playlist listener, this uses browse rather than browseAndLoad and
            // sets the output id.
            service.browse(key, "menu_library_playlist_play");
        }
        return true;
    }

    @Override
    public void onDismiss() {

    }
}
