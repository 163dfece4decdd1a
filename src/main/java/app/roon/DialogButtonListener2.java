package app.roon;

import android.view.View;

public final class DialogButtonListener2 implements View.OnClickListener {

    public final PopupMenu dialog;
    public final PopupMenu.MenuCallback listener;

    /**
     * The menu stays open unless the callback returns true. On close, onDismiss runs first, then
     * the popup is dismissed and PopupMenu.current is cleared.
     */
    @Override
    public final void onClick(final View v) {
        PopupMenu dlg = dialog;
        PopupMenu.MenuCallback listener = this.listener;
        if (listener.onMenuItemClick(v.getId(), v)) {
            listener.onDismiss();
            dlg.popup.dismiss();
            PopupMenu.current = null;
        }
    }

    public DialogButtonListener2(PopupMenu p1, PopupMenu.MenuCallback p2) {
        this.dialog = p1;
        this.listener = p2;
    }
}
