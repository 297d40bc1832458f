/*
 * Shows Playlist2 items in a RecyclerView, each with a name, a track count and a thumbnail, plus a
 * spinner row for each null entry. setPlaylists replaces the held list and addPlaylists appends to
 * it. Each of them is followed by a full notifyDataSetChanged. Row taps are sent with their
 * adapter position to the optional OnItemClickListener.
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

public class PlaylistAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held by reference from setPlaylists; it is null until then.
     */
    private ArrayList<Playlist2> playlists;
    private  final int TYPE_ITEM=0;
    private  final int TYPE_LOADING=1;
    OnItemClickListener itemClickListener;

    public PlaylistAdapter3(Context context) {
        this.context = context;
    }

    public ArrayList<Playlist2> getPlaylists() {
        return playlists;
    }

    public void setPlaylists(ArrayList<Playlist2> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }
    public void addPlaylists(ArrayList<Playlist2> playlists){
        // Appends to the list given earlier, so setPlaylists must first have run with a non-null
        // list. For example, 10 held items plus 5 new ones gives 15 rows, and all of them are
        // rebound.
        this.playlists.addAll(playlists);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list reads as zero rows, so getItemViewType and binding are not reached before
        // data arrives.
        return getPlaylists() == null ? 0 : getPlaylists().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reached only for valid positions; a null entry maps to the loading row.
        return getPlaylists().get(position)==null?TYPE_LOADING:TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof PlaylistViewHolder){
        // Declared final so the rename listener below can capture this entity.
        PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
        Playlist2 playlist = getPlaylists().get(position);
        viewHolder.titleView.setText(playlist.getName());
        // The plural is used only for counts above 1: 2 gives "2 tracks" and 1 gives "1 track".
        if (playlist.getCount() > 1) {
            viewHolder.tracksView.setText(playlist.getCount() + " tracks");
        } else {
            viewHolder.tracksView.setText(playlist.getCount() + " track");
        }

            // An empty or null URL sets the placeholder directly; any other failure while starting
            // the load is printed and ignored.
            try {
                if (!TextUtils.isEmpty(playlist.getThumbnailUrl())) {
                    ImageLoader.with(context).load(playlist.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnailView);
                } else {
                    viewHolder.thumbnailView.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    else if(holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder=(LoadingViewHolder)holder;
            // Loading rows hold no data; binding only keeps the bar indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder=null;
        // getItemViewType yields only these two codes, so one branch always sets viewHolder.
        if(viewType==TYPE_ITEM){
        View v= LayoutInflater.from(context).inflate(R.layout.item_playlist,parent,false);
        viewHolder=new PlaylistViewHolder(v);
        }
        else if(viewType==TYPE_LOADING){
            View v=LayoutInflater.from(context).inflate(R.layout.layout_loading_item,parent,false);
            viewHolder=new LoadingViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * Replaces any earlier listener; null disables tap forwarding.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Looks up the three row views once per inflated item_playlist view and wires the tap handler.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView tracksView;
        ImageView thumbnailView;

        public PlaylistViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumb);
            titleView = (TextView) itemView.findViewById(R.id.txt_name);
            tracksView = (TextView) itemView.findViewById(R.id.txt_tracks);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time so it stays correct after list changes. It may be
                    // RecyclerView.NO_POSITION (-1), which goes to the listener unchanged.
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    /**
     * Progress row shown for null entries; it is styled once at creation using the adapter's
     * context.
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
