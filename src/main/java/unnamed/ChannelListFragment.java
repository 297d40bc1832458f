/*
 * Shows the account's channel subscriptions in a scrolling list and opens a channel's detail
 * screen when a row is tapped. initViews builds the toolbar, adapter, scroll listener and progress
 * bar, registers the broadcast receiver, marks the views ready and then starts the first load.
 * reloadChannels fetches the first page on a BackgroundTask and hands it to the adapter.
 * loadMoreChannels appends further pages once the user scrolls near the end. Both loads share
 * loadTask, so starting either cancels whichever is still running, and loadingMore keeps the
 * scroll listener from starting a page load while a load is active.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.foryt3.DetailChannelActivity;
import com.music.foryt3.R;
import com.music.foryt3.object.ChannelObject;

import java.util.ArrayList;

public class ChannelListFragment extends BaseFragment {
    /**
     * Holds the current load, either a full reload or a page load; each new load cancels the
     * previous one through this field.
     */
    public BackgroundTask loadTask;
    private RecyclerView recyclerView;
    private ArrayList<ChannelObject> channels;
    private ChannelAdapter adapter;
    private ProgressBar progressBar;
    private ContentRepository repository;
    /**
     * Set when a load starts and cleared in its onPostExecute; the scroll listener checks it so
     * only one page request is in flight.
     */
    private boolean loadingMore;
    private int lastVisibleItem;
    private int totalItemCount;
    private TextView titleView;
    private View backButton;
    private RelativeLayout toolbar;

    /**
     * How many rows may remain below the last visible row before the next page is requested.
     */
    private int threshold = 5;
    /**
     * Set at the end of initViews; reloadChannels returns early until then because it needs
     * progressBar and adapter.
     */
    private boolean viewsReady = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // The filter also admits three other actions, but only the subscription reload action
            // leads to any work here.
            if (i.getAction().equals("action.music.ytfor.reload.subscription.account")) {
                reloadChannels();
            }
        }
    };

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
        titleView.setText("Subscriptions");

        // The repository is created only once and kept across later calls of initViews.
        if (repository == null)
            repository = new ContentRepository(activity);

        adapter = new ChannelAdapter(activity);
        channels = new ArrayList<>();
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

                // Example: with 40 rows and the last visible at position 35, 40 <= 35 + 5 holds; a
                // page is then asked for only if the repository reports more than the adapter's 40
                // rows, and never while the adapter holds fewer than 20.
                if (!loadingMore
                        && totalItemCount <= (lastVisibleItem + threshold)
                        && repository.getTotalCount() > adapter.getItemCount()
                        && 20 <= adapter.getItemCount()) {
                    // A null entry is appended to channels as the loading row and announced at its
                    // index; loadMoreChannels removes this last entry when its page arrives.
                    channels.add(null);
                    adapter.notifyItemInserted(channels.size() - 1);
                    loadingMore = true;
                    loadMoreChannels();
                }
            }
        });

        adapter.setOnChannelClickListener(new ChannelAdapter.OnChannelClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout
                openChannel(adapter.getChannels().get(position));
            }
        });

        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) view
                .findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(activity, progressBar);
        progressBar.setVisibility(View.GONE);

        registerReceivers();
        applyThemeColors();

        // viewsReady is set only after every view field is assigned, since reloadChannels touches
        // progressBar and adapter.
        viewsReady = true;
        reloadChannels();
    }

    private void applyThemeColors() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(activity));
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
    }

    /**
     * Sends the tapped channel in the extra named channelObject and slides the new screen in from
     * the right.
     */
    private void openChannel(ChannelObject item) {
        Intent intent = new Intent(getActivity(), DetailChannelActivity.class);
        intent.putExtra("channelObject", item);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.video_youtube_fragment;
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.remove.file.sus");
        intentFilter.addAction("action.music.ytfor.download.video.success");
        intentFilter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        intentFilter.addAction("action.music.ytfor.reload.subscription.account");
        AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch prints the
            // error and lets super.onDestroy still run.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void reloadChannels() {
        if (!viewsReady)
            return;

        // Cancels whichever load is still running before this one starts.
        if (loadTask != null)
            loadTask.cancel();

        channels = new ArrayList<>();
        // no page is asked for while the list loads anew (a page load would cancel this one)
        loadingMore = true;
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // Runs off the UI thread; the result replaces channels and reaches the adapter
                // only in onPostExecute.
                channels = repository.getSubscriptions();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Clearing the flag here lets page loads start once the first page is shown.
                loadingMore = false;
                progressBar.setVisibility(View.GONE);
                // The adapter receives the same list object that the scroll listener later appends
                // its loading row to.
                adapter.setChannels(channels);
            }
        };
        loadTask.start();
    }

    private void loadMoreChannels() {
        if (loadTask != null)
            loadTask.cancel();

        loadTask = new BackgroundTask(activity) {
            // Starts as an empty list, so if doInBackground leaves it unchanged onPostExecute
            // appends nothing.
            ArrayList<ChannelObject> loaded = new ArrayList<>();

            @Override
            protected void doInBackground() {
                loaded = repository.getMoreSubscriptions();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;
                // Removes the null loading row from the end; e.g. 20 channels plus the row give
                // size 21, so index 20 is removed and notifyItemRemoved(20) is sent.
                channels.remove(channels.size() - 1);
                adapter.notifyItemRemoved(channels.size());
                adapter.addChannels(loaded);
            }
        };
        loadTask.start();
    }

}
