/*
 * Opens a playlist picked from a popup menu: the tapped id indexes the load result's items, and
 * the item's key goes through browseAndLoad in the playlists hierarchy with no zone or output set.
 */
package app.roon;

import android.view.View;

import com.torlalor.itroxs.MainActivity;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

public class PlaylistMenuListener implements PopupMenu.MenuCallback {
    public final MainActivity activity;
    public final RoonObj.LoadResult result;

    public PlaylistMenuListener(MainActivity activity, RoonObj.LoadResult result) {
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
        RoonObj.LoadItem[] items = result.items;
        String itemKey = items[id].item_key;
        String title = items[id].title;
        RoonExtService service = RoonExtService.instance;
        // Only act while the extension service is running
        if (service != null) {
            RoonObj.BrowseOptionsItemKey key = new RoonObj.BrowseOptionsItemKey();
            key.hierarchy = "playlists";
            key.item_key = itemKey;
            // The title is appended after a bar to the request tag, so a playlist titled Jazz
            // yields menu_library_playlist_items|Jazz.
            service.browseAndLoad(key, "menu_library_playlist_items|" + title);
        }
        // Handled even when no service is running.
        return true;
    }

    @Override
    public void onDismiss() {

    }
}
