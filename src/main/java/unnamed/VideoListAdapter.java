/*
 * Binds a list of VideoObject items to list rows through the ViewHolderAdapter holder pattern.
 * getLayoutResId and createViewHolder provide the row layout and a VideoViewHolder, which finds
 * its views in initViews and fills them for a given position in bindPosition. Each bind reads app
 * preferences and, when both the HD and download settings are positive, asks VideoRepository
 * whether the video is cached. The same check decides whether the row menu offers cache deletion.
 * The option button opens a popup whose actions go to playlist helpers, dialogs, a broadcast,
 * cache deletion or sharing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoListAdapter extends ViewHolderAdapter {
    /**
     * Null until setVideos runs. getCount treats null as zero rows, while getItem and bindPosition
     * assume the list is not null.
     */
    private ArrayList<VideoObject> videos;
    Activity activity;

    private VideoRepository videoRepository;
    private AppPreferences appSettings;

    public VideoListAdapter(Activity activity) {
        this.activity = activity;
        videoRepository = new VideoRepository(activity);
        appSettings = new AppPreferences(activity);
    }

    public ArrayList<VideoObject> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show only after
     * another notifyDataSetChanged.
     */
    public void setVideos(ArrayList<VideoObject> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    protected Context getContext() {
        return activity;
    }

    @Override
    public int getCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        return getVideos().get(position);
    }

    /**
     * The position serves as the id, so an item's id changes whenever its position does.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_video;
    }

    @Override
    protected ItemHolder createViewHolder() {
        return new VideoViewHolder();
    }

    class VideoViewHolder implements ViewHolderAdapter.ItemHolder {
        ImageView thumbView;
        TextView durationView, dateView, nameView, authorView, cacheView, viewCountView;
        View optionButton;
        View borderView;

        private VideoViewHolder() {
        }

        @Override
        public void initViews(View view) {
            thumbView = view.findViewById(R.id.img_thumb);
            nameView = view.findViewById(R.id.txt_name);
            authorView = view.findViewById(R.id.txt_author);
            durationView = view.findViewById(R.id.txt_duration);
            cacheView = view.findViewById(R.id.txt_cache);
            dateView = view.findViewById(R.id.txt_date);
            viewCountView = view.findViewById(R.id.txt_view);
            optionButton = view.findViewById(R.id.btn_option);
            borderView = view.findViewById(R.id.layout_border);
        }

        @Override
        public void bindPosition(final int position) {
            // The final copies of the video and position are captured by the click listener
            // attached below.
            final VideoObject video = getVideos().get(position);

            nameView.setText(video.getTitle());
            authorView.setText(video.getChannelName());
            durationView.setText(NumberFormatter.formatDuration(video.getDuration()));
            durationView.setBackgroundColor(AppUtils.getThemeColor(activity));
            dateView.setText(NumberFormatter.formatDate(video.getPublishedAt()));
            viewCountView.setText(NumberFormatter.format(video.getViewCount()) + " views");
            // Failures while loading the thumbnail are only logged, so binding still finishes. The
            // image source is getThumbnailUrl, which VideoDao fills from the "Image" column.
            try {
                ImageLoader.with(activity).load(video.getThumbnailUrl()).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumbView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Showing the Cached label needs both preference values above zero and a hit from
            // isCached, which costs a database lookup for each bound row. Every branch sets the
            // text, so no label left from an earlier bind survives.
            if (appSettings.getHdEnabled() > 0 && appSettings.getDownloadEnabled() > 0) {
                if (videoRepository.isCached(video.getId())) {
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                }
            } else {
                cacheView.setText("");
            }

            // A new listener is attached on each bind, so a click always uses the video and
            // position bound most recently.
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showItemMenu(v, video, position);
                }
            });

            // Highlight the video that is currently playing
            if (appSettings.getPlayingVideoId().equals(video.getId())) {
                borderView.setBackgroundColor(Color.WHITE);
            } else {
                borderView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Builds the menu fresh on each click. The delete item is renamed and shown only under the
     * same settings-and-cached rule that controls the Cached label.
     */
    protected void showItemMenu(View anchor, final VideoObject video, final int position) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.getMenuInflater().inflate(R.menu.menu_video_item, popup.getMenu());
        MenuItem cacheMenuItem = popup.getMenu().findItem(R.id.menu_delete_video);
        cacheMenuItem.setTitle("Delete cache file");
        if (appSettings.getHdEnabled() > 0 && appSettings.getDownloadEnabled() > 0) {
            if (videoRepository.isCached(video.getId())) {
                cacheMenuItem.setVisible(true);
            } else {
                cacheMenuItem.setVisible(false);
            }
        } else {
            cacheMenuItem.setVisible(false);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the item as handled; ids not listed here return false.
                switch (item.getItemId()) {
                    case R.id.menu_add_favorite:
                        PlaylistHelper.addVideoToLibrary(activity, video);
                        break;
                    case R.id.menu_add_playlist:
                        // The dialogs take a list, so the single video is wrapped in a new
                        // one-element list.
                        ArrayList<VideoObject> songs = new ArrayList<>();
                        songs.add(video);
                        new AddToPlaylistDialog(songs).show(activity.getFragmentManager(), "dialog");
                        break;
                    case R.id.menu_add_account:
                        if (appSettings.isLoggedIn()) {
                            ArrayList<VideoObject> songs2 = new ArrayList<>();
                            songs2.add(video);
                            new AddToYoutubePlaylistDialog(songs2).show(activity.getFragmentManager(), "dialog");
                        } else {
                            // Without a signed-in account, this shows a toast and sends a
                            // broadcast with a custom action string instead of opening the dialog.
                            AppUtils.showToast(activity, "You need to sign into your google account first");
                            Intent intent = new Intent("action.music.ytfor.signin.account");
                            activity.sendBroadcast(intent);
                        }
                        break;
                    case R.id.menu_delete_video:
                        AppUtils.deleteCacheFile(activity, video);
                        break;
                    case R.id.menu_share:
                        // The share text is a watch URL built by putting the video id into the
                        // format string.
                        AppUtils.shareText(activity, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        popup.show();
    }
}
