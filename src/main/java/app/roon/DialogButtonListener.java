package app.roon;

import android.view.View;

/**
 * Listener for capturing dialog button presses.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final PopupMenu owner;
    public final PopupMenu.MenuCallback action;
    public final View dialogView;

    @Override
    public final void onClick(View v) {
        // onMenuItemClick() returns true if the dialog is to be dismissed.
        if (action.onMenuItemClick(v.getId(), dialogView)) {
            // Runs the callback's own dismissal handling before the popup closes.
            action.onDismiss();
            owner.popup.dismiss();
            // Cleared so PopupMenu.current no longer refers to the closed popup.
            PopupMenu.current=null;
        }
    }

    public DialogButtonListener(PopupMenu that, PopupMenu.MenuCallback clickHandler, View dialogView1) {
        owner=that;
        action=clickHandler;
        dialogView=dialogView1;
    }
}
