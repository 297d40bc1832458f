/*
 * Shows a list of videos that the user can switch into a multi-select mode, with a spinner row for
 * each null entry. Each video row shows its metadata and a "Cached" label. Outside selection mode
 * the row shows an options button that opens a popup menu with these actions: remove from library,
 * add to a local or account playlist, delete the cache file, or share. In selection mode a check
 * image takes the button's place. Selection is stored in each VideoObject's own selected flag, so
 * the toggle, select-all, clear, count, list and remove-selected methods all work on the entries
 * of the current list. The row whose id matches the playing video id gets a white background.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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

public class VideoChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int viewTypeItem = 0;
    private final int viewTypeLoading = 1;
    ItemClickListener itemClickListener;
    private Activity activity;
    private ArrayList<VideoObject> videos;
    private VideoRepository cacheManager;
    private AppPreferences preferences;
    /**
     * Starts false; the setter rebinds every row, so all visible rows switch between the check
     * image and the options button at once.
     */
    private boolean selectionMode = false;

    public VideoChoiceAdapter(Activity activity) {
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

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows; any other entry becomes a video row.
        return getVideos().get(position) == null ? viewTypeLoading : viewTypeItem;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ChoiceItemHolder) {
            final ChoiceItemHolder itemHolder = (ChoiceItemHolder) holder;
            final VideoObject video = getVideos().get(position);
            itemHolder.nameView.setText(video.getTitle());
            itemHolder.authorView.setText(video.getChannelName());
            itemHolder.durationView.setText(NumberFormatter.formatDuration(video.getDuration()));
            itemHolder.durationView.setBackgroundColor(AppUtils.getThemeColor(activity));
            itemHolder.dateView.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            itemHolder.viewCountView.setText(NumberFormatter.format(video.getViewCount()) + " views");
            try {
                // A missing URL gets the placeholder without a load; load exceptions are swallowed
                // so one bad thumbnail does not stop binding.
                if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                    ImageLoader.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(itemHolder.thumbView);
                } else {
                    itemHolder.thumbView.setImageResource(R.drawable.item_video_img_thumb);
                }
            } catch (Exception e) {
                // thumbnail loading failures are ignored
            }

            // The label needs both preferences above zero and the repository to report the id as
            // cached; otherwise it is blanked for recycled holders.
            if (preferences.getHdEnabled() > 0 && preferences.getDownloadEnabled() > 0 && cacheManager
                    .isCached(video.getId())) {
                itemHolder.cacheView.setText("Cached");
            } else {
                itemHolder.cacheView.setText("");
            }

            // Both visibilities are set on every bind because a recycled holder may come from the
            // other mode.
            if (isSelectionMode()) {
                itemHolder.checkBox.setVisibility(View.VISIBLE);
                itemHolder.optionButton.setVisibility(View.GONE);
            } else {
                itemHolder.checkBox.setVisibility(View.GONE);
                itemHolder.optionButton.setVisibility(View.VISIBLE);
            }

            // Selection is shown through the image view's selected state, read from the video's
            // own flag.
            itemHolder.checkBox.setSelected(getVideos().get(position).isSelected());

            // The listener is replaced on every bind so it captures this row's video and position
            // rather than those of an earlier bind.
            itemHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v, video, position);
                }
            });

            // Non-matching rows are reset to transparent so a recycled holder does not keep the
            // white highlight.
            if (preferences.getPlayingVideoId().equals(video.getId())) {
                itemHolder.borderLayout.setBackgroundColor(Color.WHITE);
            } else {
                itemHolder.borderLayout.setBackgroundColor(Color.TRANSPARENT);
            }

        } else if (holder instanceof ChoiceLoadingHolder) {
            ChoiceLoadingHolder loadingHolder = (ChoiceLoadingHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Inflates the shared video menu and retitles two entries for this screen. The delete entry is
     * shown only under the same three conditions as the "Cached" label. Each handled item returns
     * true; unknown ids return false.
     */
    protected void showPopupMenu(View view, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem favoriteItem = popup.getMenu().findItem(R.id.menu_add_favorite);
        favoriteItem.setTitle("Remove from Library");
        MenuItem deleteVideoItem = popup.getMenu().findItem(R.id.menu_delete_video);
        deleteVideoItem.setTitle("Delete cache file");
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
                        PlaylistHelper.removeVideoFromLibrary(activity, video);
                        return true;
                    case R.id.menu_add_playlist:
                        ArrayList<VideoObject> videos = new ArrayList<>();
                        videos.add(video);
                        // The dialogs take a list, so the single video is wrapped in a one-element
                        // list.
                        new AddToPlaylistDialog(videos).show(activity.getFragmentManager(), "dialog");
                        return true;
                    case R.id.menu_add_account:
                        // Without a sign-in no dialog opens; the user gets a toast and a sign-in
                        // broadcast goes out instead.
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
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == viewTypeItem) {
            // Video rows use their own item layout; loading rows share the common loading layout.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video_choice, parent, false);
            viewHolder = new ChoiceItemHolder(view);
        } else if (viewType == viewTypeLoading) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new ChoiceLoadingHolder(view);
        }
        return viewHolder;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Copies into a new list so the caller keeps ownership of its own list.
     */
    public void replaceVideos(ArrayList<VideoObject> videos) {
        this.videos = new ArrayList<>();
        this.videos.addAll(videos);
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Flips the flag of the entry at index and rebinds all rows; index must lie inside the list.
     */
    public void toggleSelected(int index) {
        if (getVideos().get(index).isSelected()) {
            getVideos().get(index).setSelected(false);
        } else {
            getVideos().get(index).setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Walks every entry and clears its flag, then rebinds once after the loop.
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // Walks every entry and sets its flag, then rebinds once.
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts the entries whose flag is set, for example five videos with two selected gives 2.
     */
    public int getSelectedCount() {
        int cnt = 0;
        for (int i = 0; i < getVideos().size(); i++) {
            if (getVideos().get(i).isSelected()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Each selected video gets library order 0 and is saved through updateFavorite. One broadcast
     * goes out after the loop, not one per video. Selection flags are left set and the adapter is
     * not notified here.
     */
    public void removeSelectedFromFavorites() {
        for (int i = 0; i < getVideos().size(); i++) {
            VideoObject video = getVideos().get(i);
            if (video.isSelected()) {
                video.setLibraryOrder(0);
                cacheManager.updateFavorite(video);
            }
        }

        activity.sendBroadcast(new Intent("action.music.ytfor.remove.favorites"));
    }

    public ArrayList<VideoObject> getSelectedVideos() {
        ArrayList<VideoObject> vis = new ArrayList<>();
        // Builds a new list in display order holding the same VideoObject references, not copies.
        for (VideoObject video : getVideos()) {
            if (video.isSelected()) {
                vis.add(video);
            }
        }
        // Logs the selected count at error level on every call.
        Log.e("VideoChoiceAdapter", "getListChecked----> : " + vis.size());
        return vis;
    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }

    public class ChoiceLoadingHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ChoiceLoadingHolder(View itemView) {
            super(itemView);
            // The progress bar is styled once when the holder is created.
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public class ChoiceItemHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView, authorView, durationView, dateView, cacheView, viewCountView;
        View optionButton, borderLayout;
        ImageView checkBox;

        public ChoiceItemHolder(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.img_thumb);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            authorView = (TextView) itemView.findViewById(R.id.txt_author);
            durationView = (TextView) itemView.findViewById(R.id.txt_duration);
            cacheView = (TextView) itemView.findViewById(R.id.txt_cache);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            viewCountView = (TextView) itemView.findViewById(R.id.txt_view);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            optionButton = itemView.findViewById(R.id.btn_option);
            borderLayout = itemView.findViewById(R.id.layout_border);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // May be NO_POSITION (-1) when the row is being removed; it is forwarded as
                    // is.
                    int pos = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(view, pos);
                    }
                }
            });
        }
    }
}
