/*
 * Lists the videos of a playlist whose id and name come from the launching intent, and adds
 * further pages as the list scrolls. onCreate reads the playlist into a field, builds the toolbar,
 * list and adapter, registers an app-wide broadcast receiver and a hardware-key receiver, and then
 * loads the first page. loadPlaylistVideos and loadMoreVideos share the task field, and
 * loadMoreVideos decides for itself whether another page exists and appends a null placeholder row
 * while it loads. Broadcasts refresh the adapter, recolor the status bar, toggle fullscreen or
 * finish the screen, and onDestroy unregisters both receivers.
 */
package com.music.foryt3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.object.VideoObject;
import com.music.foryt3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppendableVideoAdapter;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.Playlist2;
import unnamed.YouTubeService;

/**
 * Implements HardwareEventListener so that the HardwareReceiver created in initHardwareReceiver
 * can report home and recent-apps presses to this activity.
 */
public class VideoDetailsActivity extends AppCompatActivity implements HardwareReceiver.HardwareEventListener{

    Context context;
    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private AppendableVideoAdapter adapter;
    private YouTubeService videoSource;
    private ProgressBar progressBar;
    private Playlist2 playlist;
    /**
     * True from the moment loadMoreVideos adds the placeholder until the page's onPostExecute
     * runs, and the scroll listener will not call loadMoreVideos while it is set.
     */
    private boolean loadingMore;
    /**
     * How many rows from the end the last visible row may be before loadMoreVideos is called.
     */
    private int visibleThresholdDefault = 5;
    private int lastVisibleItem, totalItemCount;
    AppPreferences prefs;
    /**
     * Holds the pending first-page or next-page task, so starting a new one can cancel the old.
     */
    BackgroundTask task;
    private View toolbar;
    private TextView titleView;
    private View backIcon;
    private ContentRepository helper;
    HardwareReceiver hardwareReceiver;

    /**
     * Kept in a field so that onDestroy unregisters the same instance that registerActions
     * registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("action.music.ytfor.remove.favorites")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.music.ytfor.download.video.success")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("action.music.ytfor.remove.file.sus")) {
                adapter.notifyDataSetChanged();
            } else if ("action.music.ytfor.change.statusbar.color".equals(action)) {
                applyStatusBar(prefs.isFullscreen());
            } else if ("action.music.ytfor.is.screen".equals(action)) {
                // A missing isScreen extra counts as false, which clears fullscreen.
                isFullScreen = intent.getBooleanExtra("isScreen", false);
                updateFullScreen();
            } else if ("action.music.ytfor.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                // Only change=true starts the delay, and the reply that delayedViewChange sends
                // carries change=false, which this branch ignores.
                if (change)
                    delayedViewChange(2000);
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                finish();
            } else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    };

    public boolean isPaused = false;
    private boolean isFullScreen = false;
    private boolean statusBarTinted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_search_activity);

        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.title);

        initHardwareReceiver();

        context = this;

        // Must run before the title is set here and before loadPlaylistVideos reads the playlist
        // id.
        loadPlaylist();
        // Without a name the title view keeps the text set in the layout.
        if (playlist.getName() != null) {
            titleView.setText(playlist.getName());
        }
        // Runs after context is assigned, and before prefs exists, which works because
        // applyStatusBar(false) never reads prefs.
        setupToolbar();

        prefs = new AppPreferences(context);

        videoSource = new YouTubeService(context);

        helper = new ContentRepository(this);

        adapter = new AppendableVideoAdapter(this);

        videos = new ArrayList<VideoObject>();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);

        final LinearLayoutManager scrollLayout = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = scrollLayout.getItemCount();
                lastVisibleItem = scrollLayout.findLastVisibleItemPosition();
                // Nothing here checks the total results; loadMoreVideos does. Example: with 20
                // items and row 15 the last one visible, 20 <= 15 + 5, so it is called.
                if (!loadingMore && (totalItemCount <= (lastVisibleItem + visibleThresholdDefault) )) {
                    loadMoreVideos();
                }
            }
        });

        adapter.setItemClickListener(new AppendableVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //do something on item click
                AppUtils.playVideo(context, adapter.getVideos(), position);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(context, progressBar);
        progressBar.setVisibility(View.GONE);

        // Registered before the first load starts, so refresh broadcasts sent during it are not
        // missed.
        registerActions();

        loadPlaylistVideos();
    }

    private void setupToolbar(){
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        applyStatusBar(false);
    }

    /**
     * The null check lets repeated calls register only once, and onDestroy resets the field after
     * unregistering.
     */
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    /**
     * The playlist id is stored through setId and read back with getId when the
     * items are fetched. Missing extras leave both id and name null.
     */
    private Playlist2 loadPlaylist() {
        playlist = new Playlist2();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //init bundle parameter
            String id = bundle.getString("playlistId");
            String name = bundle.getString("playlistName");

            playlist.setId(id);
            playlist.setName(name);
        }
        // onCreate uses the playlist field and ignores this return value.
        return playlist;
    }

    private void registerActions() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.remove.favorites");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.change.statusbar.color");
        filter.addAction("action.music.ytfor.is.screen");
        filter.addAction("action.music.ytfor.change.view");
        filter.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        AppUtils.registerAppReceiver(this, receiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);

        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The first page replaces the adapter's list, and loadingMore is left as it is.
     */
    private void loadPlaylistVideos() {
        if (task != null) task.cancel();

        progressBar.setVisibility(View.VISIBLE);
        videos = new ArrayList<VideoObject>();

        task = new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                // A null id from missing extras is passed on unchanged.
                videos  = videoSource.getPlaylistItems(playlist.getId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos);
            }
        };
        task.start();
    }

    private void loadMoreVideos() {
        // Any pending task is canceled first, whether or not a page is then requested.
        if (task != null) task.cancel();

        if (videoSource != null) {

            // Example: 57 total results and 20 rows request a page; 15 rows request nothing
            // because fewer than 20 rows are shown; 20 total results and 20 rows request nothing
            // because all are shown.
            if (videoSource.getTotalResults() > adapter.getItemCount() && 20 <= adapter.getItemCount()) {

                // A null entry acts as the loading row at the end. loadingMore blocks further
                // scroll triggers until onPostExecute.
                videos.add(null);
                adapter.notifyItemInserted(videos.size() - 1);
                loadingMore = true;

                task = new BackgroundTask(this) {
                    ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();

                    @Override
                    protected void doInBackground() {
                        moreVideos = videoSource.nextPlaylistItems();
                    }

                    @Override
                    protected void onPostExecute() {
                        super.onPostExecute();
                        loadingMore = false;

                        // Removes the null placeholder, and the size after removal is its old
                        // index. Example: 21 entries with null at 20 leave 20, so row 20 is
                        // reported removed before the new items are appended.
                        videos.remove(videos.size() - 1);
                        adapter.notifyItemRemoved(videos.size());
                        adapter.appendVideos(moreVideos);
                    }
                };
                task.start();
            }
        }

    }

    /**
     * With a player mode above zero, the activity stays open and broadcasts the mode in showFloat;
     * otherwise it finishes with a slide-out animation.
     */
    @Override
    public void onBackPressed() {
        if (prefs.getPlayerMode() > 0) {
            Intent intent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    /**
     * Has no effect below Lollipop; dark selects black, otherwise the AppUtils status bar color,
     * and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set because setStatusBarColor needs it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dark) {
                Window window = getWindow();

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();

                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // finally change the color
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * isPaused is false only between onResume and the next onPause or onStop.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isPaused = true;
    }

    @Override
    public void onRecentAppsPressed() {
    }

    @Override
    public void onHomePressed() {
        // Finishes only while the overlay mode is above zero.
        if (prefs.getOverlayMode() > 0)
            finish();
    }

    /**
     * Fullscreen depends on orientation, so it is re-evaluated after each configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullScreen();
    }

    /**
     * The window is fullscreen only when isFullScreen is true and the device is in landscape, and
     * every other case clears the flag.
     */
    private void updateFullScreen() {
        if (isFullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Waits delayMillis in doInBackground, then broadcasts change.view with change=false, and the
     * task is not stored in task, so page loads never cancel it.
     */
    private void delayedViewChange(final int delayMillis) {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.music.ytfor.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        }.start();
    }
}
