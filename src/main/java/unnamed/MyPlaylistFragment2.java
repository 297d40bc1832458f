/*
 * Shows the videos of one playlist and lets the user play one, start a shuffled playback, add
 * tracks through a dialog, or switch into an edit mode where rows are checked and deleted.
 * initViews wires every view and listener, registers the broadcast receiver, sets viewsReady and
 * then calls refresh, and loadVideos does nothing until that flag is set. The playlist comes
 * either from the constructor or from the saved Bundle through restoreState, and
 * onSaveInstanceState writes it back. The editMode and allSelected flags, together with the
 * adapter's selection, decide the labels and enabled state of the EDIT, SELECT ALL and DELETE
 * buttons.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;
import java.util.Random;

public class MyPlaylistFragment2 extends BaseFragment implements View.OnClickListener {

	public MyPlaylistFragment2() {
	}

	/**
	 * With the no-argument constructor playlist stays null, and onSaveInstanceState and loadVideos
	 * both dereference it, so it must come from restoreState in that case.
	 */
	public MyPlaylistFragment2(PlaylistEntity playlist) {
		this.playlist = playlist;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The playlist goes into the same Bundle as the superclass state, and restoreState reads
		// it back with PlaylistEntity.from.
		playlist.saveTo(outState);
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		playlist = PlaylistEntity.from(savedInstanceState);
	}

	@Override
	protected void initViews(View v) {
		settings = new AppPreferences(activity);
		repository = new VideoRepository(activity);
		toolbar = (RelativeLayout) v.findViewById(R.id.toolbar);
		backButton = v.findViewById(R.id.icon);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getFragmentManager().popBackStack();
			}
		});
		titleText = (TextView) v.findViewById(R.id.title);
		layoutTab = v.findViewById(R.id.layout_tab);
		layoutTabBottom = v.findViewById(R.id.layout_tab_bottom);
		// The bottom bar starts hidden, and only toggleEditMode shows it, on entering edit mode.
		layoutTabBottom.setVisibility(View.GONE);
		clearView = v.findViewById(R.id.view_clear);
		emptyText = (TextView) v.findViewById(R.id.txt_novideo);
		editButton = (TextView) v.findViewById(R.id.txt_edit);
		editButton.setText("EDIT");
		// The five buttons share this fragment's onClick, which picks the action by view id.
		editButton.setOnClickListener(this);
		selectButton = (TextView) v.findViewById(R.id.txt_select);
		selectButton.setText("SELECT ALL");
		selectButton.setOnClickListener(this);
		deleteButton = (TextView) v.findViewById(R.id.txt_delete);
		deleteButton.setText("DELETE");
		deleteButton.setOnClickListener(this);
		shuffleButton = (TextView) v.findViewById(R.id.txt_shuffle);
		shuffleButton.setOnClickListener(this);
		addTracksButton = (TextView) v.findViewById(R.id.txt_add_tracks);
		addTracksButton.setOnClickListener(this);
		adapter = new CheckableVideoAdapter(activity);
		videos = new ArrayList<VideoObject>();
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		AppUtils.styleProgressBar(activity, progressBar);
		videoList = (RecyclerView) v.findViewById(R.id.card_recycler_view);
		videoList.setHasFixedSize(true);
		LinearLayoutManager manager = new LinearLayoutManager(activity);
		videoList.setLayoutManager(manager);
		adapter.setItemClickListener(new CheckableVideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout
				if (editMode) {
					adapter.toggleSelection(position);
					// DELETE is enabled only while at least one row is checked, and setSelected
					// always takes the opposite value of setEnabled, so a disabled button also
					// looks selected.
					if (adapter.countSelected() > 0) {
						deleteButton.setEnabled(true);
						deleteButton.setSelected(false);
					} else {
						deleteButton.setEnabled(false);
						deleteButton.setSelected(true);
					}
					// Checking every row by hand flips the label the same way the select button
					// does. For example, with 3 rows and 2 already checked, checking the third
					// gives 3 == 3, so the next tap on the select button clears the selection.
					if (adapter.countSelected() == adapter.getItemCount()) {
						selectButton.setText("DESELECT ALL");
						allSelected = true;
					} else {
						selectButton.setText("SELECT ALL");
						allSelected = false;
					}
				} else {
					// Outside edit mode a tap plays the adapter's current list, starting at the
					// tapped position.
					AppUtils.playVideo(activity, adapter.getVideos(), position);
				}

			}
		});
		videoList.setAdapter(adapter);

		videoList.setBackgroundColor(AppUtils.getBackgroundColor(activity));
		// The receiver registered here is removed again in onDestroy.
		registerReceivers();
		applyColors();
		// The flag must be set before refresh, because loadVideos skips all work while it is
		// false.
		viewsReady = true;
		refresh();
	}

	private void applyColors() {
		toolbar.setBackgroundColor(AppUtils.getThemeColor(activity));
		layoutTab.setBackgroundColor(AppUtils.getThemeColor(activity));
		layoutTabBottom.setBackgroundColor(AppUtils.getThemeColor(activity));
	}

	private RecyclerView videoList;
	private ArrayList<VideoObject> videos;
	private CheckableVideoAdapter adapter;
	private VideoRepository repository;
	private ProgressBar progressBar;
	private boolean viewsReady = false;
	private PlaylistEntity playlist;
	private TextView emptyText;
	private TextView editButton;
	private TextView selectButton;
	private TextView deleteButton;
	private View layoutTab;
	private View clearView;
	private TextView shuffleButton;
	private TextView addTracksButton;
	private View layoutTabBottom;
	private RelativeLayout toolbar;
	private View backButton;
	private TextView titleText;
	AppPreferences settings;

	public void refresh() {
		loadVideos();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.video_of_myplaylist_fragment;
	}

	/**
	 * Of the four actions, only the playlist refresh action reloads data from the repository; the
	 * other three only redraw the existing rows.
	 */
	private void registerReceivers() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("action.music.ytfor.refesh.my.playlist");
		filter.addAction("action.music.ytfor.download.video.success");
		filter.addAction("action.music.ytfor.remove.file.sus");
		filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
		AppUtils.registerAppReceiver(getActivity(), refreshReceiver, filter);
	}

	@Override
	public void onDestroy() {
		try {
			// An exception from unregistering is caught and printed, so super.onDestroy still
			// runs.
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.music.ytfor.refesh.my.playlist")) {
				loadVideos();
			} else if (action.equals("action.music.ytfor.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.music.ytfor.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	public void loadVideos() {
		if (viewsReady) {
			if (loadTask != null)
				loadTask.cancel();
			// Concatenating with an empty string turns a null name into the text "null" instead of
			// failing.
			titleText.setText(playlist.getName() + "");
			emptyText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			// loadTask always holds the newest load, so the next call can cancel it.
			loadTask = new BackgroundTask(activity) {

				@Override
				protected void doInBackground() {
					// The result replaces the videos field, and onPostExecute reads it from there.
					videos = repository.getPlaylistVideosReversed(playlist.getPlaylistId());
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					adapter.setVideos(videos);
					// The playlist's count is updated to the loaded size, so the state saved in
					// onSaveInstanceState carries the current number.
					playlist.setCount(videos.size());
					progressBar.setVisibility(View.GONE);
					// A non-empty list enables EDIT and SHUFFLE. An empty list disables both and
					// shows the empty text.
					if (videos.size() > 0) {
						emptyText.setVisibility(View.GONE);
						editButton.setEnabled(true);
						editButton.setSelected(false);
						shuffleButton.setEnabled(true);
						shuffleButton.setSelected(false);
					} else {
						emptyText.setVisibility(View.VISIBLE);
						shuffleButton.setEnabled(false);
						shuffleButton.setSelected(true);
						if (!editMode) {
							editButton.setEnabled(false);
							editButton.setSelected(true);
						} else {
							// Leaving edit mode first resets the labels, the selection and the
							// bottom bar. EDIT is disabled only after that, because toggleEditMode
							// rewrites its text.
							toggleEditMode();
							editButton.setEnabled(false);
							editButton.setSelected(true);
						}
					}
				}
			};
			loadTask.start();
		}
	}

	BackgroundTask loadTask;
	private boolean editMode = false;
	private boolean allSelected = false;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txt_edit:
			toggleEditMode();
			break;
		case R.id.txt_select:
			toggleSelectAll();
			break;
		case R.id.txt_delete:
			confirmDelete();
			break;
		case R.id.txt_shuffle:
			shuffle();
			break;
		case R.id.txt_add_tracks:
			addTracks();
			break;
		default:
			break;
		}
	}

	private void shuffle() {
		int count = adapter.getItemCount();
		// Returning early on an empty list keeps Random.nextInt away from a bound of 0, which it
		// rejects. With 5 rows the index is anything from 0 to 4.
		if (count <= 0)
			return;
		Random random = new Random();
		int index = random.nextInt(count);
		AppUtils.playVideo(activity, adapter.getVideos(), index);
		// The shuffle flag is stored only after playback has been started with the random index.
		settings.setShuffle(true);
	}

	private void addTracks() {
		// The dialog is given this playlist and is shown through the activity's fragment manager.
		ChooseVideoDialog dialog = new ChooseVideoDialog(playlist);
		dialog.show(activity.getFragmentManager(), "dialogaddto");
	}

	/**
	 * Entering edit mode hides clearView, turns on selection in the adapter, shows the bottom bar
	 * and disables DELETE, since nothing is checked yet. Leaving edit mode resets allSelected,
	 * both labels and the adapter's selection.
	 */
	private void toggleEditMode() {
		if (!editMode) {
			editMode = true;
			editButton.setText("DONE");
			clearView.setVisibility(View.GONE);
			adapter.setSelectionMode(true);
			layoutTabBottom.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(false);
			deleteButton.setSelected(true);
		} else {
			editMode = false;
			allSelected = false;
			editButton.setText("EDIT");
			selectButton.setText("SELECT ALL");
			clearView.setVisibility(View.VISIBLE);
			adapter.setSelectionMode(false);
			adapter.clearSelection();
			layoutTabBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * allSelected follows the label: taps that check or uncheck every item set it too.
	 */
	private void toggleSelectAll() {
		if (!allSelected) {
			allSelected = true;
			adapter.selectAll();
			selectButton.setText("DESELECT ALL");
			deleteButton.setEnabled(true);
			deleteButton.setSelected(false);
		} else {
			allSelected = false;
			adapter.clearSelection();
			selectButton.setText("SELECT ALL");
			deleteButton.setEnabled(false);
			deleteButton.setSelected(true);
		}
	}

	public void confirmDelete() {
		// Only the Ok button deletes anything. Cancel, or dismissing the cancelable dialog, leaves
		// the selection as it was.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Delete from " + playlist.getName())
				.setMessage(
						activity.getResources().getString(
								R.string.message_delete_confirm))
				.setCancelable(true)
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the adapter's checked rows are removed, and editMode and
								// the button states are left unchanged here.
								adapter.deleteSelected();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
