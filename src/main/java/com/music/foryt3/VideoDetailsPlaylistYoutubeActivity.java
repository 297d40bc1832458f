/*
 * Shows the videos of one playlist, whose id and name come from the launching intent's extras, as
 * a paged list. onCreate builds the views, then loadVideos fills the list from the repository.
 * Scrolling near the end calls loadMoreVideos, which appends a further page behind a null
 * placeholder row. A broadcast receiver reacts to changes announced elsewhere in the app: it
 * redraws rows, switches status bar color and fullscreen flags, closes the screen or removes a
 * video. The full and paged loads share the loadingMore flag and the single loadTask field, so
 * starting one cancels any pending other.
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
import android.widget.Toast;

import com.music.foryt3.object.VideoObject;
import com.music.foryt3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.VideoAdapter;
import unnamed.YouTubeService;
import unnamed.Playlist2;
import unnamed.BackgroundTask;
import unnamed.AppPreferences;
import unnamed.AppUtils;

public class VideoDetailsPlaylistYoutubeActivity extends AppCompatActivity implements HardwareReceiver.HardwareEventListener {
    private YouTubeService youTubeService;
    ContentRepository repository;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private ArrayList<VideoObject> videos;
    Context appContext;
    private ProgressBar progressBar;
    private View toolbar;
    private TextView titleView;
    private View backIcon;
    private Playlist2 playlistParams;
    /**
     * A page is requested once the last visible position is within this many rows of the end; with
     * 20 items and row 15 visible, 20 <= 15 + 5 triggers a load.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * True while a full or paged load is pending; the scroll listener checks it so scrolling
     * cannot start another page on top of that load.
     */
    private boolean loadingMore;
    BackgroundTask loadTask;
    AppPreferences preferences;
    BackgroundTask removeTask;
    HardwareReceiver hardwareReceiver;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Removed favorites, finished downloads, removed files and track changes only redraw
            // the existing rows, without reloading from the repository.
            if (intent.getAction().equals("action.music.ytfor.remove.favorites")) {
                adapter.notifyDataSetChanged();

            } else if (intent.getAction().equals("action.music.ytfor.download.video.success")) {
                adapter.notifyDataSetChanged();

            } else if (intent.getAction().equals("action.music.ytfor.remove.file.sus")) {
                adapter.notifyDataSetChanged();

            } else if ("action.music.ytfor.change.statusbar.color".equals(intent.getAction())) {
                applyStatusBarColor(preferences.isFullscreen());

            } else if ("action.music.ytfor.is.screen".equals(intent.getAction())) {
                // The extra defaults to false, so a broadcast without it turns fullscreen off.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                updateWindowFlags();

            } else if ("action.music.ytfor.change.view".equals(intent.getAction())) {
                boolean change = intent.getBooleanExtra("change", false);
                if (change) {
                    // reloadAfterDelay answers with this same action carrying change=false, which
                    // this branch ignores, so the receiver does not loop.
                    reloadAfterDelay(2000);
                }

            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(intent.getAction())) {
                VideoDetailsPlaylistYoutubeActivity.this.finish();
            } else if (intent.getAction().equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals("action.music.ytfor.remove.video.account")) {
                VideoObject video = intent.getParcelableExtra("videoObject");
                removeVideo(video);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_search_activity);
        toolbar = (View) findViewById(R.id.toolbar);
        backIcon = (View) findViewById(R.id.icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        initHardwareReceiver();
        appContext = this;
        // Must run before the title is set and before any load, because both read playlistParams.
        loadPlaylistParams();
        if (playlistParams.getName() != null) {
            titleView.setText(playlistParams.getName());
        }
        applyToolbarStyle();
        preferences = new AppPreferences(appContext);
        youTubeService = new YouTubeService(appContext);
        repository = new ContentRepository(this);
        adapter = new VideoAdapter(this);
        videos = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(appContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    loadMoreVideos();
                }
            }
        });
        adapter.setOnItemClickListener(new VideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Passes the adapter's whole list together with the tapped position, not just the
                // tapped item.
                AppUtils.playVideo(appContext, adapter.getVideos(), position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(appContext));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(appContext, progressBar);
        progressBar.setVisibility(View.GONE);
        // Registered before the first load, so broadcasts that arrive while it runs already reach
        // the adapter.
        registerActionReceiver();
        loadVideos();
    }

    private void applyToolbarStyle() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(appContext));
        applyStatusBarColor(false);
    }

    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    private Playlist2 loadPlaylistParams() {
        playlistParams = new Playlist2();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String playlistId = bundle.getString("playlistId");
            String playlistName = bundle.getString("playlistName");
            playlistParams.setId(playlistId);
            playlistParams.setName(playlistName);
        }
        return playlistParams;
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.remove.favorites");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.change.statusbar.color");
        filter.addAction("action.music.ytfor.is.screen");
        filter.addAction("action.music.ytfor.change.view");
        filter.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        filter.addAction("action.music.ytfor.remove.video.account");
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Counterpart of the registrations made in onCreate; nulling hardwareReceiver lets
        // initHardwareReceiver create and register a new one.
        unregisterReceiver(actionReceiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Result of the last removal, written by removeTask's background step and reset once its
     * result is handled; onBackPressed ignores presses while it is true.
     */
    boolean videoRemoved = false;

    protected void removeVideo(final VideoObject video) {
        // A pending removal is cancelled so that only the newest request reports a result.
        if (removeTask != null) {
            removeTask.cancel();
            removeTask = null;
        }
        progressBar.setVisibility(View.VISIBLE);
        Toast.makeText(appContext, "Please wait process!", Toast.LENGTH_SHORT).show();
        removeTask = new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                videoRemoved = repository.removeVideo(video);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                if (videoRemoved) {
                    Toast.makeText(appContext, "Remove video from list success!", Toast.LENGTH_SHORT).show();
                    // After a successful removal the list reloads from the repository, and the
                    // reload action tells other receivers to refresh too.
                    loadVideos();
                    sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
                } else {
                    Toast.makeText(appContext, "Fail! An error occurred, please try again.", Toast.LENGTH_SHORT).show();
                }
                videoRemoved = false;
            }
        };
        removeTask.start();
    }

    private void loadVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        progressBar.setVisibility(View.VISIBLE);
        // The adapter is not handed this empty list; it keeps its current items until
        // onPostExecute passes it the loaded list.
        videos = new ArrayList<>();
        // no page is asked for while the list loads anew (a page load would cancel this one)
        loadingMore = true;
        loadTask = new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                // The result replaces videos as a whole, so the empty list created above only
                // lasts until the load ends.
                videos = repository.getVideos(playlistParams.getId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                adapter.setVideos(videos, playlistParams.getName());
            }
        };
        loadTask.start();
    }

    private void loadMoreVideos() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        // Pages are fetched only when the repository reports more items than are shown and at
        // least 20 are shown; total 50 with 20 shown loads a page, while total 12 with 12 shown
        // does not.
        if (repository != null && repository.getTotalCount() > adapter.getItemCount() && 20 <= adapter.getItemCount()) {
            // A null entry is appended as the placeholder row and announced at its index;
            // onPostExecute removes the last element, assuming it is still this placeholder.
            videos.add(null);
            adapter.notifyItemInserted(videos.size() - 1);
            loadingMore = true;
            loadTask = new BackgroundTask(this) {
                ArrayList<VideoObject> moreVideos = new ArrayList<>();

                @Override
                protected void doInBackground() {
                    moreVideos = repository.getMoreVideos();
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    // The placeholder goes first and is reported at its old index, which after
                    // removal equals videos.size(); only then is the new page appended.
                    videos.remove(videos.size() - 1);
                    adapter.notifyItemRemoved(videos.size());
                    adapter.addVideos(moreVideos);
                }
            };
            loadTask.start();
        }
    }

    @Override
    public void onBackPressed() {
        // While a removal result is pending, the back press does nothing.
        if (!videoRemoved) {
            int count = preferences.getPlayerMode();
            // A positive player mode broadcasts a request to show the floating player, with the
            // mode attached, and keeps this screen open; zero or below closes it with a slide
            // animation.
            if (count > 0) {
                Intent intent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
                intent.putExtra("showFloat", preferences.getPlayerMode());
                sendBroadcast(intent);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    private boolean fullScreen = false;

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarColor(boolean dark) {
        // Status bar color can only be set from Lollipop on, so older versions keep the default.
        // Both branches clear translucency and request drawing of the bar background, which
        // setStatusBarColor needs; they differ only in the color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dark) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(appContext));
            }
        }
    }

    /**
     * True from onPause or onStop until the next onResume.
     */
    public boolean paused = false;

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen depends on orientation, so it is reapplied after a rotation.
        updateWindowFlags();
    }

    private void updateWindowFlags() {
        // Fullscreen is set only when a broadcast turned it on and the screen is in landscape;
        // portrait or a false flag clears it.
        if (fullScreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Sleeps delayMillis in the task's background step, then broadcasts change.view with
     * change=false. An interrupted sleep is printed and the broadcast still goes out.
     */
    private void reloadAfterDelay(final int delayMillis) {
        BackgroundTask backgroundTask = new BackgroundTask(this) {
            protected void doInBackground() {
                try {
                    Thread.sleep(delayMillis);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            protected void onPostExecute() {
                super.onPostExecute();
                Intent intent = new Intent("action.music.ytfor.change.view");
                intent.putExtra("change", false);
                sendBroadcast(intent);
            }
        };
        backgroundTask.start();
    }

    @Override
    public void onRecentAppsPressed() {

    }

    @Override
    public void onHomePressed() {
        // A positive overlay mode closes this screen on Home; zero or below does nothing.
        int count = preferences.getOverlayMode();
        if (count > 0) {
            VideoDetailsPlaylistYoutubeActivity.this.finish();
        }
    }
}
