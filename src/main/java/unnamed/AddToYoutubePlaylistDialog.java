/*
 * Lets the user pick one of the playlists returned by ContentRepository and add a batch of videos
 * to it, paging in more playlists as the list scrolls. reloadPlaylists clears the adapter and
 * fetches the first page. The scroll listener appends a null placeholder row and calls
 * loadMorePlaylists, whose result removes that row and appends the next page. loadingMore stops a
 * second page from starting while one is pending, and both loads share loadTask, so starting one
 * cancels the other. Done sends each video through ContentRepository.addVideoToPlaylist, and a
 * broadcast of the reload action restarts from the first page.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class AddToYoutubePlaylistDialog
        extends DialogFragment
		implements View.OnClickListener {

    private ArrayList<VideoObject> videos;
    /**
     * Holds the first page after reloadPlaylists. The scroll listener and loadMorePlaylists add
     * and remove the placeholder on this list and then notify the adapter by index.
     */
    private ArrayList<Playlist2> playlists;
    BackgroundTask loadTask;
    private PlaylistCheckAdapter adapter;
    private ProgressBar progressBar;
    private View tabLayout;
    private View buttonLayout;
    private TextView cancelText;
    private TextView doneText;
    private Button createButton;
    /**
     * Starts as an empty Playlist2 rather than null. Done stays disabled until a row is tapped and
     * replaces it.
     */
    private Playlist2 selectedPlaylist;
    AppPreferences settings;
    private TextView titleText;
    /**
     * True from the moment the placeholder is inserted until loadMorePlaylists delivers its page.
     */
    private boolean loadingMore;
    /**
     * Both values are refreshed on every scroll event and compared against loadThreshold, which is
     * the number of rows from the end at which the next page is requested.
     */
    private int lastVisiblePosition;
    private int totalItemCount;
    private int loadThreshold = 5;
    private ContentRepository youtubeStore;
    private RecyclerView recyclerView;

    /**
     * Listens for the reload action, not the local-playlist refresh action, so it only reacts to
     * changes reported for this kind of playlist.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.music.ytfor.reload.youtube.playlist")) {
                AddToYoutubePlaylistDialog.this.reloadPlaylists();
            }
        }
    };

    public AddToYoutubePlaylistDialog() {
    }

    public AddToYoutubePlaylistDialog(ArrayList<VideoObject> videos) {
        this.videos = videos;
    }

    /**
     * Stores the batch under "videos", which onCreateDialog reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("videos", this.videos);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.videos = savedInstanceState.getParcelableArrayList("videos");
        }
        View dialogContent = LayoutInflater.from(this.getActivity()).inflate(R.layout.add_playlist_fragment, null);
        this.setupViews(dialogContent);
        Dialog dialog = new Dialog(this.getActivity(), R.style.DialogAnimationStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.settings.getOverlayMode() > 0) {
            dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        dialog.show();
        return dialog;
    }

    int addedCount = 0;

    private void setupViews(View view) {
        // Unlike the local-playlist dialog, settings is created here, which puts it in place
        // before onCreateDialog checks the overlay mode.
        this.settings = new AppPreferences(this.getActivity());
        this.youtubeStore = new ContentRepository(this.getActivity());
        this.selectedPlaylist = new Playlist2();

        this.tabLayout = view.findViewById(R.id.layout_tab);
        this.buttonLayout = view.findViewById(R.id.layout_btn);

        this.titleText = (TextView) view.findViewById(R.id.txt_title);
        this.titleText.setText(this.getActivity().getResources().getString(R.string.text_add_to_youtube_playlist));

        this.cancelText = (TextView) view.findViewById(R.id.txt_cancel);
        this.cancelText.setOnClickListener(this);

        this.doneText = (TextView) view.findViewById(R.id.txt_done);
        this.doneText.setOnClickListener(this);
        this.doneText.setEnabled(false);
        this.doneText.setSelected(true);

        this.createButton = (Button) view.findViewById(R.id.btn_create_playlist);
        this.createButton.setOnClickListener(this);

        this.adapter = new PlaylistCheckAdapter(this.getActivity());
        this.playlists = new ArrayList<Playlist2>();
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(this.getActivity(), this.progressBar);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager mlm = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(mlm);
        // This is the same manager set just above, held in a final local so the scroll listener
        // can query item counts and positions.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                AddToYoutubePlaylistDialog.this.totalItemCount = layoutManager.getItemCount();
                AddToYoutubePlaylistDialog.this.lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and the last visible position at 15, 20 <= 15 + 5, so a
                // load is due. It also needs a full first page (at least 20 items) and fewer items
                // than getTotalCount().
                boolean load = AddToYoutubePlaylistDialog.this.totalItemCount <= AddToYoutubePlaylistDialog.this.lastVisiblePosition + loadThreshold;
                if (!AddToYoutubePlaylistDialog.this.loadingMore &&
                        load &&
                        AddToYoutubePlaylistDialog.this.youtubeStore != null &&
                        AddToYoutubePlaylistDialog.this.adapter.getItemCount() >= 20 &&
                        AddToYoutubePlaylistDialog.this.adapter.getItemCount() < AddToYoutubePlaylistDialog.this.youtubeStore.getTotalCount()) {
                    // A null entry serves as the loading row. With 20 playlists it lands at index
                    // 20, which is the position passed to notifyItemInserted.
                    AddToYoutubePlaylistDialog.this.playlists.add(null);
                    AddToYoutubePlaylistDialog.this.adapter.notifyItemInserted(AddToYoutubePlaylistDialog.this.playlists.size() - 1);
                    AddToYoutubePlaylistDialog.this.loadingMore = true;
                    AddToYoutubePlaylistDialog.this.loadMorePlaylists();
                }
            }
        });
        this.adapter.setOnItemClickListener(new PlaylistCheckAdapter.OnItemClickListener() {
            public void onItemClick(View view1, int position) {
                // The index comes from the adapter's list, so it matches the row that was drawn.
                AddToYoutubePlaylistDialog.this.selectedPlaylist = AddToYoutubePlaylistDialog.this.adapter.getPlaylists().get(position);
                AddToYoutubePlaylistDialog.this.adapter.selectItem(position);
                AddToYoutubePlaylistDialog.this.doneText.setEnabled(true);
                AddToYoutubePlaylistDialog.this.doneText.setSelected(false);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(AddToYoutubePlaylistDialog.this.getActivity()));
        this.registerRefreshReceiver();
        this.applyTheme();
        this.refresh();
    }

    private void applyTheme() {
        this.tabLayout.setBackgroundColor(AppUtils.getThemeColor(AddToYoutubePlaylistDialog.this.getActivity()));
        this.buttonLayout.setBackgroundColor(AppUtils.getBackgroundColor(AddToYoutubePlaylistDialog.this.getActivity()));
    }

    public void refresh() {
        this.reloadPlaylists();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.reload.youtube.playlist");
        AppUtils.registerAppReceiver(this.getActivity(), this.refreshReceiver, filter);
    }

    public void onDestroy() {
        try {
            this.getActivity().unregisterReceiver(this.refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Clears the adapter before fetching, so stale rows disappear while the first page loads.
     * Because loadTask is shared, this also cancels a page load in progress.
     */
    public void reloadPlaylists() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        this.adapter.setPlaylists(new ArrayList<Playlist2>());
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadTask = new BackgroundTask(this.getActivity()) {

            @Override
            protected void doInBackground() {
                AddToYoutubePlaylistDialog.this.playlists = AddToYoutubePlaylistDialog.this.youtubeStore.fetchPlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                AddToYoutubePlaylistDialog.this.adapter.setPlaylists(AddToYoutubePlaylistDialog.this.playlists);
                AddToYoutubePlaylistDialog.this.progressBar.setVisibility(View.GONE);
            }
        };
        this.loadTask.start();
    }

    /**
     * Appends a page to what reloadPlaylists loaded. It relies on the scroll listener having
     * already inserted the placeholder and set loadingMore.
     */
    private void loadMorePlaylists() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        this.loadTask = new BackgroundTask(this.getActivity()) {
            // Starts as an empty list in the instance initializer and is replaced by
            // fetchMorePlaylists in doInBackground.
            ArrayList<Playlist2> results;

            {
                this.results = new ArrayList<Playlist2>();
            }

            @Override
            protected void doInBackground() {
                this.results = AddToYoutubePlaylistDialog.this.youtubeStore.fetchMorePlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Clearing the flag here lets the next scroll past the threshold request another
                // page.
                AddToYoutubePlaylistDialog.this.loadingMore = false;
                // drop the loading placeholder before appending the next page
                AddToYoutubePlaylistDialog.this.playlists.remove(AddToYoutubePlaylistDialog.this.playlists.size() - 1);
                // After the removal, the size equals the placeholder's old index. Example: 21
                // entries become 20, so row 20 is reported removed.
                AddToYoutubePlaylistDialog.this.adapter.notifyItemRemoved(AddToYoutubePlaylistDialog.this.playlists.size());
                AddToYoutubePlaylistDialog.this.adapter.addPlaylists(this.results);
            }
        };
        this.loadTask.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txt_cancel: {
                this.getDialog().dismiss();
                break;
            }
            case R.id.txt_done: {
                this.addVideosToPlaylist();
                this.getDialog().dismiss();
                break;
            }
            case R.id.btn_create_playlist: {
                // Opens the new-playlist dialog and keeps this one open. A broadcast of the reload
                // action brings the new playlist into the list.
                PlaylistHelper.showNewPlaylistWithPrivacyDialog(this.getActivity(), this.youtubeStore);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Makes one addVideoToPlaylist call per video, in list order. Unlike the local dialog, there
     * is no duplicate check, count, toast or broadcast here, and an empty batch makes no calls.
     */
    public void addVideosToPlaylist() {
        if (this.videos.size() > 0) {
            for (VideoObject video : this.videos) {
                this.youtubeStore.addVideoToPlaylist(this.selectedPlaylist.getId(), video);
            }
            return;
        }
    }
}
