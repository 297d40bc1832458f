/*
 * Shows one channel's playlists in a vertical list that pages as the user scrolls. initViews
 * builds the service, adapter and scroll listener, registers the receiver, sets ready and then
 * calls loadPlaylists. loadPlaylists fetches the first page on a BackgroundTask and keeps asking
 * for further pages until at least ten playlists are collected or 100 extra calls have been made.
 * Scrolling near the end appends a null placeholder row, sets loadingMore and calls loadMore,
 * which fetches the next page and swaps the placeholder for it. The channel comes from the
 * constructor or from saved state under "channelObject", and tapping a row opens
 * VideoDetailsActivity with the playlist's id and name.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.music.foryt3.R;
import com.music.foryt3.VideoDetailsActivity;
import com.music.foryt3.object.ChannelObject;

import java.util.ArrayList;

public class ChannelVideoFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ArrayList<Playlist2> items;
    private PlaylistAdapter3 adapter;
    private YouTubeService repository;
    /**
     * Shared by loadPlaylists and loadMore; each cancels whatever task is held here before storing
     * and starting its own.
     */
    BackgroundTask loadTask;
    private ProgressBar progressBar;
    /**
     * Set by the scroll listener just before loadMore and cleared in loadMore's onPostExecute;
     * while it is true, scrolling asks for no further page.
     */
    private boolean loadingMore;
    private int lastVisible;
    private int totalItems;
    /**
     * How close, in rows, the last visible row may come to the end before the next page is
     * requested.
     */
    private int visibleThreshold = 5;


    /**
     * Set only at the end of initViews; until then loadPlaylists returns at once, because it needs
     * the adapter, progress bar and service that initViews creates.
     */
    private boolean ready = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With the literal on the left, an intent that carries no action matches none of the
            // branches instead of throwing.
            if ("action.music.ytfor.refesh.my.playlist".equals(action)) {

            } else if ("action.music.ytfor.download.video.success".equals(action)) {

            } else if ("action.music.ytfor.remove.file.sus".equals(action)) {

            }
        }
    };

    private ChannelObject channel;


    /**
     * Leaves channel null; restoreState sets it from a saved bundle under the same key that
     * onSaveInstanceState writes.
     */
    public ChannelVideoFragment() {
    }

    public ChannelVideoFragment(ChannelObject channel) {
        this.channel = channel;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "channelObject", the key restoreState reads back.
        outState.putParcelable("channelObject", channel);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        channel = savedInstanceState.getParcelable("channelObject");
    }


    @Override
    protected void initViews(View v) {
        repository = new YouTubeService(activity);

        adapter = new PlaylistAdapter3(activity);
        items = new ArrayList<Playlist2>();
        this.recyclerView = v.findViewById(R.id.card_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        this.recyclerView.setLayoutManager(manager);
        // The manager set just above, read back and cast; the scroll listener takes its item count
        // and last visible position from it.
        final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                if (!loadingMore) {
                    // Example: with 30 rows and row 25 the last visible, 30 <= 25 + 5, so the
                    // remaining checks run.
                    if (totalItems <= (lastVisible + visibleThreshold)) {
                        if (repository != null) {
                            // A page is requested only while the service reports more results than
                            // the adapter holds, and only once the adapter has at least 20 rows,
                            // so a short first list never starts paging.
                            if (repository.getTotalResults() > adapter.getItemCount()) {
                                if (20 <= adapter.getItemCount()){
                                    // The null entry stands for the loading row at the end;
                                    // loadMore's onPostExecute removes the last entry again.
                                    items.add(null);
                                    adapter.notifyItemInserted(items.size() - 1);
                                    loadingMore = true;
                                    loadMore();
                                }
                            }
                        }
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter3.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout

                openPlaylist(adapter.getPlaylists().get(position));

            }
        });
        recyclerView.setAdapter(adapter);
        progressBar = v.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(activity, progressBar);

        progressBar.setVisibility(View.GONE);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
        registerReceivers();
        ready = true;

        // Runs the first load now that ready is true and every view it touches exists.
        loadPlaylists();

    }

    protected void openPlaylist(Playlist2 playlist) {
        Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
        intent.putExtra("playlistId",playlist.getId());
        intent.putExtra("playlistName",playlist.getName());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_fragment;
    }

    private void loadPlaylists() {
        if (!ready)
            return;
        // A fresh empty list goes to the adapter first, so the previous playlists disappear while
        // the load runs.
        items = new ArrayList<>();
        adapter.setPlaylists(items);
        // Without an attached activity no task starts and the list stays empty.
        if (getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);
            if (loadTask != null)
                loadTask.cancel();
            loadTask = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // Runs off the main thread and replaces items with the first page for the
                    // channel, whose id is converted by AppUtils.toChannelKey.
                    items = repository.getChannelPlaylists(AppUtils.toChannelKey(channel.getChannelId()));

                    // Keeps fetching next pages until ten playlists are collected, with at most
                    // 100 more calls; e.g. a first page of 4 followed by pages of 3 and 5 stops
                    // after two calls with 12.
                    if (items.size() < 10) {
                        // get next pages
                        for (int i = 0; i < 100; i++) {
                            if (items.size() < 10) {
                                ArrayList<Playlist2> newPlaylists = repository.nextChannelPlaylists();
                                items.addAll(newPlaylists);
                            } else {
                                break;
                            }
                        }
                    }
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    progressBar.setVisibility(View.GONE);
                    adapter.setPlaylists(items);
                }

            };
            loadTask.start();
        }
    }

    private void loadMore() {
        if (loadTask != null)
            loadTask.cancel();
        loadTask = new BackgroundTask(activity) {
            // Starts as an empty list; doInBackground replaces it with the next page before
            // onPostExecute adds it.
            ArrayList<Playlist2> loaded = new ArrayList<>();

            @Override
            protected void doInBackground() {
                loaded = repository.nextChannelPlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                // Drops the null placeholder that the scroll listener appended and reports its old
                // index, which is now the list size, before the new page is added.
                items.remove(items.size() - 1);
                adapter.notifyItemRemoved(items.size());
                adapter.addPlaylists(loaded);
            }
        };
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver registered by registerReceivers in initViews is unregistered here, once per
        // registration.
        if (loadTask != null)
            loadTask.cancel();
        activity.unregisterReceiver(receiver);
    }

    /**
     * Registers the receiver for the three actions it checks; onDestroy unregisters it.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.refesh.my.playlist");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

}
