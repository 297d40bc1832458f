/*
 * Shows VideoObject entries as rich rows with a title, a channel, a date, a duration, a view count
 * and a thumbnail, plus a spinner for a null loading entry. On each bind the adapter asks
 * AppPreferences and VideoRepository whether to label a row "Cached" and whether to draw the
 * playing-video border. Each row's option button opens a popup menu built fresh from the same
 * preferences, the cache state and the current list type. Menu actions go out to dialogs, helpers
 * and broadcasts rather than changing the adapter's list. Row taps report the current position to
 * an optional listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    private ArrayList<VideoObject> videos;

    final private int viewTypeItem = 0;
    final private int viewTypeLoading = 1;
    /**
     * Queried on every bind and every menu opening for whether a video id is cached, so the label
     * and the delete option reflect the state at that moment.
     */
    private VideoRepository cache;
    private AppPreferences prefs;
    /**
     * Set by setVideos and compared in showItemMenu against two fixed labels to hide the remove
     * option; the empty start value leaves that option visible.
     */
    private String listType = "";

    public VideoAdapter(Activity activity) {
        this.activity = activity;
        this.cache = new VideoRepository(activity);
        this.prefs = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Stores the caller's list by reference along with its type label and rebinds every row.
     */
    public void setVideos(ArrayList<VideoObject> videoObjects, String listType) {
        this.videos = videoObjects;
        this.listType = listType;
        notifyDataSetChanged();
    }

    /**
     * Adds to the same list object handed to setVideos, so setVideos must have run with a non-null
     * list first, and the caller's list grows as well.
     */
    public void addVideos(ArrayList<VideoObject> videoObjects) {
        this.videos.addAll(videoObjects);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        // A null list reads as empty, so no position is bound before setVideos.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row at the end of the list
        if (getVideos().get(position) == null) {
            return viewTypeLoading;
        }

        return viewTypeItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A VideoViewHolder only comes from a non-null entry, so video below is never null.
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder videoHolder = (VideoViewHolder) holder;

            final VideoObject video = getVideos().get(position);
            videoHolder.nameText.setText(video.getTitle());
            videoHolder.authorText.setText(video.getChannelName());
            // NumberFormatter turns the raw published date, duration and view count into display
            // text.
            videoHolder.dateText.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            videoHolder.durationText.setText(NumberFormatter.formatDuration(video.getDuration()));
            // The theme color is applied on each bind, so a theme change shows on rows as they
            // rebind.
            videoHolder.durationText.setBackgroundColor(AppUtils.getThemeColor(activity));
            videoHolder.viewsText.setText(NumberFormatter.format(video.getViewCount()) + " views");

            try {
                if (!TextUtils.isEmpty(video.getThumbnailUrl()))
                    ImageLoader.with(activity).load(video.getThumbnailUrl())
                    .placeholder(R.drawable.item_video_img_thumb)
                            .error(R.drawable.item_video_img_thumb)
                            .into(videoHolder.thumbImage);
                else
                    videoHolder.thumbImage.setImageResource(R.drawable.item_video_img_thumb);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The "Cached" label needs both the HD and the download settings above zero plus a
            // cache hit for the id. showItemMenu uses the same three-part test to show the delete
            // option, so the two should change together. The else branch clears text left on a
            // reused holder.
            if (prefs.getHdEnabled() > 0 && prefs.getDownloadEnabled() > 0
                    && cache.isCached(video.getId())) {
                videoHolder.cacheText.setText("Cached");
            } else {
                videoHolder.cacheText.setText("");
            }

            // A new listener is set on every bind so the menu acts on this row's video rather than
            // on one from an earlier binding of the reused holder.
            videoHolder.optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showItemMenu(view, video, position);
                }
            });

            // A white border marks the row whose id equals the stored playing id, and the
            // transparent branch resets rows that are reused.
            if (prefs.getPlayingVideoId().equals(video.getId()))
                videoHolder.borderView.setBackgroundColor(Color.WHITE);
            else
                videoHolder.borderView.setBackgroundColor(Color.TRANSPARENT);
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            loadingHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * The popup is built anew on each tap, so option visibility follows the current list type,
     * preferences and cache state.
     */
    protected void showItemMenu(View view, final VideoObject video, final int position) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        android.view.MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.menu_video_youtube_item, popupMenu.getMenu());

        final MenuItem deleteItem = popupMenu.getMenu().findItem(R.id.menu_delete_video);
        // The title is set in code, replacing whatever the menu resource gives this item.
        deleteItem.setTitle("Delete cache file");

        final MenuItem removeItem = popupMenu.getMenu().findItem(R.id.menu_remove_on_list);
        // The remove option is hidden for the "What To Watch" and "Uploaded" list types and shown
        // for any other, including the initial empty type.
        if (listType.equals("What To Watch") || listType.equals("Uploaded")) {
            removeItem.setVisible(false);
        } else {
            removeItem.setVisible(true);
        }

        // Same condition as the "Cached" label on the row, so deletion is offered exactly where
        // the label shows.
        if (prefs.getHdEnabled() > 0 && prefs.getDownloadEnabled() > 0
                && cache.isCached(video.getId())) {
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled id returns true to consume the click; an unknown id returns false.
                switch (item.getItemId()) {
                    case R.id.menu_add_account:
                        // Logged in: opens the account playlist dialog with a one-item list.
                        // Otherwise it shows a toast and broadcasts the sign-in action for another
                        // component to handle.
                        if (prefs.isLoggedIn()) {
                            ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
                            videos.add(video);
                            AddToYoutubePlaylistDialog dialog = new AddToYoutubePlaylistDialog(videos);
                            dialog.show(activity.getFragmentManager(), "dialog");
                        } else {
                            AppUtils.showToast(activity, "You need to sign into your google account first");
                            activity.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        return true;

                    case R.id.menu_add_playlist:
                        ArrayList<VideoObject> array = new ArrayList<VideoObject>();
                        array.add(video);
                        // The dialog receives a new one-element list, not the adapter's list.
                        AddToPlaylistDialog dialog = new AddToPlaylistDialog(array);
                        dialog.show(activity.getFragmentManager(), "dialog");
                        return true;

                    case R.id.menu_add_favorite:
                        PlaylistHelper.addVideoToLibrary(activity, video);
                        return true;

                    case R.id.menu_share:
                        // Builds a watch-page address from the video id with String.format and
                        // passes it to the share helper.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        return true;

                    case R.id.menu_remove_on_list:
                        // The adapter does not drop the row itself; it broadcasts the video under
                        // the "videoObject" extra and leaves removal to whatever receives that
                        // action.
                        Intent intent = new Intent("action.music.ytfor.remove.video.account");
                        intent.putExtra("videoObject", video);
                        activity.sendBroadcast(intent);
                        return true;

                    case R.id.menu_delete_video:
                        // Deletes the cached file only; the row's "Cached" label updates on its
                        // next bind.
                        AppUtils.deleteCacheFile(activity, video);
                        return true;

                    default:
                        return false;
                }
            }
        });

        popupMenu.show();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder = null;
        if(type == viewTypeItem){
            // attachToRoot is false so RecyclerView adds the row while the parent's layout params
            // still apply.
            View view = LayoutInflater.from(activity).inflate(R.layout.item_video, parent, false);
            viewHolder = new VideoViewHolder(view);
        }else if(type == viewTypeLoading){
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
            viewHolder = new LoadingViewHolder(view);
        }
        return viewHolder;
    }


    public class LoadingViewHolder extends RecyclerView.ViewHolder{
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            // Styled once per holder at creation, not per bind.
            AppUtils.styleProgressBar(activity, progressBar);
        }
    }

    public class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbImage;
        TextView nameText, authorText, durationText, dateText, cacheText, viewsText;
        View optionButton, borderView;

        public VideoViewHolder(View view){
            super(view);
            thumbImage = (ImageView) view.findViewById(R.id.img_thumb);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            authorText = (TextView) view.findViewById(R.id.txt_author);
            durationText = (TextView) view.findViewById(R.id.txt_duration);
            dateText = (TextView) view.findViewById(R.id.txt_date);
            cacheText = (TextView) view.findViewById(R.id.txt_cache);
            viewsText = (TextView) view.findViewById(R.id.txt_view);
            optionButton = view.findViewById(R.id.btn_option);
            borderView = view.findViewById(R.id.layout_border);

            // The position is taken at tap time, so it follows later list changes. It is forwarded
            // unchecked and can be RecyclerView.NO_POSITION (-1) during a pending layout.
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
     * Optional; with no listener set, taps on rows do nothing, while the option button still
     * works.
     */
    OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
