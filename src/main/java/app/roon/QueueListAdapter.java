/*
 * Feeds the play queue to a list view, with each row showing its position, length, title, a
 * combined artist and album line, and album art. Rows whose art is not cached yet are recorded in
 * three maps keyed by a per-row id. ArtSwapTask reads these maps to fill in the art once it has
 * loaded. Rows whose art is cached are removed from the maps.
 */
package app.roon;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlalor.itroxs.R;
import com.torlalor.itroxs.RoonExtService;
import com.torlalor.itroxs.RoonObj;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class QueueListAdapter extends BaseAdapter
{
    public Context context;

    public RoonObj.QueueItem[] queueItems;

    /**
     * Both maps are keyed by the row id stored as the art views' tag and hold the wide and the
     * other art view of each row still waiting for art.
     */
    public HashMap<String, ImageView> highImageViews;
    public HashMap<String, ImageView> lowImageViews;
    /**
     * Maps a row id to the image key that row is waiting for.
     */
    public HashMap<String, String> imageKeys;

    public QueueListAdapter(Context context)
    {
        this.context = context;
        // The queue is read once, at construction. With no service instance it stays null and the
        // adapter reports zero items.
        if (RoonExtService.instance != null) {this.queueItems = RoonExtService.instance.getQueue();}
        if (this.highImageViews == null) {this.highImageViews = new HashMap<>();}
        if (this.lowImageViews == null) {this.lowImageViews = new HashMap<>();}
        if (this.imageKeys == null) {this.imageKeys = new HashMap<>();}
    }

    @Override
    public int getCount()
    {
        return queueItems != null ? queueItems.length : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return queueItems != null ? queueItems[position] : null;
    }

    @Override
    public long getItemId(int position)
    {
        return queueItems != null ? queueItems[position].queue_item_id : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        if (view == null)
        {
            AppLog.log("QueueListAdapter", "getView (inflating): position = " + Integer.toString(position));
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.queue_list_item, null);
        }

        TextView tv = view.findViewById(R.id.tv_line1);
        TextView tv2 = view.findViewById(R.id.tv_line23);
        TextView tvl = view.findViewById(R.id.tv_length);
        TextView tvn = view.findViewById(R.id.tv_number);
        tvn.setText(Integer.toString(position + 1));
        // The length in seconds is shown as minutes:seconds. For example, 185 gives 03:05, and
        // 3700 gives 61:40 because hours are not split out.
        long l = queueItems[position].length;
        tvl.setText(String.format(Locale.getDefault(), "%02d:%02d", l / 60, l % 60));

        tv.setText(queueItems[position].three_line.line1);

        String line2 = queueItems[position].three_line.line2;
        String line3 = queueItems[position].three_line.line3;

        // When both lines are present they are joined with the artist_and_album format. Otherwise
        // the non-empty line is shown, line2 first, or else an empty string.
        if (line2 != null && line3 != null && (! line2.isEmpty()) && (! line3.isEmpty()))
        {
            line3 = String.format(context.getString(R.string.artist_and_album), line2, line3);
            tv2.setText(line3);
        }
        else
        {
            if (line2 != null && (! line2.isEmpty()))
            {
                tv2.setText(line2);
            }
            else
            {
                if (line3 == null || line3.isEmpty()) {line3 = "";}
                tv2.setText(line3);
            }
        }

        ImageView h = view.findViewById(R.id.iv_album_art_h);
        ImageView v = view.findViewById(R.id.iv_album_art_v);
        String image_key = queueItems[position].image_key;
        // A fresh id is made on each call but is used only when the recycled view has no id yet. A
        // row view therefore keeps its id across rebinds, and its map entries are overwritten
        // rather than duplicated.
        String uuid = UUID.randomUUID().toString();

        Object tag = h.getTag();
        if (tag instanceof String) {uuid = (String) tag;}
        h.setTag(uuid);
        v.setTag(uuid);

        // The row view is tagged with the image key it currently shows.
        view.setTag(image_key);

        Bitmap bitmap = RoonExtService.getCachedImage(image_key);
        if (bitmap == null)
        {
            imageKeys.put(uuid, image_key);
            highImageViews.put(uuid, h);
            lowImageViews.put(uuid, v);
        }
        else
        {
            imageKeys.remove(uuid);
            highImageViews.remove(uuid);
            lowImageViews.remove(uuid);
        }

        // For uncached art both views are cleared and the wide one is shown empty until
        // ArtSwapTask fills it.
        if (bitmap == null)
        {
            h.setImageBitmap(null);
            v.setImageBitmap(null);
            h.setVisibility(View.VISIBLE);
            v.setVisibility(View.INVISIBLE);
        }
        else
        {
            if (bitmap.getWidth() >= bitmap.getHeight())
            {
                h.setImageBitmap(bitmap);
                v.setImageBitmap(null);
                h.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
            }
            else
            {
                v.setImageBitmap(bitmap);
                h.setImageBitmap(null);
                v.setVisibility(View.VISIBLE);
                h.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }
}
