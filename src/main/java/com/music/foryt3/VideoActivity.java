/*
 * Shows the YouTube search results for a keyword taken from the launching intent, and adds further
 * pages as the list scrolls. onCreate builds the toolbar, list and adapter, registers an app-wide
 * broadcast receiver and a hardware-key receiver, and then starts the first search. searchVideos
 * and loadMoreVideos share the task field, so starting one cancels whichever task is still
 * pending. While a page loads, a null entry is appended to videos as the adapter's trailing row,
 * and loadingMore stops the scroll listener from asking again. Broadcasts refresh the adapter,
 * recolor the status bar, toggle fullscreen or finish the screen, and onDestroy unregisters both
 * receivers.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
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
import unnamed.YouTubeService;

/**
 * Implements HardwareEventListener so that the HardwareReceiver created in initHardwareReceiver
 * can call onHomePressed and onRecentAppsPressed on this activity.
 */
public class VideoActivity extends AppCompatActivity implements HardwareReceiver.HardwareEventListener {

    Context context;
    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private AppendableVideoAdapter adapter;
    private YouTubeService videoSource;
    private ProgressBar progressBar;
    /**
     * True from the moment a next page is requested until that task's onPostExecute runs, and the
     * scroll listener checks it first so one page is never requested twice.
     */
    private boolean loadingMore;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Holds the one pending search or next-page task, so starting a new one can cancel the old.
     */
    public BackgroundTask task;
    private AppPreferences prefs;
    private View toolbar;
    private TextView titleView;
    private View backIcon;
    HardwareReceiver hardwareReceiver;

    /**
     * Kept in a field so that onDestroy unregisters the same instance that registerActions
     * registered, and it handles only the actions added there.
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
                // Only change=true starts the delay, and the broadcast that delayedViewChange
                // sends back carries change=false, so receiving it here does nothing and no loop
                // forms.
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
    private String keyword = "";
    /**
     * Public so that other code can check whether this screen is in the foreground; the lifecycle
     * callbacks below keep it current.
     */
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

        // Must be assigned before setupToolbar, which reads context to get the theme and status
        // bar colors.
        context = this;
        setupToolbar();

        //init bundle parameter
        Bundle bundle = getIntent().getExtras();
        // Expects the intent to carry extras, and a missing keyword extra gives null, which
        // searchVideos treats as no search.
        keyword = bundle.getString("keyword");

        prefs = new AppPreferences(context);
        videoSource = new YouTubeService(context);
        adapter = new AppendableVideoAdapter(this);

        videos = new ArrayList<VideoObject>();

        initHardwareReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);

        // The same manager set just above, kept final so the listener can read item counts and the
        // last visible position.
        final LinearLayoutManager scrollLayout = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = scrollLayout.getItemCount();
                lastVisibleItem = scrollLayout.findLastVisibleItemPosition();
                // Example: with 20 items and row 15 the last one visible, 20 <= 15 + 5, so the
                // next page is requested.
                // Only while the search reports more results than the list holds.
                if (!loadingMore && (totalItemCount <= (lastVisibleItem + visibleThreshold) ) && videoSource.getTotalResults() > totalItemCount) {
                    // The null entry is the placeholder row at the end, and loadMoreVideos removes
                    // it again when the page arrives.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size() - 1);
                    // Set before loadMoreVideos so scroll events that arrive while the page loads
                    // fail the first check.
                    loadingMore = true;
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
        // Hidden until searchVideos shows it for the first request.
        progressBar.setVisibility(View.GONE);

        // Registered before the search starts, so adapter refreshes sent while it runs are not
        // missed.
        registerActions();

        searchVideos(keyword);
    }

    private void setupToolbar() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        // Starts with the theme status bar color, and later broadcasts switch between that color
        // and black according to prefs.isFullscreen.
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
     * Has no effect below Lollipop; dark selects black, otherwise the color from AppUtils, and in
     * both cases FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which setStatusBarColor needs to take
     * effect.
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
     * Every action added here has a matching branch in receiver, so new actions must be added in
     * both places.
     */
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
     * The settings item is consumed without doing anything, and all other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Example: keyword "jazz" gives the title "Search video 'jazz'"; null gives the app name and
     * no search; an empty string gives "Search video ''" and also starts no search.
     */
    private void searchVideos(String query) {
        keyword = query;
        String title = keyword != null ? "Search video '" + keyword + "'" : context.getResources().getString(R.string.app_name);
        titleView.setText(title);

        if (!TextUtils.isEmpty(query)) {
            if (task != null) {
                task.cancel();
            }

            // onPostExecute passes the list fetched by the task to the adapter, and it clears
            // loadingMore so scrolling can request the next page of this new search.
            videos = new ArrayList<VideoObject>();
            progressBar.setVisibility(View.VISIBLE);

            task = new BackgroundTask(this) {
                @Override
                protected void doInBackground() {
                    videos = videoSource.searchVideos(query);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    adapter.setVideos(videos);
                }
            };
            task.start();
        }
    }

    /**
     * Called only from the scroll listener, after it has appended the null placeholder and set
     * loadingMore.
     */
    private void loadMoreVideos() {
        if (task != null) {
            task.cancel();
        }

        task = new BackgroundTask(this) {
            ArrayList<VideoObject> moreVideos = new ArrayList<VideoObject>();

            @Override
            protected void doInBackground() {
                moreVideos  = videoSource.nextVideos();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;

                // The size after removal equals the placeholder's old index. Example: 21 entries
                // with null at index 20 leave 20 entries, so row 20 is reported as removed before
                // appendVideos adds the new page after it.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());

                adapter.appendVideos(moreVideos);
            }
        };
        task.start();
    }

    /**
     * The back key is consumed here and sent to onBackPressed, so the default handling never
     * finishes the activity on its own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With a player mode above zero, the activity stays open and a broadcast carries the mode in
     * showFloat; otherwise it finishes with a slide-out animation.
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
        // Finishes only while the overlay mode is above zero; otherwise the
        // home key is ignored.
        if (prefs.getOverlayMode() > 0)
            finish();
    }

    /**
     * Fullscreen depends on orientation, so the flag is re-evaluated after each configuration
     * change.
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
     * The wait happens in doInBackground. Only the broadcast with change=false is sent
     * afterwards.
     */
    private void delayedViewChange(final int delayMillis) {
        // This task is not stored in task, so later searches or page loads do not cancel it.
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
