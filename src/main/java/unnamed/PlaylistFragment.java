/*
 * Shows the user's playlists in a RecyclerView. The first page comes from
 * ContentRepository.fetchPlaylists on a BackgroundTask, and further pages come through
 * fetchMorePlaylists as the list scrolls near its end. All loads share the loader field, and each
 * new load cancels the one still running; the loadingMore flag keeps the scroll listener from
 * starting a page while another load is out. An edit mode switches the adapter to selection,
 * drives the select-all and delete buttons, and deletes through the repository before reloading. A
 * broadcast with the reload action, registered in initViews and removed in onDestroy, reloads the
 * whole list.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.VideoDetailsPlaylistYoutubeActivity;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment implements View.OnClickListener {



    private ContentRepository dataSource;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RelativeLayout toolbar;
    private View backButton;
    private TextView titleView;

    /**
     * The one running load; loadPlaylists and loadMorePlaylists cancel it before replacing it.
     */
    public BackgroundTask loader;

    /**
     * A page is asked for once the last visible row comes within this many rows of the end.
     */
    private int loadThreshold = 5;
    private int lastVisible;
    private int totalItems;
    private boolean loadingMore;
    /**
     * Set at the end of initViews; loadPlaylists does nothing before that, since it needs the
     * progress bar and adapter.
     */
    private boolean viewsReady = false;


    private View tabLayout,tabBottomLayout,newPlaylistView;

    private TextView editText,newPlaylistText,selectText,deleteText;


    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (intent.getAction().equals("action.music.ytfor.reload.youtube.playlist")) {
                loadPlaylists();
            }
        }
    };

    /**
     * Holds the rows in the order shown, with a trailing null while a page is loading.
     */
    private ArrayList<Playlist2> playlists;

    PlaylistAdapter adapter;

    @Override
    protected void initViews(View view) {

        toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        backButton = view.findViewById(R.id.icon);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In edit mode the back icon only leaves edit mode, matching handleBack.
                if(!editMode){
                    getFragmentManager().popBackStack();
                }else{
                    toggleEditMode();
                }
            }
        });

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText("My Playlists");

        // Built only when none exists yet, so a second initViews keeps the same repository.
        if (dataSource == null) {
            dataSource = new ContentRepository(activity);
        }

        tabLayout = view.findViewById(R.id.layout_tab);
        tabBottomLayout = view.findViewById(R.id.layout_tab_bottom);
        tabBottomLayout.setVisibility(View.GONE);
        newPlaylistView = view.findViewById(R.id.view_new_playlist);
        editText = (TextView) view.findViewById(R.id.txt_edit);
        editText.setText("EDIT");
        editText.setOnClickListener(this);
        selectText = (TextView) view.findViewById(R.id.txt_select);
        selectText.setText("SELECT ALL");
        selectText.setOnClickListener(this);
        deleteText = (TextView) view.findViewById(R.id.txt_delete);
        deleteText.setText("DELETE");
        deleteText.setOnClickListener(this);
        newPlaylistText = (TextView) view.findViewById(R.id.txt_new_playlist);
        newPlaylistText.setOnClickListener(this);


        adapter = new PlaylistAdapter(activity);

        playlists = new ArrayList<>();

        recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(mLayoutManager);

        final LinearLayoutManager scrollManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItems = scrollManager.getItemCount();
                lastVisible = scrollManager.findLastVisibleItemPosition();

                // Example: with 20 rows and row 15 the last visible, 20 <= 15 + 5 holds, so a page
                // is asked for unless a load is already running.
                if (!loadingMore && (totalItems <=  ( lastVisible + loadThreshold))) {

                    if (dataSource != null) {

                        // Paging starts only once at least 20 rows are shown and stops when the
                        // adapter holds as many rows as the repository's total count.
                        if ((adapter.getItemCount() >= 20) && (adapter.getItemCount() < dataSource.getTotalCount())) {
                            // A null entry is appended as the loading row; loadMorePlaylists
                            // removes it from the end when the page arrives.
                            playlists.add(null);
                            adapter.notifyItemInserted(playlists.size() - 1);
                            loadingMore = true;
                            loadMorePlaylists();
                        }
                    }

                }


            }
        });


        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position == RecyclerView.NO_POSITION) return; // a tap while a refresh waits for its layout

                if(editMode){

                    adapter.toggleSelection(position);

                    // The delete button is enabled with its selected state cleared when one or
                    // more rows are selected, and disabled and marked selected when none are.
                    if (adapter.getSelectedCount() > 0) {
                        deleteText.setEnabled(true);
                        deleteText.setSelected(false);
                    } else {
                        deleteText.setEnabled(false);
                        deleteText.setSelected(true);
                    }

                    // allSelected is kept in step with the button text so that the next tap on
                    // SELECT ALL flips the right way.
                    if(adapter.getSelectedCount()==adapter.getItemCount()){
                        selectText.setText("DESELECT ALL");
                        allSelected = true;
                    }else{
                        selectText.setText("SELECT ALL");
                        allSelected = false;
                    }

                }else {
                    // Outside edit mode a tap opens the tapped playlist in its own screen.
                    Playlist2 clip = adapter.getItems().get(position);
                    openPlaylist(clip);
                }
            }
        });



        recyclerView.setAdapter(adapter);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(activity, progressBar);
        progressBar.setVisibility(View.GONE);

        registerReloadReceiver();

        updateColors();

        // viewsReady turns true only after every view and the adapter exist, so the load that
        // follows can touch them.
        viewsReady = true;
        loadPlaylists();

    }

    /**
     * Colors the toolbar, both tab bars and the list background from the current theme settings.
     */
    private void updateColors() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(activity));
        recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(activity));
        tabLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
        tabBottomLayout.setBackgroundColor(AppUtils.getThemeColor(activity));
    }


    /**
     * Passes the playlist id and name as extras and plays a slide-in transition.
     */
    protected void openPlaylist(Playlist2 clip) {
        Intent intent = new Intent(getActivity(), VideoDetailsPlaylistYoutubeActivity.class);
        intent.putExtra("playlistId",clip.getId());
        intent.putExtra("playlistName",clip.getName());
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.playlist_youtube_fragment;
    }

    private void registerReloadReceiver() {
       IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.reload.youtube.playlist");
        AppUtils.registerAppReceiver(getActivity(), reloadReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Unregistering can throw, for example when the receiver is not registered with this
        // activity; the exception is logged so super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(reloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }



    private void loadPlaylists() {
        if (viewsReady) {

            // A load still running is cancelled before this one starts.
            if(loader!=null) {
                loader.cancel();
            }

            playlists = new ArrayList<>();
            // no page is asked for while the list loads anew (a page load would cancel this one)
            loadingMore = true;
            progressBar.setVisibility(View.VISIBLE);

            loader = new BackgroundTask(activity) {
                @Override
                protected void doInBackground() {
                    // The fetched list replaces the field and is handed to the adapter in
                    // onPostExecute.
                    playlists = dataSource.fetchPlaylists();

                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    loadingMore = false;
                    progressBar.setVisibility(View.GONE);
                    adapter.setItems(playlists);

                    // An empty result disables EDIT; if edit mode is on, it is left first so no
                    // selection UI stays over an empty list.
                    if(playlists.size()>0){
                        editText.setEnabled(true);
                        editText.setSelected(false);
                    }else{
                        if(!editMode) {
                            editText.setEnabled(false);
                            editText.setSelected(true);
                        }else{
                            toggleEditMode();
                            editText.setEnabled(false);
                            editText.setSelected(true);
                        }
                    }
                }
            };

            loader.start();
        }
    }


    private void loadMorePlaylists() {
        if (loader != null) {
            loader.cancel();
        }
        loader = new BackgroundTask(activity) {
            ArrayList<Playlist2> loadedPlaylists = new ArrayList<>();

            @Override
            protected void doInBackground() {

                // Only the new page comes back; it is appended after the loading row is removed.
                loadedPlaylists = dataSource.fetchMorePlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                loadingMore = false;

                // Remove the loading placeholder row
                playlists.remove(playlists.size() - 1);
                // After the removal the size equals the removed row's index: with 20 rows plus the
                // loading row, size drops from 21 to 20 and row 20 is reported removed.
                adapter.notifyItemRemoved(playlists.size());

                adapter.addItems(loadedPlaylists);


            }
        };
        loader.start();
    }

    private boolean editMode = false;


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.txt_edit:
                toggleEditMode();
                break;
            case R.id.txt_select:
                toggleSelectAll();
                break;
            case R.id.txt_delete:
                confirmDelete(adapter.getSelectedItems());
                break;
            case R.id.txt_new_playlist:
                PlaylistHelper.showNewPlaylistWithPrivacyDialog(activity, dataSource);
                break;
            default:
                break;
        }
    }

    /**
     * Entering edit mode hides the new-playlist row, shows the bottom bar and disables DELETE
     * since nothing is selected yet; leaving it resets select-all state and clears every
     * selection.
     */
    private void toggleEditMode() {
        if (!editMode) {
            editMode = true;
            editText.setText("DONE");
            newPlaylistView.setVisibility(View.GONE);
            adapter.setSelectionMode(true);
            tabBottomLayout.setVisibility(View.VISIBLE);

            deleteText.setEnabled(false);
            deleteText.setSelected(true);

        } else {
            editMode = false;
            allSelected = false;
            editText.setText("EDIT");
            selectText.setText("SELECT ALL");
            newPlaylistView.setVisibility(View.VISIBLE);
            adapter.setSelectionMode(false);
            adapter.deselectAll();
            tabBottomLayout.setVisibility(View.GONE);

        }
    }

    private boolean allSelected = false;

    /**
     * Flips between selecting and clearing every row, setting the button text and the DELETE state
     * to match.
     */
    private void toggleSelectAll(){
        if(!allSelected){
            allSelected = true;
            adapter.selectAll();
            selectText.setText("DESELECT ALL");
            deleteText.setEnabled(true);
            deleteText.setSelected(false);
        }else{
            allSelected = false;
            adapter.deselectAll();
            selectText.setText("SELECT ALL");
            deleteText.setEnabled(false);
            deleteText.setSelected(true);
        }
    }



    /**
     * The selected list is taken when DELETE is tapped; Ok deletes exactly those playlists and
     * Cancel only closes the dialog.
     */
    public void confirmDelete(final ArrayList<Playlist2> selected) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Delete Playlists").setMessage(activity.getResources().getString(R.string.message_delete_confirm))
                .setCancelable(true).setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        deletePlaylists(selected);

                    }
                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Removes the playlists through the repository on the task, then reloads the list; the
     * progress bar shown here is hidden by that reload's onPostExecute.
     */
    public void deletePlaylists(final ArrayList<Playlist2> selected) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(activity) {

            @Override protected void doInBackground() {
                dataSource.removePlaylists(selected);
            }

            @Override protected void onPostExecute() {
                super.onPostExecute();

                try {
                    // Pauses one second before reloading, blocking whichever thread onPostExecute
                    // runs on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                loadPlaylists();
            }
        }.start();
    }

    /**
     * Returns true when the back press is left to the caller and false when it only closed edit
     * mode.
     */
    public boolean handleBack() {

        boolean unhandled = true;
        if(editMode){
            toggleEditMode();
            unhandled = false;
        }

        return unhandled;
    }
}
