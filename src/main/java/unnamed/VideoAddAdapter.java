/*
 * Shows a list of videos in a RecyclerView for adding them to one playlist, with a spinner row
 * wherever the list holds null. getItemViewType picks the row kind from whether the entry is null,
 * and onCreateViewHolder inflates the matching layout. onBindViewHolder fills a video row with its
 * metadata, a thumbnail, a "Cached" label and one of two icons, chosen by whether the playlist
 * passed to the constructor already contains the video. A tap on a row is passed with its adapter
 * position to the ItemClickListener; the adapter changes no state on a click.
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
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoAddAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds returned by getItemViewType: 0 for a video row and 1 for a loading row.
     */
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    ItemClickListener itemClickListener;
    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoRepository cacheManager;
    private PlaylistSongRepository playlistSongStore;
    private AppPreferences preferences;
    /**
     * Starts at 0 and is replaced by the constructor argument; every bind checks playlist
     * membership against this id.
     */
    private int playlistId = 0;

    public VideoAddAdapter(Activity activity, int playlistId) {
        this.activity = activity;
        this.cacheManager = new VideoRepository(activity);
        this.playlistSongStore = new PlaylistSongRepository(activity);
        this.preferences = new AppPreferences(activity);
        this.playlistId = playlistId;

    }

    /**
     * Returns the live list, not a copy, and null until setVideos or replaceVideos has run.
     */
    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be attached before any data arrives.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row, for example the list [v1, v2, null] gives item,
        // item, loading.
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeItem;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoAddHolder) {
            final VideoAddHolder itemHolder = (VideoAddHolder) holder;
            // Never null here, because only non-null entries get viewTypeItem and so a
            // VideoAddHolder.
            final VideoObject video = getVideos().get(position);
            itemHolder.nameView.setText(video.getTitle());
            itemHolder.authorView.setText(video.getChannelName());
            itemHolder.durationView.setText(NumberFormatter.formatDuration(video.getDuration()));
            itemHolder.dateView.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            itemHolder.durationView.setBackgroundColor(AppUtils.getThemeColor(activity));
            itemHolder.viewCountView.setText(NumberFormatter.format(video.getViewCount()) + " views");
            try {
                // An empty or null URL sets the placeholder directly; a failed load falls back to
                // the same image. Any exception is printed and binding goes on.
                if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                    ImageLoader.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(itemHolder.thumbView);
                } else {
                    itemHolder.thumbView.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // All three checks must pass, for example hd 1, download 0 shows no label; the else
            // branch blanks the text because recycled holders keep the old value.
            if (preferences.getHdEnabled() > 0 && preferences.getDownloadEnabled() > 0 && cacheManager
                    .isCached(video.getId())) {
                itemHolder.cacheView.setText("Cached");
            } else {
                itemHolder.cacheView.setText("");
            }

            // Membership is asked of the repository on every bind, so the icon only changes after
            // the row is rebound.
            if (playlistSongStore.containsSong(playlistId, video.getId())) {
                itemHolder.optionButton.setBackgroundResource(R.drawable.icon_tich);
            } else {
                itemHolder.optionButton.setBackgroundResource(R.drawable.icon_add_new);
            }

        } else if (holder instanceof LoadingHolder) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any type other than 0 or 1, which getItemViewType never returns.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == viewTypeItem) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_add, parent, false);
            viewHolder = new VideoAddHolder(view);
        } else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingHolder(view);
        }
        return viewHolder;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies into a fresh list so later changes to the caller's list do not reach the adapter; a
     * null argument throws at addAll.
     */
    public void replaceVideos(ArrayList<VideoObject> videos) {
        this.videos = new ArrayList<>();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            // Styling is done once per holder, not on every bind.
            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public class VideoAddHolder extends RecyclerView.ViewHolder {
        ImageView thumbView, optionButton;
        TextView nameView, authorView, durationView, dateView, cacheView, viewCountView;

        public VideoAddHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.img_thumb);
            optionButton = (ImageView) itemView.findViewById(R.id.img_option);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            authorView = (TextView) itemView.findViewById(R.id.txt_author);
            durationView = (TextView) itemView.findViewById(R.id.txt_duration);
            cacheView = (TextView) itemView.findViewById(R.id.txt_cache);
            viewCountView = (TextView) itemView.findViewById(R.id.txt_view);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be RecyclerView.NO_POSITION (-1) while a removal is pending layout; the
                    // value is passed on unchanged.
                    int pos = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, pos);
                    }
                }
            });

        }
    }
}
