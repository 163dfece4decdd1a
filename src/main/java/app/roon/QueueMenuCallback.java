package app.roon;

import android.view.View;

import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.SocketMessageOut;

/**
 * Handles the queue row popup; position and queueItemId identify the row tapped
 */
public class QueueMenuCallback implements PopupMenu.MenuCallback {

	public final QueueFragment fragment;

	public final int position;
	public final long queueItemId;
	
	/**
	 * created by QueueFragment's QueueItemClickListener
	 * for the popup menu of a queue list item
	 *
	 * @param position in queue list the popup was launched at
	 * @param queueItemId of the queue item the popup was launched at
	 */
	public QueueMenuCallback(QueueFragment fragment, int position, long queueItemId) {
		this.fragment = fragment;
		this.position = position;
		this.queueItemId = queueItemId;
	}
	
	/**
	 * can be used to disable menu item in runtime e.g. if action
	 * executed on an item is not valid
	 *
	 * @param id of the menu item view
	 */
	@Override
	public boolean isItemEnabled(int id, View view) {
		return true;
	}
	
	/**
	 * Invoked by PopupMenu when user presses menu item
	 *
	 * @param id of the pressed view
	 * @return always true
	 */
	@Override
	public boolean onMenuItemClick(int id, View view) {

		QueueFragment f = fragment;

		// ids are view ids of the rows in menu_queue; any other id does nothing but still returns
		// true
		switch(id) {
			case R.id.menu_item_play_from_here:

				// lets updateQueue() scroll the list back
				// to the top when the next update arrives soon
				f.lastTouchMillis = System.currentTimeMillis();

				RoonExtService instance = RoonExtService.instance;
				// Without the service or its socket nothing is sent, though lastTouchMillis is
				// already set
				if(instance != null) {
					WebSocketThread client = instance.connection;
					if(client != null) {
						SocketMessageOut out = new SocketMessageOut();
						out.command = "play_from_here";
						// zone is used unchecked, so a zone must be set whenever a client
						// exists
						out.zone_id = instance.zone.zone_id;
						out.queue_item_id = queueItemId;
						client.send(out);
						// Called after every command sent
						instance.startCommandTimeout();
					}
				}
				break;

		}
		return true;
	}

	@Override
	public void onDismiss() { }
}
