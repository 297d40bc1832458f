/*
 * Shows a full-screen list of local playlists so the user can pick one and add a batch of videos
 * to it. setupViews builds the views, registers a broadcast receiver and ends by calling
 * reloadPlaylists, which loads all playlists from PlaylistRepository on a BackgroundTask and hands
 * them to PlaylistAdapter2. Tapping a row stores selectedPlaylist and enables Done. Done runs
 * addVideosToPlaylist, which writes through the playlist, link and video repositories and
 * broadcasts the playlist refresh action that ChooseVideoDialog also listens for. The video batch
 * survives recreation through the saved-state bundle under "videos".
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
import android.widget.Toast;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;

public class AddToPlaylistDialog
extends DialogFragment
implements View.OnClickListener {

    /**
     * The batch to add. It is set by the one-argument constructor or restored from saved state in
     * onCreateDialog, and stays null if neither happens.
     */
    private ArrayList<VideoObject> videos;
    private ArrayList<PlaylistEntity> playlists;
    /**
     * The running playlist load, kept so a later reload can cancel it before starting a new one.
     */
    BackgroundTask loadTask;
    private PlaylistRepository playlistStore;
    private PlaylistSongRepository playlistVideoStore;
    private RecyclerView recyclerView;
    private PlaylistAdapter2 adapter;
    private ProgressBar progressBar;
    private View tabLayout;
    private View buttonLayout;
    private TextView cancelText;
    private TextView doneText;
    private Button createButton;
    /**
     * Null until a row is tapped. Done starts disabled and is enabled only by the item listener,
     * which keeps addVideosToPlaylist from running without a playlist.
     */
    private PlaylistEntity selectedPlaylist;
    AppPreferences settings;
    VideoRepository videoStore;
    /**
     * Reloads the list whenever the playlist refresh action is broadcast, including the broadcast
     * sent by addVideosToPlaylist.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.music.ytfor.refesh.my.playlist")) {
                AddToPlaylistDialog.this.reloadPlaylists();
            }
        }
    };
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, and in
     * that case videos comes back from the bundle instead.
     */
    public AddToPlaylistDialog() {
    }
    public AddToPlaylistDialog(ArrayList<VideoObject> videos) {
        this.videos = videos;
    }
    /**
     * Stores the batch under "videos", the same key onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("videos", this.videos);
    }
    /**
     * The saved batch is restored before setupViews, and settings must exist before the
     * overlay-mode check further down.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.videos = savedInstanceState.getParcelableArrayList("videos");
        }
        // Inflated with a null root, so the layout's own root parameters are dropped, and the
        // window size is set explicitly below.
        View dialogContent = LayoutInflater.from(this.getActivity()).inflate(R.layout.add_playlist_fragment, null);
        this.setupViews(dialogContent);
        this.settings = new AppPreferences(this.getActivity());
        Dialog dialog = new Dialog(this.getActivity(), R.style.DialogAnimationStyle);
        // FEATURE_NO_TITLE must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);
        // MATCH_PARENT for width and height makes the dialog full screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Any positive overlay mode raises the window to TYPE_SYSTEM_ALERT (from Android O on
        // TYPE_APPLICATION_OVERLAY) so it can sit above other apps. Zero or a negative value keeps the normal dialog window.
        if (this.settings.getOverlayMode() > 0) {
            dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        return dialog;
    }
    /**
     * Incremented once per newly linked video in addVideosToPlaylist and shown in its toast. It
     * starts at 0 when the dialog is created.
     */
    int addedCount = 0;
    /**
     * The repositories are created first, and refresh is called last, because reloadPlaylists
     * needs playlistStore, progressBar and adapter to exist already.
     */
    private void setupViews(View view) {
        this.playlistStore = new PlaylistRepository(this.getActivity());
        this.playlistVideoStore = new PlaylistSongRepository(this.getActivity());
        this.videoStore = new VideoRepository(this.getActivity());

        this.tabLayout = view.findViewById(R.id.layout_tab);
        this.buttonLayout = view.findViewById(R.id.layout_btn);

        this.cancelText = (TextView)view.findViewById(R.id.txt_cancel);
        this.cancelText.setOnClickListener(this);

        this.doneText = (TextView)view.findViewById(R.id.txt_done);
        this.doneText.setOnClickListener(this);
        // Done starts disabled and selected; the item listener flips both, so these two states
        // always change together.
        this.doneText.setEnabled(false);
        this.doneText.setSelected(true);

        this.createButton = (Button) view.findViewById(R.id.btn_create_playlist);
        this.createButton.setOnClickListener(this);

        this.adapter = new PlaylistAdapter2(this.getActivity());
        this.playlists = new ArrayList<PlaylistEntity>();
        this.progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(this.getActivity(), this.progressBar);
        this.recyclerView = (RecyclerView)view.findViewById(R.id.card_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager mlm = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(mlm);
        // The position indexes adapter.getPlaylists(), the list the adapter is actually showing,
        // rather than this.playlists.
        this.adapter.setOnItemClickListener(new PlaylistAdapter2.OnItemClickListener(){

            public void onItemClick(View view1, int position) {
                selectedPlaylist = AddToPlaylistDialog.this.adapter.getPlaylists().get(position);
                AddToPlaylistDialog.this.adapter.selectItem(position);
                AddToPlaylistDialog.this.doneText.setEnabled(true);
                AddToPlaylistDialog.this.doneText.setSelected(false);
            }
        });
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(AddToPlaylistDialog.this.getActivity()));
        // The receiver is registered before the first load, so a refresh broadcast sent while that
        // load runs still triggers a reload.
        this.registerRefreshReceiver();
        this.applyTheme();
        this.refresh();
    }

    private void applyTheme() {
        this.tabLayout.setBackgroundColor(AppUtils.getThemeColor(AddToPlaylistDialog.this.getActivity()));
        this.buttonLayout.setBackgroundColor(AppUtils.getBackgroundColor(AddToPlaylistDialog.this.getActivity()));
    }

    public void refresh() {
        this.reloadPlaylists();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.refesh.my.playlist");
        AppUtils.registerAppReceiver(this.getActivity(), this.refreshReceiver, filter);
    }

    /**
     * Unregistering goes through the activity, and any exception it throws is only logged so that
     * super.onDestroy still runs.
     */
    public void onDestroy() {
        try {
            this.getActivity().unregisterReceiver(this.refreshReceiver);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Cancels any previous load first, so an older result is not the last one written.
     * doInBackground replaces the playlists field rather than appending to it, and onPostExecute
     * passes that list to the adapter and hides the progress bar.
     */
    public void reloadPlaylists() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadTask = new BackgroundTask(this.getActivity()){

            @Override
            protected void doInBackground() {
                AddToPlaylistDialog.this.playlists = AddToPlaylistDialog.this.playlistStore.getAllPlaylists();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                AddToPlaylistDialog.this.adapter.setPlaylists(AddToPlaylistDialog.this.playlists);
                AddToPlaylistDialog.this.progressBar.setVisibility(View.GONE);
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
            // Adding happens before dismissing, while getActivity() is still available for the
            // toast and the broadcast.
            case R.id.txt_done: {
                this.addVideosToPlaylist();
                this.getDialog().dismiss();
                break;
            }
            case R.id.btn_create_playlist: {
                // Opens the new-playlist dialog and keeps this one open. The new row appears once
                // the refresh action is broadcast.
                PlaylistHelper.showNewPlaylistDialog(this.getActivity(), this.playlistStore);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * For each video not yet in the playlist: count +1, cover set to that video's thumbnail URL, link
     * row added, video saved. The cover therefore ends up coming from the last newly added video.
     * Example: 3 videos with 1 already present gives count +2 and "Add 2 songs ...".
     */
    public void addVideosToPlaylist() {
        int i;
        // An empty batch does nothing: no writes, no toast and no broadcast.
        if (this.videos.size() > 0){
            for (i = 0; i < this.videos.size(); ++i) {
                VideoObject video = this.videos.get(i);
                // Skips videos already linked to the playlist, so tapping Done again with the same
                // batch adds nothing new.
                if (this.playlistVideoStore.containsSong(this.selectedPlaylist.getPlaylistId(), video.getId()))continue;
                ++this.addedCount;
                this.selectedPlaylist.setImage(video.getThumbnailUrl());
                this.selectedPlaylist.setCount(this.selectedPlaylist.getCount() + 1);
                // The playlist row is rewritten for every new video. Example: a count of 4 with
                // two new videos is written as 5 and then as 6.
                this.playlistStore.updateImageAndCount(this.selectedPlaylist);
                this.playlistVideoStore.addSong(new PlaylistVideo(this.selectedPlaylist.getPlaylistId(), video.getId()));
                this.videoStore.saveVideo(video);
            }
            // The toast and the refresh broadcast happen only when at least one link was added.
            if (this.addedCount > 0) {
                StringBuilder message = new StringBuilder("Add ");
                message.append(this.addedCount);
                message.append(" songs to Playlist ");
                message.append(this.selectedPlaylist.getName());
                message.append(" successed");
                Toast.makeText(this.getActivity(), message.toString(), Toast.LENGTH_SHORT).show();
                Intent refreshIntent = new Intent("action.music.ytfor.refesh.my.playlist");
                this.getActivity().sendBroadcast(refreshIntent);
            }
            return;
        }
    }
}
