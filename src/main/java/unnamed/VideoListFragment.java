/*
 * Lists the videos of one category or playlist and starts playback of the list from a tapped row.
 * The category string picks the source: "What To Watch", "Uploaded" and "Liked Videos" each map to
 * a repository call, and an empty category falls back to placeholderItem's id. initViews builds
 * the views, registers the receiver and runs loadVideos; scrolling near the end calls
 * loadMoreVideos, which appends a page. A remove broadcast starts removeVideo, which on success
 * reloads the list through loadVideosDelayed. Full and page loads share loadTask, so each new load
 * cancels the previous one, while removals use removeTask.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoListFragment extends BaseFragment {

    /**
     * loadTask carries the current full or page load; removeTask carries a removal, and
     * removeVideo cancels only removeTask, so a removal leaves a running list load alone.
     */
    BackgroundTask loadTask, removeTask;
    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private VideoAdapter adapter;
    private ProgressBar progressBar;
    private boolean loadingMore;
    private int lastVisibleItem, totalItemCount;
    private AppPreferences prefs;
    private ContentRepository repository;
    private TextView titleView;
    private View backButton;
    private RelativeLayout toolbar;
    /**
     * Example: with threshold 5, a page is considered once the last visible row is within 5
     * positions of the end.
     */
    private int threshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    /**
     * Set at the end of initViews; both full loads return early before then because they need
     * titleView, adapter and progressBar.
     */
    private boolean viewsReady = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Download, file removal and now-playing broadcasts only redraw the existing rows.
            if ("action.music.ytfor.download.video.success".equals(action)) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("action.music.ytfor.remove.file.sus".equals(action)) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if (action.equals("action.music.ytfor.remove.video.account")) {
                // The removed video is read as a Parcelable extra named videoObject and passed to
                // removeVideo.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                removeVideo(videoObject);
            }
        }
    };
    /**
     * Written by the removal's background work and read in its onPostExecute; reset to false after
     * a success.
     */
    boolean removeSucceeded = false;

    /**
     * Supplies the title and the id used when no category is set; both constructors create it and
     * nothing here replaces it.
     */
    private Playlist2 placeholderItem;
    private String category;

    public VideoListFragment() {
        placeholderItem = new Playlist2();
    }

    /**
     * Android recreates fragments through the no-argument constructor, so the category given here
     * survives recreation only through onSaveInstanceState and restoreState.
     */
    public VideoListFragment(String category) {
        this.category = category;
        placeholderItem = new Playlist2();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("category", category);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Reads back the category stored under the same key in onSaveInstanceState.
        category = savedInstanceState.getString("category");
    }

    @Override
    protected void initViews(View view) {
        toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        backButton = view.findViewById(R.id.icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        titleView = (TextView) view.findViewById(R.id.title);
        if (repository == null)
            repository = new ContentRepository(activity);

        prefs = new AppPreferences(activity);
        adapter = new VideoAdapter(activity);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        final LinearLayoutManager layoutManager2 = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager2.getItemCount();
                lastVisibleItem = layoutManager2
                        .findLastVisibleItemPosition();

                // Example: with 25 rows and the last visible at 20, 25 <= 20 + 5 passes; a page is
                // then requested only if the repository total exceeds the adapter's row count and
                // the adapter already holds at least 20 rows.
                if (!loadingMore
                        && totalItemCount <= (lastVisibleItem + threshold)) {
                    // End has been reached
                    if (repository.getTotalCount() > adapter.getItemCount()
                            && 20 <= adapter.getItemCount()) {
                        // The null entry becomes the adapter's loading row; loadMoreVideos removes
                        // it from the end when the page arrives.
                        videos.add(null);
                        adapter.notifyItemInserted(videos.size() - 1);
                        loadingMore = true;
                        loadMoreVideos();
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the adapter's whole list together with the tapped index to playVideo.
                AppUtils.playVideo(activity, adapter.getVideos(), position);
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) view
                .findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(activity, progressBar);
        progressBar.setVisibility(View.GONE);

        applyThemeColors();

        registerReceivers();

        viewsReady = true;
        loadVideos();
    }

    private void applyThemeColors() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(activity));
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_youtube_fragment;
    }

    private void loadVideos() {
        if (!viewsReady)
            return;

        // The title shows the category, or the placeholder's name when no category is set.
        titleView.setText(TextUtils.isEmpty(category) ? placeholderItem.getName() : category);
        videos = new ArrayList<>();
        // The adapter is emptied at once, with an empty label, so the old rows disappear while the
        // fetch runs.
        adapter.setVideos(videos, "");
        progressBar.setVisibility(View.VISIBLE);

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // Any other non-empty category matches no branch, and videos stays the empty list
                // set above.
                if (!TextUtils.isEmpty(category)) {
                    if (category.equals("What To Watch")) {
                        videos = repository.getWhatToWatchVideos();
                    } else if (category.equals("Uploaded")) {
                        videos = repository.getUploadedVideos();
                    } else if (category.equals("Liked Videos")) {
                        videos = repository.getLikedVideos();
                    }
                } else if (placeholderItem != null && placeholderItem.getId().length() > 1) {
                    videos = repository.getVideos(placeholderItem.getId());
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // The adapter gets the fetched list along with the same label shown in the title.
                adapter.setVideos(videos, TextUtils.isEmpty(category) ? placeholderItem.getName() : category);
            }
        };
        loadTask.start();
    }

    /**
     * Does the same load as loadVideos, but the background work first sleeps 4000 ms; removeVideo
     * calls it after a successful removal.
     */
    private void loadVideosDelayed() {
        if (!viewsReady)
            return;

        titleView.setText(TextUtils.isEmpty(category) ? placeholderItem.getName() : category);
        videos = new ArrayList<>();
        adapter.setVideos(videos, "");
        progressBar.setVisibility(View.VISIBLE);

        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {

                try {
                    // An interrupt ends the wait early, and the fetch still runs after it.
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(category)) {
                    if (category.equals("What To Watch")) {
                        videos = repository.getWhatToWatchVideos();
                    } else if (category.equals("Uploaded")) {
                        videos = repository.getUploadedVideos();
                    } else if (category.equals("Liked Videos")) {
                        videos = repository.getLikedVideos();
                    }
                } else if (placeholderItem != null && placeholderItem.getId().length() > 1) {
                    videos = repository.getVideos(placeholderItem.getId());
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos, TextUtils.isEmpty(category) ? placeholderItem.getName() : category);
            }
        };
        loadTask.start();
    }

    /**
     * Fetches the next page for the current source and appends it behind the existing rows.
     */
    private void loadMoreVideos() {
        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            // Stays empty when no branch matches, so onPostExecute then only removes the loading
            // row.
            ArrayList<VideoObject> loaded = new ArrayList<>();

            @Override
            protected void doInBackground() {
                if (!TextUtils.isEmpty(category)) {
                    // Only What To Watch has its own next-page call; Uploaded, Liked Videos and a
                    // playlist all use getMoreVideos.
                    if (category.equals("What To Watch")) {
                        loaded = repository.getMoreWhatToWatchVideos();
                    } else if (category.equals("Uploaded")) {
                        loaded = repository.getMoreVideos();
                    } else if (category.equals("Liked Videos")) {
                        loaded = repository.getMoreVideos();
                    }
                } else if (placeholderItem != null && placeholderItem.getId().length() > 1) {
                    loaded = repository.getMoreVideos();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                // Drops the null loading row at the end; e.g. 20 videos plus the row give size 21,
                // so index 20 is removed and notifyItemRemoved(20) is sent.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                adapter.addVideos(loaded);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        // After the base class is destroyed, any running list load is cancelled and then the
        // receiver registered in initViews is unregistered.
        super.onDestroy();
        if (loadTask != null)
            loadTask.cancel();

        activity.unregisterReceiver(receiver);
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.remove.file.sus");
        intentFilter.addAction("action.music.ytfor.download.video.success");
        intentFilter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        // Only this action does more than redraw rows: it leads to removeVideo.
        intentFilter.addAction("action.music.ytfor.remove.video.account");
        AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
    }

    protected void removeVideo(final VideoObject video) {
        // A removal still running is cancelled and dropped before the new one starts.
        if (removeTask != null) {
            removeTask.cancel();
            removeTask = null;
        }

        progressBar.setVisibility(View.VISIBLE);
        Toast.makeText(activity, "Please wait process!", Toast.LENGTH_SHORT).show();
        removeTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // The repository's result is stored in the shared field for onPostExecute to read
                // on the UI thread.
                removeSucceeded = repository.removeVideo(video);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (removeSucceeded) {
                    Toast.makeText(activity, "Remove video from list success!", Toast.LENGTH_SHORT).show();
                    // On success the list is fetched again after the four-second wait in
                    // loadVideosDelayed; on failure the current rows stay as they are.
                    loadVideosDelayed();
                    removeSucceeded = false;
                } else
                    Toast.makeText(activity, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
            }
        };
        removeTask.start();

    }
}
