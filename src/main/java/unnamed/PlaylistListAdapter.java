/*
 * Feeds Playlist2 items to a list widget through ViewHolderAdapter. That base class inflates
 * item_playlist rows and reuses one PlaylistItemHolder per row. The holder's bindPosition reads
 * this adapter's list directly to fill in the name, the track count and the thumbnail.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.foryt3.R;

import java.util.ArrayList;

public class PlaylistListAdapter extends ViewHolderAdapter {

  Context context;
  /**
   * Held by reference; getCount treats null as an empty list.
   */
  private ArrayList<Playlist2> playlists;

    public PlaylistListAdapter(Context context) {
        this.context = context;
    }

    public ArrayList<Playlist2> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist2> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a non-null list and a position below getCount.
        return getPlaylists().get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so the ids do not follow items when the list changes.
        return i;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_playlist;
    }

    @Override
    protected ItemHolder createViewHolder() {
        return new PlaylistItemHolder();
    }

    /**
     * An inner class so that bindPosition can reach the adapter's list and context; one instance
     * is created per inflated row.
     */
    class PlaylistItemHolder implements ItemHolder {
        TextView titleView;
        TextView tracksView;
        ImageView thumbnailView;

        private PlaylistItemHolder() {}

        @Override
        public void initViews(View itemView) {
            thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumb);
            titleView = (TextView) itemView.findViewById(R.id.txt_name);
            tracksView = (TextView) itemView.findViewById(R.id.txt_tracks);
        }

        @Override
        public void bindPosition(int position) {
            Playlist2 playlist = getPlaylists().get(position);
            titleView.setText(playlist.getName());
            // 1 gives "1 track" and 4 gives "4 tracks"; counts of 1 or less use the singular.
            if (playlist.getCount() > 1) {
                tracksView.setText(playlist.getCount() + " tracks");
            } else {
                tracksView.setText(playlist.getCount() + " track");
            }
            // The URL is passed without an emptiness check; any exception from starting the load
            // is printed and binding ends normally.
            try {
                ImageLoader.with(context).load(playlist.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumbnailView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
