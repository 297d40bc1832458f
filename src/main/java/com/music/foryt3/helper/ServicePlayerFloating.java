package com.music.foryt3.helper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.foryt3.MainActivityFloating;
import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;
import com.music.foryt3.utils.HardwareReceiver;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import unnamed.ApiKeyProvider;
import unnamed.CallbackThread;
import unnamed.CommentAdapter;
import unnamed.NotificationHelper;
import unnamed.PlaylistHelper;
import unnamed.VideoDownloader;
import unnamed.VideoRepository;
import unnamed.WeakHandler;
import unnamed.YouTubeHelper;
import unnamed.YouTubeService;
import unnamed.YoutubeComment;
import unnamed.AppPreferences;
import unnamed.NumberFormatter;
import unnamed.AppUtils;
import unnamed.ImageLoader;

/**
 * One instance serves as the listener for every MediaPlayer event, for the surface, for all button
 * clicks and touches, for both seek bars and for hardware keys. onClick and onStopTrackingTouch
 * tell their sources apart by switching on the view id.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloating extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
        HardwareReceiver.HardwareEventListener {

    // isPlayingState treats PREPARED, STARTED, PAUSED and LOADING_MORE as states where the player
    // may be queried or driven. IDLE is set on a freshly created player, END after releasePlayer
    // and ERROR by onError.
    public enum PlaybackState {IDLE, PREPARED, STARTED, PAUSED, STOP, END, ERROR, LOADING_MORE}

    // Turns delayed message codes into UI actions on the service: 1 hides the controls (queued
    // with delays of 3000 ms or hideDelay), 2 ends the loading-logo phase (queued 4000 ms after
    // showLoadingState), 4 skips to the next track and 6 shows a toast. Nothing happens once
    // getReference returns null.
    static class PlayerHandler extends WeakHandler<ServicePlayerFloating> {
        public PlayerHandler(ServicePlayerFloating owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ServicePlayerFloating service = getReference();
            if (service != null) {
                switch (msg.what) {
                    case 1: {
                        service.hideControls();
                        break;
                    }
                    case 2: {
                        service.hideLoadingLogo();
                        // togglePlayPause checks loadingShown before showing or hiding the logo,
                        // so clearing it here lets play and pause control the logo again after the
                        // four-second loading phase.
                        service.loadingShown = false;
                        break;
                    }

                    case 4: {
                        service.playNextTrack();
                        break;
                    }
                    case 6: {
                        Toast.makeText(service.appContext, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        }
    }

    // Has no methods of its own; onBind hands it to clients as the binding token.
    public class PlayerBinder extends Binder {

    }

    // DateFormat.parse(String) reads from the start of the text and need not consume all of it, so
    // a longer timestamp that begins with a year-month-day date still parses here.
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // With SimpleDateFormat, any year pattern other than two letters prints the full year, so this
    // shows a four-digit year.
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");

    // An ACTION_DOWN followed by ACTION_UP within this many milliseconds counts as a tap that
    // expands the floating panel. Longer presses are treated as drags.
    private static int clickTimeout = 200;
    private boolean fullscreen = false;
    // Pixel size of the collapsed panel, chosen by resolvePanelSize from the player-size setting.
    // Both stay 0 until that method first matches a size.
    int panelWidth = 0;
    int panelHeight = 0;
    // Refreshed from the display metrics on every updateLayout call, then used to size the
    // full-screen window.
    int screenHeight = 0;
    int screenWidth = 0;
    private Context appContext;
    // Set at the end of initialize. onBind checks it so the window is built only once, and
    // onConfigurationChanged checks it so no layout is attempted before the views exist.
    private boolean configReady = false;
    private NotificationHelper playbackNotifier;
    private AppPreferences settings;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    private LinearLayout floatingRoot;
    private LinearLayout playerLayout;
    private View rootView;
    private View touchView;
    // Time of the last ACTION_DOWN, compared against clickTimeout on ACTION_UP.
    private long lastTouchTime;
    public SurfaceView surfaceView;
    public SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private ProgressBar loadingProgress;
    private ImageView loadingLogo;
    private View bottomControlsLandscape;
    private View seekBarLayout;
    private View topControlsLandscape;
    private View bottomControlsPortrait;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView playPauseButton2;
    private ImageView shuffleButton2;
    private ImageView repeatButton2;
    private SeekBar seekBar;
    private SeekBar seekBar2;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView timeText;
    private TextView titleTop;
    private TextView titleBottom;
    private TextView authorBottom;
    private View fullscreenButton;
    private ImageView fullscreenIcon;
    private ImageView qualityIcon;
    private PlayerBinder binder = new PlayerBinder();
    public boolean infoExpanded = false;
    private ImageView arrowImage;
    private TextView infoText;
    private TextView categoryText;
    private TextView dateAddedText;
    private Button addCommentButton;
    private ProgressBar subscribeProgress;
    private Button subscribeButton;
    private ImageView channelAvatar;
    private ImageView thumbImage;
    private ImageView likeButton;
    private ImageView dislikeButton;
    private LinearLayout likeLayout;
    private LinearLayout dislikeLayout;
    private LinearLayout moreLayout;
    private ListView upNextList;
    private VideoListAdapter upNextAdapter;
    private ListView relatedList;
    private VideoListAdapter relatedAdapter;
    private ProgressBar relatedProgress;
    private CommentAdapter commentAdapter;
    private ListView commentList;
    private ProgressBar commentProgress;
    private TextView noDataText;
    private View footerView;
    private View headerView;
    private YouTubeHelper youTubeHelper;
    YouTubeService youTubeService;
    CallbackThread relatedTask;
    ArrayList<YoutubeComment> comments;
    CallbackThread commentTask;
    private TextView videoNameText;
    private TextView viewsText;
    private TextView likesText;
    private TextView dislikesText;
    private TextView channelText;
    private TextView subscribedText;
    private RelativeLayout playerContainer;
    private VideoRepository cacheStore;
    private VideoDownloader downloader;
    // True once the current track is known to play from a downloaded file, either found at start
    // or reported by a download-success broadcast.
    private boolean playFromCache = false;
    private boolean isSubscribed = false;
    private boolean footerAdded = false;
    private ImageView youtubeLogo;
    // Gate for updateNotification. playAtIndex sets it and closeFloating clears it, so no
    // notification is shown for a closed player.
    private boolean notifyEnabled = false;
    // Set when the screen turns off during playback and cleared by playResume. While it is true,
    // updateNotification shows the oops variant.
    private boolean screenOff = false;
    View blackView;
    // Each pending flag marks a like, dislike or subscribe request that has started and not
    // finished. It blocks repeat taps, and it lets loadVideoInfo finish a request that was waiting
    // for sign-in.
    private boolean pendingSubscribe = false;
    private boolean pendingLike = false;
    private boolean pendingDislike = false;
    // Kept by the comment list scroll listener. Both must be true when scrolling settles before
    // the next comment page is fetched.
    private boolean atListBottom = false;
    private boolean canLoadMore = false;
    TextView commentTab;
    HardwareReceiver hardwareReceiver;
    // Layout params of the overlay window. Drags move it by changing x and y and calling
    // updateViewLayout.
    WindowManager.LayoutParams windowParams;
    // Window position and raw pointer position recorded at ACTION_DOWN. ACTION_MOVE adds the
    // pointer's travel since then to the window's starting position.
    int touchStartX;
    int touchStartY;
    float touchRawX;
    float touchRawY;
    // Central dispatcher for app broadcasts. Every branch runs on the thread that delivers the
    // broadcast and may touch the overlay views directly.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Replaces the whole playlist with the "videoLists" extra and starts at
            // "videoPosition", defaulting to index 0. It shows the window first, since the overlay
            // is created hidden.
            if ("action.music.ytfor.ACTION_ITEM_CLICKED".equals(action)) {
                if (settings.isMainActivityVisible()) {
                    settings.setPlayerActive(true);
                }
                if (getContext() == null) return;
                floatingRoot.setVisibility(View.VISIBLE);
                playlist = intent.getParcelableArrayListExtra("videoLists");
                int pos = intent.getIntExtra("videoPosition", 0);
                setUpNextList(playlist);
                playAtIndex(pos);
                updateLayout();
            } else if ("action.music.ytfor.media.ready".equals(action)) {
                if (getContext() == null) return;
                resumeOrPause();
            } else if ("action.music.ytfor.media.buffering.updated".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && settings.getDownloadEnabled() != 1) {
                    updateBuffer(percent);
                }
            } else if ("action.music.ytfor.update.seekbar".equals(action)) {
                int percent = intent.getIntExtra("percen", 0);
                if (percent > 0 && settings.getDownloadEnabled() == 1) {
                    updateBuffer(percent);
                }
            } else if ("action.music.ytfor.INTENT_FLOAT_SHOW".equals(action)) {
                if (settings.getPlayerMode() > PLAYER_MODE_COLLAPSED) {
                    boolean land = getContext().getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    if (land) {
                        if (AppUtils.isAutoRotateEnabled(getApplicationContext())) {
                            settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                            fullscreen = false;
                            settings.setFullscreen(false);
                            sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                            sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                            updateLayout();
                        } else {
                            sendFullScreen(true);
                        }
                    } else {
                        settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        fullscreen = false;
                        settings.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                    }
                }
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // When the main activity is visible, only the window is hidden and the service
                // stays alive. Otherwise closeFloating goes on to stopPlayer, which stops the
                // service.
                closeFloating(settings.isMainActivityVisible());
            } else if (!action.equals(Intent.ACTION_SCREEN_ON)) {
                if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    onScreenOff();
                } else if ("action.music.ytfor.show.message".equals(action)) {
                    String text = intent.getStringExtra("show");
                    String videoName = intent.getStringExtra("name");
                    showMessage(text + " " + videoName);
                } else if ("action.music.ytfor.download.video.success".equals(action)
                        && currentVideo.getId().equals(intent.getStringExtra("youtubeId"))) {
                    // The position must be read before loadVideo, because loadVideo releases the
                    // player, after which getCurrentPosition returns 0.
                    int currentPos = getCurrentPosition();
                    String uri = intent.getStringExtra("urlLocal");
                    currentVideo.setLocalPath(uri);
                    loadVideo();
                    seekToPosition(currentPos);
                    playFromCache = true;
                } else if ("action.music.ytfor.ACTION_PLAY_THIS_POSITION".equals(action)) {
                    // Sent by the up-next list's item clicks. It updates playlistPosition before
                    // playing, so later next and previous steps count from the chosen row.
                    playlistPosition = intent.getIntExtra("videoPosition", 0);
                    playAtIndex(playlistPosition);
                } else if ("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                    if (upNextAdapter != null) upNextAdapter.notifyDataSetChanged();
                } else if ("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                    applyColorStyle();
                } else if ("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED".equals(action)) {
                    // Quality changes made elsewhere refresh the HD/SD icon and then rebuild the
                    // player so the other stream URL is used.
                    updateQualityIcon();
                    reloadAtPosition();
                } else if ("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                    updateLayout();
                } else if (action.equals("action.music.ytfor.add.comment.success")) {
                    loadComments();
                } else if (action.equals("action.music.ytfor.reload.subscription.account")) {
                    // Also delivered after this service's own subscribe and unsubscribe calls, so
                    // the button state and the pending flag are settled a second time from the
                    // broadcast extra.
                    isSubscribed = intent.getBooleanExtra("isSubscribeKey", false);
                    pendingSubscribe = false;
                    updateSubscribeButton(isSubscribed);
                } else if (action.equals("action.music.ytfor.logout.account.success")) {
                    // After sign-out, the subscription id and the like/dislike status are cleared
                    // before reloading, so the info header shows the signed-out state.
                    currentVideo.setSubscriptionId("");
                    isSubscribed = false;
                    currentVideo.setStatus("none");
                    loadVideoInfo();
                } else if (action.equals("action.music.ytfor.cancel.signin.account")) {
                    pendingSubscribe = false;
                    pendingLike = false;
                    pendingDislike = false;
                } else if (action.equals("action.music.ytfor.login.success")) {
                    // The video info, with its like and subscribe controls, lives in the comment
                    // list header, so a reload after sign-in happens only while that tab is
                    // showing.
                    if (currentTab == TAB_COMMENT && settings.isLoggedIn()) {
                        loadVideoInfo();
                    }
                } else if (action.equals("action.music.ytfor.signin.account")) {
                    settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                    fullscreen = false;
                    settings.setFullscreen(false);
                    sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                    updateLayout();
                }
            }
        }
    };
    // Stops a second oops dialog from stacking on the first. Each dialog button clears it.
    private boolean dialogShown = false;
    private boolean landscape = false;
    DisplayMetrics displayMetrics;
    // Stored in settings via setPlayerMode. updateLayout writes EXPANDED in full screen and
    // COLLAPSED otherwise, and the FLOAT_SHOW branch acts only on values above COLLAPSED.
    private static final int PLAYER_MODE_COLLAPSED = 0;
    private static final int PLAYER_MODE_EXPANDED = 1;
    // currentVideo starts as playlist.get(playlistPosition) but may be swapped for the cached copy
    // from cacheStore. Because of that, the resolve and info threads compare against currentVideo
    // by identity rather than against the playlist entry.
    private ArrayList<VideoObject> playlist = new ArrayList<>();
    private int playlistPosition = 0;
    private PlaybackState playState = PlaybackState.END;
    private Random random = new Random();
    private VideoObject currentVideo = new VideoObject();
    // Set while a drag holds the window at the bottom dismiss line. Releasing the touch in that
    // state closes the player.
    boolean nearDismiss = false;
    String pendingUrl = "";
    // Remembers the video whose stream URL could not be resolved, at the moment
    // "string.repond.null" is broadcast.
    private VideoObject selectedVideo = new VideoObject();
    // Counts re-resolves within resolveWithRetry for the current video. It is reset by playAtIndex
    // and after the give-up broadcast.
    int retryCount = 0;
    // Created on the service's main thread, so the progress timer's runnables run there and may
    // update views.
    private Handler progressHandler = new Handler();
    private boolean progressPolling = false;
    // Thread resolving stream URLs for the current video. loadVideo and resetLoader interrupt it
    // before starting over.
    private Thread playbackThread;
    // Target position applied by seekAfterPrepare once a new player is ready. The progress timer
    // also overwrites it with the current position every second.
    private int seekPosition = 0;
    // Monitor that notifySeekDone signals when a seek completes or buffering ends.
    private Object seekLock = new Object();
    int loadAttempts = 0;
    public boolean flag = false;
    // Track length in ms used for time labels and buffer bars. It stays 1000 until play() reads
    // the real duration.
    private int durationMs = 1000;
    private boolean loadingShown = false;
    private boolean controlsVisible = true;
    private int hideDelay = 5000;
    private final Handler uiHandler = new PlayerHandler(this);
    private int TAB_UPNEXT = 0;
    private int TAB_RELATED = 1;
    private int TAB_COMMENT = 2;
    private int currentTab = 0;
    View relatedFrame;
    View upNextFrame;
    View commentFrame;
    TextView upNextTab;
    TextView relatedTab;
    // Id the related list was last loaded for. Opening the related tab reloads only when the
    // current id differs or the list is empty.
    private String lastRelatedId = "";

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has set up the window already
        if (!configReady) initialize();
        // Both onCreate and onBind may reach initialize, and configReady makes sure it builds the
        // window and registers receivers once.
        return this.binder;
    }

    // Always the application context, which is not tied to any activity window.
    public Context getContext() {
        return getApplicationContext();
    }

    // The order matters. Settings and the repository come first, the overlay views next, then
    // receivers whose handlers touch those views, and last the theme colour, which needs rootView
    // from bindViews.
    private void initialize() {
        appContext = getApplicationContext();
        initManagers();
        createFloatingView();
        registerReceivers();
        applyColorStyle();
        configReady = true;
    }

    private void initManagers() {
        playbackNotifier = new NotificationHelper(this);
        settings = new AppPreferences(this);
        cacheStore = new VideoRepository(this);
        initHardwareReceiver();
    }

    // The null check prevents a second registration if initialization runs again. onDestroy
    // unregisters it and sets it back to null.
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    // Writes the size into the shared windowParams and pushes it to the window manager. Callers
    // pass pixel sizes or WRAP_CONTENT.
    private void resizeWindow(int width, int h) {
        windowParams.width = width;
        windowParams.height = h;
        windowManager.updateViewLayout(floatingRoot, windowParams);
    }

    // The window is NOT_FOCUSABLE, so key and input-method focus stay with whatever is behind it.
    // It is NOT_TOUCH_MODAL, so touches outside the panel pass through, and it can appear over the
    // lock screen. The window type comes from AppUtils.overlayType based on TYPE_PHONE.
    private void createFloatingView() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                AppUtils.overlayType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        floatingRoot = (LinearLayout) layoutInflater.inflate(R.layout.view_floating_surfaceview, null);
        playerLayout = (LinearLayout) floatingRoot.findViewById(R.id.layout_root_player);
        // The overlay starts hidden and becomes visible only when an ACTION_ITEM_CLICKED broadcast
        // delivers a playlist.
        floatingRoot.setVisibility(View.GONE);
        windowManager.addView(floatingRoot, windowParams);
        bindViews(floatingRoot);
        initTabs(floatingRoot);
    }

    // Each control exists twice, one set for portrait and one with the "2" suffix for landscape,
    // and both sets share this listener. All control bars start hidden until updateLayout decides
    // which set to show.
    private void bindViews(View root) {
        rootView = root.findViewById(R.id.view_root);
        seekBarLayout = root.findViewById(R.id.layout_seekBar);
        blackView = root.findViewById(R.id.view_black);
        playerContainer = (RelativeLayout) root.findViewById(R.id.containerPlayer);
        youtubeLogo = (ImageView) root.findViewById(R.id.img_youtube_logo);
        loadingProgress = (ProgressBar) root.findViewById(R.id.progressBarPlayer);
        loadingProgress.setVisibility(View.VISIBLE);
        youtubeLogo.setOnClickListener(this);
        playPauseButton = (ImageView) root.findViewById(R.id.img_play_pause);
        repeatButton = (ImageView) root.findViewById(R.id.img_repeat);
        shuffleButton = (ImageView) root.findViewById(R.id.img_shuffle);
        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playPauseButton2 = (ImageView) root.findViewById(R.id.img_play_pause2);
        repeatButton2 = (ImageView) root.findViewById(R.id.img_repeat2);
        shuffleButton2 = (ImageView) root.findViewById(R.id.img_shuffle2);
        repeatButton2.setOnClickListener(this);
        shuffleButton2.setOnClickListener(this);
        playPauseButton2.setOnClickListener(this);
        root.findViewById(R.id.img_next).setOnClickListener(this);
        root.findViewById(R.id.img_back).setOnClickListener(this);
        root.findViewById(R.id.img_next2).setOnClickListener(this);
        root.findViewById(R.id.img_back2).setOnClickListener(this);
        root.findViewById(R.id.btn_back_player).setOnClickListener(this);
        root.findViewById(R.id.img_option).setOnClickListener(this);
        seekBar = (SeekBar) root.findViewById(R.id.seekbar_player);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        seekBar2 = (SeekBar) root.findViewById(R.id.seekbar_player2);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar2.setPadding(0, 0, 0, 0);
        titleTop = (TextView) root.findViewById(R.id.txt_title_top);
        titleBottom = (TextView) root.findViewById(R.id.txt_title_bottom_portrait);
        authorBottom = (TextView) root.findViewById(R.id.txt_author_bottom_portrait);
        currentTimeText = (TextView) root.findViewById(R.id.tv_current_time_play);
        timeText = (TextView) root.findViewById(R.id.txt_time_player);
        totalTimeText = (TextView) root.findViewById(R.id.tv_total_time_play);
        topControlsLandscape = root.findViewById(R.id.layout_top_player);
        bottomControlsPortrait = root.findViewById(R.id.layout_bottom_player);
        bottomControlsLandscape = root.findViewById(R.id.layout_bottom_player2);
        topControlsLandscape.setVisibility(View.GONE);
        bottomControlsPortrait.setVisibility(View.GONE);
        bottomControlsLandscape.setVisibility(View.GONE);
        qualityIcon = (ImageView) root.findViewById(R.id.img_quality);
        qualityIcon.setOnClickListener(this);
        fullscreenButton = root.findViewById(R.id.btn_fullscreen);
        fullscreenButton.setOnClickListener(this);
        fullscreenIcon = (ImageView) root.findViewById(R.id.img_fullscreen);
        bindSurface(root);
    }

    // touchView gets both listeners. onTouch returns false, so the view's own click handling still
    // runs after a touch has been used for dragging or tapping.
    private void bindSurface(View root) {
        surfaceView = (SurfaceView) root.findViewById(R.id.surfaceView);
        touchView = root.findViewById(R.id.viewTouch);
        touchView.setOnClickListener(this);
        touchView.setOnTouchListener(this);
    }

    // Keeps the portrait and landscape play/pause buttons showing the same icon.
    private void updatePlayPauseIcons(boolean playing) {
        if (!playing) {
            playPauseButton.setBackgroundResource(R.drawable.icon_play);
            playPauseButton2.setBackgroundResource(R.drawable.icon_play);
        } else {
            playPauseButton.setBackgroundResource(R.drawable.icon_pause);
            playPauseButton2.setBackgroundResource(R.drawable.icon_pause);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    @Override
    public void onClick(View view) {
        // When signed out, any pending request is dropped first, so the tap below can start a
        // fresh attempt that leads to sign-in.
        if (!settings.isLoggedIn()) {
            pendingSubscribe = false;
            pendingLike = false;
            pendingDislike = false;
        }
        switch (view.getId()) {
            case R.id.btSubscribe: {
                // When signed out, the flag stays set while the sign-in screen opens, and
                // loadVideoInfo completes the subscription after a successful sign-in.
                if (!pendingSubscribe) {
                    pendingSubscribe = true;
                    if (settings.isLoggedIn()) {
                        onSubscribeClicked();
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            }
            case R.id.btAddComment: {
                if (settings.isLoggedIn()) {
                    showCommentDialog();
                } else {
                    AppUtils.showSignIn(appContext);
                }
                break;
            }
            case R.id.imgArrow: {
                toggleInfo();
                break;
            }
            case R.id.layoutLike: {
                if (!pendingLike) {
                    pendingLike = true;
                    if (settings.isLoggedIn()) {
                        likeVideo(currentVideo);
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            }
            case R.id.layoutDislike: {
                if (!pendingDislike) {
                    pendingDislike = true;
                    if (settings.isLoggedIn()) {
                        dislikeVideo(currentVideo);
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            }
            case R.id.img_option: {
                showVideoMenu(view, getCurrentVideo());
                break;
            }
            case R.id.img_youtube_logo: {
                // Collapses the player before handing the video to the external app, so the
                // overlay does not cover it.
                settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                fullscreen = false;
                settings.setFullscreen(false);
                sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                updateLayout();
                openInYoutube();
                break;
            }
            case R.id.img_back:
            case R.id.img_back2: {
                playPreviousTrack();
                break;
            }
            case R.id.img_play_pause:
            case R.id.img_play_pause2: {
                togglePlayPause();
                break;
            }
            case R.id.img_next:
            case R.id.img_next2: {
                playNextTrack();
                break;
            }
            case R.id.img_repeat:
            case R.id.img_repeat2: {
                // Re-arms the auto-hide of the controls for three seconds from this tap, because
                // changing a mode keeps the user on the controls.
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000);
                cycleRepeat();
                break;
            }
            case R.id.img_shuffle:
            case R.id.img_shuffle2: {
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000);
                toggleShuffle();
                break;
            }
            case R.id.btn_back_player: {
                // Landscape with auto-rotate collapses and asks the activity to rotate back.
                // Landscape without auto-rotate leaves the change to the activity. Portrait
                // collapses directly.
                boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landscape) {
                    if (AppUtils.isAutoRotateEnabled(this)) {
                        settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        fullscreen = false;
                        settings.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreen(true);
                    }
                } else {
                    settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                    fullscreen = false;
                    settings.setFullscreen(false);
                    sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                    updateLayout();
                }
                break;
            }
            case R.id.btn_fullscreen: {
                boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                // Landscape with auto-rotate collapses the player. Otherwise the activity receives
                // INTENT_CHANGE_FULL_SCREEN, carrying true in landscape and false in portrait.
                if (landscape) {
                    if (AppUtils.isAutoRotateEnabled(this)) {
                        settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        fullscreen = false;
                        sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreen(true);
                    }
                } else {
                    sendFullScreen(false);
                }
                break;
            }
            case R.id.img_quality: {
                // Flips between HD and SD, updates the icon, and rebuilds the player so
                // getPlayableUrl picks the other stream.
                if (settings.isHdQuality()) {
                    qualityIcon.setBackgroundResource(R.drawable.icon_sd);
                    settings.setHdQuality(false);
                } else {
                    qualityIcon.setBackgroundResource(R.drawable.icon_hd);
                    settings.setHdQuality(true);
                }
                reloadAtPosition();
                break;
            }
        }
    }

    // Shows or hides the description and the extra-info block together. The arrow's selected state
    // mirrors infoExpanded.
    private void toggleInfo() {
        if (!infoExpanded) {
            infoText.setVisibility(View.VISIBLE);
            moreLayout.setVisibility(View.VISIBLE);
            infoExpanded = true;
            arrowImage.setSelected(true);
        } else {
            infoText.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            infoExpanded = false;
            arrowImage.setSelected(false);
        }
    }

    private void reloadAtPosition() {
        // The position is read before loadVideo, because the release inside loadVideo makes
        // getCurrentPosition return 0 afterwards.
        int currentPosition = getCurrentPosition();
        loadingProgress.setVisibility(View.VISIBLE);
        loadVideo();
        seekToPosition(currentPosition);
    }

    private void updateQualityIcon() {
        if (settings.isHdQuality()) {
            qualityIcon.setBackgroundResource(R.drawable.icon_hd);
        } else {
            qualityIcon.setBackgroundResource(R.drawable.icon_sd);
        }
    }

    // Full-screen changes themselves are made by the receiver of this broadcast. The service only
    // sends the requested value.
    private void sendFullScreen(boolean full) {
        Intent intent = new Intent("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN");
        intent.putExtra("full", full);
        sendBroadcast(intent);
    }

    private void openInYoutube() {
        // Does nothing for an empty playlist. FLAG_ACTIVITY_NEW_TASK is required to start an
        // activity from a service context.
        if (playlist.size() > 0) {
            String videoId = getCurrentVideo().getId();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("vnd.youtube:" + videoId));
            intent.putExtra("VIDEO_ID", videoId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // Progress is applied only when the thumb is released, in onStopTrackingTouch, so dragging
    // does not seek repeatedly.
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    // Both seek bars are set to the released value so the portrait and landscape controls agree.
    // The spinner shows while the seek is handed to seekToPosition.
    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        switch (bar.getId()) {
            case R.id.seekbar_player:
            case R.id.seekbar_player2: {
                currentTimeText.setText(NumberFormatter.formatTime(bar.getProgress()));
                updateTimeText(bar.getProgress(), bar.getMax());
                seekToPosition(bar.getProgress());
                seekBar.setProgress(bar.getProgress());
                seekBar2.setProgress(bar.getProgress());
                loadingProgress.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    // Joins the formatted current and total times with "/" for the single-line time label.
    private void updateTimeText(int current, int total) {
        timeText.setText(NumberFormatter.formatTime(current) + "/" + NumberFormatter.formatTime(total));
    }

    // ACTION_DOWN records the drag origin, and ACTION_MOVE places the window at origin plus
    // pointer travel. For example, with a start x of 100 and a pointer moving from rawX 300 to
    // 340, x becomes 140. ACTION_UP treats a press under clickTimeout as a tap. Returning false
    // leaves the event to the view's other handlers.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchTime = System.currentTimeMillis();
                // While collapsed, touching the panel broadcasts a request to show the delete
                // target, and releasing it broadcasts a request to hide that target again.
                if (!fullscreen) {
                    sendBroadcast(new Intent("action.music.ytfor.show.delete.fl"));
                }
                touchStartX = windowParams.x;
                touchStartY = windowParams.y;
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (!fullscreen) {
                    sendBroadcast(new Intent("action.music.ytfor.hidden.delete.fl"));
                    if (nearDismiss) {
                        closeFloating(settings.isMainActivityVisible());
                        nearDismiss = false;
                    }
                }
                if (!fullscreen) {
                    // a short tap expands the floating player
                    if (System.currentTimeMillis() - lastTouchTime < clickTimeout) {
                        fullscreen = true;
                        settings.setFullscreen(true);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                        openPlayerActivity();
                    }
                } else {
                    // In full screen, a tap toggles the control bars instead of expanding.
                    if (!controlsVisible) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                windowParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
                windowParams.y = touchStartY + (int) (event.getRawY() - touchRawY);
                windowManager.updateViewLayout(floatingRoot, windowParams);
                // The dismiss line is half the screen height minus half the touched view's height.
                // For example, with heightPixels 1920 and a view 400 high, distance is 760. At y
                // 760 or more, y is held at 760 and nearDismiss is set. It is cleared only below
                // 710, so small moves near the line do not flicker.
                int distance = displayMetrics.heightPixels / 2 - view.getHeight() / 2;
                if (windowParams.y >= distance) {
                    windowParams.y = distance;
                    if (!fullscreen) {
                        sendBroadcast(new Intent("action.music.ytfor.move.to.fl"));
                        nearDismiss = true;
                    }
                } else {
                    if (windowParams.y < distance - 50) {
                        if (!fullscreen) {
                            sendBroadcast(new Intent("action.music.ytfor.remove.to.fl"));
                            nearDismiss = false;
                        }
                    }
                }
                break;
            }
        }
        return false;
    }

    private void openPlayerActivity() {
        // Nothing is started if the main activity is already showing. SINGLE_TOP reuses an
        // instance already on top instead of stacking a new one.
        if (!settings.isMainActivityVisible()) {
            Intent intent = new Intent(getApplicationContext(), MainActivityFloating.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
        }
    }

    // Covers the surface, cancels loading and playback, and moves the window back to the centre so
    // the next show starts there. It then either hides the window (hideOnly) or stops the service,
    // and in both cases clears the playing-video id and the notification.
    private void closeFloating(boolean hideOnly) {
        blackView.setVisibility(View.VISIBLE);
        notifyEnabled = false;
        resetLoader();
        windowParams.gravity = Gravity.CENTER;
        windowParams.x = 0;
        windowParams.y = 0;
        windowManager.updateViewLayout(floatingRoot, windowParams);
        settings.setFullscreen(false);
        if (hideOnly) {
            floatingRoot.setVisibility(View.GONE);
        } else {
            stopPlayer();
        }
        settings.setPlayerActive(false);
        settings.setPlayingVideoId("");
        sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
        clearNotification();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // updateLayout reads views that exist only after initialize, so configuration changes
        // arriving earlier are ignored.
        if (configReady) updateLayout();
    }

    // Tells other components whether the player now fills the screen. updateLayout sends it on
    // every layout pass.
    private void sendScreenState(boolean isScreen) {
        Intent intent = new Intent("action.music.ytfor.is.screen");
        intent.putExtra("isScreen", isScreen);
        sendBroadcast(intent);
    }

    // The single place where the window and panel are sized. Landscape full screen fills the whole
    // display and auto-hides the controls after 5000 ms. Portrait full screen uses the screen
    // minus the status bar, with a video area of AppUtils.getPlayerHeight(screenWidth) and the
    // tabs below it. Collapsed mode wraps the content around a panel sized by resolvePanelSize.
    private void updateLayout() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        sendScreenState(fullscreen);
        if (fullscreen) {
            // An exception in the full-screen branch is printed, and the layout is left as far as
            // it got.
            try {
                showControls();
                playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                playerParams.setMargins(0, 0, 0, 0);
                settings.setPlayerMode(PLAYER_MODE_EXPANDED);
                boolean landscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if (landscape) {
                    this.landscape = true;
                    seekBarLayout.setVisibility(View.GONE);
                    bottomControlsPortrait.setVisibility(View.GONE);
                    bottomControlsLandscape.setVisibility(View.VISIBLE);
                    titleTop.setVisibility(View.VISIBLE);
                    fullscreenIcon.setBackgroundResource(R.drawable.ic_full_back);
                    resizeWindow(screenWidth, screenHeight);
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, 5000);
                    ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                    containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(containerParams);
                } else {
                    this.landscape = false;
                    seekBarLayout.setVisibility(View.VISIBLE);
                    bottomControlsPortrait.setVisibility(View.VISIBLE);
                    bottomControlsLandscape.setVisibility(View.GONE);
                    titleTop.setVisibility(View.GONE);
                    fullscreenIcon.setBackgroundResource(R.drawable.ic_full_normal);
                    resizeWindow(screenWidth, screenHeight - AppUtils.getStatusBarHeight(getContext()));
                    ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
                    containerParams.height = AppUtils.getPlayerHeight(screenWidth);
                    containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(containerParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Collapsing hides every control bar and cancels any pending auto-hide, because the
            // small panel shows only video.
            settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
            resizeWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            controlsVisible = false;
            seekBarLayout.setVisibility(View.GONE);
            bottomControlsPortrait.setVisibility(View.GONE);
            bottomControlsLandscape.setVisibility(View.GONE);
            titleTop.setVisibility(View.GONE);
            topControlsLandscape.setVisibility(View.GONE);
            uiHandler.removeMessages(1);
            ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
            containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(containerParams);
            resolvePanelSize();
            LinearLayout.LayoutParams rootPanelParams = new LinearLayout.LayoutParams(panelWidth, panelHeight);
            playerLayout.setLayoutParams(rootPanelParams);
        }
    }

    // Maps player-size setting values 0 through 3 to small, default, medium and large dimension
    // pairs. Any other value leaves the previous panel size in place.
    private void resolvePanelSize() {
        if (settings.getPlayerSize() == 0) {
            panelWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            panelHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (settings.getPlayerSize() == 1) {
            panelWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            panelHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (settings.getPlayerSize() == 2) {
            panelWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            panelHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (settings.getPlayerSize() == 3) {
            panelWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            panelHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    // Toasts appear only when getHdEnabled() is above 0. Otherwise the message is dropped.
    public void showMessage(String message) {
        if (settings.getHdEnabled() > 0) {
            Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    // A dialog shown from a service needs an overlay window type. It cannot be cancelled, so one
    // of its two buttons must be pressed, which clears dialogShown. "Don't show again" also turns
    // the dialog off for good.
    private void showOopsDialog() {
        if (!settings.isOopsDialogDisabled() && !dialogShown) {
            dialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Oops");
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.oops_message));
            builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    settings.setOopsDialogDisabled(true);
                    dialogShown = false;
                }
            });
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialogShown = false;
                }
            });
            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
            dialog.show();
        }
    }

    // Acts only when the player is in a playable state and background play mode is 0 or less. It
    // marks screenOff so the notification switches to the oops variant, pauses, and refreshes that
    // notification.
    private void onScreenOff() {
        if (isPlayingState() && settings.getBackgroundPlayMode() <= 0) {
            screenOff = true;
            showOopsDialog();
            pause();
            updateNotification();
        }
    }

    // Lists every action the receiver reacts to. Registration goes through
    // AppUtils.registerAppReceiver.
    public void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.update.seekbar");
        filter.addAction("action.music.ytfor.download.video.success");
        filter.addAction("action.music.ytfor.ACTION_ITEM_CLICKED");
        filter.addAction("action.music.ytfor.INTENT_FLOAT_SHOW");
        filter.addAction("action.music.ytfor.remove.file.sus");
        filter.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
        filter.addAction("action.music.ytfor.show.message");
        filter.addAction("action.music.ytfor.ACTION_PLAY_THIS_POSITION");
        filter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction("action.music.ytfor.media.ready");
        filter.addAction("action.music.ytfor.media.buffering.updated");
        filter.addAction("action.music.ytfor.string.repond.null");
        filter.addAction("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED");
        filter.addAction("action.music.ytfor.add.comment.success");
        filter.addAction("action.music.ytfor.reload.subscription.account");
        filter.addAction("action.music.ytfor.logout.account.success");
        filter.addAction("action.music.ytfor.login.success");
        filter.addAction("action.music.ytfor.signin.account");
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Playback is torn down first through closeFloating, before the receiver is removed and
        // the window is detached, so no broadcast can drive a player that is already released.
        super.onDestroy();
        closeFloating(false);
        // unregisterReceiver throws when the receiver is not registered, so the exception is
        // caught and printed rather than aborting the rest of the shutdown.
        try {
            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (floatingRoot != null) {
            windowManager.removeView(floatingRoot);
        }
        // Also stops ServiceFloating and clears the active flag and the notification, so nothing
        // keeps reporting a running player.
        stopService(new Intent(this, ServiceFloating.class));
        settings.setPlayerActive(false);
        clearNotification();
        hardwareReceiver.unregister();
        hardwareReceiver = null;
    }

    // Releases the player and then asks the system to stop this service, which leads to onDestroy.
    public void stopPlayer() {
        releasePlayer();
        stopSelf();
    }

    // Releases the player, switches the shared downloader off and interrupts any URL resolve still
    // running.
    public void resetLoader() {
        releasePlayer();
        downloader = VideoDownloader.getInstance(getApplicationContext());
        downloader.setDownloading(false);
        if (playbackThread != null) playbackThread.interrupt();
    }

    // Rebuilds the player for currentVideo. It interrupts any running resolve and releases the old
    // player, then creates a new one in IDLE state that loops under repeat mode 1 and has every
    // listener attached. The source is the local file when possible, otherwise a known stream URL;
    // when neither exists, resolveVideoUrl runs and calls this method again once URLs are filled
    // in.
    private void loadVideo() {
        if (playbackThread != null) playbackThread.interrupt();
        releasePlayer();
        if (currentVideo != null) {
            // An empty id cannot be resolved, so it goes to the error path, which marks ERROR and
            // broadcasts feedback.
            if (TextUtils.isEmpty(currentVideo.getId())) {
                onError(mediaPlayer, 0, 0);
                Toast.makeText(getApplicationContext(), "Link url is broken. Please, watch another video.", Toast.LENGTH_SHORT).show();
            } else {
                // The playing id is stored before the player exists, so list adapters can outline
                // the new row right away.
                settings.setPlayingVideoId(currentVideo.getId());
                sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
                // Adding this service as the surface callback lets surfaceCreated attach the
                // display if the surface appears after the player.
                surfaceHolder = surfaceView.getHolder();
                surfaceHolder.addCallback(this);
                mediaPlayer = new MediaPlayer();
                playState = PlaybackState.IDLE;
                if (settings.getRepeatMode() == 1) {
                    mediaPlayer.setLooping(true);
                } else {
                    mediaPlayer.setLooping(false);
                }
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnBufferingUpdateListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                if (surfaceHolder != null) {
                    try {
                        mediaPlayer.setDisplay(surfaceHolder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Holds the local file path despite its name. It is used only when download
                    // mode is on, the path contains "/MusicForYT/" and the file exists on disk.
                    String language = currentVideo.getLocalPath();
                    // a downloaded copy is played from local storage
                    if (settings.getDownloadEnabled() > 0 && language.contains("/MusicForYT/") && fileExists(language)) {
                        mediaPlayer.setDataSource(language);
                        mediaPlayer.prepareAsync();
                    } else {
                        String playableUrl = getPlayableUrl();
                        if (TextUtils.isEmpty(playableUrl)) {
                            // No usable URL yet: the background resolve fills the URLs on the
                            // video and then re-enters loadVideo.
                            resolveVideoUrl(currentVideo);
                        } else {
                            mediaPlayer.setDataSource(this, Uri.parse(playableUrl));
                            mediaPlayer.prepareAsync();
                        }
                    }
                    // Sent on every path, including the resolve path, so listeners show a waiting
                    // state until "media.ready" arrives.
                    sendBroadcast(new Intent("action.music.ytfor.media.waiting.for.loading"));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Only checks existence. It does not test whether the file can be read.
    public boolean fileExists(String fileName) {
        File file = new File(fileName);
        return file.exists();
    }

    // Prefers the URL for the chosen quality when it is non-empty and contains "http". Otherwise
    // it falls back to the other quality's URL without checking it, so the result may be empty and
    // trigger a resolve.
    private String getPlayableUrl() {
        VideoObject video = getCurrentVideo();
        if (video != null) {
            if (settings.isHdQuality()) {
                if (!TextUtils.isEmpty(video.getHdUrl())
                        && video.getHdUrl().contains("http")) {
                    return video.getHdUrl();
                } else {
                    return video.getSdUrl();
                }
            } else {
                if (!TextUtils.isEmpty(video.getSdUrl())
                        && video.getSdUrl().contains("http")) {
                    return video.getSdUrl();
                } else {
                    return video.getHdUrl();
                }
            }
        }
        return "";
    }

    // Resolves stream URLs off the main thread. On success, a chosen-quality URL that contains
    // "signature" is played through loadVideo, and the download starts when download mode is 1. A
    // URL without it goes to resolveWithRetry. On failure, it retries only when the network is up;
    // otherwise it records the video and broadcasts "string.repond.null".
    private void resolveVideoUrl(final VideoObject video) {
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resolved = YouTubeService.resolveStreamUrls(getApplicationContext(), video);
                // a resolve that ends after another video was chosen is dropped: that one has its own
                if (video != currentVideo) return;
                if (resolved) {
                    // Drops the stored thread reference unless it was interrupted, so a later
                    // loadVideo does not interrupt a thread that has already finished its work.
                    if (playbackThread != null && !playbackThread.isInterrupted()) {
                        playbackThread = null;
                    }
                    if (settings.isHdQuality()) {
                        if (!video.getHdUrl().contains("signature")) {
                            resolveWithRetry(video);
                        } else {
                            loadVideo();
                            if (settings.getDownloadEnabled() == 1) {
                                downloader = VideoDownloader.getInstance(getApplicationContext());
                                downloader.startDownload(video);
                            }
                        }
                    } else {
                        if (!video.getSdUrl().contains("signature")) {
                            resolveWithRetry(video);
                        } else {
                            loadVideo();
                            if (settings.getDownloadEnabled() == 1) {
                                downloader = VideoDownloader.getInstance(getApplicationContext());
                                downloader.startDownload(video);
                            }
                        }
                    }
                } else {
                    if (playbackThread != null && !playbackThread.isInterrupted()) {
                        playbackThread = null;
                    }
                    if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                        resolveWithRetry(video);
                    } else {
                        setSelectedVideo(video);
                        sendBroadcast(new Intent("action.music.ytfor.string.repond.null"));
                    }
                }
            }
        });
        playbackThread.start();
    }

    public void setSelectedVideo(VideoObject video) {
        selectedVideo = video;
    }

    // Clears both URLs before resolving again, so getPlayableUrl cannot reuse stale ones. Unsigned
    // results retry up to three times. Counting from the first call with retryCount 0, the count
    // rises 1, 2, 3 and each time resolves again; at 4 it gives up, broadcasts "send.feedback" and
    // resets to 0. A failed resolve here gives up at once with "string.repond.null", without a
    // network check.
    private void resolveWithRetry(final VideoObject video) {
        releasePlayer();
        downloader = VideoDownloader.getInstance(getApplicationContext());
        downloader.setDownloading(false);
        video.setHdUrl("");
        video.setSdUrl("");
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean resolved = YouTubeService.resolveStreamUrls(getApplicationContext(), video);
                // a resolve that ends after another video was chosen is dropped: that one has its own
                if (video != currentVideo) return;
                if (resolved) {
                    if (playbackThread != null && !playbackThread.isInterrupted()) {
                        playbackThread = null;
                    }
                    if (settings.isHdQuality()) {
                        if (!video.getHdUrl().contains("signature")) {
                            retryCount++;
                            if (retryCount <= 3) {
                                resolveWithRetry(video);
                            } else {
                                sendBroadcast(new Intent("action.music.ytfor.send.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            loadVideo();
                            if (settings.getDownloadEnabled() == 1) {
                                downloader = VideoDownloader.getInstance(getApplicationContext());
                                downloader.startDownload(video);
                            }
                        }
                    } else {
                        if (!video.getSdUrl().contains("signature")) {
                            retryCount++;
                            if (retryCount <= 3) {
                                resolveWithRetry(video);
                            } else {
                                sendBroadcast(new Intent("action.music.ytfor.send.feedback"));
                                retryCount = 0;
                            }
                        } else {
                            loadVideo();
                            if (settings.getDownloadEnabled() == 1) {
                                downloader = VideoDownloader.getInstance(getApplicationContext());
                                downloader.startDownload(video);
                            }
                        }
                    }
                } else {
                    if (playbackThread != null && !playbackThread.isInterrupted()) {
                        playbackThread = null;
                    }
                    setSelectedVideo(video);
                    sendBroadcast(new Intent("action.music.ytfor.string.repond.null"));
                }
            }
        });
        playbackThread.start();
    }

    // Each run re-posts itself one second later and updates the progress views, but only while
    // polling is on and the state is STARTED or LOADING_MORE. In any other state the chain ends by
    // itself.
    private void startProgressTimer() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getPlayState() == PlaybackState.STARTED || getPlayState() == PlaybackState.LOADING_MORE) {
                    if (progressPolling) {
                        seekPosition = getCurrentPosition();
                        // Positions under 2000 ms mean a freshly started track, so the black cover
                        // put up by playAtIndex is removed during the first ticks.
                        if (seekPosition < 2000) {
                            hideBlackCover();
                        }
                        startProgressTimer();
                        updateProgress();
                    }
                }
            }
        }, 1000);
    }

    // Idempotent: the flag stops a second timer chain from starting while one is already running.
    private void startProgressUpdates() {
        if (!progressPolling) {
            progressPolling = true;
            startProgressTimer();
        }
    }

    // Removing every callback on progressHandler ends the timer chain, even one already queued.
    private void stopProgressUpdates() {
        progressHandler.removeCallbacksAndMessages(null);
        progressPolling = false;
    }

    // Returns false when there is no player or it is not in a playable state. Otherwise it marks
    // STARTED right away, before the background start() call runs, then restarts the progress
    // polling and the notification.
    public boolean playResume() {
        screenOff = false;
        if (mediaPlayer == null || !isPlayingState()) return false;
        if (!mediaPlayer.isPlaying()) {
            // a skip or close may release the player before this thread runs
            final MediaPlayer player = mediaPlayer;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        player.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    sendBroadcast(new Intent("action.music.ytfor.media.controller.ui.reloaded"));
                }
            }).start();
        }
        playState = PlaybackState.STARTED;
        startProgressUpdates();
        updateNotification();
        return true;
    }

    private void hideBlackCover() {
        blackView.setVisibility(View.GONE);
    }

    // Stops polling before checking anything, so the timer halts even when it returns false. The
    // operator precedence makes the test fail when the state is neither STARTED nor LOADING_MORE,
    // or when there is no player. The pause itself runs on a separate thread, on a captured player
    // reference.
    public boolean pausePlayback() {
        stopProgressUpdates();
        if (playState != PlaybackState.STARTED && playState != PlaybackState.LOADING_MORE
                || mediaPlayer == null) return false;
        playState = PlaybackState.PAUSED;
        final MediaPlayer player = mediaPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.pause();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                sendBroadcast(new Intent("action.music.ytfor.media.controller.ui.reloaded"));
            }
        }).start();
        updateNotification();
        return true;
    }

    // Decides from MediaPlayer.isPlaying rather than playState. The YouTube logo follows pause and
    // play only after the loading phase has ended.
    public void togglePlayPause() {
        if (mediaPlayer != null && isPlayingState()) {
            if (mediaPlayer.isPlaying()) {
                pause();
                if (!loadingShown) {
                    youtubeLogo.setVisibility(View.VISIBLE);
                }
            } else {
                play();
                if (!loadingShown) {
                    youtubeLogo.setVisibility(View.GONE);
                }
            }
        }
    }

    // playState changes to END only when a player actually existed, so calling this twice leaves
    // the first END in place.
    public void releasePlayer() {
        stopProgressUpdates();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            playState = PlaybackState.END;
        }
    }

    // Ignored unless the player is in a playable state. The worker marks LOADING_MORE and stops
    // polling, and onSeekComplete later sets STARTED and restarts the timer.
    public void seekToPosition(final int pos) {
        if (mediaPlayer == null || !isPlayingState()) return;
        seekPosition = pos;
        final MediaPlayer player = mediaPlayer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                playState = PlaybackState.LOADING_MORE;
                try {
                    player.seekTo(pos);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                stopProgressUpdates();
            }
        }).start();
    }

    // Returns -1 outside the playable states. play() runs only after isPlayingState, so the seek
    // bar maximum it sets comes from a real duration.
    public int getDuration() {
        if (mediaPlayer == null || (playState != PlaybackState.PAUSED && playState != PlaybackState.PREPARED
                && playState != PlaybackState.STARTED && playState != PlaybackState.LOADING_MORE))
            return -1;
        return mediaPlayer.getDuration();
    }

    // Unlike getDuration, PREPARED is excluded here and gives 0, as do IDLE, END and ERROR.
    public int getCurrentPosition() {
        if (mediaPlayer == null || (playState != PlaybackState.PAUSED && playState != PlaybackState.STARTED
                && playState != PlaybackState.LOADING_MORE)) return 0;
        return mediaPlayer.getCurrentPosition();
    }

    // Starts the track at index. Index -1 wraps to the last item and index size wraps to 0, but
    // only under repeat mode 2; in other repeat modes, stepping past either end does nothing.
    // Every call first covers the surface and resets the retry, attempt and cache flags, then
    // switches the downloader off.
    public void playAtIndex(int index) {
        blackView.setVisibility(View.VISIBLE);
        loadAttempts = 0;
        playFromCache = false;
        retryCount = 0;
        downloader = VideoDownloader.getInstance(getApplicationContext());
        downloader.setDownloading(false);
        if (playbackThread != null && !playbackThread.isInterrupted()) {
            playbackThread = null;
        }
        if (index < 0) {
            if (settings.getRepeatMode() == 2) {
                playlistPosition = playlist.size() - 1;
                playAtIndex(playlistPosition);
            }
        } else if (index == playlist.size()) {
            if (settings.getRepeatMode() == 2) {
                playlistPosition = 0;
                playAtIndex(playlistPosition);
            }
        } else {
            currentVideo = playlist.get(index);
            playlistPosition = index;
            // A stored copy of the video replaces the playlist entry, so locally saved paths and
            // counts are used.
            if (cacheStore.containsVideo(currentVideo.getId())) {
                currentVideo = cacheStore.getVideo(currentVideo.getId());
            }
            stopProgressUpdates();
            seekPosition = 0;
            playState = PlaybackState.IDLE;
            setupNewVideo();
            loadVideo();
            notifyEnabled = true;
            updateNotification();
            // For a downloaded file, HD is forced on and 100 percent buffering is broadcast on
            // both channels, so the seek bar shows fully buffered whichever download mode is set.
            if (currentVideo.getLocalPath().contains("/MusicForYT/")) {
                settings.setHdQuality(true);
                Intent bufferIntent = new Intent("action.music.ytfor.update.seekbar");
                bufferIntent.putExtra("percen", 100);
                sendBroadcast(bufferIntent);
                Intent mediaIntent = new Intent("action.music.ytfor.media.buffering.updated");
                mediaIntent.putExtra("percen", 100);
                sendBroadcast(mediaIntent);
                playFromCache = true;
            }
        }
    }

    // Per-track setup runs in this order: history entry, cleared UI, four-second loading logo,
    // quality icon, then the tab data. Related videos reload only when that list already holds
    // items. In landscape the controls auto-hide after hideDelay; in portrait any pending hide is
    // cancelled.
    private void setupNewVideo() {
        recordHistory();
        resetUi();
        showLoadingState();
        updateQualityIcon();
        loadingProgress.setVisibility(View.VISIBLE);
        if (relatedAdapter != null && relatedAdapter.getCount() > 0) {
            loadRelated(getCurrentVideo().getId());
        }
        updateRepeatShuffleUi();
        scrollToVideo(currentVideo);
        loadComments();
        loadVideoInfo();
        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, hideDelay);
        } else {
            uiHandler.removeMessages(1);
        }
    }

    private void resetUi() {
        currentTimeText.setText("00:00");
        timeText.setText("00:00/00:00");
        totalTimeText.setText("00:00");
        seekBar.setSecondaryProgress(0);
        seekBar2.setSecondaryProgress(0);
        seekBar.setProgress(0);
        seekBar2.setProgress(0);
        playPauseButton.setBackgroundResource(R.drawable.icon_play);
        playPauseButton2.setBackgroundResource(R.drawable.icon_play);
        titleTop.setText("" + currentVideo.getTitle());
        titleBottom.setText("" + currentVideo.getTitle());
        authorBottom.setText("" + currentVideo.getChannelName());
    }

    // The video takes the current history counter as its order, and the counter is then
    // incremented. For example, a counter of 7 gives the video order 7 and leaves the counter at
    // 8, so later plays sort after earlier ones.
    public void recordHistory() {
        getCurrentVideo().setHistoryOrder(settings.getHistoryCounter());
        if (cacheStore.containsVideo(getCurrentVideo().getId())) {
            cacheStore.updateHistory(getCurrentVideo());
        } else {
            cacheStore.saveVideo(getCurrentVideo());
        }
        settings.setHistoryCounter(settings.getHistoryCounter() + 1);
        sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
    }

    // Repeat mode 1 replays the same index. Shuffle picks a random index in [0, size), which can
    // be the current one. Otherwise it steps to the next index, and playAtIndex decides whether
    // the end wraps.
    public void playNextTrack() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.getRepeatMode() == 1) {
                playAtIndex(playlistPosition);
            } else {
                if (settings.isShuffle()) {
                    playlistPosition = random.nextInt(playlist.size());
                    playAtIndex(playlistPosition);
                } else {
                    playAtIndex(playlistPosition + 1);
                }
            }
        }
    }

    // Ignores repeat mode 1. Shuffle picks a random index; otherwise it steps back one, wrapping
    // only under repeat mode 2.
    public void playPreviousTrack() {
        if (playlist != null && playlist.size() > 0) {
            if (settings.isShuffle()) {
                playlistPosition = random.nextInt(playlist.size());
                playAtIndex(playlistPosition);
            } else {
                playAtIndex(playlistPosition - 1);
            }
        }
    }

    // The same list object becomes both the playlist and the up-next adapter's items, so changes
    // to one show in the other.
    public void setPlaylist(ArrayList<VideoObject> videos) {
        playlist = videos;
        setUpNextList(videos);
    }

    // Returns a new blank VideoObject when the playlist is empty or the position is out of range,
    // so callers get a non-null object.
    public VideoObject getCurrentVideo() {
        if (playlist != null && playlist.size() > 0
                && playlistPosition < playlist.size()) return currentVideo;
        return new VideoObject();
    }

    public PlaybackState getPlayState() {
        return playState;
    }

    public boolean isPlayingState() {
        return playState == PlaybackState.PAUSED || playState == PlaybackState.PREPARED
                || playState == PlaybackState.STARTED || playState == PlaybackState.LOADING_MORE;
    }

    // Repeat mode 1 restarts the same index. Otherwise it broadcasts completion and moves to the
    // next track, using the same rules as the next button.
    @Override
    public void onCompletion(MediaPlayer mp) {
        playState = PlaybackState.STARTED;
        if (settings.getRepeatMode() == 1) {
            playAtIndex(playlistPosition);
        } else {
            sendBroadcast(new Intent("action.music.ytfor.media.completed"));
            playNextTrack();
        }
    }

    // Returning true tells MediaPlayer the error is handled, so it does not go on to call
    // onCompletion. An IO error on a stored video deletes its local file; any other error
    // broadcasts "send.feedback".
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        playState = PlaybackState.ERROR;
        stopProgressUpdates();
        if (extra == MediaPlayer.MEDIA_ERROR_IO && cacheStore.containsVideo(getCurrentVideo().getId())) {
            AppUtils.deleteFile(getCurrentVideo().getLocalPath());
        } else {
            sendBroadcast(new Intent("action.music.ytfor.send.feedback"));
        }
        return true;
    }

    // The "media.ready" broadcast leads the receiver to resumeOrPause, which starts playback. A
    // saved seekPosition above 0 is applied so a rebuilt player can continue where the old one
    // stopped.
    private void seekAfterPrepare() {
        sendBroadcast(new Intent("action.music.ytfor.media.ready"));
        if (seekPosition > 0) {
            mediaPlayer.seekTo(seekPosition);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Covers streams whose video height was still 0 at prepare time. Once play() moves the
        // state to STARTED, later size changes no longer trigger this.
        if (playState == PlaybackState.PREPARED) {
            seekAfterPrepare();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playState = PlaybackState.PREPARED;
        // With a known video height the ready step runs at once. Otherwise it waits for
        // onVideoSizeChanged while the state is still PREPARED.
        if (mediaPlayer.getVideoHeight() > 0) {
            seekAfterPrepare();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Forwards only 1 to 99 percent. The receiver then uses the value only when download mode
        // is not 1.
        if (percent > 0 && percent < 100) {
            Intent intent = new Intent("action.music.ytfor.media.buffering.updated");
            intent.putExtra("percen", percent);
            sendBroadcast(intent);
        }
    }

    // Wakes every thread waiting on seekLock, from a short-lived thread of its own.
    private void notifySeekDone() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (seekLock) {
                    seekLock.notifyAll();
                }
            }
        }).start();
    }

    // Broadcasts ready, moves to STARTED and restarts the polling that seekToPosition stopped.
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        sendBroadcast(new Intent("action.music.ytfor.media.ready"));
        playState = PlaybackState.STARTED;
        startProgressUpdates();
        notifySeekDone();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start broadcasts a waiting state and marks LOADING_MORE, which keeps the
        // progress timer alive. Buffering end returns to STARTED and signals seekLock. Returning
        // true marks the info as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            sendBroadcast(new Intent("action.music.ytfor.media.waiting.for.loading"));
            playState = PlaybackState.LOADING_MORE;
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            sendBroadcast(new Intent("action.music.ytfor.media.ready"));
            playState = PlaybackState.STARTED;
            notifySeekDone();
        }
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    // Attaches the display when the surface is created after the player already exists, for
    // example when the overlay becomes visible after loadVideo.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    // Runs on each "media.ready". A PAUSED player is paused again, which only refreshes the
    // controls. Any other playable state starts playback.
    private void resumeOrPause() {
        if (isPlayingState()) {
            if (getPlayState() == PlaybackState.PAUSED) {
                pause();
            } else {
                play();
            }
        }
    }

    // Besides starting playback, it sets both seek bar maximums and durationMs from the player,
    // hides the spinner and shows the pause icons.
    protected void play() {
        if (!isPlayingState()) return;
        playResume();
        seekBar.setMax(getDuration());
        seekBar2.setMax(getDuration());
        durationMs = getDuration();
        loadingProgress.setVisibility(View.GONE);
        updatePlayPauseIcons(true);
    }

    protected void pause() {
        if (!isPlayingState()) return;
        pausePlayback();
        // Pausing shows the spinner, and play() hides it again.
        loadingProgress.setVisibility(View.VISIBLE);
        updatePlayPauseIcons(false);
    }

    private void updateProgress() {
        if (mediaPlayer == null || !isPlayingState()) return;
        updateProgressUi(getCurrentPosition());
        seekBar.setProgress(getCurrentPosition());
        seekBar2.setProgress(getCurrentPosition());
    }

    // Converts a buffer percentage into milliseconds of the track. For example, with durationMs
    // 200000 and percent 40, both seek bars get a secondary progress of 80000.
    private void updateBuffer(int percent) {
        int secondary = durationMs * percent / 100;
        seekBar.setSecondaryProgress(secondary);
        seekBar2.setSecondaryProgress(secondary);
    }

    // Shows the logo and queues message 2 four seconds later. Removing any earlier message 2 first
    // restarts that four-second window for each new track.
    private void showLoadingState() {
        loadingShown = true;
        youtubeLogo.setVisibility(View.VISIBLE);
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 4000);
    }

    private void hideLoadingLogo() {
        youtubeLogo.setVisibility(View.GONE);
    }

    // The landscape flag set by updateLayout picks which bottom bar to hide. The top bar is hidden
    // in both cases.
    public void hideControls() {
        controlsVisible = false;
        topControlsLandscape.setVisibility(View.GONE);
        if (!landscape) {
            bottomControlsPortrait.setVisibility(View.GONE);
        } else {
            bottomControlsLandscape.setVisibility(View.GONE);
        }
    }

    // Every show queues a hide after hideDelay and removes any earlier hide first, so the bars
    // stay up for five seconds after the latest show.
    public void showControls() {
        controlsVisible = true;
        topControlsLandscape.setVisibility(View.VISIBLE);
        if (!landscape) {
            bottomControlsPortrait.setVisibility(View.VISIBLE);
        } else {
            bottomControlsLandscape.setVisibility(View.VISIBLE);
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, hideDelay);
    }

    private void updateProgressUi(int position) {
        currentTimeText.setText(NumberFormatter.formatTime(position));
        totalTimeText.setText(NumberFormatter.formatTime(durationMs));
        seekBar.setProgress(position);
        seekBar2.setProgress(position);
        updateTimeText(position, durationMs);
    }

    // selectTab(0) runs before the lists are built. That works because only the related tab reads
    // relatedAdapter, and currentTab starts at 0.
    private void initTabs(View rootView) {
        youTubeService = new YouTubeService(this);
        relatedFrame = rootView.findViewById(R.id.frameRelated);
        upNextFrame = rootView.findViewById(R.id.frameUpnext);
        commentFrame = rootView.findViewById(R.id.frameComment);
        relatedTab = (TextView) rootView.findViewById(R.id.txt_related);
        upNextTab = (TextView) rootView.findViewById(R.id.txt_upnext);
        commentTab = (TextView) rootView.findViewById(R.id.txt_comment);
        upNextTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 0;
                selectTab(currentTab);
            }
        });
        relatedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                selectTab(currentTab);
            }
        });
        commentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 2;
                selectTab(currentTab);
            }
        });
        selectTab(currentTab);
        initRelatedList(rootView);
        initUpNextList(rootView);
        initCommentTab(rootView);
    }

    // Shows one frame and hides the other two. The selected state is set to true on the two
    // inactive tab labels and false on the active one. Opening the related tab loads data only
    // when the video changed or the list is empty.
    private void selectTab(int tab) {
        if (tab == TAB_UPNEXT) {
            upNextFrame.setVisibility(View.VISIBLE);
            relatedFrame.setVisibility(View.GONE);
            commentFrame.setVisibility(View.GONE);
            upNextTab.setSelected(false);
            relatedTab.setSelected(true);
            commentTab.setSelected(true);
        } else if (tab == TAB_RELATED) {
            upNextFrame.setVisibility(View.GONE);
            relatedFrame.setVisibility(View.VISIBLE);
            commentFrame.setVisibility(View.GONE);
            upNextTab.setSelected(true);
            relatedTab.setSelected(false);
            commentTab.setSelected(true);
            if (!getCurrentVideo().getId().equals(lastRelatedId) || relatedAdapter.getCount() <= 0) {
                loadRelated(getCurrentVideo().getId());
            }
        } else if (tab == TAB_COMMENT) {
            upNextFrame.setVisibility(View.GONE);
            relatedFrame.setVisibility(View.GONE);
            commentFrame.setVisibility(View.VISIBLE);
            upNextTab.setSelected(true);
            relatedTab.setSelected(true);
            commentTab.setSelected(false);
        }
    }

    // A row click goes through the PLAY_THIS_POSITION broadcast, so it takes the same receiver
    // path as requests from other components.
    private void initUpNextList(View rootView) {
        upNextList = (ListView) rootView.findViewById(R.id.listview_upnext);
        upNextAdapter = new VideoListAdapter(appContext);
        upNextList.setAdapter(upNextAdapter);
        upNextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("action.music.ytfor.ACTION_PLAY_THIS_POSITION");
                intent.putExtra("videoPosition", position);
                appContext.sendBroadcast(intent);
            }
        });
    }

    private void setUpNextList(ArrayList<VideoObject> videos) {
        upNextAdapter.setItems(videos);
    }

    // Returns 0 for an unknown id, so highlighting and scrolling then target the first row.
    public int indexOfVideo(String videoId) {
        return upNextAdapter.indexOfId(videoId);
    }

    public void scrollToVideo(VideoObject video) {
        upNextAdapter.setHighlight(indexOfVideo(video.getId()));
        scrollToId(video.getId());
    }

    // Posting defers the scroll until the list's pending work has run, and the index is looked up
    // again at that moment.
    public void scrollToId(final String videoId) {
        upNextList.post(new Runnable() {
            @Override
            public void run() {
                upNextList.smoothScrollToPosition(indexOfVideo(videoId));
            }
        });
    }

    // Clicking a related video makes the whole related list the playlist and plays the clicked
    // position.
    private void initRelatedList(View rootView) {
        relatedList = (ListView) rootView.findViewById(R.id.listview_related);
        relatedAdapter = new VideoListAdapter(appContext);
        relatedList.setAdapter(relatedAdapter);
        relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setPlaylist(relatedAdapter.getItems());
                playAtIndex(position);
            }
        });
        relatedProgress = (ProgressBar) rootView.findViewById(R.id.progressBarRelated);
    }

    // Cancels the previous request, empties the list and shows the spinner before fetching. The
    // result replaces the list when the work finishes.
    public void loadRelated(final String videoId) {
        lastRelatedId = videoId;
        if (relatedTask != null) {
            relatedTask.cancelWork();
        }
        relatedAdapter.setItems(new ArrayList<VideoObject>());
        relatedProgress.setVisibility(View.VISIBLE);
        relatedTask = new CallbackThread(this) {
            ArrayList<VideoObject> list = new ArrayList<>();

            @Override
            protected void performWork() {
                list = youTubeService.getRelatedVideos(videoId);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                relatedProgress.setVisibility(View.GONE);
                relatedAdapter.setItems(list);
            }
        };
        relatedTask.start();
    }

    // The menu rows in order are library, local playlist, account playlist (signed in only) and
    // share. The popup is half the screen width on tablets and three fifths on phones; for
    // example, 1080 px gives 648 px. Sharing first collapses the player so the share sheet is not
    // covered.
    private void showVideoMenu(View v, final VideoObject video) {
        String[] menuEntries = new String[]{"Add to library", "Add to playlist", "Add to YouTube Account", "Share"};
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        final PopupWindow popupWindow = new PopupWindow(appContext);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.abc_popup_background_mtrl_mult));
        if (AppUtils.isTablet(getApplicationContext())) {
            popupWindow.setWidth(displayMetrics.widthPixels / 2);
        } else {
            popupWindow.setWidth(displayMetrics.widthPixels * 3 / 5);
        }
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView menuList = new ListView(appContext);
        menuList.setDrawSelectorOnTop(true);
        menuList.setDivider(new ColorDrawable(R.color.listview_divider));
        menuList.setDividerHeight(0);
        ArrayAdapter<String> menuAdapter = createMenuAdapter(menuEntries);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0: {
                        PlaylistHelper.addVideoToLibrary(appContext, video);
                        break;
                    }
                    case 1: {
                        Intent intent = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
                        intent.putExtra("videoObject", video);
                        appContext.sendBroadcast(intent);
                        break;
                    }
                    case 2: {
                        if (settings.isLoggedIn()) {
                            Intent intent = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
                            intent.putExtra("videoObject", video);
                            appContext.sendBroadcast(intent);
                        } else {
                            AppUtils.showSignIn(appContext);
                        }
                        break;
                    }
                    case 3: {
                        settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        fullscreen = false;
                        settings.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                        AppUtils.shareText(appContext, String.format("https://www.youtube.com/watch?v=%s", video.getId()));
                        break;
                    }
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(menuList);
        popupWindow.update();
        popupWindow.showAsDropDown(v, -5, 0);
    }

    // Builds a fresh black 16sp TextView for each row, tagged with its position, instead of
    // reusing convertView.
    private ArrayAdapter<String> createMenuAdapter(String[] menuEntries) {
        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, menuEntries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final String title = getItem(position);
                TextView itemTextView = new TextView(ServicePlayerFloating.this);
                itemTextView.setText(title);
                itemTextView.setTag(position);
                itemTextView.setTextSize(16);
                itemTextView.setPadding(40, 40, 10, 40);
                itemTextView.setTextColor(Color.BLACK);
                return itemTextView;
            }
        };
        return menuAdapter;
    }

    // youTubeHelper and the comments list must exist before bindCommentViews, because the header
    // binding there starts loadVideoInfo and creates the CommentAdapter around comments.
    public void initCommentTab(View root) {
        youTubeHelper = new YouTubeHelper(appContext);
        comments = new ArrayList<>();
        bindCommentViews(root);
        loadComments();
    }

    // These info views are inflated inside the comment list header. The description block starts
    // collapsed, and loadVideoInfo runs once they are bound.
    private void bindInfoViews(View root) {
        likeLayout = (LinearLayout) root.findViewById(R.id.layoutLike);
        dislikeLayout = (LinearLayout) root.findViewById(R.id.layoutDislike);
        videoNameText = (TextView) root.findViewById(R.id.tvNameVideo);
        viewsText = (TextView) root.findViewById(R.id.tvViews);
        likesText = (TextView) root.findViewById(R.id.tvLikes);
        dislikesText = (TextView) root.findViewById(R.id.tvDislikes);
        channelText = (TextView) root.findViewById(R.id.tvChannel);
        subscribedText = (TextView) root.findViewById(R.id.tvSubscribed);
        moreLayout = (LinearLayout) root.findViewById(R.id.layoutMore);
        infoText = (TextView) root.findViewById(R.id.tvInfomation);
        categoryText = (TextView) root.findViewById(R.id.tvCategory);
        dateAddedText = (TextView) root.findViewById(R.id.tvDateAdded);
        arrowImage = (ImageView) root.findViewById(R.id.imgArrow);
        arrowImage.setOnClickListener(this);
        infoText.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);
        likeButton = (ImageView) root.findViewById(R.id.btLike);
        dislikeButton = (ImageView) root.findViewById(R.id.btDislike);
        thumbImage = (ImageView) root.findViewById(R.id.imgThumb);
        channelAvatar = (ImageView) root.findViewById(R.id.circularImageView);
        subscribeProgress = (ProgressBar) root.findViewById(R.id.progressBarBtnSubscriber);
        AppUtils.styleProgressBar(appContext, subscribeProgress);
        subscribeButton = (Button) root.findViewById(R.id.btSubscribe);
        subscribeButton.setOnClickListener(this);
        dislikeLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        loadVideoInfo();
    }

    // Needs an id longer than three characters. It fills the counts and details for a snapshot of
    // currentVideo, and when signed in also the subscription state and rating. The result is
    // applied only if that snapshot is still the current video.
    public void loadVideoInfo() {
        if (currentVideo != null && currentVideo.getId().length() > 3) {
            subscribeProgress.setVisibility(View.VISIBLE);
            final VideoObject video = currentVideo;
            new CallbackThread(appContext) {
                boolean subscribed;

                @Override
                protected void performWork() {
                    youTubeService.fillVideoInfo(appContext, video);
                    if (settings.isLoggedIn()) {
                        subscribed = youTubeHelper.loadSubscriptions(video);
                        youTubeHelper.loadRating(video);
                    } else {
                        subscribed = false;
                    }
                }

                @Override
                protected void onWorkFinished() {
                    super.onWorkFinished();
                    // a lookup that ends after another video was chosen is dropped: that one has its own
                    if (currentVideo == video) {
                        isSubscribed = subscribed;
                        populateInfo();
                        subscribeProgress.setVisibility(View.GONE);
                        updateSubscribeButton(isSubscribed);
                        // finish actions that were requested before signing in
                        if (pendingSubscribe && settings.isLoggedIn()) {
                            if (!isSubscribed) {
                                onSubscribeClicked();
                            } else {
                                updateSubscribeButton(isSubscribed);
                                pendingSubscribe = false;
                            }
                        }
                        if (pendingLike && settings.isLoggedIn()) {
                            if (!currentVideo.getStatus().equals("like")) {
                                likeVideo(currentVideo);
                            } else {
                                updateLikeState(currentVideo.getStatus());
                                pendingLike = false;
                            }
                        }
                        if (pendingDislike && settings.isLoggedIn()) {
                            if (!currentVideo.getStatus().equals("dislike")) {
                                dislikeVideo(currentVideo);
                            } else {
                                updateLikeState(currentVideo.getStatus());
                                pendingDislike = false;
                            }
                        }
                    }
                }
            }.start();
        }
    }

    // Thumbnails load only when their URLs are non-empty, with placeholder images used for both
    // loading and errors. The publish date is reformatted from year-month-day to day/month/year,
    // and a parse failure is printed.
    private void populateInfo() {
        if (!TextUtils.isEmpty(currentVideo.getId())) {
            String channelImgUrl = currentVideo.getThumbnailUrl();
            if (!TextUtils.isEmpty(channelImgUrl)) {
                ImageLoader.with(appContext).load(channelImgUrl).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumbImage);
            }
            if (!TextUtils.isEmpty(currentVideo.getChannelThumbnailUrl())) {
                ImageLoader.with(appContext).load(currentVideo.getChannelThumbnailUrl()).
                        placeholder(R.drawable.default_user_avatar).error(R.drawable.default_user_avatar).into(channelAvatar);
            }
            videoNameText.setText("" + currentVideo.getTitle());
            viewsText.setText("Views : " + NumberFormatter.format(currentVideo.getViewCount()));
            likesText.setText("" + NumberFormatter.format(currentVideo.getLikeCount()));
            dislikesText.setText("" + NumberFormatter.format(currentVideo.getDislikeCount()));
            channelText.setText("" + currentVideo.getChannelTitle());
            subscribedText.setText(NumberFormatter.format(currentVideo.getSubscriberCount()) + " subscribers");
            updateLikeState(currentVideo.getStatus());
            infoText.setText("" + currentVideo.getDescription());
            categoryText.setText("" + currentVideo.getCategory());
            String dateAdded = null;
            try {
                Date date = isoDateFormat.parse(currentVideo.getPublishedAt());
                dateAdded = displayDateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateAddedText.setText("" + dateAdded);
        }
    }

    // Status "none", "like" and "dislike" set the two buttons. Any other value leaves them as they
    // were.
    private void updateLikeState(String status) {
        if (status.equals("none")) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(false);
        } else if (status.equals("like")) {
            likeButton.setSelected(true);
            dislikeButton.setSelected(false);
        } else if (status.equals("dislike")) {
            likeButton.setSelected(false);
            dislikeButton.setSelected(true);
        }
    }

    // Subscribes when not subscribed. Otherwise it asks for confirmation before unsubscribing.
    private void onSubscribeClicked() {
        Log.e("ServicePlayerFloatingWebView", "clickButton----> : " + isSubscribed);
        if (!isSubscribed) {
            subscribe(currentVideo);
        } else {
            confirmUnsubscribe(currentVideo);
        }
    }

    // Stores the given state. When signed out, the button is forced to the normal background, even
    // after an "ok" background was set above.
    private void updateSubscribeButton(boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
        if (isSubscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
        if (!settings.isLoggedIn()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    // Shows the spinner, subscribes, then waits one second before finishing. On success it updates
    // the button and broadcasts the new state, and it clears pendingSubscribe whatever the
    // outcome.
    private void subscribe(final VideoObject video) {
        subscribeProgress.setVisibility(View.VISIBLE);
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.subscribe(video);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    AppUtils.showToast(appContext, "Subscribed");
                    updateSubscribeButton(success);
                    Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", success);
                    sendBroadcast(intent);
                } else {
                    AppUtils.showToast(appContext, "Subscribe failed");
                }
                pendingSubscribe = false;
                subscribeProgress.setVisibility(View.GONE);
            }
        }.start();
    }

    // The dialog gets an overlay window type because it is shown from the service. "No" only
    // cancels; "Yes" runs unsubscribe.
    public void confirmUnsubscribe(final VideoObject video) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Notification")
                .setMessage("You want Unsubscribe this channel?").setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                unsubscribe(video);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        alert.show();
    }

    // Uses the subscription id stored on the video. Success resets the button and broadcasts
    // false; either outcome clears pendingSubscribe and the spinner.
    private void unsubscribe(final VideoObject video) {
        subscribeProgress.setVisibility(View.VISIBLE);
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.unsubscribe(video.getSubscriptionId());
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    AppUtils.showToast(appContext, "Unsubscribe");
                    updateSubscribeButton(false);
                    Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", false);
                    sendBroadcast(intent);
                } else {
                    AppUtils.showToast(appContext, "Fail. Please try again!");
                }
                pendingSubscribe = false;
                subscribeProgress.setVisibility(View.GONE);
            }
        }.start();
    }

    // On success, counts and status are read back from currentVideo by refreshLikeCounts.
    // pendingLike is cleared either way so the button can be tapped again.
    private void likeVideo(final VideoObject video) {
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.likeVideo(video);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    refreshLikeCounts();
                }
                pendingLike = false;
            }
        }.start();
    }

    // Mirrors likeVideo, clearing pendingDislike when the request finishes.
    private void dislikeVideo(final VideoObject video) {
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.dislikeVideo(video);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    refreshLikeCounts();
                }
                pendingDislike = false;
            }
        }.start();
    }

    private void refreshLikeCounts() {
        likesText.setText("" + NumberFormatter.format(currentVideo.getLikeCount()));
        dislikesText.setText("" + NumberFormatter.format(currentVideo.getDislikeCount()));
        updateLikeState(currentVideo.getStatus());
    }

    // The header is added here while the adapter is set later in resetComments, because ListView
    // expects header views before setAdapter. A position counts as the bottom when the first
    // visible index plus the visible count equals the total; for example, 5 + 7 = 12 of 12. A
    // settled scroll at the bottom loads more while canLoadMore is true.
    private void bindCommentViews(View root) {
        commentList = (ListView) root.findViewById(R.id.lvComment);
        addCommentHeader();
        commentProgress = (ProgressBar) root.findViewById(R.id.progressBarComment);
        commentAdapter = new CommentAdapter(appContext, comments);
        noDataText = (TextView) root.findViewById(R.id.txt_nodata);
        noDataText.setText("");
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    atListBottom = true;
                } else {
                    atListBottom = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (atListBottom && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMore) {
                    loadMoreComments();
                }
            }
        });
    }

    // On older platform versions a ListView can take a footer later only if one was present when
    // setAdapter ran. That is why the footer is added around setAdapter and removed right after.
    // Each call also swaps in an empty comment list.
    private void resetComments() {
        noDataText.setText("");
        addCommentFooter();
        comments = new ArrayList<>();
        if (commentAdapter != null) {
            commentAdapter.setComments(comments);
            commentList.setAdapter(commentAdapter);
        }
        removeCommentFooter();
    }

    // Restarts the comment thread for the current video, cancelling any earlier task. A first page
    // of 24 or more comments adds the "load more" footer; for example, 25 comments keep it, while
    // 10 show no footer. canLoadMore is enabled after the first page either way.
    public void loadComments() {
        comments = new ArrayList<>();
        if (currentVideo != null && currentVideo.getId().length() > 3) {
            commentProgress.setVisibility(View.VISIBLE);
            if (commentTask != null) commentTask.cancelWork();
            resetComments();
            commentTask = new CallbackThread(appContext) {
                @Override
                protected void performWork() {
                    comments = youTubeService.getVideoComments(currentVideo.getId(), ApiKeyProvider.getApiKey(appContext));
                }

                @Override
                protected void onWorkFinished() {
                    super.onWorkFinished();
                    commentAdapter.setComments(comments);
                    canLoadMore = true;
                    commentProgress.setVisibility(View.GONE);
                    if (comments.size() > 0) {
                        noDataText.setText("");
                    } else {
                        noDataText.setText("No result");
                    }
                    // a nearly full page means more comments may follow
                    if (comments.size() >= 25L - 1L) {
                        addCommentFooter();
                    }
                }
            };
            commentTask.start();
        }
    }

    // Clears canLoadMore at the start so overlapping scroll events cannot start two fetches. When
    // the adapter holds fewer than 24 comments, it only removes the footer and leaves canLoadMore
    // false. Otherwise it fetches the next page from youTubeService, appends it, and removes the
    // footer once a page brings fewer than 25.
    public void loadMoreComments() {
        canLoadMore = false;
        if (youTubeService != null) {
            if (25L - 1L > commentAdapter.getCount()) {
                removeCommentFooter();
            } else {
                if (commentTask != null) commentTask.cancelWork();
                commentTask = new CallbackThread(appContext) {
                    private ArrayList<YoutubeComment> more = new ArrayList<>();

                    @Override
                    protected void performWork() {
                        more = youTubeService.nextVideoComments();
                    }

                    @Override
                    protected void onWorkFinished() {
                        super.onWorkFinished();
                        commentAdapter.addComments(more);
                        canLoadMore = true;
                        if (25L > more.size()) {
                            removeCommentFooter();
                        }
                    }
                };
                commentTask.start();
            }
        }
    }

    // Inflates the header that holds the add-comment button and all video-info views, then binds
    // the info views through bindInfoViews.
    public void addCommentHeader() {
        headerView = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.header_add_comment, null, false);
        commentList.addHeaderView(headerView);
        addCommentButton = (Button) headerView.findViewById(R.id.btAddComment);
        addCommentButton.setOnClickListener(this);
        bindInfoViews(headerView);
    }

    // footerAdded keeps at most one footer on the list, and removeCommentFooter relies on it to
    // remove only a footer that exists.
    @SuppressLint("InflateParams")
    public void addCommentFooter() {
        if (!footerAdded) {
            footerView = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_footer, null, false);
            commentList.addFooterView(footerView);
            footerAdded = true;
        }
    }

    public void removeCommentFooter() {
        if (footerAdded) {
            commentList.removeFooterView(footerView);
            footerAdded = false;
        }
    }

    // A successful post broadcasts "add.comment.success", and the receiver answers by reloading
    // the comments.
    private void postComment(final String text) {
        noDataText.setText("");
        AppUtils.showToast(appContext, "Waiting, Your comments is being post");
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.postComment(currentVideo.getId(), text);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    appContext.sendBroadcast(new Intent("action.music.ytfor.add.comment.success"));
                    AppUtils.showToast(appContext, "Add comment successed");
                } else {
                    AppUtils.showToast(appContext, "Add comment failed");
                }
            }
        }.start();
    }

    // Forces the soft keyboard open for the input field, and Cancel hides it again. On phones the
    // dialog sits 200 px above the centre. The window is set to resize for the keyboard and given
    // an overlay type because it is shown from a service.
    private void showCommentDialog() {
        final InputMethodManager imm = (InputMethodManager)
                appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Write comment");
        final EditText input = new EditText(this);
        input.requestFocus();
        input.setTextColor(Color.BLACK);
        input.setPadding(50, 50, 50, 30);
        builder.setView(input);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString().trim();
                postComment(value);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        final AlertDialog dialog = builder.create();
        if (!AppUtils.isTablet(appContext)) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.y = -200;
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        dialog.show();
    }

    public void clearNotification() {
        playbackNotifier.cancelNotification();
    }

    public void showOopsNotification() {
        playbackNotifier.showNotification(getCurrentVideo(), true);
    }

    // Nothing is shown unless notifyEnabled is set. While the screen-off state holds, the oops
    // variant replaces the normal playback notification.
    public void updateNotification() {
        if (notifyEnabled) {
            if (!screenOff) {
                playbackNotifier.showNotification(getCurrentVideo(), false);
            } else {
                showOopsNotification();
            }
        }
    }

    // Paints the panel background with the theme colour from AppUtils. It also runs on the
    // "INTENT_CHANGE_COLOR_STYLE" broadcast.
    private void applyColorStyle() {
        rootView.setBackgroundColor(AppUtils.getThemeColor(appContext));
    }

    @Override
    public void onRecentAppsPressed() {
    }

    // Pressing Home marks the main activity as not visible and collapses the player to its
    // floating panel.
    @Override
    public void onHomePressed() {
        settings.setMainActivityVisible(false);
        settings.setPlayerMode(PLAYER_MODE_COLLAPSED);
        fullscreen = false;
        settings.setFullscreen(false);
        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
        updateLayout();
    }

    // Cycles repeat mode 0 → 1 → 2 → 0. Mode 1 loops the same track, mode 2 wraps at the playlist
    // ends, and mode 0 stops at the ends.
    private void cycleRepeat() {
        if (settings.getRepeatMode() == 2) {
            settings.setRepeatMode(0);
        } else if (settings.getRepeatMode() == 1) {
            settings.setRepeatMode(2);
        } else {
            settings.setRepeatMode(1);
        }
        updateRepeatShuffleUi();
    }

    private void toggleShuffle() {
        if (settings.isShuffle()) {
            settings.setShuffle(false);
        } else {
            settings.setShuffle(true);
        }
        updateRepeatShuffleUi();
    }

    // Sets both button sets from the stored shuffle flag and repeat mode, so portrait and
    // landscape controls always agree.
    private void updateRepeatShuffleUi() {
        if (settings.isShuffle()) {
            shuffleButton.setSelected(true);
            shuffleButton2.setSelected(true);
        } else {
            shuffleButton.setSelected(false);
            shuffleButton2.setSelected(false);
        }
        if (settings.getRepeatMode() == 2) {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_white);
        } else if (settings.getRepeatMode() == 1) {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_one_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_one_white);
        } else {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_alpha);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_alpha);
        }
    }

    // Backs both the up-next and related lists. The highlighted border comes from the playing id
    // stored in settings, so it changes when loadVideo stores a new id and the list is redrawn.
    public class VideoListAdapter extends BaseAdapter {
        private ArrayList<VideoObject> items;
        private int highlightPosition = -1;
        private Context context;
        private VideoRepository cacheStore;

        /**
         * Each adapter opens its own VideoRepository, used only for the "Cached" label.
         */
        public VideoListAdapter(Context context) {
            this.context = context;
            cacheStore = new VideoRepository(context);
        }

        public ArrayList<VideoObject> getItems() {
            return items;
        }

        public void setItems(ArrayList<VideoObject> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void setHighlight(int position) {
            highlightPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Linear search by id. It returns 0 when the id is missing or the list is empty.
         */
        public int indexOfId(String videoId) {
            if (getItems().size() > 0) {
                for (int i = 0; i < getItems().size(); i++) {
                    if (getItems().get(i).getId().equals(videoId)) return i;
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            // Reports zero rows before setItems has been called, so an empty adapter can be
            // attached safely.
            return getItems() == null ? 0 : getItems().size();
        }

        @Override
        public Object getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the holder. The "Cached" label appears only when HD and
         * download are both enabled and the repository has the video. The menu listener is set
         * again on every bind so it refers to this row's video.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater mLayoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            VideoViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_video_related, null);
                holder = new VideoViewHolder();
                holder.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.authorText = (TextView) convertView.findViewById(R.id.txt_author);
                holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.cacheText = (TextView) convertView.findViewById(R.id.txt_cache);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
                holder.viewsText = (TextView) convertView.findViewById(R.id.txt_view);
                holder.menuButton = convertView.findViewById(R.id.btn_option);
                holder.border = convertView.findViewById(R.id.layout_border);
                convertView.setTag(holder);
            } else {
                holder = (VideoViewHolder) convertView.getTag();
            }
            if (getItems() != null && getItems().size() > 0) {
                final VideoObject video = getItems().get(position);
                holder.nameText.setText(video.getTitle());
                holder.authorText.setText(video.getChannelName());
                holder.durationText.setText(NumberFormatter.formatDuration(video.getDuration()));
                holder.durationText.setBackgroundColor(AppUtils.getThemeColor(context));
                holder.dateText.setText(NumberFormatter.formatDate(video.getPublishedAt()));
                holder.viewsText.setText(NumberFormatter.format(video.getViewCount()) + " views");
                try {
                    if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                        ImageLoader.with(context).load(video.getThumbnailUrl()).
                                error(R.drawable.item_video_img_thumb).placeholder(R.drawable.item_video_img_thumb).into(holder.thumb);
                    } else {
                        holder.thumb.setImageResource(R.drawable.item_video_img_thumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (settings.getHdEnabled() > 0 && settings.getDownloadEnabled() > 0 && cacheStore.isCached(video.getId())) {
                    holder.cacheText.setText("Cached");
                } else {
                    holder.cacheText.setText("");
                }
                holder.menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showVideoMenu(v, video);
                    }
                });
                if (settings.getPlayingVideoId().equals(video.getId())) {
                    holder.border.setBackgroundColor(Color.WHITE);
                } else {
                    holder.border.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return convertView;
        }

        /**
         * Caches the row's child views so a reused row does not look them up again.
         */
        class VideoViewHolder {
            ImageView thumb;
            TextView nameText;
            TextView authorText;
            TextView durationText;
            TextView cacheText;
            TextView dateText;
            TextView viewsText;
            View menuButton;
            View border;

            private VideoViewHolder() {
            }
        }
    }
}
