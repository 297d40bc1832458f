/*
 * Shows videos as RecyclerView rows, with a null entry shown as a loading row, and lets a caller
 * map a video id back to a row index with findPositionOf. Data enters through setVideos, which
 * replaces the list and rebinds all rows. The list starts empty, so counting and lookups work
 * before any data arrives. Each row shows metadata, thumbnail, a cached label and a white border
 * for the playing video. Its option button opens a popup whose actions reach PlaylistHelper, the
 * playlist dialogs, sharing and cache deletion. A stored selected position can also be set, which
 * rebinds every row.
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

public class PositionVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int viewTypeVideo = 0;
    private final int viewTypeLoading = 1;

    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoRepository cacheStore;
    OnItemClickListener itemClickListener;
    /**
     * Holds -1 until setSelectedPosition assigns a row index.
     */
    int selectedPosition = -1;
    private AppPreferences settings;

    public PositionVideoAdapter(Activity activity) {
        this.activity = activity;
        this.cacheStore = new VideoRepository(activity);
        // Empty rather than null, so getItemCount returns 0 and findPositionOf returns 0 before
        // setVideos is called.
        videos = new ArrayList<>();
        this.settings = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Assigns the caller's list itself. Null is accepted and gives zero rows, but findPositionOf
     * then needs a non-null list again.
     */
    public void setVideos(ArrayList<VideoObject> videoList) {
        this.videos = videoList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // a null entry stands for the loading row
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeVideo;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;

            // Non-null, because the holder type was chosen from this entry.
            final VideoObject video = getVideos().get(position);
            videoHolder.title.setText(video.getTitle());

            videoHolder.author.setText(video.getChannelName());

            videoHolder.duration.setText(NumberFormatter.formatDuration(video.getDuration()));
            videoHolder.duration.setBackgroundColor(AppUtils.getThemeColor(activity));

			videoHolder.date.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            videoHolder.views.setText(NumberFormatter.format(video.getViewCount()) + " views");

            // A null or empty URL sets the placeholder directly. Otherwise the loader uses the
            // same drawable while loading and on error.
            try {
                if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                    ImageLoader.with(activity).load(video.getThumbnailUrl())
                            .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(((VideoViewHolder) holder).thumbnail);
                } else {
                    ((VideoViewHolder) holder).thumbnail.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                // Only logged, and the thumbnail keeps its previous image.
                e.printStackTrace();
            }

            // Needs both preference values above zero and a cache hit. For example, download 0
            // hides the label for a cached video. The else branch clears text left on a reused
            // holder.
            if (this.settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheStore.isCached(video.getId())) {
                videoHolder.cache.setText("Cached");
            } else {
                videoHolder.cache.setText("");
            }

            // Rebound on each bind, so the captured video matches the row's current data.
            videoHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, video, position);
                }
            });
            // getPlayingVideoId() must not return null. A transparent background clears the
            // highlight.
            if (this.settings.getPlayingVideoId().equals(video.getId())) {
                videoHolder.border.setBackgroundColor(Color.WHITE);
            } else {
                videoHolder.border.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The delete entry is retitled and shown only under the same three-part check as the "Cached"
     * label.
     */
    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem deleteItem = popup.getMenu().findItem(R.id.menu_delete_video);
        deleteItem.setTitle("Delete cache file");
        if (this.settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheStore.isCached(video.getId())) {
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Returns true for the five handled ids and false otherwise.
                switch (menuItem.getItemId()) {
                    case R.id.menu_add_favorite:
                        PlaylistHelper.addVideoToLibrary(activity, video);
                        break;

                    case R.id.menu_add_playlist:
                        ArrayList<VideoObject> videos = new ArrayList<>();
                        videos.add(video);
                        AddToPlaylistDialog newFragment = new AddToPlaylistDialog(videos);
                        newFragment.show(activity.getFragmentManager(), "dialog");
                        break;

                    case R.id.menu_add_account:
                        // Not signed in means a toast and a sign-in broadcast instead of the
                        // dialog.
                        if (settings.isLoggedIn()) {
                            ArrayList<VideoObject> tempVideos = new ArrayList<>();
                            tempVideos.add(video);
                            AddToYoutubePlaylistDialog dialog = new AddToYoutubePlaylistDialog(tempVideos);
                            dialog.show(activity.getFragmentManager(), "dialog");

                        } else {
                            AppUtils.showToast(activity, "You need to sign into your google account first");
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }

                        break;
                    case R.id.menu_share:
                        // Shares a watch link formed by inserting the video id with String.format.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        break;
                    case R.id.menu_delete_video:
                        AppUtils.deleteCacheFile(activity, video);
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
        popup.show();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Null only for an unknown type, which getItemViewType never returns.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View localView;
        if (type == viewTypeVideo) {
            localView = inflater.inflate(R.layout.item_video, viewGroup, false);
            holder = new VideoViewHolder(localView);
        } else if (type == viewTypeLoading) {
            localView = inflater.inflate(R.layout.layout_loading_item, viewGroup, false);
            holder = new LoadingViewHolder(localView);
        }
        return holder;
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView author;
        TextView duration;
        TextView date;
        TextView cache;
        TextView views;
        ImageView thumbnail;
        View optionButton;
        View border;

        public VideoViewHolder(View localView) {
            super(localView);

            thumbnail = (ImageView) localView.findViewById(R.id.img_thumb);
            title = (TextView) localView.findViewById(R.id.txt_name);
            author = (TextView) localView.findViewById(R.id.txt_author);
            duration = (TextView) localView.findViewById(R.id.txt_duration);
            date = (TextView) localView.findViewById(R.id.txt_date);
            cache = (TextView) localView.findViewById(R.id.txt_cache);
            views = (TextView) localView.findViewById(R.id.txt_view);
            optionButton = localView.findViewById(R.id.btn_option);
            border = localView.findViewById(R.id.layout_border);

            localView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken at tap time. It can be RecyclerView.NO_POSITION during a pending
                    // update and is passed on unchecked.
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        /**
         * Styled once with the adapter's activity, while binding only sets indeterminate mode.
         */
        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);

            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Linear scan that returns the first matching index, so an id at indexes 2 and 5 gives 2. With
     * no match or an empty list it returns 0, the same value as a match on the first row, so 0
     * alone does not show whether the id was found.
     */
    public int findPositionOf(String id) {
        if (getVideos().size() > 0) {
            for (int i = 0; i < getVideos().size(); i++) {
                // Calls getId on each entry, so the list must hold no null loading entries and the
                // ids must be non-null.
                if (getVideos().get(i).getId().equals(id)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Stores the index and rebinds every row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }
}
