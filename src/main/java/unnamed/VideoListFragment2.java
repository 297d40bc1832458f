/*
 * Lists the uploaded videos of one channel and pages through them as the user scrolls. loadVideos
 * clears the list and fetches the first page from YouTubeService on a background task. Near the
 * end of the list, the scroll listener appends a null placeholder row and calls loadMore, which
 * fetches the next page, removes the placeholder and appends the results. The channel comes from
 * the constructor or from the saved Parcelable. A receiver redraws the rows when download, file
 * removal or now-playing broadcasts arrive.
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
import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class VideoListFragment2 extends BaseFragment {

	public VideoListFragment2() {
	}

	public VideoListFragment2(ChannelObject channel) {
		this.channel = channel;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key "channelObject" must match the one restoreState reads.
		outState.putParcelable("channelObject", channel);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		channel = savedInstanceState.getParcelable("channelObject");
	}

	@Override
	protected void initViews(View v) {
		settings = new AppPreferences(activity);
		repository = new YouTubeService(activity);
		adapter = new AppendableVideoAdapter(activity);
		videos = new ArrayList<VideoObject>();
		videoList = (RecyclerView) v.findViewById(R.id.card_recycler_view);
		videoList.setHasFixedSize(true);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		videoList.setLayoutManager(manager);
		// This is the same manager set just above, cast back so the scroll listener can query
		// positions.
		final LinearLayoutManager layoutManager = (LinearLayoutManager) videoList
				.getLayoutManager();
		// Load the next page when the end of the list comes near
		videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				totalItems = layoutManager.getItemCount();
				lastVisible = layoutManager.findLastVisibleItemPosition();
				// A page loads only if none is already loading, the last visible row is within
				// visibleThreshold of the end, more results exist than are shown, and at least 20
				// rows are already loaded. For example, with 20 rows and the last visible row at
				// 15, 20 <= 15 + 5 holds, so a page loads if getTotalResults is above 20.
				if (!loadingMore
						&& (totalItems <= (lastVisible + visibleThreshold))
						&& repository != null
						&& repository.getTotalResults() > adapter
								.getItemCount()
						&& 20 <= adapter.getItemCount()) {
					// The null entry at the end stands for the loading row, and loadMore removes
					// it when the page arrives.
					videos.add(null);
					adapter.notifyItemInserted(videos.size() - 1);
					// loadingMore stays true until loadMore's onPostExecute, so further scroll
					// events cannot queue a second page.
					loadingMore = true;
					loadMore();
				}
			}
		});
		adapter.setItemClickListener(new AppendableVideoAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				AppUtils.playVideo(activity, adapter.getVideos(), position);
			}
		});
		videoList.setAdapter(adapter);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		AppUtils.styleProgressBar(activity, progressBar);
		progressBar.setVisibility(View.GONE);
		videoList.setBackgroundColor(AppUtils.getBackgroundColor(activity));
		registerReceivers();
		// viewsReady must be set before loadVideos, which does nothing until initViews has run.
		viewsReady = true;
		loadVideos();
	}

	private RecyclerView videoList;
	private ArrayList<VideoObject> videos;
	private AppendableVideoAdapter adapter;
	private YouTubeService repository;
	private ProgressBar progressBar;
	private int lastVisible;
	private boolean loadingMore;
	private int totalItems;
	private int visibleThreshold = 5;
	private ChannelObject channel;
	private boolean viewsReady = false;
	private AppPreferences settings;

	@Override
	protected int getLayoutResId() {
		return R.layout.video_fragment;
	}

	private void loadVideos() {
		if (viewsReady) {
			// A fresh empty list is shown first, so old rows disappear while the new load runs.
			videos = new ArrayList<VideoObject>();
			adapter.setVideos(videos);
			progressBar.setVisibility(View.VISIBLE);
			if (loadTask != null)
				loadTask.cancel();
			loadTask = new BackgroundTask(activity) {

				@Override
				protected void doInBackground() {
					// The channel id is turned into its uploads playlist id, and that playlist is
					// fetched.
					videos = repository.getPlaylistVideos(AppUtils
							.toUploadsPlaylistId(channel.getChannelId()));
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					progressBar.setVisibility(View.GONE);
					adapter.setVideos(videos);
				}
			};
			loadTask.start();
		}
	}

	private void loadMore() {
		if (loadTask != null)
			loadTask.cancel();
		loadTask = new BackgroundTask(activity) {
			// result starts as an empty list and is replaced in the background by the next page.
			ArrayList<VideoObject> result = new ArrayList<VideoObject>();

			@Override
			protected void doInBackground() {
				result = repository.nextPlaylistVideos();
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				loadingMore = false;
				// Drop the loading placeholder added in onScrolled
				videos.remove(videos.size() - 1);
				// After the removal, videos.size() equals the placeholder's old index. For
				// example, 21 entries with the placeholder at 20 become 20 entries, and row 20 is
				// reported as removed.
				adapter.notifyItemRemoved(videos.size());
				adapter.appendVideos(result);
			}
		};
		loadTask.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load that is still pending is cancelled when the fragment is destroyed.
		if (loadTask != null)
			loadTask.cancel();
		activity.unregisterReceiver(downloadReceiver);
	}

	private void registerReceivers() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("action.music.ytfor.remove.file.sus");
		filter.addAction("action.music.ytfor.download.video.success");
		filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
		AppUtils.registerAppReceiver(getActivity(), downloadReceiver, filter);
	}

	BackgroundTask loadTask;
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All three actions only redraw the current rows and do not reload anything.
			if ("action.music.ytfor.download.video.success".equals(action)) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("action.music.ytfor.remove.file.sus".equals(action)) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};
}
