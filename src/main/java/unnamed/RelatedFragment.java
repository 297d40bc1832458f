/*
 * Shows a list of videos supplied by the caller, highlights and scrolls to a chosen one, and turns
 * a tap into a play-this-position broadcast. setVideos, selectVideo, findPosition and getVideo all
 * work through the adapter's list, so every position sent or looked up is an index into it.
 * Favorite, download and file-removal broadcasts only redraw the rows.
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

public class RelatedFragment extends BaseFragment {
	private RecyclerView recyclerView;
	private ArrayList<VideoObject> videos;
	private PositionVideoAdapter adapter;

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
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
	protected void initViews(View view) {
		adapter = new PositionVideoAdapter(activity);
		videos = new ArrayList<VideoObject>();
		recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(llm);
		adapter.setItemClickListener(new PositionVideoAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Only the index is sent, under the extra videoPosition, and it refers to the
				// order of the adapter's list.
				Intent intent = new Intent("action.music.ytfor.ACTION_PLAY_THIS_POSITION");
				intent.putExtra("videoPosition", position);
				activity.sendBroadcast(intent);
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

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.music.ytfor.remove.favorites");
		intentFilter.addAction("action.music.ytfor.download.video.success");
		intentFilter.addAction("action.music.ytfor.remove.file.sus");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	public void setVideos(ArrayList<VideoObject> videos) {

		// Keeps the caller's list and passes the same reference on to the adapter.
		this.videos = videos;
		adapter.setVideos(this.videos);
	}

	/**
	 * The position of the video with this id, as the adapter's findPositionOf computes it.
	 */
	public int findPosition(String videoId) {

		return adapter.findPositionOf(videoId);
	}

	public void selectVideo(VideoObject video) {

		// Marks the row as selected, then scrolls to it; the id is looked up once here and again
		// when the scroll runs.
		adapter.setSelectedPosition(findPosition(video.getId()));
		scrollTo(video.getId());
	}

	public void scrollTo(final String videoId) {
		// Posting queues the scroll on the view's message queue, so it runs after work already
		// queued there, and the position is looked up at that moment.
		recyclerView.post(new Runnable() {

			@Override
			public void run() {
				recyclerView.smoothScrollToPosition(findPosition(videoId));
			}
		});

	}

	public VideoObject getVideo(int position) {

		// Indexes the adapter's list directly; List.get throws for a position out of range.
		return adapter.getVideos().get(position);
	}

}
