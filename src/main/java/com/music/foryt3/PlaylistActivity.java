/*
 * Searches YouTube playlists for a keyword passed in the launching intent and lists them in a
 * RecyclerView, fetching further pages as the user scrolls. onCreate wires the views, receivers
 * and scroll listener and then calls searchPlaylist, whose background task fills items and hands
 * them to the adapter. When the list is scrolled near its end, a null placeholder row is appended
 * and loadMore fetches the next page; its post step removes the placeholder and appends the
 * results. Both loaders share one loaderTask slot, and starting either one cancels the task in
 * that slot. They also share the loadingMore flag, which the scroll listener sets and both post
 * steps clear. Broadcasts refresh the list, recolor the status bar, toggle fullscreen or close the
 * activity, and a hardware receiver reports the home key.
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

import com.music.foryt3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ColorCompat;
import unnamed.Playlist2;
import unnamed.PlaylistAdapter3;
import unnamed.YouTubeService;

public class PlaylistActivity extends AppCompatActivity implements HardwareReceiver.HardwareEventListener {

    Context context;
    HardwareReceiver hardwareReceiver;

    private RecyclerView recyclerView;
    private ArrayList<Playlist2> items;
    private PlaylistAdapter3 adapter;
    private YouTubeService youTubeService;
    private ProgressBar progressBar;
    private boolean loadingMore;
    private int lastVisibleItem, totalItems;
    /**
     * Loading starts once the last visible row is within this many rows of the end; for example,
     * with 20 rows, last visible 15 gives 20 <= 20 and loads, while 14 gives 20 <= 19 and does
     * not.
     */
    private int loadThreshold = 5;
    private AppPreferences prefs;
    public BackgroundTask loaderTask;
    private View toolbar;
    private TextView titleView;
    private View backIcon;
    /**
     * Three actions only redraw the list. A change.view with true schedules delayedReload, which
     * broadcasts the same action with false two seconds later; false is ignored here, so the
     * reload is not repeated.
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
                // The flag is kept so that onConfigurationChanged can apply it again after a
                // rotation.
                isScreen = intent.getBooleanExtra("isScreen", false);
                updateFullscreenFlags();
            } else if ("action.music.ytfor.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                if (change) {
                    delayedReload(2000);
                }
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                finish();
            }
        }
    };

    private String keyword = "";
    public boolean paused = false;
    private boolean isScreen = false, pendingFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_search_activity);

        toolbar = findViewById(R.id.toolbar);
        backIcon = findViewById(R.id.icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.title);

        context = this;
        setupToolbar();
        // The launching intent must carry extras; the keyword may be absent, and searchPlaylist
        // handles a null keyword.
        keyword = getIntent().getExtras().getString("keyword");

        prefs = new AppPreferences(context);

        youTubeService = new YouTubeService(context);
        adapter = new PlaylistAdapter3(context);
        items = new ArrayList<>();
        setupHardwareReceiver();
        recyclerView = (RecyclerView) findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        // This is the same manager set just above, held in a final local so the scroll listener
        // can use it.
        final LinearLayoutManager linearManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItems = linearManager.getItemCount();
                lastVisibleItem = linearManager.findLastVisibleItemPosition();
                // loadingMore stops every later scroll event from adding more placeholders. The
                // post-execute step of either loader clears it.
                // Only while the search reports more results than the list holds.
                if (!loadingMore && (totalItems <= (lastVisibleItem + loadThreshold)) && youTubeService.getTotalResults() > totalItems) {
                    // The null row is the loading placeholder at the new last index, items.size()
                    // - 1, and the post step of loadMore removes it.
                    items.add(null);
                    adapter.notifyItemInserted(items.size() - 1);
                    loadingMore = true;
                    loadMore();
                }
            }
        });
        adapter.setOnItemClickListener(new PlaylistAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The row is looked up in the adapter's own list rather than in items.
                openPlaylistDetails(adapter.getPlaylists().get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(context, progressBar);
        // Hidden until searchPlaylist starts a search.
        progressBar.setVisibility(View.GONE);
        registerReceivers();
        searchPlaylist(keyword);
    }

    /**
     * Passes the playlist id and name to VideoDetailsActivity and slides it in from the right.
     */
    protected void openPlaylistDetails(Playlist2 item) {
        Intent intent = new Intent(this, VideoDetailsActivity.class);
        intent.putExtra("playlistId", item.getId());
        intent.putExtra("playlistName", item.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void setupToolbar() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        // The activity always starts with the themed status bar; the dark one is used only when
        // the change.statusbar.color broadcast finds fullscreen enabled in preferences.
        applyStatusBar(false);
    }

    private void setupHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBar(boolean dark) {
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
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.remove.favorites");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.change.statusbar.color");
        filter.addAction("action.music.ytfor.is.screen");
        filter.addAction("action.music.ytfor.change.view");
        filter.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
        AppUtils.registerAppReceiver(this, receiver, filter);
    }

    @Override
    public void onDestroy() {
        // The hardware receiver is nulled after unregistering, so a later setupHardwareReceiver
        // call would register a new one.
        unregisterReceiver(receiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is reported as handled without doing anything.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void searchPlaylist(final String keyword) {
        this.keyword = keyword;
        String title;
        // A null keyword titles the screen with the app name. An empty keyword gets the quoted
        // title but starts no search; for example, "" shows "Search playlist ''" and the list
        // stays empty.
        if (this.keyword == null) {
            title = context.getResources().getString(R.string.app_name);
        } else {
            title = "Search playlist '" + this.keyword + "'";
        }
        titleView.setText(title);
        if (!TextUtils.isEmpty(keyword)) {
            // The running task is cancelled so that an older search cannot write its results after
            // this one.
            if (loaderTask != null) {
                loaderTask.cancel();
            }
            items = new ArrayList<>();

            progressBar.setVisibility(View.VISIBLE);
            loaderTask = new BackgroundTask(PlaylistActivity.this) {
                @Override
                protected void doInBackground() {
                    // items is replaced on the background thread and reaches the adapter only in
                    // onPostExecute.
                    items = youTubeService.searchPlaylists(keyword);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    adapter.setPlaylists(items);
                }
            };
            loaderTask.start();
        }
    }

    /**
     * Fetches the page after the current results through nextPlaylists, cancelling whatever task
     * is in loaderTask first. If the task is cancelled, whether the placeholder gets removed
     * depends on BackgroundTask.
     */
    private void loadMore() {
        if (loaderTask != null) {
            loaderTask.cancel();
        }
        loaderTask = new BackgroundTask(PlaylistActivity.this) {
            ArrayList<Playlist2> loadedItems = new ArrayList<>();

            @Override
            protected void doInBackground() {
                loadedItems = youTubeService.nextPlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                // Drop the loading placeholder added on scroll
                items.remove(items.size() - 1);
                // After removal, the size equals the placeholder's old index; for example, 21 rows
                // including the placeholder leave 20, and row 20 is reported removed.
                adapter.notifyItemRemoved(items.size());

                adapter.addPlaylists(loadedItems);
            }
        };
        loaderTask.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The back key is always consumed and goes through onBackPressed, so the player-mode check
        // applies to it as well.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);

        }
        return consumed;
    }

    @Override
    public void onBackPressed() {
        // While the floating player is expanded, back broadcasts its mode and keeps the activity open.
        if (prefs.getPlayerMode() > 0) {
            Intent intent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            // The extra carries the current player mode value as it is.
            intent.putExtra("showFloat", prefs.getPlayerMode());
            sendBroadcast(intent);
        } else {
            finish();
            // This slide is the reverse of the one used when opening playlist details.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Public flag, cleared on resume and set in both onPause and onStop.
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

    /**
     * Pressing the recent-apps key has no effect here.
     */
    @Override
    public void onRecentAppsPressed() {
    }

    @Override
    public void onHomePressed() {
        // The home key closes this activity only while the overlay mode is positive.
        if (prefs.getOverlayMode() > 0) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFullscreenFlags();
    }

    private void updateFullscreenFlags() {
        // Fullscreen is set only when isScreen is true and the current orientation is landscape;
        // every other combination clears it.
        if (isScreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Sleeps for delay milliseconds on the background thread, then broadcasts change.view with
     * change false. If the sleep is interrupted, the exception is printed and the broadcast still
     * goes out.
     */
    private void delayedReload(final int delay) {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(delay);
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
