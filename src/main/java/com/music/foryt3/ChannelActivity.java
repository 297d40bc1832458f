/*
 * Shows channel search results for the "keyword" extra as a paged list and opens a channel detail
 * screen when a row is tapped. onCreate builds the views, registers a broadcast receiver and a
 * hardware-key listener, then calls search, whose background task fetches the first page.
 * Scrolling near the end appends a null loading row, and loadMore fetches the next page from the
 * same loader, then removes that row. The loading flag is shared by the scroll listener and both
 * tasks, and blocks a second fetch until a task's onPostExecute clears it. App broadcasts refresh
 * the adapter, restyle the status bar, toggle fullscreen or close the screen.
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

import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.ChannelAdapter;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ColorCompat;
import unnamed.YouTubeService;

public class ChannelActivity extends AppCompatActivity implements HardwareReceiver.HardwareEventListener {
    private ChannelAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    Context context;
    /**
     * Holds the current results. While a next page is being fetched, its last entry is a null that
     * stands for the loading row.
     */
    private ArrayList<ChannelObject> channels;
    private YouTubeService loader;
    /**
     * Set when a next-page fetch is queued and cleared in each task's onPostExecute, so onScrolled
     * adds at most one loading row at a time.
     */
    private boolean loading;
    /**
     * Refreshed from the layout manager on every scroll event.
     */
    private int lastVisibleItem, itemCount;
    /**
     * A fetch starts once the last visible position is within this many rows of the end. With 20
     * items, reaching position 15 triggers it, because 20 <= 15 + 5.
     */
    private int loadThreshold = 5;
    private AppPreferences session;
    private View backIcon;
    private TextView titleView;
    private View toolbar;
    HardwareReceiver hardwareReceiver;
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
                ChannelActivity.this.setStatusBarDark(session.isFullscreen());

            } else if ("action.music.ytfor.is.screen".equals(action)) {
                // The flag defaults to false when the extra is absent; applyFullScreen then
                // applies it for the current orientation.
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();

            } else if ("action.music.ytfor.change.view".equals(action)) {
                boolean change = intent.getBooleanExtra("change", false);
                // delayedRefresh sends this same action with change=false, so this receiver gets
                // its own broadcast but does not start another refresh.
                if (change) delayedRefresh(2000);
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                ChannelActivity.this.finish();
            }

        }

    };
    private String keyword = "";
    /**
     * Holds the latest search or next-page task; starting a new one cancels the one held here.
     */
    public BackgroundTask loadTask;
    public boolean paused = false;
    private boolean fullScreen = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video_search_activity);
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
        // The launching intent must carry extras; the "keyword" string becomes both the title and
        // the first query.
        keyword = this.getIntent().getExtras().getString("keyword");
        session = new AppPreferences(context);
        loader = new YouTubeService(context);
        adapter = new ChannelAdapter(context);
        channels = new ArrayList<>();
        this.setupHardwareReceiver();
        recyclerView = (RecyclerView) this.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The same layout manager is read back into a final local so the scroll listener can query
        // item count and the last visible position.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                itemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // near the end of the list: show a loading row and fetch the next page
                // Only while the search reports more results than the list holds.
                if (!loading && itemCount <= (lastVisibleItem + loadThreshold) && loader.getTotalResults() > itemCount) {
                    // The null entry becomes the loading row; loadMore's onPostExecute removes the
                    // last entry before appending the new page.
                    channels.add(null);
                    adapter.notifyItemInserted(channels.size() - 1);
                    loading = true;
                    loadMore();
                }
            }
        });
        adapter.setOnChannelClickListener(new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position indexes the adapter's own list, which setChannels and addChannels
                // fill.
                openDetail(adapter.getChannels().get(position));
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(context));
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(context, progressBar);
        progressBar.setVisibility(View.GONE);
        // Receivers are registered before the first search starts, so broadcasts sent while it
        // runs still refresh the adapter.
        this.registerReceivers();
        this.search(keyword);
    }

    /**
     * The channel travels as the "channelObject" parcelable extra, which DetailChannelActivity
     * reads in its onCreate.
     */
    protected void openDetail(ChannelObject channelObject) {
        Intent detail = new Intent(this, DetailChannelActivity.class);
        detail.putExtra("channelObject", channelObject);
        this.startActivity(detail);
        this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void setupToolbar() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        // Starts with the theme's status bar colour; the status bar colour broadcast can switch it
        // to black later.
        this.setStatusBarDark(false);
    }

    private void setupHardwareReceiver() {
        // The null check keeps a second call from registering the hardware receiver twice;
        // onDestroy sets it back to null.
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarDark(boolean dark) {
        // setStatusBarColor exists only from Lollipop on, so older devices keep their default
        // status bar. dark=true gives black, and false gives the app's status bar colour.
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
        IntentFilter filter2 = new IntentFilter();

        filter2.addAction("action.music.ytfor.remove.favorites");
        filter2.addAction("action.music.ytfor.download.video.success");
        filter2.addAction("action.music.ytfor.remove.file.sus");

        filter2.addAction("action.music.ytfor.change.statusbar.color");
        filter2.addAction("action.music.ytfor.is.screen");
        filter2.addAction("action.music.ytfor.change.view");
        filter2.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");

        AppUtils.registerAppReceiver(this, receiver, filter2);
    }


    @Override
    public void onDestroy() {
        // Undoes the registration made in registerReceivers; hardwareReceiver is then unregistered
        // and cleared.
        this.unregisterReceiver(receiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void search(final String query) {
        keyword = query;
        // Keyword "rock" gives the title "Search channel 'rock'", and a null keyword gives the app
        // name. An empty keyword still shows the quoted label, but the check below skips the
        // search.
        String label = keyword != null ? "Search channel '" + keyword + "'" : context.getResources().getString(R.string.app_name);
        titleView.setText(label);
        if (!TextUtils.isEmpty(query)) {
            if (loadTask != null) {
                // A new search cancels any running first-page or next-page task first.
                loadTask.cancel();
            }
            this.channels = new ArrayList<>();
            progressBar.setVisibility(View.VISIBLE);
            loadTask = new BackgroundTask(this) {
                @Override
                protected void doInBackground() {
                    // The loader's result replaces the list as a whole instead of being merged
                    // into it.
                    channels = loader.searchChannels(query);

                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // Clearing loading here lets the scroll listener request the next page.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    adapter.setChannels(channels);
                }
            };
            loadTask.start();
        }
    }


    private void loadMore() {
        if (loadTask != null) {
            loadTask.cancel();
        }
        loadTask = new BackgroundTask(this) {
            // Starts empty, so addChannels gets an empty list if doInBackground does not assign
            // one.
            ArrayList<ChannelObject> moreChannels = new ArrayList<>();

            @Override
            protected void doInBackground() {
                moreChannels = loader.nextChannels();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loading = false;
                // drop the loading row added in onScrolled
                channels.remove(channels.size() - 1);
                // After the removal, size equals the old index of the loading row. With 20 results
                // plus the null (21 entries), removal leaves 20, and index 20 is reported as
                // removed.
                adapter.notifyItemRemoved(channels.size());
                adapter.addChannels(moreChannels);
            }
        };
        loadTask.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same path as the toolbar back icon.
        return keyCode == KeyEvent.KEYCODE_BACK ? this.onKeyBack() : super.onKeyDown(keyCode, event);
    }

    private boolean onKeyBack() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // In player mode the screen stays open and a broadcast asks for the floating player with
        // that mode; otherwise the activity finishes with a slide-out animation.
        if (session.getPlayerMode() > 0) {
            Intent mIntent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            mIntent.putExtra("showFloat", session.getPlayerMode());
            this.sendBroadcast(mIntent);
        } else {
            this.finish();
            this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is true from onPause or onStop until the next onResume.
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
        // The window flag is reapplied on rotation because fullscreen applies only in landscape.
        this.applyFullScreen();
    }

    private void applyFullScreen() {

        // Fullscreen is set only when the flag is on and the orientation is landscape; every other
        // case clears it.
        if (fullScreen) {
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
     * Waits delayMillis off the main thread, then broadcasts the change-view action with
     * change=false.
     */
    private void delayedRefresh(final int delayMillis) {

        BackgroundTask bgTask;
        bgTask = new BackgroundTask(this) {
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
                Intent mIntent = new Intent("action.music.ytfor.change.view");
                mIntent.putExtra("change", false);
                ChannelActivity.this.sendBroadcast(mIntent);
            }
        };
        bgTask.start();
    }

    @Override
    public void onRecentAppsPressed() {

    }

    @Override
    public void onHomePressed() {
        // Only overlay mode closes this screen on a home key press.
        if (session.getOverlayMode() > 0) this.finish();


    }
}
