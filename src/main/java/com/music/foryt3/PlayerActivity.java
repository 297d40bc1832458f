/*
 * Plays YouTube videos in an embedded player fragment above a pager with three tabs (up next,
 * related, info). onCreate reads a video list and a start position from the launching intent,
 * builds the tabs, asks the player fragment to initialize and registers a receiver. When
 * initialization succeeds, the activity attaches its listeners, fills the up-next tab and plays
 * the chosen video. playVideo then loads the video, records it in history, updates the tabs,
 * stores the playing id and broadcasts that the track changed. Later videos come from broadcasts
 * that pass a new list or a position in the current one, and fullscreen follows both the player's
 * own request and the screen orientation.
 */
package com.music.foryt3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiKeyProvider;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BaseFragment;
import unnamed.CommentFragment;
import unnamed.RelatedFragment;
import unnamed.RelatedVideosFragment;
import unnamed.TabPagerAdapter;
import unnamed.VideoRepository;

/**
 * getProvider below returns the player fragment to the superclass, and this activity serves as the
 * fragment's initialization callback and its fullscreen listener.
 */
public class PlayerActivity extends YouTubeFailureRecoveryActivity
        implements YouTubePlayer.OnFullscreenListener {

    Context context;
    ViewPager viewPager;
    TabPagerAdapter pagerAdapter;
    PagerSlidingTabStrip tabStrip;

    RelatedFragment upNextFragment;
    RelatedVideosFragment relatedFragment;
    CommentFragment infoFragment;
    List<BaseFragment> fragments;

    private VideoRepository history;
    private ArrayList<VideoObject> videoList;
    private AppPreferences prefs;
    private View rootView;
    private VideoObject currentVideo;
    private YouTubePlayer player;
    private YouTubePlayerFragment playerFragment;
    private PlayerStateListener stateListener;
    private PlaybackListener playbackListener;

    /**
     * Index into videoList of the playing video; it stays -1 until the intent or the receiver sets
     * it.
     */
    private int currentPosition = -1;
    private String[] tabTitles = new String[]{"UP NEXT", "RELATED", "INFO"};

    /**
     * Written only by setFullscreen and read by onBackPressed to decide whether back leaves
     * fullscreen or closes the activity.
     */
    public boolean fullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.player_activity);

        context = this;
        prefs = new AppPreferences(context);

        // Must come before loadIntentVideos. Without a "videoLists" extra that method returns this
        // list unchanged, and setUpNextList calls size() on it without a null check.
        videoList = new ArrayList<>();
        history = new VideoRepository(this);

        // loadIntentVideos assigns videoList, currentPosition and currentVideo itself and then
        // returns the same list.
        videoList = loadIntentVideos();

        rootView = findViewById(R.id.root);
        rootView.setBackgroundColor(AppUtils.getThemeColor(context));
        setupTabs();
        setupYouTubePlayer();
        registerVideoReceiver();
    }

    private void setupTabs() {
        fragments = new ArrayList<>();
        upNextFragment = new RelatedFragment();
        relatedFragment = new RelatedVideosFragment();
        infoFragment = new CommentFragment();

        fragments.add(upNextFragment);
        fragments.add(relatedFragment);
        fragments.add(infoFragment);

        viewPager = (ViewPager) findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tab);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // With the limit equal to the page count, none of the three pages is dropped on swipe, so
        // playVideo can update the up-next and info fragments while another tab is showing.
        viewPager.setOffscreenPageLimit(fragments.size());

        tabStrip.setViewPager(viewPager);
        tabStrip.setShouldExpand(true);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setDividerWidth(1);
        tabStrip.setUnderlineColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setTextColor(Color.WHITE);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A list with no position starts at index 0. A null list or an out-of-range position leaves
     * currentVideo null, so the first playVideo returns without loading; for example, 3 videos
     * with position 5 plays nothing.
     */
    private ArrayList<VideoObject> loadIntentVideos() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("videoLists")) {
            videoList = bundle.getParcelableArrayList("videoLists");

            if (bundle != null && bundle.containsKey("videoPosition")) {
                currentPosition = bundle.getInt("videoPosition");
            } else {
                currentPosition = 0;
            }

            if (videoList != null && currentPosition >= 0 && currentPosition < videoList.size()) {
                currentVideo = videoList.get(currentPosition);
            }
        }
        return videoList;
    }

    private void setupYouTubePlayer() {
        playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
        try {
            // initialize reports back later through onInitializationSuccess. If it throws, the
            // exception is only printed, player stays null, and playVideo and setFullscreen then
            // do nothing.
            playerFragment.initialize(ApiKeyProvider.getApiKey(this), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stateListener = new PlayerStateListener();
        playbackListener = new PlaybackListener();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // The player and its listeners are taken each time; playback starts only for a fresh
        // player (a restored one goes on with its own video).
        this.player = youTubePlayer;
        // With the custom layout flag the player does not resize itself for fullscreen; it calls
        // onFullscreen, and setFullscreen switches the window flags.
        this.player.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        this.player.setOnFullscreenListener(PlayerActivity.this);
        this.player.setPlayerStateChangeListener(this.stateListener);
        this.player.setPlaybackEventListener(this.playbackListener);
        this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        if (!wasRestored) {
            setUpNextList(videoList);
            playVideo(currentVideo);
        }
    }

    private void setUpNextList(ArrayList<VideoObject> videoList) {
        // An empty list is not passed on, so the up-next tab keeps whatever it showed before.
        if (videoList.size() > 0) {
            if (upNextFragment != null) {
                upNextFragment.setVideos(videoList);
            }
        }
    }

    private void showRelated(VideoObject video) {
        if (relatedFragment != null && video != null) {
            relatedFragment.setVideo(video);
        }
    }

    @Override
    protected YouTubePlayer.Provider getProvider() {
        return playerFragment;
    }

    /**
     * Does nothing until the player exists or when the video is null. The video is loaded before
     * it is added to history, and the tabs and stored id are updated afterwards.
     */
    public void playVideo(VideoObject video) {
        if (player != null) {
            if (video == null) {
                return;
            }
            this.currentVideo = video;
            player.loadVideo(video.getId());

            addToHistory(video);
            // Every new video brings the pager back to the up-next tab.
            viewPager.setCurrentItem(0);
            upNextFragment.selectVideo(video);
            infoFragment.setVideo(video);
            prefs.setPlayingVideoId(video.getId());
            // The broadcast carries no extras, so listeners have to read the id from the
            // preferences written on the line above.
            sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
        }
    }

    public void resetPlayerState() {
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        setFullscreen(isFullscreen);
    }

    /**
     * Requests that arrive before the player exists are dropped. Only one of the two opposite
     * window flags is ever left set.
     */
    private void setFullscreen(boolean isFullscreen) {
        if (player != null) {
            fullscreen = isFullscreen;
            player.setFullscreen(fullscreen);

            if (fullscreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns fullscreen on, and every other orientation turns it off.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
        } else {
            setFullscreen(false);
        }
    }

    private void registerVideoReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.ACTION_ITEM_CLICKED");
        filter.addAction("action.music.ytfor.ACTION_PLAY_THIS_POSITION");
        AppUtils.registerAppReceiver(this, videoReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made by registerVideoReceiver in onCreate.
        unregisterReceiver(videoReceiver);
        // The empty id marks that nothing is playing, and the same broadcast tells listeners to
        // reread it.
        prefs.setPlayingVideoId("");
        sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
    }

    @Override
    public void onBackPressed() {
        // In fullscreen the first back press only leaves fullscreen, and a second one finishes the
        // activity.
        if (fullscreen && player != null) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    /**
     * The history order takes the counter value before the increment. For example, a stored
     * counter of 41 gives history order 41 and saves 42. An id already in history is updated
     * rather than saved again.
     */
    public void addToHistory(VideoObject video) {
        video.setHistoryOrder(prefs.getHistoryCounter());
        prefs.setHistoryCounter(prefs.getHistoryCounter() + 1);
        if (!history.containsVideo(video.getId())) {
            history.saveVideo(video);
        } else {
            history.updateHistory(video);
        }
        sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
    }

    /**
     * An item click replaces the whole list and plays the chosen entry. A missing position reads
     * as 0, and an invalid one is ignored; for example, a list of 4 with position 4 changes
     * nothing.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("action.music.ytfor.ACTION_ITEM_CLICKED")) {
                ArrayList<VideoObject> list = intent.getParcelableArrayListExtra("videoLists");
                int position = intent.getIntExtra("videoPosition", 0);
                if (list != null && position >= 0 && position < list.size()) {
                    videoList = list;
                    currentPosition = position;
                    setUpNextList(videoList);
                    playVideo(videoList.get(currentPosition));
                }
            } else if (action.equals("action.music.ytfor.ACTION_PLAY_THIS_POSITION")) {
                int position = intent.getIntExtra("videoPosition", 0);
                // Bounds are checked against videoList, but the video comes from upNextFragment,
                // which setUpNextList gives the same list.
                if (upNextFragment != null && videoList != null
                        && position >= 0 && position < videoList.size()) {
                    currentPosition = position;
                    currentVideo = upNextFragment.getVideo(currentPosition);
                    playVideo(currentVideo);
                }
            }
        }
    };

    final class PlayerStateListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onLoaded(String videoId) {
        }

        @Override
        public void onLoading() {
            // Each time the player starts loading, the related tab is pointed at currentVideo,
            // which playVideo has already set.
            showRelated(currentVideo);
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoEnded() {
            resetPlayerState();
            // currentVideo is unchanged here, so the video that ended is loaded again, and each
            // replay runs addToHistory and the tab updates again.
            playVideo(currentVideo);
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
        }
    }

    /**
     * Every playback callback is empty.
     */
    final class PlaybackListener implements YouTubePlayer.PlaybackEventListener {

        @Override
        public void onSeekTo(int newPositionMillis) {
        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }
    }
}
