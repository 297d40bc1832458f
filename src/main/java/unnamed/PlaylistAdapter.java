/*
 * Binds a list of playlists to RecyclerView rows, showing name, track count and thumbnail, and
 * supports a selection mode for picking several playlists. A null entry in the list is drawn as a
 * loading row with a spinner instead of a playlist, and the bulk selection helpers skip such
 * entries. setItems replaces the list and addItems appends to it; these calls, like every
 * selection change, redraw all rows with notifyDataSetChanged. Row taps are passed to the
 * OnItemClickListener with the adapter position, and the rename button in each row opens a rename
 * dialog for that row's playlist.
 */
package unnamed;

import android.app.Activity;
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

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives row taps; while it is null, taps are ignored.
     */
    OnItemClickListener listener;
    private ArrayList<Playlist2> items;
    /**
     * View type for a playlist row; loadingType marks the spinner row used for null entries.
     */
    private final int itemType = 0;
    private final int loadingType = 1;
    private boolean selectionMode = false;
    private  Activity activity;

    public PlaylistAdapter(Activity activity) {
        super();
        this.activity = activity;
    }

    public ArrayList<Playlist2> getItems() {
        return items;
    }

    public void setItems(ArrayList<Playlist2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, so setItems must have supplied a non-null list first.
     */
    public void addItems(ArrayList<Playlist2> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as zero rows rather than failing.
        return getItems() == null ? 0 : getItems().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows, and onCreateViewHolder inflates a different layout for
        // each of the two types.
        return getItems().get(position) == null ? loadingType : itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlaylistViewHolder) {
            final PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
            final Playlist2 playlist = getItems().get(position);
            playlistHolder.nameText.setText(playlist.getName());

            // The plural is used only for counts above 1: 2 gives "2 tracks", 1 gives "1 track"
            // and 0 gives "0 track".
            if (playlist.getCount() > 1)
                playlistHolder.tracksText.setText(playlist.getCount() + " tracks");
            else
                playlistHolder.tracksText.setText(playlist.getCount() + " track");
            // An empty or null thumbnail URL shows the default image directly; any exception while
            // loading is printed and the row keeps its other content.
            try {
                if (!TextUtils.isEmpty(playlist.getThumbnailUrl())) {
                    ImageLoader.with(activity).load(playlist.getThumbnailUrl())
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb).into(playlistHolder.thumbImage);
                } else
                    playlistHolder.thumbImage.setImageResource(R.drawable.item_video_img_thumb);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Selection mode shows the check box and rename button and hides the arrow, normal
            // mode does the reverse; both branches set all three views because holders are reused
            // between rows.
            if (isSelectionMode()) {
                playlistHolder.checkBox.setVisibility(View.VISIBLE);
                playlistHolder.arrowView.setVisibility(View.GONE);
                playlistHolder.renameView.setVisibility(View.VISIBLE);
            } else {
                playlistHolder.checkBox.setVisibility(View.GONE);
                playlistHolder.arrowView.setVisibility(View.VISIBLE);
                playlistHolder.renameView.setVisibility(View.GONE);
            }

            // The check box is an ImageView whose selected state mirrors the playlist's flag, so a
            // reused holder never keeps another row's selection.
            playlistHolder.checkBox.setSelected(getItems().get(position).isSelected());
            // A new listener is set on every bind so it captures the playlist now shown in this
            // holder.
            playlistHolder.renameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlaylistHelper.showRenamePlaylistWithPrivacyDialog(activity, playlist);
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two defined here.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == itemType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.item_myplaylist, parent, false);
            viewHolder = new PlaylistViewHolder(v);
        } else if (viewType == loadingType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }

        return viewHolder;
    }

    public void setOnItemClickListener(
            OnItemClickListener listener) {
        this.listener = listener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Redraws all rows so each shows or hides its check box and rename button.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Flips one playlist's flag; position must point at a playlist, not at a null loading row.
     */
    public void toggleSelection(int position) {
        if(getItems().get(position).isSelected())
            getItems().get(position).setSelected(false);
        else
            getItems().get(position).setSelected(true);
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for(int i = 0; i < getItems().size(); i++)
            if(getItems().get(i) != null) // the loading row
                getItems().get(i).setSelected(false);
        notifyDataSetChanged();
    }

    public void selectAll() {
        for(int i = 0; i < getItems().size(); i++)
            if(getItems().get(i) != null)
                getItems().get(i).setSelected(true);
        notifyDataSetChanged();
    }

    /**
     * Counts only non-null rows with the flag set, so the loading row never counts.
     */
    public int getSelectedCount() {
        int result = 0;
        for(int i = 0; i < getItems().size(); i++) {
            if(getItems().get(i) != null && getItems().get(i).isSelected())
                result += 1;
        }
        return result;
    }

    /**
     * Returns a new list holding the selected playlists in list order, with loading rows left out.
     */
    public ArrayList<Playlist2> getSelectedItems() {
        ArrayList<Playlist2> selectedList = new ArrayList<>();
        for(Playlist2 item : getItems())
            if(item != null && item.isSelected())
                selectedList.add(item);
        return selectedList;
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage;
        TextView nameText;
        TextView tracksText;
        ImageView checkBox;
        View arrowView;
        View renameView;
        View dragView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            thumbImage = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            tracksText = (TextView) itemView.findViewById(R.id.txt_tracks);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            arrowView = itemView.findViewById(R.id.view_arrow);
            renameView = itemView.findViewById(R.id.view_rename);
            dragView = itemView.findViewById(R.id.view_drag);
            // The drag handle is always hidden in this adapter.
            dragView.setVisibility(View.GONE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update
                    // waits for layout; the listener receives that value unchanged.
                    int position = getAdapterPosition();
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * Styles the spinner once at creation; binding only makes it indeterminate.
         */
        public LoadingViewHolder(View inflate) {
            super(inflate);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
