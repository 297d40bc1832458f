/*
 * Full-screen picker that lists the videos from VideoRepository.getFavorites and lets the user
 * toggle each one in or out of a given local playlist, with a search box that filters by title.
 * reloadVideos loads allVideos on a BackgroundTask and shows the empty text when none come back.
 * Typing filters allVideos into the adapter, and the clear icon resets the filter. Tapping a row
 * calls toggleVideoInPlaylist, which updates the link and playlist repositories and broadcasts the
 * refresh action; this dialog's own receiver answers by redrawing VideoAddAdapter, which is built
 * with the playlist id. The playlist is saved to and restored from the instance-state bundle.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

public class ChooseVideoDialog
        extends DialogFragment
		implements View.OnClickListener {

    /**
     * The unfiltered source list. Filtering reads from it and never changes it, so both narrowing
     * and widening a search work.
     */
    private ArrayList<VideoObject> allVideos;
    BackgroundTask loadTask;
    private VideoAddAdapter adapter;
    private ProgressBar progressBar;
    private PlaylistRepository playlistStore;
    private PlaylistSongRepository playlistVideoStore;
    AppPreferences settings;
    VideoRepository videoStore;
    AutoCompleteTextView searchText;
    ImageView clearButton;
    private TextView emptyText;
    /**
     * Must be set by the constructor or restored before setupViews runs, because setupViews reads
     * its id to build the adapter.
     */
    private PlaylistEntity playlist;
    private View searchLayout;
    private RecyclerView recyclerView;
    private InputMethodManager inputMethodManager;
    private RelativeLayout toolbar;
    private View iconView;
    private TextView titleText;

    /**
     * Only redraws the rows without reloading, because the set of videos does not change when
     * playlist membership changes.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.music.ytfor.refesh.my.playlist")) {
                ChooseVideoDialog.this.adapter.notifyDataSetChanged();
            }
        }
    };

    public ChooseVideoDialog() {
    }

    public ChooseVideoDialog(PlaylistEntity playlist) {
        this.playlist = playlist;
    }

    /**
     * The playlist writes itself into the bundle, and onCreateDialog rebuilds it with
     * PlaylistEntity.from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.playlist.saveTo(outState);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.playlist = PlaylistEntity.from(savedInstanceState);
        }
        View dialogContent = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_choose_video_fragment, null);
        this.setupViews(dialogContent);
        this.settings = new AppPreferences(this.getActivity());
        Dialog dialog = new Dialog(this.getActivity(), R.style.DialogAnimationStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (this.settings.getOverlayMode() > 0) {
            dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        return dialog;
    }

    /**
     * The repositories and the adapter must be created before refresh, which is called last, and
     * the adapter needs the playlist id at construction.
     */
    private void setupViews(View view) {
        this.toolbar = (RelativeLayout) view.findViewById(R.id.toolbar);
        this.iconView = view.findViewById(R.id.icon);
        this.iconView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ChooseVideoDialog.this.getDialog().dismiss();
            }
        });
        this.titleText = (TextView) view.findViewById(R.id.title);

        this.playlistStore = new PlaylistRepository(this.getActivity());
        this.playlistVideoStore = new PlaylistSongRepository(this.getActivity());
        this.videoStore = new VideoRepository(this.getActivity());
        this.searchLayout = view.findViewById(R.id.layout_searchview);

        this.adapter = new VideoAddAdapter(this.getActivity(), this.playlist.getPlaylistId());
        this.allVideos = new ArrayList<VideoObject>();
        this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(this.getActivity(), this.progressBar);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.card_recycler_view);
        this.recyclerView.setHasFixedSize(true);
        LinearLayoutManager mlm = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(mlm);

        this.adapter.setItemClickListener(new VideoAddAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes adapter.getVideos(), the filtered list, so the tapped row
                // maps to the right video even while a search is active.
                ChooseVideoDialog.this.toggleVideoInPlaylist(ChooseVideoDialog.this.adapter.getVideos().get(position));
            }
        });

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setBackgroundColor(AppUtils.getBackgroundColor(ChooseVideoDialog.this.getActivity()));
        this.emptyText = (TextView) view.findViewById(R.id.txt_novideo);
        this.clearButton = (ImageView) view.findViewById(R.id.img_clear_text_search);
        this.clearButton.setOnClickListener(this);
        this.clearButton.setVisibility(View.GONE);
        this.inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.searchText = (AutoCompleteTextView) view.findViewById(R.id.auto_text);
        // Suggestions may start after a single typed character.
        this.searchText.setThreshold(1);
        this.searchText.setHint("Type your search here");
        this.searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String keyword = s.toString();
                if (!TextUtils.isEmpty(keyword)) {
                    ChooseVideoDialog.this.clearButton.setVisibility(View.VISIBLE);
                    ChooseVideoDialog.this.filterVideos(keyword);
                } else {
                    ChooseVideoDialog.this.filterVideos("");
                    ChooseVideoDialog.this.clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                // Only hides the keyboard, since filtering has already happened while typing.
                // Returning true consumes the action.
                ChooseVideoDialog.this.inputMethodManager.hideSoftInputFromWindow(ChooseVideoDialog.this.searchText.getWindowToken(), 0);
                return true;
            }
        });
        this.registerRefreshReceiver();
        this.applyTheme();
        this.refresh();
    }

    /**
     * Removes the video if it is already in the playlist, otherwise adds it through
     * PlaylistHelper. On removal the count drops by one but never below 0. The cover becomes the
     * thumbnail URL of the first remaining video in reversed order, or "" when none remain.
     */
    private void toggleVideoInPlaylist(VideoObject video) {
        // The membership check decides the branch. Only the removal path updates the count and
        // cover here; adding is left entirely to PlaylistHelper.addVideoToPlaylist.
        if (this.playlistVideoStore.containsSong(this.playlist.getPlaylistId(), video.getId())) {
            this.playlistVideoStore.removeSong(new PlaylistVideo(this.playlist.getPlaylistId(), video.getId()));
            if (this.playlist.getCount() > 0) {
                this.playlist.setCount(this.playlist.getCount() - 1);
            } else {
                this.playlist.setCount(0);
            }
            this.playlistStore.updateCount(this.playlist);
            // The cover is chosen after the link is removed, so the removed video can no longer
            // supply it.
            List<VideoObject> videos = this.videoStore.getPlaylistVideosReversed(this.playlist.getPlaylistId());
            if (videos.size() <= 0) {
                // The update passes a new PlaylistEntity carrying the playlist id and the new
                // image, with "" as the name and 0 as the count.
                this.playlistStore.updateImage(new PlaylistEntity(this.playlist.getPlaylistId(), "", "", 0));
            } else {
                this.playlistStore.updateImage(new PlaylistEntity(this.playlist.getPlaylistId(), "", videos.get(0).getThumbnailUrl(), 0));
            }
        } else {
            PlaylistHelper.addVideoToPlaylist(this.getActivity(), video, this.playlist);
        }
        // Sent on both paths, so the rows redraw whether a video was added or removed.
        Intent refreshIntent = new Intent("action.music.ytfor.refesh.my.playlist");
        this.getActivity().sendBroadcast(refreshIntent);
    }

    /**
     * Always rebuilds from allVideos and replaces the adapter's contents with the result.
     */
    public void filterVideos(String keyword) {
        ArrayList<VideoObject> results = this.searchVideos(this.allVideos, keyword);
        this.adapter.replaceVideos(results);
    }

    /**
     * Lowercases and normalizes both the keyword and each title, then keeps titles that contain
     * the keyword as a substring, preserving the source order.
     */
    public ArrayList<VideoObject> searchVideos(ArrayList<VideoObject> videos, String keyword) {
        String key = AppUtils.normalize(keyword.toLowerCase());
        ArrayList<VideoObject> results = new ArrayList<VideoObject>();
        for (VideoObject video : videos) {
            if (!AppUtils.normalize(video.getTitle().toLowerCase()).contains(key)) continue;
            results.add(video);
        }
        return results;
    }

    private void applyTheme() {
        this.toolbar.setBackgroundColor(AppUtils.getThemeColor(ChooseVideoDialog.this.getActivity()));
        this.searchLayout.setBackgroundColor(AppUtils.getBackgroundColor(ChooseVideoDialog.this.getActivity()));
    }

    public void refresh() {
        this.reloadVideos();
    }

    private void registerRefreshReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.refesh.my.playlist");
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
     * Cancels any earlier load before starting. The empty text is shown only when the loaded list
     * is empty, and it is based on allVideos, not on the current filter.
     */
    public void reloadVideos() {
        if (this.loadTask != null) {
            this.loadTask.cancel();
        }
        this.progressBar.setVisibility(View.VISIBLE);
        this.loadTask = new BackgroundTask(this.getActivity()) {

            @Override
            protected void doInBackground() {
                ChooseVideoDialog.this.allVideos = ChooseVideoDialog.this.videoStore.getFavorites();
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                ChooseVideoDialog.this.adapter.setVideos(ChooseVideoDialog.this.allVideos);
                ChooseVideoDialog.this.progressBar.setVisibility(View.GONE);
                if (ChooseVideoDialog.this.allVideos.size() > 0) {
                    ChooseVideoDialog.this.emptyText.setVisibility(View.GONE);
                } else {
                    ChooseVideoDialog.this.emptyText.setVisibility(View.VISIBLE);
                }
            }
        };
        this.loadTask.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Resets the search completely: text, focus, icon, keyboard, and the full list.
            case R.id.img_clear_text_search: {
                this.searchText.setText("");
                this.searchText.clearFocus();
                this.clearButton.setVisibility(View.GONE);
                this.inputMethodManager.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
                this.filterVideos("");
                break;
            }
            default: {
                break;
            }
        }
    }
}
