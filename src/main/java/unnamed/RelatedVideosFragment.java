/*
 * Lists the videos related to a chosen video and appends further pages as the user scrolls.
 * setVideo calls loadRelated only when the video's id differs from the one last loaded;
 * loadRelated replaces the whole list on a BackgroundTask, and loadMore appends the next page from
 * the same YouTubeService. The two share loadTask, each cancelling the previous task, and share
 * the loadingMore flag, which holds off paging while a load is pending. Broadcasts about
 * favourites, finished downloads and removed files only redraw the rows already shown.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class RelatedVideosFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ArrayList<VideoObject> videos;
    private AppendableVideoAdapter adapter;
    private YouTubeService repository;
    /**
     * Shared by loadRelated and loadMore; each cancels the task held here before starting its own.
     */
    BackgroundTask loadTask;
    private boolean loadingMore;
    private int lastVisible;
    private int totalItems;
    /**
     * Rows from the end at which scrolling requests the next page.
     */
    private int visibleThreshold = 5;


    /**
     * Each matched action only redraws the current rows with notifyDataSetChanged; the list itself
     * is not reloaded.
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
            }
        }
    };


    @Override
    protected void initViews(View v) {
        repository = new YouTubeService(activity);
        adapter = new AppendableVideoAdapter(activity);
        videos = new ArrayList<>();

        this.recyclerView = v.findViewById(R.id.card_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        this.recyclerView.setLayoutManager(manager);
        final LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // The only guards are loadingMore and the threshold: with 20 rows and row 15 the
                // last visible, 20 <= 15 + 5, so a placeholder is appended and the next page
                // requested.
                if (!loadingMore && totalItems <= lastVisible + visibleThreshold) {
                    // The null entry marks the loading row; loadMore's onPostExecute removes the
                    // last entry again.
                    videos.add(null);
                    adapter.notifyItemInserted(videos.size()-1);
                    loadingMore = true;
                    loadMore();


                }
            }
        });
        adapter.setItemClickListener(new AppendableVideoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Plays from this fragment's own videos list, starting at the tapped position.
                AppUtils.playVideo(activity, videos, position);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
        registerReceivers();

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.related_fragment;
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.remove.favorites");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.remove.file.sus");
        AppUtils.registerAppReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering can throw, for example when the receiver was never registered; the
            // exception is printed so super.onDestroy still runs.
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Starts as a new VideoObject so that setVideo has an id to compare the first video against.
     */
    VideoObject currentVideo = new VideoObject();

    public void setVideo(VideoObject video) {

        // Passing the same video again leaves the list as it is; only a new id triggers a reload.
        if (!currentVideo.getId().equals(video.getId())) {
            currentVideo = video;
            loadRelated(currentVideo);
        }
    }

    public void loadRelated(final VideoObject video) {
        if (loadTask != null)
            loadTask.cancel();
        // a page load this cancels never clears loadingMore; no page is asked for until the list is in
        loadingMore = true;
        loadTask = new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                // Replaces videos with the first page of related videos; the adapter receives it
                // in onPostExecute.
                videos = repository.getRelatedVideos(video.getId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                adapter.setVideos(videos);
                // Paging becomes possible again only once the first page is in the adapter.
                loadingMore = false;
            }

        };
        loadTask.start();
    }

    public void loadMore() {
        if (loadTask != null)
            loadTask.cancel();
        loadTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> loaded = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Asks the service for the page after the last one it returned, for the video
                // passed to loadRelated.
                loaded = repository.nextRelatedVideos();

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Removes the null placeholder appended by the scroll listener and reports its old
                // index, now equal to the size, before the new page is appended.
                videos.remove(videos.size() - 1);
                adapter.notifyItemRemoved(videos.size());
                adapter.appendVideos(loaded);
                loadingMore = false;
            }


        };
        loadTask.start();
    }
}
