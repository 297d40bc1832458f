/*
 * Binds a list of playlist entities to a RecyclerView. Each non-null entry gets a full row and
 * each null entry gets a spinner row. The list is held by reference. Each setter, selection change
 * or mode switch calls notifyDataSetChanged, so every visible row is rebound. Selection mode swaps
 * each row's arrow for a checkbox, a rename button and a drag handle. The selection methods flip
 * flags on the entities, and deleteSelected removes the flagged ones through the repository. Row
 * taps reach the listener set by setOnItemClickListener through getAdapterPosition.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;

import java.util.ArrayList;

/**
 * Lists the user's playlists. Selection state is kept in each entity's selected flag, and a null
 * entry is shown as a loading row.
 */
public class MyPlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The caller's list, kept without copying, so changes made to it elsewhere show up on the next
     * notify; it is null until setPlaylists is called.
     */
    private ArrayList<PlaylistEntity> playlists;
    /**
     * Created once per adapter from the constructor context; only deleteSelected uses it.
     */
    private PlaylistRepository playlistDatabase;
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; the two
     * values must stay distinct.
     */
    private  final int TYPE_ITEM=0;
    private  final int TYPE_LOADING=1;

    /**
     * Package-visible and may stay null; the row click handler checks it before each call.
     */
    OnItemClickListener itemClickListener;

    public MyPlaylistAdapter(Context context) {
        this.context = context;
        playlistDatabase = new PlaylistRepository(context);
    }

    public ArrayList<PlaylistEntity> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<PlaylistEntity> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView never asks for a view type or a binding
        // before setPlaylists runs.
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Called only for 0 <= position < getItemCount(), so the list is non-null here.
        return getPlaylists().get(position)==null?TYPE_LOADING:TYPE_ITEM;
    }

    /**
     * Shared by every row and read on each bind, so a change only shows after setSelectionMode
     * triggers a full rebind.
     */
    private boolean selectionMode = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof MyPlaylistViewHolder){
        MyPlaylistViewHolder viewHolder = (MyPlaylistViewHolder) holder;
        // Declared final so the rename listener below can capture this exact entity.
        final PlaylistEntity playlist = getPlaylists().get(position);
        viewHolder.titleView.setText(playlist.getName());
        // Picks the plural by count: 1 gives "1 track" and 3 gives "3 tracks"; any count of 1 or
        // less uses the singular.
        if (playlist.getCount() > 1) {
            viewHolder.tracksView.setText(playlist.getCount() + " tracks");
        } else {
            viewHolder.tracksView.setText(playlist.getCount() + " track");
        }
        // The checkbox is an ImageView, so its checked look comes from the view's selected state,
        // driven by the entity flag.
        viewHolder.checkBox.setSelected(getPlaylists().get(position).isSelected());
        Log.e("MyPlaylistAdapter","onBindViewHolder----> : "+playlist.getImage());
          // Any exception while starting the thumbnail load is printed and binding goes on; an
          // empty or null image path sets the placeholder drawable directly.
          try {
                if (!TextUtils.isEmpty(playlist.getImage())) {
                    if (!TextUtils.isEmpty(playlist.getImage())) {
                        ImageLoader.with(context).load(playlist.getImage()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnailView);
                    } else {
                        viewHolder.thumbnailView.setImageResource(R.drawable.item_video_img_thumb);
                    }
                } else {
                    viewHolder.thumbnailView.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Both branches set all four views, because a row bound in one mode can be recycled into
        // the other.
        if (isSelectionMode()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.arrowView.setVisibility(View.GONE);
            viewHolder.renameView.setVisibility(View.VISIBLE);
            viewHolder.dragView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.arrowView.setVisibility(View.VISIBLE);
            viewHolder.renameView.setVisibility(View.GONE);
            viewHolder.dragView.setVisibility(View.GONE);
        }
        viewHolder.checkBox.setSelected(getPlaylists().get(position).isSelected());
        // A new listener is attached on each bind, so a recycled row renames the playlist it now
        // shows and not the one it showed before.
        viewHolder.renameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistHelper.showRenamePlaylistDialog(context, playlist);
            }
        });
    }
        else if(holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder=(LoadingViewHolder)holder;
            // Loading rows carry no data; the bar is only set to indeterminate on each bind.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder=null;
        // Only the two codes from getItemViewType reach here, so one of the branches always fills
        // viewHolder.
        if(viewType==TYPE_ITEM){
        View v= LayoutInflater.from(context).inflate(R.layout.item_myplaylist,parent,false);
        viewHolder=new MyPlaylistViewHolder(v);
        }
        else if(viewType==TYPE_LOADING){
            View v=LayoutInflater.from(context).inflate(R.layout.layout_loading_item,parent,false);
            viewHolder=new LoadingViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * Replaces any earlier listener; passing null turns row taps off.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        // Redraws every row so the checkboxes and handles appear or hide at once; the selection
        // flags are left as they are.
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Flips selected, the flag the checkbox shows; every entry must be non-null here and in the
     * other selection methods.
     */
    public void toggleSelection(int position) {
        if (getPlaylists().get(position).isSelected()) {
            getPlaylists().get(position).setSelected(false);
        } else {
            getPlaylists().get(position).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the flag on every entry, then one notify rebinds all rows.
     */
    public void deselectAll() {
        for (int i = 0; i < getPlaylists().size(); i++) {
            getPlaylists().get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the flag on every entry, then one notify rebinds all rows.
     */
    public void selectAll() {
        for (int i = 0; i < getPlaylists().size(); i++) {
            getPlaylists().get(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the flags over the whole list on each call; the result is 0 when nothing is selected.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < getPlaylists().size(); i++) {
            if (getPlaylists().get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void deleteSelected() {
        // Each selected entity is deleted by its playlist id. The list, its flags and the adapter
        // are left unchanged, and notifyDataSetChanged is not called.
        for (int i = 0; i < getPlaylists().size(); i++) {
            PlaylistEntity playlist = getPlaylists().get(i);
            if (playlist.isSelected()) {
                playlistDatabase.deletePlaylist(playlist.getPlaylistId());
            }
        }
        // One broadcast is sent after the loop, even when nothing was selected.
        context.sendBroadcast(new Intent("action.music.ytfor.refesh.my.playlist"));
    }

    /**
     * Holds the row's views, looked up once per inflated item_myplaylist view, and forwards taps
     * to itemClickListener.
     */
    public class MyPlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView tracksView;
        ImageView thumbnailView;
        ImageView checkBox;
        View arrowView, renameView, dragView;

        public MyPlaylistViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumb);
            titleView = (TextView) itemView.findViewById(R.id.txt_name);
            tracksView = (TextView) itemView.findViewById(R.id.txt_tracks);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            arrowView = itemView.findViewById(R.id.view_arrow);
            renameView = itemView.findViewById(R.id.view_rename);
            dragView = itemView.findViewById(R.id.view_drag);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time, so it follows
                    // inserts and removals. It can be RecyclerView.NO_POSITION (-1), which is
                    // passed on as is.
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
    /**
     * Spinner row for null entries; the bar is styled once, when the holder is created, using the
     * adapter's context.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;
        public LoadingViewHolder(View view){
            super(view);
            progressBar=(ProgressBar)view.findViewById(R.id.progressBar1);
            AppUtils.styleProgressBar(context,progressBar);
        }
    }

    /**
     * Receives the tapped row view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
