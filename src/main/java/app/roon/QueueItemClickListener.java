/*
 * Opens the queue item popup menu when a queue row is tapped. The row's album-art frame is the
 * anchor, and a QueueMenuCallback carries the fragment, the tapped position and the row id so the
 * menu's actions apply to that item. The menu opens to the right of and below the anchor, shifted
 * 7 dp horizontally.
 */
package app.roon;

import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.torlalor.itroxs.R;

public final class QueueItemClickListener implements AdapterView.OnItemClickListener {

	public final QueueFragment fragment;

	public QueueItemClickListener(QueueFragment fragment) {
		this.fragment = fragment;
	}

	/** invoked by e.g. ListView */
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		QueueFragment f = fragment;

		f.getActivity();
		AppLog.log("QueueFragment", "showQueueItemMenu: position = " + position + ", id = " + id);

		// anchor view for popup menu
		View anchor_view = view.findViewById(R.id.frame_album_art);

		// create popup
		PopupMenu pm = new PopupMenu(f.getContext(),
			R.layout.menu_queue, new QueueMenuCallback(f, position, id),
			0, 0, null, null, null);

		pm.showAtAnchor(anchor_view, Gravity.LEFT|Gravity.TOP, 7);
	}
}
