/*
 * Shows PlaylistEntity entries in a RecyclerView, each as a row with a name, a track count, a
 * thumbnail and a check mark, plus a spinner row for any null entry. The adapter keeps the
 * caller's list by reference and reads it again on every count, type and bind call, so edits to
 * that list show after the next notify. Row taps go through getAdapterPosition to the optional
 * OnItemClickListener. selectItem rewrites the entries' selected flags, and the rebind that
 * follows redraws every check box from them.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;

import java.util.ArrayList;

/**
 * Lists playlists and marks at most one of them. Each entry's selected flag drives the check box,
 * and a null entry stands for a trailing loading row.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, and null until setPlaylists runs; getItemCount treats null as
     * an empty list.
     */
    private ArrayList<PlaylistEntity> playlists;
    private Context context;

    /**
     * View-type codes returned by getItemViewType and matched again in onCreateViewHolder, so the
     * two must stay distinct.
     */
    final private int viewTypeItem = 0;
    final private int viewTypeLoading = 1;

    public PlaylistAdapter2(Context context) {
        this.context = context;
    }

    public ArrayList<PlaylistEntity> getPlaylists() {
        return playlists;
    }

    /**
     * notifyDataSetChanged rebinds every row because no per-item change is known when the whole
     * list is swapped.
     */
    public void setPlaylists(ArrayList<PlaylistEntity> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so RecyclerView never asks getItemViewType or
        // onBindViewHolder for a position before setPlaylists.
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row at the end of the list
        if (getPlaylists().get(position) == null) {
            return viewTypeLoading;
        }

        return viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class was chosen in onCreateViewHolder from getItemViewType, and a null
        // entry always maps to the loading type, so the playlist read below is non-null.
        if (holder instanceof PlaylistViewHolder) {
            final PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;

            PlaylistEntity playlist = getPlaylists().get(position);
            playlistHolder.nameText.setText(playlist.getName());

            // Only counts above 1 take the plural: 3 gives "3 tracks" and 1 gives "1 track".
            if (playlist.getCount() > 1) {
                playlistHolder.tracksText.setText(playlist.getCount() + " tracks");
            } else {
                playlistHolder.tracksText.setText(playlist.getCount() + " track");
            }

            // The selected state comes from isSelected, which selectItem rewrites.
            playlistHolder.checkBox.setSelected(playlists.get(position).isSelected());

            // With an empty image value the bundled thumbnail is set directly; otherwise that same
            // drawable shows while loading and on error. Exceptions are only logged, so the name,
            // count and check box already bound stay in place.
            try {
                if (!TextUtils.isEmpty(playlist.getImage()))
                    ImageLoader.with(context).load(playlist.getImage())
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(playlistHolder.thumbImage);
                else
                    playlistHolder.thumbImage.setImageResource(R.drawable.item_video_img_thumb);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            // The loading row only spins and never reports a measured amount.
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Stays null only for a type other than the two codes, and getItemViewType returns neither
        // other value.
        RecyclerView.ViewHolder viewHolder = null;
        if(type == viewTypeItem){
            // attachToRoot is false so RecyclerView adds the row itself while the parent's layout
            // params still size it.
            View view = LayoutInflater.from(context).inflate(R.layout.item_myplaylist_single, parent, false);
            viewHolder = new PlaylistViewHolder(view);
        }else if(type == viewTypeLoading){
            View view = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            // Styling runs once per holder when it is created, not on each bind, since holders are
            // reused.
            AppUtils.styleProgressBar(context, progressBar);
        }
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage, checkBox;
        TextView nameText, tracksText;

        public PlaylistViewHolder(View view){
            super(view);

            thumbImage = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            tracksText = (TextView) view.findViewById(R.id.txt_tracks);
            checkBox = (ImageView) view.findViewById(R.id.check_box);

            // The position is read when the row is tapped, not captured at bind, so it follows
            // later inserts and removals. It is passed on unchecked and can be
            // RecyclerView.NO_POSITION (-1) while a layout is pending.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * Optional; while it is null, row taps do nothing.
     */
    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Sets selected only on the entry at position and clears it on all others, changing the
     * caller's entry objects. A position outside the list clears every mark. All rows are then
     * rebound so every check box updates.
     */
    public void selectItem(int position) {
        // Example with three entries and position 1: entry 0 becomes false, entry 1 true and entry
        // 2 false, so at most one flag stays set after the call.
        for (int i = 0; i < getPlaylists().size(); i++) {
            PlaylistEntity playlist = getPlaylists().get(i);
            if (position == i) {
                playlist.setSelected(true);
            } else {
                playlist.setSelected(false);
            }
        }
        // A full rebind is used because, besides the new mark, any earlier marked row must also
        // redraw as cleared.
        notifyDataSetChanged();
    }
}
