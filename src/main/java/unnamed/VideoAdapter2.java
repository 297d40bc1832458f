/*
 * Binds VideoObject items in a RecyclerView, with a full row per non-null entry and a spinner row
 * per null one. Each row shows the title, channel, formatted duration, date and view count. It
 * also shows a "Cached" label when both the HD and download settings are on and the video is
 * cached. A white border marks the row whose id matches the playing video id from AppPreferences.
 * Outside selection mode an options button opens a popup menu; in selection mode a checkbox shows
 * each entity's selected flag. Every state change calls notifyDataSetChanged for a full rebind.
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

/**
 * History list recycleview Adapter
 */
public class VideoAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Typed as Activity because the menu dialogs need getFragmentManager().
     */
    private Activity context;
    private ArrayList<VideoObject> videos;
  /**
   * Built once per adapter. It is queried for cache status on every bind and every menu, and it is
   * used to write history.
   */
  private VideoRepository cacheManager;
    /**
     * Read on every bind for the HD, download and playing-video settings, so a change shows on the
     * next rebind.
     */
    private AppPreferences settings;
   /**
    * View-type codes shared by getItemViewType and onCreateViewHolder.
    */
   private final int TYPE_ITEM=0 ;
  private  final int TYPE_LOADING=1 ;
    OnItemClickListener itemClickListener;

    public VideoAdapter2(Activity context) {
        this.context = context;
        cacheManager = new VideoRepository(context);
        settings = new AppPreferences(context);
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
        // A null list reads as zero rows, so nothing below is called before setVideos.
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only called for valid positions, so the list exists here; null entries become loading
        // rows.
        return getVideos().get(position)==null?TYPE_LOADING:TYPE_ITEM;
    }

    /**
     * Shared by every row and read on each bind; change it through setSelectionMode so the rows
     * are rebound.
     */
    private boolean selectionMode = false;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if(holder instanceof VideoViewHolder){
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        // Declared final so the option button's listener captures this item.
        final VideoObject video = getVideos().get(position);
        viewHolder.titleView.setText(video.getTitle());
        viewHolder.authorView.setText(video.getChannelName());
        viewHolder.durationView.setText(NumberFormatter.formatDuration(video.getDuration()));
        // The background comes from AppUtils.getThemeColor(context) and is reapplied on every
        // bind.
        viewHolder.durationView.setBackgroundColor(AppUtils.getThemeColor(context));
        viewHolder.dateView.setText(NumberFormatter.formatDate(video.getPublishedAt()));
        viewHolder.viewsView.setText(NumberFormatter.format(video.getViewCount()) + " views");

        // Failures while starting the thumbnail load are swallowed without logging; an empty URL
        // gets the placeholder directly.
        try {
            if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                ImageLoader.with(context).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(viewHolder.thumbnailView);
            } else {
                viewHolder.thumbnailView.setImageResource(R.drawable.item_video_img_thumb);
            }
        } catch (Exception ignored) {
        }
        // All three conditions must hold. For example, HD 1 with download 0 leaves the label
        // blank. Because && stops early, isCached runs only when both settings pass.
        if (settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheManager.isCached(video.getId())) {
            viewHolder.cacheView.setText("Cached");
        } else {
            viewHolder.cacheView.setText("");
        }
        // Both branches set both views, since a recycled row may come from the other mode.
        if (isSelectionMode()) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.optionButton.setVisibility(View.GONE);
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.optionButton.setVisibility(View.VISIBLE);
        }

        viewHolder.checkBox.setSelected(getVideos().get(position).isSelected());
        // Re-attached on each bind, so a recycled row opens the menu for the video it now shows.
        viewHolder.optionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showItemMenu(view, video, position);
            }
        });

        // equals is called on the stored id, so getPlayingVideoId must not return null. Setting
        // transparent on other rows also clears a border left on a recycled row.
        if (settings.getPlayingVideoId().equals(video.getId())) {
            viewHolder.borderLayout.setBackgroundColor(Color.WHITE);
        } else {
            viewHolder.borderLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }
        else if(holder instanceof LoadingViewHolder){
            LoadingViewHolder loadingViewHolder=(LoadingViewHolder)holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Builds a popup from menu_video_item, anchored to the tapped view. The delete entry is
     * retitled and shown only under the same three conditions as the Cached label.
     */
    protected void showItemMenu(View view, final VideoObject video, int position) {
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem deleteItem = popup.getMenu().findItem(R.id.menu_delete_video);
        deleteItem.setTitle("Delete cache file");
        if (settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheManager.isCached(video.getId())) {
            deleteItem.setVisible(true);
        } else {
            deleteItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each handled id returns true to consume the click; any other id returns false.
                switch (item.getItemId()) {
                    case R.id.menu_add_favorite:
                        PlaylistHelper.addVideoToLibrary(context, video);
                        break;
                    case R.id.menu_add_playlist:
                        // The playlist dialogs take a list, so the single video is wrapped in a
                        // one-element list.
                        ArrayList<VideoObject> videoList = new ArrayList<>();
                        videoList.add(video);
                        new AddToPlaylistDialog(videoList).show(context.getFragmentManager(), "dialog");
                        break;
                    case R.id.menu_add_account:
                        // When not signed in, a toast is shown and a sign-in broadcast is sent
                        // instead of opening the dialog.
                        if (settings.isLoggedIn()) {
                            ArrayList<VideoObject> videoList1 = new ArrayList<>();
                            videoList1.add(video);
                            new AddToYoutubePlaylistDialog(videoList1).show(context.getFragmentManager(), "dialog");
                        } else {
                            AppUtils.showToast(context, "You need to sign into your google account first");
                            context.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
                        }
                        break;
                    case R.id.menu_share:
                        // The shared text is a watch URL built by inserting the video id into the
                        // format string.
                        AppUtils.shareText(context, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        break;
                    case R.id.menu_delete_video:
                        AppUtils.deleteCacheFile(context, video);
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder=null;
        // getItemViewType returns only these two codes, so one branch always sets viewHolder.
        if(viewType==TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_video_choice, parent, false);
            viewHolder = new VideoViewHolder(view);
        }else if(viewType==TYPE_LOADING){
            View view=LayoutInflater.from(context).inflate(R.layout.layout_loading_item,parent,false);
            viewHolder=new LoadingViewHolder(view);
        }
        return viewHolder;
    }

    /**
     * Replaces any earlier listener; null disables tap forwarding.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Rebinds every row so the checkbox and the option button swap at once; the flags are
     * untouched.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }

    /**
     * Requires a non-null entry at position; it flips that entry's flag and then rebinds every
     * row.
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
     * Every entry must be non-null; one notify follows the loop.
     */
    public void deselectAll() {
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Every entry must be non-null; one notify follows the loop.
     */
    public void selectAll() {
        for (int i = 0; i < getVideos().size(); i++) {
            getVideos().get(i).setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Walks the whole list on each call; the result is 0 if nothing is flagged.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < getVideos().size(); i++) {
            if (getVideos().get(i).isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Zeroes the history order of each selected entry and writes it back through updateHistory. The
     * adapter list is not otherwise changed, and a single refresh broadcast is sent after the
     * loop.
     */
    public void removeSelectedFromHistory() {
        for (int i = 0; i < getVideos().size(); i++) {
            VideoObject track = getVideos().get(i);
            if (track.isSelected()) {
                track.setHistoryOrder(0);
                cacheManager.updateHistory(track);
            }
        }
        context.sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
    }

    /**
     * Looks up the row's views once per inflated item_video_choice view and forwards taps to
     * itemClickListener.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView authorView;
        ImageView thumbnailView;
        TextView durationView;
        TextView dateView;
        TextView viewsView;
        TextView cacheView;
        ImageView checkBox;
        View optionButton, borderLayout;

        public VideoViewHolder(View itemView) {
            super(itemView);

            thumbnailView = (ImageView) itemView.findViewById(R.id.img_thumb);
            titleView = (TextView) itemView.findViewById(R.id.txt_name);
            authorView = (TextView) itemView.findViewById(R.id.txt_author);
            durationView = (TextView) itemView.findViewById(R.id.txt_duration);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            viewsView = (TextView) itemView.findViewById(R.id.txt_view);
            cacheView = (TextView) itemView.findViewById(R.id.txt_cache);
            checkBox = (ImageView) itemView.findViewById(R.id.check_box);
            optionButton = itemView.findViewById(R.id.btn_option);
            borderLayout = itemView.findViewById(R.id.layout_border);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time so it follows list changes. It may be
                    // RecyclerView.NO_POSITION (-1), which is handed to the listener unchanged.
                    int position = getAdapterPosition();
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
    /**
     * Spinner row for null entries; it is styled once at creation using the adapter's context.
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
