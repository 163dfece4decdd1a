/*
 * Click listener for a popup menu's icon views: it passes the clicked view's id and the view
 * itself to the menu's callback.
 */
package app.roon;

import android.view.View;

public final class MenuIconClickListener implements View.OnClickListener {

    public final PopupMenu menu;
    public final PopupMenu.MenuCallback listener;

    /**
     * The menu stays open unless the callback returns true. On close, onDismiss runs first, then
     * the popup is dismissed and PopupMenu.current is cleared.
     */
    @Override
    public final void onClick(final View v) {
        // The clicked view's own id is what identifies the item to the callback.
        if (listener.onMenuItemClick(v.getId(), v)) {
            listener.onDismiss();
            menu.popup.dismiss();
            PopupMenu.current = null;
        }
    }

    public MenuIconClickListener(PopupMenu menu, PopupMenu.MenuCallback listener) {
        this.menu = menu;
        this.listener = listener;
    }
}
