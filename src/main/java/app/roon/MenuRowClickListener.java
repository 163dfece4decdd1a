/*
 * Each popup row gets its own listener holding the menu, its callback and the row view. On a
 * click, the callback receives the clicked view's id but the stored row view, which need not be
 * the view that was clicked.
 */
package app.roon;

import android.view.View;

/**
 * Listener for the presses on a popup menu's rows.
 */
public final class MenuRowClickListener implements View.OnClickListener {
    public final PopupMenu owner;
    public final PopupMenu.MenuCallback action;
    /**
     * Handed to the callback in place of the clicked view v.
     */
    public final View rowView;

    @Override
    public final void onClick(View v) {
        // onMenuItemClick() returns true if the dialog is to be dismissed.
        if (action.onMenuItemClick(v.getId(), rowView)) {
            // Runs the callback's own dismissal handling before the popup closes.
            action.onDismiss();
            owner.popup.dismiss();
            // Cleared so PopupMenu.current no longer refers to the closed popup.
            PopupMenu.current=null;
        }
    }

    public MenuRowClickListener(PopupMenu owner, PopupMenu.MenuCallback action, View rowView) {
        this.owner=owner;
        this.action=action;
        this.rowView=rowView;
    }
}
