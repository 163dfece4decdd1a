/*
 * Screen fragment that shows the play queue list and, in the portrait layout, the current track's
 * artwork, three text lines, remaining time and transport buttons. onStart and onResume both call
 * refresh, which asks the running RoonExtService to push its state into this fragment or, when
 * there is none, resets every view to the empty state. updateQueue takes the queue array from the
 * service, sets the track count label, applies artwork that has finished loading for rows still
 * waiting on it, and hands the array to the adapter. Time labels are redrawn by setTimeText, and
 * onStop cancels the pending tick; list scrolling cancels a pending ArtSwapTask and going idle
 * posts a new one.
 */
package app.roon;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

import java.util.LinkedList;
import java.util.Locale;

import util.log.LogUtils;

public class QueueFragment extends Fragment {

	public QueueListAdapter adapter;
	public ListView queueList;

	public TextView tracksRemainingText, totalLengthText,
		remainingText, line1Text, line2Text, line3Text;
	public ImageView albumArtLandscape, albumArtPortrait;
	public FrameLayout albumArtFrame, albumBorder,
		leftBorder, rightBorder, topBorder, separator;
	public ImageButton skipNextButton, playPauseButton, skipPrevButton;

	/**
	 * Set from the fragment tag in onCreateView; when true, setTrackText and setControlState do
	 * nothing and setTimeText updates only the total length.
	 */
	public boolean landscape = false;

	public Handler handler;
	public Runnable tick;
	/**
	 * Wall-clock time at which elapsedBase seconds had been played; QueueTimerTask adds the
	 * seconds passed since then to elapsedBase and subtracts them from remainingSeconds.
	 */
	public long playStartMillis;
	public long elapsedBase, durationSeconds, remainingSeconds;

	/**
	 * Last state reported by the list's scroll listener.
	 */
	public int scroll_state = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	/**
	 * Non-null while an ArtSwapTask is pending; scheduleArtSwap relies on this
	 */
	public Handler scrollHandler;
	public Runnable scrollRunnable;

	public LinkedList<QueueEntry> entries = new LinkedList<>();

	// System.currentTimeMillis() of the last "play from here"
	public long lastTouchMillis;

	/**
	 * True between onStart and onStop.
	 */
	public boolean started = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		LogUtils.appendAndLog(LogUtils.startBuilder("onCreateView: tag = "), getTag(), "QueueFragment");

		// A value of "f1_h" in the tag selects the landscape layout
		if("f1_h".equals(getTag()))
			landscape = true;

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(landscape ? R.layout.fragment_queue_land : R.layout.fragment_queue, container, false);

		topBorder = v.findViewById(R.id.frame_top_bkgnd_border);
		leftBorder = v.findViewById(R.id.frame_left_bkgnd_border);
		rightBorder = v.findViewById(R.id.frame_right_bkgnd_border);
		albumBorder = v.findViewById(R.id.frame_album_bkgnd_border);
		separator = v.findViewById(R.id.separator);
		tracksRemainingText = v.findViewById(R.id.tv_tracks_remaining);
		totalLengthText = v.findViewById(R.id.tv_total_length);

		albumArtLandscape = v.findViewById(R.id.iv_album_art_h);
		albumArtPortrait = v.findViewById(R.id.iv_album_art_v);
		albumArtFrame = v.findViewById(R.id.frame_album_art);
		skipNextButton = v.findViewById(R.id.btn_skip_next);
		playPauseButton = v.findViewById(R.id.btn_play_pause);
		skipPrevButton = v.findViewById(R.id.btn_skip_prev);
		remainingText = v.findViewById(R.id.tv_remaining);
		line3Text = v.findViewById(R.id.tv_line3);
		line2Text = v.findViewById(R.id.tv_line2);
		line1Text = v.findViewById(R.id.tv_line1);

		queueList = v.findViewById(R.id.lv_queue);

		adapter = new QueueListAdapter(getContext());
		queueList.setAdapter(adapter);

		// Must run after all the findViewById calls, since applyArtwork writes to the border, art
		// and text views; it shows the empty artwork and default colors before any data arrives.
		applyArtwork(null, 0, 0);

		// post the delayed task once scrolling stops,
		// cancel it while the list is scrolling
		queueList.setOnScrollListener(
			new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView listView, int scrollState) {
					scroll_state = scrollState;

					// Going idle posts an ArtSwapTask unless one is pending; any other state
					// removes the pending task and nulls both fields, so the next idle can post
					// again.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						scheduleArtSwap();
					else if(scrollHandler != null) {
						scrollHandler.removeCallbacks(scrollRunnable);
						scrollHandler = null;
						scrollRunnable = null;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			}
		);

		queueList.setOnItemClickListener(new QueueItemClickListener(this));

		return v;
	}

	@Override
	public void onDestroy() {
		LogUtils.appendAndLog(LogUtils.startBuilder("onDestroy: tag = "), getTag(), "QueueFragment");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity();
		AppLog.log("QueueFragment", "onResume...");

		// A fresh start runs both onStart and onResume, so refresh is called twice.
		refresh();
	}

	@Override
	public void onStart() {
		super.onStart();

		started = true;

		getActivity();
		AppLog.log("QueueFragment", "onStart...");

		refresh();
	}

	@Override
	public void onStop() {
		getActivity();
		AppLog.log("QueueFragment", "onStop...");

		started = false;

		// Removing the posted tick stops the one-second redraw while the fragment is not visible.
		if(handler != null) {
			handler.removeCallbacks(tick);
			handler = null;
			tick = null;
		}

		super.onStop();
	}

	/**
	 * update queue data stored in fragment's adapter
	 * and apply data to ListView
	 */
	public void updateQueue(boolean clear) {
		getActivity();
		AppLog.log("QueueFragment", "updateQueue...");

		// With clear set, the service is not asked and the queue is treated as empty, which shows
		// a count of 0 and empties the adapter.
		RoonObj.QueueItem[] q = null;

		if(!clear) {
			RoonExtService rs = RoonExtService.instance;
			if(rs != null)
				q = rs.getQueue();
		}

		if(q == null) {
			String n = Integer.toString(0);
			tracksRemainingText.setText(String.format(
				getString(R.string.tracks_remaining), n));
		}
		else {
			String n = Integer.toString(q.length);

			RoonExtService rs = RoonExtService.instance;
			if(rs != null) {

				boolean outdated = rs.queueDiffersFromNowPlaying();

				// "+" marks more tracks than were listed, e.g. 50 items with maxQueueItems 51 and
				// not outdated gives 50 <= 50, shown as "50+"
				int last_queue_index = outdated ? rs.maxQueueItems :
					rs.maxQueueItems - 1;

				// When outdated, the limit is maxQueueItems itself, e.g. 50 items with
				// maxQueueItems 51 gives 51 <= 50, false, so plain "50".
				if(last_queue_index <= q.length)
					n = LogUtils.concat(n, "+");
			}

			tracksRemainingText.setText(String.format(
				getString(R.string.tracks_remaining), n));
		}

		// apply artworks loaded in the meantime and drop their pending entries
		AppLog.log("QueueListAdapter", "update...");
		// Keys are copied into an array first because entries are removed from imageKeys inside
		// the loop.
		int size = adapter.imageKeys.size();
		String[] keys = new String[size];
		adapter.imageKeys.keySet().toArray(keys);
		for(int i = 0; i < size; i++) {
			// A null bitmap means the image is not cached yet; its entries stay in the maps for a
			// later pass.
			Bitmap bitmap = RoonExtService.getCachedImage(adapter.imageKeys.get(keys[i]));
			if(bitmap != null) {
				ImageView view_h = adapter.highImageViews.get(keys[i]);
				ImageView view_v = adapter.lowImageViews.get(keys[i]);
				// A square image counts as landscape; the unused view is cleared and hidden so
				// only one orientation shows.
				if(bitmap.getWidth() >= bitmap.getHeight()) {
					view_h.setImageBitmap(bitmap);
					view_v.setImageBitmap(null);
					view_h.setVisibility(View.VISIBLE);
					view_v.setVisibility(View.INVISIBLE);
				}
				else {
					view_v.setImageBitmap(bitmap);
					view_h.setImageBitmap(null);
					view_v.setVisibility(View.VISIBLE);
					view_h.setVisibility(View.INVISIBLE);
				}
				LogUtils.appendAndLog(LogUtils.startBuilder("cleanup: removing "), keys[i], "QueueListAdapter");
				// Removing the key from all three maps keeps imageKeys, highImageViews and
				// lowImageViews in step.
				adapter.imageKeys.remove(keys[i]);
				adapter.highImageViews.remove(keys[i]);
				adapter.lowImageViews.remove(keys[i]);
			}
		}
		AppLog.log("QueueListAdapter", LogUtils.startBuilder("cleanup: _image_views.size = ")
			.append(adapter.highImageViews.size()).toString());
		// The adapter receives null when clearing or when there is no service.
		adapter.queueItems = q;
		adapter.notifyDataSetChanged();

		// lastTouchMillis is set by "play from here"; an update arriving within 1500 ms scrolls
		// back to the top, e.g. tapped at 1000 and updated at 2200 gives 1200 and scrolls, while
		// 2600 gives 1600 and does not; t > 0 ignores a clock that stepped backwards.
		if(lastTouchMillis > 0) {
			long now_millis = System.currentTimeMillis();

			long t = now_millis - lastTouchMillis;
			if(t > 0 && t < 1500)
				queueList.smoothScrollToPositionFromTop(0, 0, 10);
		}
	}

	/* Artwork
	 * ==================================================================== */

	// null bitmap - clears artwork
	public void applyArtwork(Bitmap bmp, int bkgnd, int text) {
		ImageView show, hide;

		// Only the portrait layout has the art frame and the two image views handled here.
		if(!landscape) {
			// set album art and adjust view size according to artwork aspect ratio
			if(bmp == null) {
				albumArtFrame.setBackgroundColor(getResources().
					getColor(R.color.colorNothingPlayingAlbum));
				show = albumArtLandscape;
				hide = albumArtPortrait;
				show.setImageBitmap(null);
				hide.setImageBitmap(null);
				show.setVisibility(View.INVISIBLE);
			}
			else {
				albumArtFrame.setBackgroundColor(Color.TRANSPARENT);
				// Taller-than-wide images use the portrait view; square and wider ones use the
				// landscape view.
				if(bmp.getWidth() < bmp.getHeight()) {
					show = albumArtPortrait;
					hide = albumArtLandscape;
				}
				else {
					show = albumArtLandscape;
					hide = albumArtPortrait;
				}
				show.setImageBitmap(bmp);
				hide.setImageBitmap(null);
				show.setVisibility(View.VISIBLE);
			}

			hide.setVisibility(View.INVISIBLE);
		}

		// 0 selects the "nothing playing" colors, so a passed fully transparent black is also
		// replaced by them.
		if(bkgnd == 0)
			bkgnd = getResources().getColor(R.color.colorNothingPlayingBkgnd);

		if(text == 0)
			text = getResources().getColor(R.color.colorNothingPlayingText);

		// The borders and separator take the text color in both layouts.
		topBorder.setBackgroundColor(text);
		leftBorder.setBackgroundColor(text);
		rightBorder.setBackgroundColor(text);
		albumBorder.setBackgroundColor(text);
		separator.setBackgroundColor(text);

		if(!landscape) {
			// Keeps the text color's RGB and sets alpha to 0x5a (90 of 255), e.g. text 0xFFFFFFFF
			// gives 0x5AFFFFFF behind the artwork.
			int image_bkgnd = 0x5a000000 | (text & 0x00ffffff);
			albumArtLandscape.setBackgroundColor(image_bkgnd);
			albumArtPortrait.setBackgroundColor(image_bkgnd);

			skipNextButton.setColorFilter(text);
			playPauseButton.setColorFilter(text);
			skipPrevButton.setColorFilter(text);
			remainingText.setTextColor(text);
			line3Text.setTextColor(text);
			line2Text.setTextColor(text);
			line1Text.setTextColor(text);
		}
	}

	// null clears a line
	public void setTrackText(String line1, String line2, String line3) {
		// The landscape layout has no track text lines.
		if(landscape)
			return;

		if(line1 == null)
			line1Text.setText("");
		else
			line1Text.setText(line1);

		if(line2 == null)
			line2Text.setText("");
		else
			line2Text.setText(line2);

		if(line3 == null)
			line3Text.setText("");
		else
			line3Text.setText(line3);
	}

	/* Control buttons
	 * ==================================================================== */

	public void setControlState(boolean playing, boolean playEnabled,
		boolean nextEnabled, boolean prevEnabled) {

		if(landscape)
			return;

		if(playing)
			playPauseButton.setImageResource(R.drawable.ic_pause_white_48dp);
		else
			playPauseButton.setImageResource(R.drawable.ic_play_arrow_white_48dp);

		// Disabled controls are drawn at 30% alpha; the remaining-time text is dimmed together
		// with the play button.
		playPauseButton.setAlpha(playEnabled ? 1.0f : 0.3f);
		skipNextButton.setAlpha(nextEnabled ? 1.0f : 0.3f);
		skipPrevButton.setAlpha(prevEnabled ? 1.0f : 0.3f);
		remainingText.setAlpha(playEnabled ? 1.0f : 0.3f);
	}

	/**
	 * All values are in seconds. Track remaining is length minus the clamped position, e.g. length
	 * 3725 and position 100 give 3625 s, shown as "01:00:25", and length 200 with position 50
	 * shows "02:30"; a length of 0 or less blanks the label.
	 */
	public final void setTimeText(long position, long length, long remaining) {
		if(!landscape) {
			if(length <= 0)
				remainingText.setText("");
			else {
				if(position > length)
					position = length;

				long trackRemaining = length - position;
				if(trackRemaining < 0) trackRemaining = 0;
				long second = trackRemaining % 60;
				long minute = (trackRemaining / 60) % 60;
				long hour = trackRemaining / 3600;

				if (hour > 0) {
					remainingText.setText(String.format(
						Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second));
				}
				else {
					remainingText.setText(String.format(
						Locale.getDefault(), "%02d:%02d", minute, second));
				}
			}
		}

		// total length

		if(remaining < 0)
			remaining = 0;

		// The queue total adds a day field, e.g. 90061 s is 1 day, 1 h, 1 min, 1 s and shows
		// "1:01:01:01", while 125 s shows "02:05".
		long second = remaining % 60;
		long minute = (remaining / 60) % 60;
		long hour = (remaining / 3600) % 24;
		long day = (remaining / 86400);

		if(day == 0 && hour == 0) {
			totalLengthText.setText(
				String.format(Locale.getDefault(), "%02d:%02d", minute, second));
		}
		else if(day == 0)
			totalLengthText.setText(String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, minute, second));
		else
			totalLengthText.setText(String.format(Locale.getDefault(), "%d:%02d:%02d:%02d", day, hour, minute, second));
	}

	// post the ArtSwapTask once unless one is already pending
	public final void scheduleArtSwap() {
		// A non-null scrollHandler marks a pending task, so repeated idle events post only once;
		// the task runs after 10 ms on the looper of the thread that calls this.
		if(scrollHandler == null) {
			scrollHandler = new Handler();
			scrollHandler.postDelayed(
				scrollRunnable = new ArtSwapTask(this), 10);
		}
	}

	public void refresh() {
		RoonExtService re = RoonExtService.instance;

		// With a service running, it pushes its current state into the fragment; without one,
		// every view is reset to the empty, nothing-playing state.
		if(re != null)
			re.updateActivity();
		else {
			applyArtwork(null, 0, 0);
			setControlState(false, false, false, false);
			setTrackText("", "", "");
			updateQueue(true);
		}
	}



	/* QueueEntry
	 * ==================================================================== */

	public class QueueEntry {
		public String imageKey;
		public Bitmap bitmap;
	}
}
