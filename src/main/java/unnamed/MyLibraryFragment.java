/*
 * Shows the user's favorite videos as a list, with a live title filter, a sort menu and an edit
 * mode for selecting rows to add to a playlist or delete. loadVideos fetches the list for the
 * current sortMode through a BackgroundTask into the videos field, and applyFilter then gives the
 * adapter only the rows matching the search box, so videos holds the full sorted list while the
 * adapter holds what is shown. Broadcast actions either reload the list or just redraw it. Edit
 * mode puts the adapter into selection mode and shows a bottom bar whose ADD and DELETE buttons
 * are enabled only while something is selected.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class MyLibraryFragment extends BaseFragment implements View.OnClickListener { 

	private RecyclerView recyclerView;
	/**
	 * Full favorites list in the current sort order, replaced on every load; the adapter may hold
	 * a filtered subset, so taps are resolved against the adapter's list rather than this one.
	 */
	private ArrayList<VideoObject> videos;
	private VideoChoiceAdapter adapter;
	private VideoRepository dataSource;
	private View tabLayout;
	private View tabLayoutBottom;

	private View sortView;
	private View searchLayout;
	private ProgressBar progressBar;
	private TextView editButton;
	private TextView sortButton;
	private TextView selectButton;
	private TextView addButton;
	private TextView deleteButton;
	private TextView noVideoText;

	private InputMethodManager inputMethodManager;
	AutoCompleteTextView searchText;
	ImageView clearSearchButton;
	/**
	 * The most recent load; starting a new load cancels it first.
	 */
	BackgroundTask loadTask;

	/**
	 * Removing a favorite changes the list itself, so it triggers a full reload; download success,
	 * file removal and a change of playing track only redraw the existing rows.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equals("action.music.ytfor.remove.favorites")) {
				loadVideos();
			} else if (action.equals("action.music.ytfor.download.video.success")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.music.ytfor.remove.file.sus")) {
				adapter.notifyDataSetChanged();
			} else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}

		}
	};
	// 0 = date, 1 = name A-Z, 2 = name Z-A, 3 = duration
	int sortMode = 0;
	/**
	 * Whether the select button currently offers DESELECT ALL; item taps, toggleSelectAll and
	 * leaving edit mode keep it in step.
	 */
	private boolean allSelected = false;

	@Override
	protected void initViews(View view) {
		searchLayout = view.findViewById(R.id.layout_searchview);
		tabLayout = view.findViewById(R.id.layout_tab);
		tabLayoutBottom = view.findViewById(R.id.layout_tab_bottom);
		// The bottom bar holding SELECT ALL, ADD and DELETE is shown only in edit mode.
		tabLayoutBottom.setVisibility(View.GONE);

		sortView = view.findViewById(R.id.view_sort);
		noVideoText = (TextView) view.findViewById(R.id.txt_novideo);

		editButton = (TextView) view.findViewById(R.id.txt_edit);
		editButton.setText("EDIT");
		editButton.setOnClickListener(this);

		selectButton = (TextView) view.findViewById(R.id.txt_select);
		selectButton.setText("SELECT ALL");
		selectButton.setOnClickListener(this);

		addButton = (TextView) view.findViewById(R.id.txt_add);
		addButton.setText("ADD");
		addButton.setOnClickListener(this);

		deleteButton = (TextView) view.findViewById(R.id.txt_delete);
		deleteButton.setText("DELETE");
		deleteButton.setOnClickListener(this);

		sortButton = (TextView) view.findViewById(R.id.txt_sort);
		// Field initializers have already run, and the date label matches the starting sortMode of
		// 0.
		sortButton.setText(dateSortLabel);
		sortButton.setOnClickListener(this);

		// The adapter and repository are built with the activity that onAttach stored.
		adapter = new VideoChoiceAdapter(activity);
		dataSource = new VideoRepository(activity);
		videos = new ArrayList<VideoObject>();

		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		AppUtils.styleProgressBar(activity, progressBar);
		recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(llm);

		adapter.setItemClickListener(new VideoChoiceAdapter.ItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout

				// In edit mode a tap toggles the row's selection. ADD and DELETE are enabled
				// together while at least one row is selected, and setSelected is kept opposite to
				// enabled, true while they are disabled.
				if (editMode) {
					adapter.toggleSelected(position);
					if (adapter.getSelectedCount() > 0) {
						addButton.setEnabled(true);
						deleteButton.setEnabled(true);
						addButton.setSelected(false);
						deleteButton.setSelected(false);

					} else {
						addButton.setEnabled(false);
						deleteButton.setEnabled(false);
						addButton.setSelected(true);
						deleteButton.setSelected(true);

					}

					// When every row in the adapter is selected, for example 4 of 4, the button
					// switches to DESELECT ALL, so the next toggleSelectAll clears the selection
					// instead.
					if (adapter.getSelectedCount() == adapter.getItemCount()) {
						selectButton.setText("DESELECT ALL");
						allSelected = true;

					} else {
						selectButton.setText("SELECT ALL");
						allSelected = false;
					}

				} else {
					// Outside edit mode, playback gets the adapter's current, possibly filtered,
					// list together with the tapped index, so the position matches the row the
					// user sees.
					AppUtils.playVideo(activity, adapter.getVideos(), position);

				}

			}
		});

		recyclerView.setAdapter(adapter);

		clearSearchButton = (ImageView) view.findViewById(R.id.img_clear_text_search);
		clearSearchButton.setOnClickListener(this);
		clearSearchButton.setVisibility(View.GONE);

		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		searchText = (AutoCompleteTextView) view.findViewById(R.id.auto_text);
		searchText.setThreshold(1);
		searchText.setHint("Type your search here");

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String query = s.toString();
				if (!TextUtils.isEmpty(query)) {
					clearSearchButton.setVisibility(View.VISIBLE);
					applyFilter(query);

				} else {
					applyFilter("");
					clearSearchButton.setVisibility(View.GONE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Any editor action, such as the keyboard's search key, only hides the keyboard,
				// because filtering already happened as the text changed; returning true consumes
				// the action.
				inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				return true;
			}
		});

		// Registered here and unregistered in onDestroy.
		registerReceivers();
		applyColors();
		refresh();
	}

	/**
	 * Rebuilds the shown rows from the full videos list on every call, so a query can be narrowed
	 * or widened without reloading from the repository.
	 */
	public void applyFilter(String query) {
		ArrayList<VideoObject> sourceList = filterVideos(videos, query);

		adapter.replaceVideos(sourceList);
	}

	/**
	 * Substring match on titles that ignores case and whatever AppUtils.normalize removes, keeping
	 * source order; for example, the query "beat" matches the title "The Beatles". It returns a
	 * new list and leaves source unchanged. The query and every title must be non-null, or
	 * toLowerCase throws.
	 */
	public ArrayList<VideoObject> filterVideos(ArrayList<VideoObject> source, String query) {
		query = query.toLowerCase();
		query = AppUtils.normalize(query);
		ArrayList<VideoObject> result = new ArrayList<>();

		for (VideoObject song : source) {
			String title = song.getTitle().toLowerCase();
			title = AppUtils.normalize(title);
			if (title.contains(query)) {
				result.add(song);
			}

		}

		return result;
	}

	private void applyColors() {
		tabLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
		tabLayoutBottom.setBackgroundColor(AppUtils.getThemeColor(activity));
	}

	/**
	 * Public entry point for reloading; it only starts loadVideos.
	 */
	public void refresh() {

		loadVideos();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.mylibrary_fragment;
	}

	/**
	 * Subscribes to the four actions that receiver handles; the registration itself is done by
	 * AppUtils.registerAppReceiver.
	 */
	private void registerReceivers() {

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.music.ytfor.remove.favorites");
		intentFilter.addAction("action.music.ytfor.download.video.success");
		intentFilter.addAction("action.music.ytfor.remove.file.sus");
		intentFilter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
		AppUtils.registerAppReceiver(getActivity(), receiver, intentFilter);
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException; any error
	 * is printed and ignored so that super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			getActivity().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Cancels any earlier load and shows the spinner. It then fetches the sorted list in
	 * doInBackground and updates the view and button state in onPostExecute.
	 */
	public void loadVideos() {
		if (loadTask != null) {
			loadTask.cancel();
		}
		noVideoText.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);
		loadTask = new BackgroundTask(activity) {

			@Override
			protected void doInBackground() {
				// Replaces the whole videos field with the list ordered by sortMode; the search
				// filter is applied only in onPostExecute.
				videos = dataSource.getFavoritesSorted(sortMode);
			}

			@Override
			protected void onPostExecute() {

				super.onPostExecute();
				// the reloaded list shows through the query still in the search box
				applyFilter(searchText.getText().toString());
				progressBar.setVisibility(View.GONE);

				// Tests the full list, not the filtered rows, so a query that matches nothing
				// still leaves the search box visible. With zero favorites, search is hidden, the
				// no-video text appears, and sort and EDIT are disabled; if edit mode was on,
				// toggleEditMode first leaves it, clearing the selection and hiding the bottom
				// bar.
				if (videos.size() > 0) {
					searchLayout.setVisibility(View.VISIBLE);

					noVideoText.setVisibility(View.GONE);
					sortButton.setEnabled(true);
					editButton.setEnabled(true);
					sortButton.setSelected(false);
					editButton.setSelected(false);

				} else {
					searchLayout.setVisibility(View.GONE);
					noVideoText.setVisibility(View.VISIBLE);
					sortButton.setEnabled(false);
					sortButton.setSelected(true);
					if (!editMode) {
						editButton.setEnabled(false);
						editButton.setSelected(true);
					} else {
						toggleEditMode();
						editButton.setEnabled(false);
						editButton.setSelected(true);
					}

				}

			}
		};

		loadTask.start();

	}

	@Override
	public void onClick(View v) {

		// One listener serves every button, and the id of the clicked view picks the action.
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
		case R.id.txt_add:
			showAddDialog();
			break;
		case R.id.img_clear_text_search:
			// Resets the search: it empties the box, drops focus, hides the keyboard and shows the
			// full list again.
			searchText.setText("");
			searchText.clearFocus();
			clearSearchButton.setVisibility(View.GONE);
			inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

			applyFilter("");
			break;
		case R.id.txt_sort:
			showSortMenu(v);
			break;

		}

	}

	/**
	 * Opens the add-to-playlist dialog for the selected videos, using the activity's platform
	 * fragment manager rather than the support one.
	 */
	private void showAddDialog() {
		AddToPlaylistDialog dialog = new AddToPlaylistDialog(adapter.getSelectedVideos());
		dialog.show(activity.getFragmentManager(), "dialog");
	}

	/**
	 * Select all enables DELETE only; ADD keeps whatever state the last item tap gave it.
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

	/**
	 * These labels appear both on the sort button and as the popup's item titles.
	 */
	private String dateSortLabel = "Sort by Date";
	private String nameAzSortLabel = "Sort by Name A-Z";
	private String nameZaSortLabel = "Sort by Name Z-A";
	private String durationSortLabel = "Sort by Duration";
	private String cancelLabel = "Cancel";

	/**
	 * Inflates the sort menu and retitles each item with a centered label. Picking a mode sets
	 * sortMode, relabels the button and reloads, because ordering is done by the repository query
	 * and not in memory.
	 */
	protected void showSortMenu(final View view) {
		PopupMenu popup = new PopupMenu(activity, view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_sort, popup.getMenu());

		MenuItem menuSortDate = popup.getMenu().findItem(R.id.menu_sort_date);
		SpannableString dateTitle = new SpannableString(dateSortLabel);
		// Flags of 0 with the range 0 to length apply the centering to the whole title.
		dateTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, dateTitle.length(), 0);
		menuSortDate.setTitle(dateTitle);

		MenuItem menuSortNameAZ = popup.getMenu().findItem(R.id.menu_sort_name_az);
		SpannableString nameAzTitle = new SpannableString(nameAzSortLabel);
		nameAzTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, nameAzTitle.length(), 0);
		menuSortNameAZ.setTitle(nameAzTitle);

		MenuItem menuSortNameZA = popup.getMenu().findItem(R.id.menu_sort_name_za);
		SpannableString nameZaTitle = new SpannableString(nameZaSortLabel);
		nameZaTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, nameZaTitle.length(), 0);
		menuSortNameZA.setTitle(nameZaTitle);

		MenuItem menuSortDuration = popup.getMenu().findItem(R.id.menu_sort_duration);
		SpannableString durationTitle = new SpannableString(durationSortLabel);
		durationTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, durationTitle.length(), 0);
		menuSortDuration.setTitle(durationTitle);

		MenuItem menuCancel = popup.getMenu().findItem(R.id.menu_sort_cancel);
		SpannableString cancelTitle = new SpannableString(cancelLabel);
		cancelTitle.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, cancelTitle.length(), 0);
		menuCancel.setTitle(cancelTitle);

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				case R.id.menu_sort_date:

					sortMode = 0;
					sortButton.setText(dateSortLabel);
					loadVideos();
					return true;
				case R.id.menu_sort_name_az:
					sortMode = 1;
					sortButton.setText(nameAzSortLabel);
					loadVideos();
					return true;
				case R.id.menu_sort_name_za:

					sortMode = 2;
					sortButton.setText(nameZaSortLabel);
					loadVideos();
					return true;
				case R.id.menu_sort_duration:
					sortMode = 3;
					sortButton.setText(durationSortLabel);
					loadVideos();
					return true;
				// Cancel only closes the menu and keeps the current sortMode; returning true marks
				// the click as handled.
				case R.id.menu_sort_cancel:
					return true;

				default:
					return false;
				}
			}
		});
		popup.show();
	}

	/**
	 * True while rows are being selected; item taps read it, and loadVideos reads it when the list
	 * comes back empty.
	 */
	private boolean editMode = false;

	/**
	 * Entering edit mode hides the sort row, shows the bottom bar with ADD and DELETE disabled
	 * until a row is picked, and broadcasts the disable-side-menu action. Leaving restores all of
	 * these, clears the selection and resets allSelected so SELECT ALL starts over.
	 */
	private void toggleEditMode() {
		if (!editMode) {
			editMode = true;
			editButton.setText("DONE");
			sortView.setVisibility(View.GONE);
			adapter.setSelectionMode(true);
			tabLayoutBottom.setVisibility(View.VISIBLE);
			addButton.setEnabled(false);
			deleteButton.setEnabled(false);
			addButton.setSelected(true);
			deleteButton.setSelected(true);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU"));
		} else {
			editMode = false;
			allSelected = false;
			editButton.setText("EDIT");
			selectButton.setText("SELECT ALL");
			sortView.setVisibility(View.VISIBLE);
			adapter.setSelectionMode(false);
			adapter.clearSelection();
			tabLayoutBottom.setVisibility(View.GONE);
			activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU"));
		}

	}

	/**
	 * Only Ok acts: it hands removal of the selected rows from favorites to the adapter. Cancel,
	 * or dismissing the cancelable dialog, changes nothing.
	 */
	public void confirmDelete() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// set title
		alertDialogBuilder.setTitle("Delete from Library");

		// set dialog message
		alertDialogBuilder.setMessage(activity.getResources().getString(R.string.message_delete_confirm))
				.setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						adapter.removeSelectedFromFavorites();

					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
