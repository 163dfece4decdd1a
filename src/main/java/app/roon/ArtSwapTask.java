/*
 * Takes one loaded album-art entry per run from the fragment's queue of entries and puts its
 * bitmap into every queue row still waiting on that image key. It then reposts itself on the
 * fragment's scroll handler after 10 ms until the queue is empty.
 */
package app.roon;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

public final class ArtSwapTask implements Runnable
{
    public final QueueFragment controller;

    public ArtSwapTask(QueueFragment controller)
    {
        this.controller = controller;
    }

    @Override
    public final void run()
    {
        QueueFragment.QueueEntry entry = controller.entries.pollFirst();
        if (entry == null)
        {
            // An empty queue ends the chain: clearing both fields marks that no swap is scheduled.
            controller.scrollHandler = null;
            controller.scrollRunnable = null;
        }
        else
        {
            QueueListAdapter adapter = controller.adapter;
            final String imageKey = entry.imageKey;
            final Bitmap bitmap = entry.bitmap;
            for (Map.Entry<String, String> ent : adapter.imageKeys.entrySet())
            {
                if (ent.getValue().equals(imageKey))
                {
                    final ImageView h = adapter.highImageViews.get(ent.getKey());
                    final ImageView v = adapter.lowImageViews.get(ent.getKey());

                    // Square or landscape art goes into the wide view and portrait art into the
                    // other; the unused view is cleared and hidden.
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
            }
            // This needs scrollHandler and scrollRunnable to still be set while entries remain.
            controller.scrollHandler.postDelayed(controller.scrollRunnable, 10);
        }
    }
}
