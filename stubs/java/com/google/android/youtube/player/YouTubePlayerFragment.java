// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which this
// machine cannot have (it needs the YouTube app). Written from the app's calls; not the
// library's code.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment that hands out the stand-in player; its view is an empty frame. */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer player;
    /** The video the player had when its state was saved; null for a fresh fragment. */
    private String restoredVideoId;

    public YouTubePlayerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        restoredVideoId = savedInstanceState == null ? null : savedInstanceState.getString("videoId");
        return new FrameLayout(inflater.getContext());
    }

    /** Keeps the loaded video, so a fragment restored from this state hands out a restored player. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (player != null && player.getLoadedVideoId() != null) {
            outState.putString("videoId", player.getLoadedVideoId());
        }
    }

    /**
     * Answers later on the main looper, once the view is on screen (as the real one answers after
     * it reaches the YouTube app): a player (restored, with its video, when the fragment came back
     * from saved state), or a failure when the API key is empty.
     */
    @Override
    public void initialize(final String apiKey, final YouTubePlayer.OnInitializedListener listener) {
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(apiKey)) {
                    listener.onInitializationFailure(YouTubePlayerFragment.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    if (player == null) {
                        player = new YouTubePlayer();
                        player.loadedVideoId = restoredVideoId;
                    }
                    listener.onInitializationSuccess(YouTubePlayerFragment.this, player, restoredVideoId != null);
                }
            }
        });
    }

    /** The player handed out, or null before a successful initialize; for a run to drive. */
    public YouTubePlayer getPlayer() {
        return player;
    }
}
