// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which this
// machine cannot have (it needs the YouTube app). Written from the app's calls; not the
// library's code.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

/**
 * The player handed out by YouTubePlayerFragment. It plays nothing: it records the video it is
 * told to load and reports loading, loaded and started to the state listener; finishVideo() lets a
 * run end the video.
 */
public class YouTubePlayer {

    public static final int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    public interface Provider {
        void initialize(String apiKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    public interface PlayerStateChangeListener {
        void onLoaded(String videoId);

        void onLoading();

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    public interface PlaybackEventListener {
        void onSeekTo(int positionMillis);

        void onBuffering(boolean buffering);

        void onPlaying();

        void onPaused();

        void onStopped();
    }

    public enum ErrorReason {
        UNKNOWN
    }

    public enum PlayerStyle {
        DEFAULT
    }

    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;
    String loadedVideoId;

    YouTubePlayer() {
    }

    /** Sets the fullscreen control flags; the stand-in has no controls to apply them to. */
    public void setFullscreenControlFlags(int flags) {
    }

    /** Loads and starts a video: reports loading, loaded and started later on the main looper. */
    public void loadVideo(final String videoId) {
        loadedVideoId = videoId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onLoading();
                    stateListener.onLoaded(videoId);
                    stateListener.onVideoStarted();
                }
                if (playbackListener != null) {
                    playbackListener.onPlaying();
                }
            }
        });
    }

    /** Sets fullscreen; the stand-in has no view to change, so it never calls the fullscreen listener. */
    public void setFullscreen(boolean fullscreen) {
    }

    public void setOnFullscreenListener(OnFullscreenListener listener) {
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.stateListener = listener;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        this.playbackListener = listener;
    }

    public void setPlayerStyle(PlayerStyle style) {
    }

    /** The id of the video last told to load, for a run to check. */
    public String getLoadedVideoId() {
        return loadedVideoId;
    }

    /** Ends the current video, as if it had played to the end. */
    public void finishVideo() {
        if (stateListener != null) {
            stateListener.onVideoEnded();
        }
    }
}
