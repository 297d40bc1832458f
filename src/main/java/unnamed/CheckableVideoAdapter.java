/*
 * Shows playlist videos as RecyclerView rows that switch between a normal mode, with an option
 * button per row, and a selection mode, with a check box per row. Selection state lives on each
 * VideoObject through isSelected and setSelected. Toggling, selecting all, clearing and counting
 * therefore walk the list given to setVideos, and each change rebinds every row. deleteSelected
 * removes each selected video through the playlist repositories, adjusting that playlist's count
 * and image and sending a refresh broadcast. The row menu's first item is retitled to remove a
 * single video through PlaylistHelper. A null list entry becomes a loading row.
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
import java.util.List;

public class CheckableVideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int viewTypeVideo = 0;
    private final int viewTypeLoading = 1;
    private AppPreferences settings;

    private ArrayList<VideoObject> videos;
    private VideoRepository cacheStore;
    OnItemClickListener itemClickListener;
    private Activity activity;
    /**
     * Starts false and changes only through setSelectionMode. onBindViewHolder reads it to swap
     * the check box and the option button.
     */
    private boolean selectionMode = false;
    /**
     * Both playlist repositories are used only by removeVideoFromPlaylist.
     */
    private PlaylistRepository playlistStore;
    private PlaylistSongRepository playlistSongStore;

    public CheckableVideoAdapter(Activity activity) {
        this.activity = activity;
        this.cacheStore = new VideoRepository(activity);
        this.settings = new AppPreferences(activity);
        playlistStore = new PlaylistRepository(activity);
        playlistSongStore = new PlaylistSongRepository(activity);
    }


    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list itself, so selection flags changed here are visible on the caller's
     * VideoObjects too.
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

            // Non-null, because the holder type was chosen from this same entry.
            final VideoObject video = getVideos().get(position);
            videoHolder.title.setText(video.getTitle());

            videoHolder.author.setText(video.getChannelName());

            videoHolder.duration.setText(NumberFormatter.formatDuration(video.getDuration()));
            videoHolder.duration.setBackgroundColor(AppUtils.getThemeColor(activity));

			videoHolder.date.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            videoHolder.views.setText(NumberFormatter.format(video.getViewCount()) + " views");

            // Any exception from loading is swallowed without logging, and the thumbnail keeps its
            // previous image.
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
            }

            // Requires both preference values above zero and a cache hit for the id. The label is
            // cleared otherwise because holders are reused.
            if (this.settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheStore.isCached(video.getId())) {
                videoHolder.cache.setText("Cached");
            } else {
                videoHolder.cache.setText("");
            }

            // Both views are set in each branch because a reused holder may come from the other
            // mode.
            if (isSelectionMode()) {
                videoHolder.checkBox.setVisibility(View.VISIBLE);
                videoHolder.optionButton.setVisibility(View.GONE);
            } else {
                videoHolder.checkBox.setVisibility(View.GONE);
                videoHolder.optionButton.setVisibility(View.VISIBLE);
            }
            // Sets the View's selected state, not a checked state, from the VideoObject flag. It
            // is applied on every bind, so after toggleSelection rebinds, each row matches its
            // data.
            videoHolder.checkBox.setSelected(getVideos().get(position).isSelected());

            // Attached anew on each bind, so the captured video is the row's current one.
            videoHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(view, video, position);
                }
            });
            // getPlayingVideoId() is dereferenced, so it must never return null. A transparent
            // background clears the highlight on reused rows.
            if (this.settings.getPlayingVideoId().equals(video.getId())) {
                videoHolder.border.setBackgroundColor(Color.WHITE);
            } else {
                videoHolder.border.setBackgroundColor(Color.TRANSPARENT);
            }
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        // Uses the same menu resource as the other lists, but the item with id menu_add_favorite
        // is retitled here and its case below removes instead of adding.
        popup.getMenu().findItem(R.id.menu_add_favorite).setTitle("Remove from playlist");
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
                // Handled ids return true, and any other id returns false.
                switch (menuItem.getItemId()) {
                    case R.id.menu_add_favorite:
                        // Given only the activity and the video, so the adapter's own list and
                        // flags are not changed by this call.
                        PlaylistHelper.removeVideoFromPlaylist(activity, video);

                        break;
                    case R.id.menu_add_playlist:
                        ArrayList<VideoObject> videos = new ArrayList<>();
                        videos.add(video);
                        AddToPlaylistDialog newFragment = new AddToPlaylistDialog(videos);
                        newFragment.show(activity.getFragmentManager(), "dialog");
                        break;

                    case R.id.menu_add_account:
                        // Without sign-in, a toast is shown and the sign-in broadcast is sent
                        // instead of opening the dialog.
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
        // Returned null only for an unknown type, which getItemViewType never produces.
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View localView;
        if (type == viewTypeVideo) {
            // This layout must contain the check_box view that VideoViewHolder looks up, since
            // every bind reads it.
            localView = inflater.inflate(R.layout.item_video_choice, viewGroup, false);
            holder = new VideoViewHolder(localView);
        } else if (type == viewTypeLoading) {
            localView = inflater.inflate(R.layout.layout_loading_item, viewGroup, false);
            holder = new LoadingViewHolder(localView);
        }
        return holder;
    }

    /**
     * Inner class so the row click reads the adapter's itemClickListener when tapped.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView author;
        TextView duration;
        TextView date;
        TextView cache;
        TextView views;
        ImageView thumbnail;
        ImageView checkBox;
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
            checkBox = (ImageView) localView.findViewById(R.id.check_box);
            optionButton = localView.findViewById(R.id.btn_option);
            border = localView.findViewById(R.id.layout_border);

            localView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Current position at tap time. It may be RecyclerView.NO_POSITION during a
                    // pending update and is forwarded as is.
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
         * Styles the bar once with the adapter's activity, while each bind only sets indeterminate
         * mode.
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

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Rebinds every row so all visible rows swap check box and option button together.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Flips the flag on one entry, so unselected becomes selected and back. The entry must be
     * non-null, so the position cannot be a loading row.
     */
    public void toggleSelection(int position) {
        if (getVideos().get(position).isSelected()) {
            getVideos().get(position).setSelected(false);
        } else {
            getVideos().get(position).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Every entry must be non-null because each one's flag is set. One rebind follows the loop.
     */
    public void clearSelection() {
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Same precondition as clearSelection: no null loading entries may be in the list.
     */
    public void selectAll() {
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts flags without rebinding. For example, five videos with rows 1 and 3 selected return
     * 2.
     */
    public int countSelected() {
        int count = 0;
        for (int i = 0; i < getVideos().size(); i++) {
            if (getVideos().get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The adapter's list and flags are left as they are. Each selected video sends its own
     * broadcast, so three selected videos send three.
     */
    public void deleteSelected() {
        for (int i = 0; i < getVideos().size(); i++) {
            VideoObject video = getVideos().get(i);
            if (video.isSelected()) {
                removeVideoFromPlaylist(video);
            }
        }
    }

    /**
     * The video's getLocalPlaylistId() value is the key for both the playlist lookup and the song removal.
     * getPlaylist must return an existing playlist, since its count is read without a null check.
     */
    private void removeVideoFromPlaylist(VideoObject video) {
        // The playlist is read before the song is removed, and its count is then adjusted in
        // memory.
        PlaylistEntity playlist = playlistStore.getPlaylist(video.getLocalPlaylistId());
        playlistSongStore.removeSong(new PlaylistVideo(video.getLocalPlaylistId(), video.getId()));
        // Decrements without going below zero: a count of 4 becomes 3, while 0 stays 0.
        if (playlist.getCount() > 0) {
            playlist.setCount(playlist.getCount() - 1);
        } else {
            playlist.setCount(0);
        }
        // The adjusted count is written back before the image is updated.
        playlistStore.updateCount(playlist);

        // the playlist image follows its first remaining video
        List<VideoObject> videoList = cacheStore.getPlaylistVideosReversed(video.getLocalPlaylistId());
        // With no entries returned, the image URL is written as an empty string.
        if (videoList.size() > 0) {
            playlistStore.updateImage(new PlaylistEntity(video.getLocalPlaylistId(), "", videoList.get(0).getThumbnailUrl(), 0));
        } else {
            playlistStore.updateImage(new PlaylistEntity(video.getLocalPlaylistId(), "", "", 0));
        }
        // One broadcast is sent per removed video, using the action string exactly as written.
        activity.sendBroadcast(new Intent("action.music.ytfor.refesh.my.playlist"));
    }
}
