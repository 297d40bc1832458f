/*
 * Shows videos as grid cells in a RecyclerView, with a spinner cell for each null entry. It can
 * also append further pages to its list. Binding fills each cell's metadata and "Cached" label. It
 * picks one of two border drawables by whether the cell's id matches the playing video id, and
 * tints the cell root with an overlay color derived from the theme accent. An options button opens
 * a popup menu whose favorite entry adds the video to the library, plus actions for playlists, the
 * account, cache deletion and sharing. Cell taps go to the ItemClickListener with the adapter
 * position.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    ItemClickListener itemClickListener;
    private Activity activity;
    /**
     * May be null until setVideos runs; setVideos stores the caller's list itself.
     */
    private ArrayList<VideoObject> videos;
    private VideoRepository cacheManager;
    private AppPreferences preferences;

    public VideoGridAdapter(Activity activity) {
        this.activity = activity;
        this.cacheManager = new VideoRepository(activity);
        this.preferences = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    /**
     * Adds to the current list in place, which is the caller's own list if setVideos supplied it.
     * setVideos must have run first, or this throws NullPointerException.
     */
    public void appendVideos(ArrayList<VideoObject> videos) {
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero cells.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading cells, for example when a trailing null is placed while the
        // next page loads.
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof GridItemHolder) {
            final GridItemHolder itemHolder = (GridItemHolder) holder;
            final VideoObject video = getVideos().get(position);
            itemHolder.nameView.setText(video.getTitle());
            itemHolder.authorView.setText(video.getChannelName());
            itemHolder.durationView.setText(NumberFormatter.formatDuration(video.getDuration()));
            itemHolder.durationView.setBackgroundColor(AppUtils.getThemeColor(activity));
            itemHolder.dateView.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            itemHolder.viewCountView.setText(NumberFormatter.format(video.getViewCount()) + " views");
            try {
                // A missing URL shows the placeholder; exceptions during loading are printed and
                // binding continues.
                if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                    ImageLoader.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(itemHolder.thumbView);
                } else {
                    itemHolder.thumbView.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The label needs both preferences above zero and a cached file; it is blanked
            // otherwise because holders are recycled.
            if (preferences.getHdEnabled() > 0 && preferences.getDownloadEnabled() > 0 && cacheManager
                    .isCached(video.getId())) {
                itemHolder.cacheView.setText("Cached");
            } else {
                itemHolder.cacheView.setText("");
            }

            // The listener is set again on every bind so it holds this cell's video and position.
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, video, position);
                }
            });

            // One of two border drawables is set on each bind, so a recycled cell never keeps the
            // playing highlight.
            if (preferences.getPlayingVideoId().equals(video.getId())) {
                itemHolder.borderLayout.setBackgroundResource(R.drawable.shape_item_gridview);
            } else {
                itemHolder.borderLayout.setBackgroundResource(R.drawable.shape_item_nopading);
            }

            // The overlay is recomputed on every bind, so a theme color change shows once cells
            // are rebound.
            itemHolder.rootView.setBackgroundColor(getOverlayColor());
        } else if (holder instanceof GridLoadingHolder) {
            GridLoadingHolder loadingHolder = (GridLoadingHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        // Unlike the choice list, the favorite entry keeps its menu title and adds the video to
        // the library.
        MenuItem deleteVideoItem = popup.getMenu().findItem(R.id.menu_delete_video);
        deleteVideoItem.setTitle("Delete cache file");
        // The delete entry is visible only under the same conditions as the "Cached" label.
        if (preferences.getHdEnabled() > 0 && preferences.getDownloadEnabled() > 0 && cacheManager
                .isCached(video.getId())) {
            deleteVideoItem.setVisible(true);
        } else {
            deleteVideoItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_add_favorite:
                        PlaylistHelper.addVideoToLibrary(activity, video);
                        return true;
                    case R.id.menu_add_playlist:
                        ArrayList<VideoObject> videos = new ArrayList<>();
                        videos.add(video);
                        new AddToPlaylistDialog(videos).show(activity.getFragmentManager(), "dialog");
                        return true;
                    case R.id.menu_add_account:
                        // Without a sign-in the user gets a toast and a sign-in broadcast instead
                        // of the dialog.
                        if (preferences.isLoggedIn()) {
                            ArrayList<VideoObject> videoList = new ArrayList<>();
                            videoList.add(video);
                            new AddToYoutubePlaylistDialog(videoList).show(activity.getFragmentManager(), "dialog");
                        } else {
                            AppUtils.showToast(activity, "You need to sign into your google account first");
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        return true;
                    case R.id.menu_delete_video:
                        AppUtils.deleteCacheFile(activity, video);
                        return true;
                    case R.id.menu_share:
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        return true;
                    default:
                        return false;
                }
            }
        });

        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for a view type other than 0 or 1, which getItemViewType never yields.
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == viewTypeItem) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_gridview, parent, false);
            viewHolder = new GridItemHolder(view);
        } else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new GridLoadingHolder(view);
        }
        return viewHolder;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // Dark grey when the accent is black, otherwise a translucent accent color
    public int getOverlayColor() {
        int accentColor = preferences.getThemeColor();
        if (accentColor == ColorCompat.getColor(activity, R.color.black)) {
            return Color.parseColor("#2a2a2a");
        }
        // Alpha 180 of 255 keeps the accent's RGB at about 71% opacity, for example accent
        // 0xFF3F51B5 gives 0xB43F51B5.
        return Color.argb(180, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    public class GridLoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public GridLoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            // Styled once per holder creation.
            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public class GridItemHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView, authorView, durationView, dateView, cacheView, viewCountView;
        View optionButton, borderLayout, rootView;

        public GridItemHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            authorView = (TextView) itemView.findViewById(R.id.txt_author);
            durationView = (TextView) itemView.findViewById(R.id.txt_duration);
            cacheView = (TextView) itemView.findViewById(R.id.txt_cache);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            viewCountView = (TextView) itemView.findViewById(R.id.txt_view);
            optionButton = itemView.findViewById(R.id.btn_option);
            borderLayout = itemView.findViewById(R.id.layout_border);
            rootView = itemView.findViewById(R.id.view_root);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Can be NO_POSITION (-1) during a pending removal; the listener receives it
                    // unchanged.
                    int pos = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, pos);
                    }
                }
            });

        }
    }
}
