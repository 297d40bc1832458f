/*
 * Runs a video player inside a WebView that sits in a system overlay window. The player shows
 * either as a small draggable box or as a full-screen panel with controls and up-next, related and
 * comment tabs, and playback carries on above other apps. Commands go into the page as javascript:
 * URLs (loadVideo, playVideo, pauseVideo, seekTo, setQuality). The page answers through the
 * PlayerJsBridge object, whose callbacks are posted to messageHandler and uiHandler so that views
 * change on the thread that owns them. Broadcasts from the rest of the app arrive at
 * actionReceiver: they choose the playlist and position, collapse or expand the window, and
 * refresh sign-in state, and the service reports its own changes back the same way. State is
 * shared through fields (playlist, currentIndex, currentVideo, isExpanded, isPlaying) and through
 * AppPreferences; a video reaches the page only after the page reports ready, and a choice made
 * earlier is replayed from currentVideo at that point.
 */
package com.music.foryt3.helper;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.music.foryt3.MainActivityFloatingWebview;
import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;
import com.music.foryt3.utils.HardwareReceiver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import unnamed.AppPreferences;
import unnamed.ApiKeyProvider;
import unnamed.AppUtils;
import unnamed.CallbackThread;
import unnamed.CommentAdapter;
import unnamed.ImageLoader;
import unnamed.NotificationHelper;
import unnamed.NumberFormatter;
import unnamed.PlaylistHelper;
import unnamed.VideoRepository;
import unnamed.WeakHandler;
import unnamed.YoutubeComment;
import unnamed.YouTubeHelper;
import unnamed.YouTubeService;

/**
 * Acts as its own click, touch, seek bar and hardware-key listener. Every view wired with
 * setOnClickListener(this) is routed through the single onClick switch by view id, so a new
 * clickable view needs a case there; otherwise it falls to the empty default branch and nothing
 * happens.
 */
@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
public class ServicePlayerFloatingWebView extends Service implements OnClickListener, OnTouchListener,
        OnSeekBarChangeListener, HardwareReceiver.HardwareEventListener {
    // A press on the floating box counts as a tap only if finger-up comes less than this many
    // milliseconds after finger-down. A 150 ms press expands the player, while a 350 ms press is
    // treated as the end of a drag and leaves the box collapsed where it was dropped.
    private static int clickThresholdMs = 200;
    // The comment fetch in progress, kept so that a new first-page or next-page request can stop
    // it through cancelWork before starting its own.
    CallbackThread commentLoadTask;
    // Application context captured in initialize; view binding, adapters, dialogs and helpers
    // receive it, so it must be set before any of them are created.
    private Context appContext;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    // Persistent settings shared with the rest of the app. Player mode, fullscreen flag, repeat,
    // shuffle, quality, size, login state and the id of the playing video all pass through it, so
    // other components see changes without a reference to this service.
    private AppPreferences prefs;
    // Local store of watched videos; addToHistory saves or updates the current video here each
    // time one starts.
    private VideoRepository cacheStore;
    private NotificationHelper notificationHelper;
    // Returned from onBind; it carries no methods, so binding only ties a client to the service's
    // lifetime.
    private LocalBinder binder = new LocalBinder();
    // Set at the end of initialize. onBind and onConfigurationChanged test it so setup runs once
    // and no layout work happens before the views exist.
    private boolean isServiceReady = false;
    // Mirrors the last play state the page reported, through updatePlayPauseIcon. togglePlayPause
    // and handleScreenOff decide from it, so it is only as current as the last state message.
    private boolean isPlaying = false;
    private boolean skipAutoNext = false;
    // True while the player fills the screen and false while it is the small box. updateLayout
    // reads it to choose sizes, and onTouch uses it to tell a drag-to-close gesture from a tap on
    // the controls.
    private boolean isExpanded = false;
    // Becomes true only when the page calls onPlayerReady. Until then reloadVideoIfReady skips
    // loading, and the ready message replays the current video instead.
    private boolean isPlayerReady = false;
    // Whether the description and extra details under the title are open; toggleInfoPanel flips it
    // together with the arrow's selected state.
    public boolean isInfoExpanded = false;
    // Values stored through prefs.setPlayerMode. The INTENT_FLOAT_SHOW handler treats anything
    // above PLAYER_MODE_COLLAPSED as expanded.
    private static final int PLAYER_MODE_COLLAPSED = 0;
    private static final int PLAYER_MODE_EXPANDED = 1;
    // Videos the up-next list shows and that next and previous step through by index. It is
    // replaced as a whole by ACTION_ITEM_CLICKED or by a tap on a related video.
    private ArrayList<VideoObject> playlist = new ArrayList<>();
    // The video being played. playVideoAt replaces it, and loadVideoDetails compares it by
    // identity to drop answers meant for a video that is no longer current.
    private VideoObject currentVideo = new VideoObject();
    public boolean isPaused = false;
    // Delivers home and recent-apps key events to onHomePressed and onRecentAppsPressed; it is
    // created once in createHelpers and released in onDestroy.
    HardwareReceiver hardwareReceiver;
    // Layout of the overlay window. Its x and y are the drag position, and resizeFloating rewrites
    // width and height whenever the mode changes.
    WindowManager.LayoutParams windowParams;
    // Window position and finger position captured on ACTION_DOWN; each move places the window at
    // the start position plus the finger's travel.
    int touchStartX;
    int touchStartY;
    float touchRawX;
    float touchRawY;
    // Screen metrics cached by updateLayout and a few other methods. onTouch reads heightPixels
    // from it during a drag, so updateLayout must have run before the first drag.
    DisplayMetrics displayMetrics;
    // Containers for the three tabs; selectTab shows exactly one of them.
    View relatedFrame;
    View upNextFrame;
    View commentFrame;
    TextView upNextTabText;
    TextView relatedTabText;
    TextView commentTabText;
    // Fetches related videos, comments and video details for every tab. nextVideoComments takes no
    // arguments, so it continues from state held by this same instance after getVideoComments.
    YouTubeService youTubeService;
    // The related-video fetch in progress, stopped when a newer fetch starts.
    CallbackThread relatedTask;
    ArrayList<YoutubeComment> comments;
    // Set while a collapsed box is held at the bottom limit; the next finger-up then closes the
    // player instead of leaving the box there.
    boolean isInDeleteZone = false;
    // Size of the collapsed box in pixels, taken from the size preset by updateFloatingSize.
    int playerWidth = 0;
    int playerHeight = 0;
    // Screen size from the last updateLayout, used to size the expanded window.
    int screenHeight = 0;
    int screenWidth = 0;
    private LinearLayout floatingRoot;
    private RelativeLayout playerContainer;
    private LinearLayout playerLayout;
    private View rootView;
    private View seekBarLayout;
    private ImageView playPauseButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    // Second set of controls, shown in landscape fullscreen; the handlers update both sets so they
    // show the same state.
    private ImageView playPauseButton2;
    private ImageView shuffleButton2;
    private ImageView repeatButton2;
    private SeekBar seekBar;
    private SeekBar seekBar2;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView timeText;
    private TextView titleTopText;
    private TextView titleBottomText;
    private TextView authorBottomText;
    private View fullscreenButton;
    // True when the expanded player is in landscape. showControls and hideControls then switch the
    // second bottom bar instead of the first.
    private boolean isLandscapeFull = false;
    private ImageView fullscreenImage;
    private ImageView qualityImage;
    private View topPlayerLayout;
    private View bottomPlayerLayout;
    private View bottomPlayerLayout2;
    private WebView webView;
    // View laid over the WebView that receives the taps and drags meant for the player window.
    private View touchView;
    // Spinner over the video: visible while unstarted, paused, buffering or right after a seek,
    // and hidden only by the playing state.
    private ProgressBar playerProgressBar;
    // Single receiver for every action that registerReceivers lists. Each branch compares the
    // action string, so a new action must be added both to the filter and to this chain.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A list item was picked elsewhere. The page is loaded once if the player has not yet
            // reported ready, the window is shown, and the intent's list and position become the
            // playlist and current index. If the page is not ready, playVideoAt only prepares the
            // UI, and the ready message loads the video later.
            if ("action.music.ytfor.ACTION_ITEM_CLICKED".equals(action)) {
                if (prefs.isMainActivityVisible()) {
                    prefs.setPlayerActive(true);
                }
                if (!isPlayerReady) {
                    loadPlayerPage();
                }
                if (getContext() != null) {
                    floatingRoot.setVisibility(View.VISIBLE);
                    // The list is read from the intent as parcelables; the adapter and index
                    // lookups that follow expect it to be non-null.
                    playlist = intent.getParcelableArrayListExtra("videoLists");
                    // A missing position defaults to the first video.
                    int currentIndex = intent.getIntExtra("videoPosition", 0);
                    updateUpNextList(playlist);
                    playVideoAt(currentIndex);
                    updateLayout();
                }
            } else if ("action.music.ytfor.update.seekbar".equals(action)) {
                int buffered = intent.getIntExtra("percen", 0);
                // Buffer updates apply only when the sender reports a positive percentage and the
                // download setting equals 1.
                if (buffered > 0 && prefs.getDownloadEnabled() == 1) {
                    updateBufferProgress(buffered);
                }
            } else if ("action.music.ytfor.INTENT_FLOAT_SHOW".equals(action)) {
                // Collapses an expanded player; a collapsed player ignores the request. In
                // landscape with auto-rotate on, it also asks the screen to rotate back. With
                // auto-rotate off, it only broadcasts the fullscreen change and leaves the mode as
                // it is.
                if (prefs.getPlayerMode() > PLAYER_MODE_COLLAPSED) {
                    if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        if (AppUtils.isAutoRotateEnabled(getApplicationContext())) {
                            prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                            isExpanded = false;
                            prefs.setFullscreen(false);
                            sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                            sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                            updateLayout();
                        } else {
                            sendFullScreenBroadcast(true);
                        }
                    } else {
                        prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        isExpanded = false;
                        prefs.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                    }
                    // Sent for every expanded player handled above, whichever branch ran.
                    sendBroadcast(new Intent("action.music.ytfor.INTENT_SHOW_ADS_BACK_PLAYER"));
                }
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                // When the main activity is visible the window is only hidden; otherwise the
                // service stops itself.
                closePlayer(prefs.isMainActivityVisible());
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // nothing to do when the screen turns on
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // Screen-off may pause playback; handleScreenOff decides.
                handleScreenOff();
            } else if ("action.music.ytfor.show.message".equals(action)) {
                String show = intent.getStringExtra("show");
                String name = intent.getStringExtra("name");
                showToast(show + " " + name);
            } else if ("action.music.ytfor.ACTION_PLAY_THIS_POSITION".equals(action)) {
                // Taps in this service's own up-next list arrive here as a broadcast, so the same
                // path serves them and any other sender.
                currentIndex = intent.getIntExtra("videoPosition", 0);
                playVideoAt(currentIndex);
            } else if ("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE".equals(action)) {
                applyColorStyle();
            } else if ("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED".equals(action)) {
                // Settings has stored the choice already: apply it
                updateQualityIcon();
                // The icon is redrawn from the stored flag first, then the page receives the same
                // choice.
                setVideoQuality(prefs.isHdQuality());
            } else if ("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED".equals(action)) {
                updateLayout();
            } else if ("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING".equals(action)) {
                // Repaints the rows so the white border follows the playing id stored in prefs;
                // this service also sends this action itself from playVideoAt and closePlayer.
                if (upNextAdapter != null) {
                    upNextAdapter.notifyDataSetChanged();
                }
            } else if (action.equals("action.music.ytfor.add.comment.success")) {
                // A successful post reloads the first page of comments from scratch.
                loadComments();
            } else if (action.equals("action.music.ytfor.reload.subscription.account")) {
                // subscribe and unsubscribe also broadcast this action, so the pending flag and
                // the button are reset however the change came about.
                isSubscribed = intent.getBooleanExtra("isSubscribeKey", false);
                isSubscribePending = false;
                updateSubscribeButton(isSubscribed);
            } else if (action.equals("action.music.ytfor.logout.account.success")) {
                // After logout the subscription id and rating are cleared locally, and the details
                // are fetched again; that fetch now skips the signed-in lookups.
                currentVideo.setSubscriptionId("");
                isSubscribed = false;
                currentVideo.setStatus("none");
                loadVideoDetails();

            } else if (action.equals("action.music.ytfor.cancel.signin.account")) {
                // Clearing all pending flags means a later login does not replay a like, dislike
                // or subscribe tap made before sign-in was cancelled.
                isSubscribePending = false;
                isLikePending = false;
                isDislikePending = false;
            } else if (action.equals("action.music.ytfor.signin.account")) {
                // Sign-in runs in another screen, so the full player is collapsed before it shows.
                prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                isExpanded = false;
                prefs.setFullscreen(false);
                sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                updateLayout();
            } else if (action.equals("action.music.ytfor.login.success")) {
                // Details are fetched again after login only when the comment tab is open, since
                // that tab's header holds the like and subscribe buttons; loadVideoDetails then
                // replays any pending action.
                if (currentTab == tabComment) {
                    if (prefs.isLoggedIn()) {
                        loadVideoDetails();
                    }
                }
            }
        }
    };

    // Returns the empty binder, so a bound client gets no calls into the service, only its
    // lifetime.
    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has set up the window already
        if (!isServiceReady) initialize();
        return binder;
    }

    // Returns the application context; the orientation checks throughout read the configuration
    // through it.
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Initialize
     */
    private void initialize() {
        // Order matters here. appContext and the helpers come first because view binding and the
        // adapters use them. The views must exist before the receiver can deliver actions that
        // touch them, and applyColorStyle needs rootView. isServiceReady is set last, so the
        // guards in onBind and onConfigurationChanged see setup as complete.
        appContext = getApplicationContext();
        createHelpers();
        setupFloatingWindow();
        registerReceivers();
        applyColorStyle();
        isServiceReady = true;
    }

    /**
     * createHelpers
     */
    private void createHelpers() {
        notificationHelper = new NotificationHelper(this);
        prefs = new AppPreferences(this);
        cacheStore = new VideoRepository(this);
        initHardwareReceiver();
    }

    // Creates and registers the key receiver only if there is none yet; onDestroy unregisters it
    // and sets the field back to null.
    private void initHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    // Applies a new window size at once; floatingRoot must still be attached to the window manager
    // for updateViewLayout to accept it.
    private void resizeFloating(int w, int h) {
        windowParams.width = w;
        windowParams.height = h;
        windowManager.updateViewLayout(floatingRoot, windowParams);
    }

    /**
     * setupFloatingWindow
     */
    private void setupFloatingWindow() {
        // Creates the overlay window. It is not focusable, so keys and the keyboard stay with the
        // app underneath, and it is not touch-modal, so touches outside the box reach other
        // windows. It also shows over the lock screen and is translucent. The root starts GONE and
        // is shown when the first video is chosen.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The window type comes from AppUtils.overlayType, given TYPE_PHONE.
        windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, AppUtils.overlayType(WindowManager.LayoutParams.TYPE_PHONE),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        floatingRoot = (LinearLayout) layoutInflater.inflate(R.layout.view_floating_webview, null);
        playerLayout = (LinearLayout) floatingRoot.findViewById(R.id.layout_root_player);
        playerLayout.setOnClickListener(this);
        floatingRoot.setVisibility(View.GONE);
        // Added while hidden. Later updateViewLayout calls require the view to stay attached until
        // onDestroy removes it.
        windowManager.addView(floatingRoot, windowParams);
        // Player views first, then tabs; bindTabs builds the comment header, whose views other
        // handlers reach through fields.
        bindPlayerViews(floatingRoot);
        bindTabs(floatingRoot);
    }

    /**
     * bindPlayerViews
     *
     * @param view
     */
    private void bindPlayerViews(View view) {
        // Root layout
        rootView = view.findViewById(R.id.view_root);
        // Looks up and wires every player control in the inflated layout. The top and bottom
        // control bars start hidden, and the spinner starts visible until the page reports
        // playback.
        seekBarLayout = view.findViewById(R.id.layout_seekBar);
        blackView = view.findViewById(R.id.view_black);
        playerContainer = (RelativeLayout) view.findViewById(R.id.containerPlayer);
        playerProgressBar = (ProgressBar) view.findViewById(R.id.progressBarPlayer);
        AppUtils.styleProgressBar(appContext, playerProgressBar);
        playerProgressBar.setVisibility(View.VISIBLE);
        // Player buttons
        playPauseButton = (ImageView) view.findViewById(R.id.img_play_pause);
        repeatButton = (ImageView) view.findViewById(R.id.img_repeat);
        shuffleButton = (ImageView) view.findViewById(R.id.img_shuffle);

        repeatButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // The second set mirrors the first and is shown in landscape fullscreen; both sets share
        // onClick cases.
        playPauseButton2 = (ImageView) view.findViewById(R.id.img_play_pause2);
        repeatButton2 = (ImageView) view.findViewById(R.id.img_repeat2);
        shuffleButton2 = (ImageView) view.findViewById(R.id.img_shuffle2);

        repeatButton2.setOnClickListener(this);
        shuffleButton2.setOnClickListener(this);
        playPauseButton2.setOnClickListener(this);

        view.findViewById(R.id.img_next).setOnClickListener(this);
        view.findViewById(R.id.img_back).setOnClickListener(this);
        view.findViewById(R.id.img_next2).setOnClickListener(this);
        view.findViewById(R.id.img_back2).setOnClickListener(this);
        view.findViewById(R.id.btn_back_player).setOnClickListener(this);
        view.findViewById(R.id.img_option).setOnClickListener(this);
        view.findViewById(R.id.img_youtube_logo).setOnClickListener(this);
        // SeekBar
        seekBar = (SeekBar) view.findViewById(R.id.seekbar_player);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setPadding(0, 0, 0, 0);
        seekBar2 = (SeekBar) view.findViewById(R.id.seekbar_player2);
        seekBar2.setOnSeekBarChangeListener(this);
        seekBar2.setPadding(0, 0, 0, 0);

        // Texts
        titleTopText = (TextView) view.findViewById(R.id.txt_title_top);
        titleBottomText = (TextView) view.findViewById(R.id.txt_title_bottom_portrait);
        authorBottomText = (TextView) view.findViewById(R.id.txt_author_bottom_portrait);

        currentTimeText = (TextView) view.findViewById(R.id.tv_current_time_play);
        timeText = (TextView) view.findViewById(R.id.txt_time_player);
        totalTimeText = (TextView) view.findViewById(R.id.tv_total_time_play);

        // Player control layouts
        topPlayerLayout = view.findViewById(R.id.layout_top_player);
        bottomPlayerLayout = view.findViewById(R.id.layout_bottom_player);
        bottomPlayerLayout2 = view.findViewById(R.id.layout_bottom_player2);
        topPlayerLayout.setVisibility(View.GONE);
        bottomPlayerLayout.setVisibility(View.GONE);
        bottomPlayerLayout2.setVisibility(View.GONE);

        // Quality HD/SD
        qualityImage = (ImageView) view.findViewById(R.id.img_quality);
        qualityImage.setOnClickListener(this);

        fullscreenButton = view.findViewById(R.id.btn_fullscreen);
        fullscreenButton.setOnClickListener(this);
        fullscreenImage = (ImageView) view.findViewById(R.id.img_fullscreen);

        bindWebView(view);
    }

    // Sets up the WebView for a script-driven player. JavaScript and DOM storage are on and the
    // cache is off. On API 17 and later, media may start without a user gesture, which loadVideo
    // and playVideo need because code calls them, not a tap. The bridge is registered as
    // PlayerJavaInterface, the name the page's script must use.
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void bindWebView(View view) {
        touchView = view.findViewById(R.id.viewTouch);
        webView = (WebView) view.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        settings.setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new PlayerWebViewClient());
        webView.addJavascriptInterface(new PlayerJsBridge(this), "PlayerJavaInterface");
        webView.setWebChromeClient(new FloatingChromeClient());

        // The touch view gets both listeners. onTouch returns false, so the click listener still
        // sees the gesture, and onClick has no case for this view's id.
        touchView.setOnClickListener(this);
        touchView.setOnTouchListener(this);
    }

    // Loads the bundled player page with the site as its base URL, so the page's relative links
    // and its origin resolve against that site instead of a blank data origin.
    private void loadPlayerPage() {
        webView.loadDataWithBaseURL("https://www.youtube.com", readPlayerHtml(), "text/html", "utf-8", null);
    }

    // Reads the raw player resource as UTF-8, line by line, adding a newline after each line.
    // content is assigned only after the whole file has been read, so any read failure returns an
    // empty string, never part of the file.
    private String readPlayerHtml() {
        String content = "";
        try {
            InputStream in = getResources().openRawResource(R.raw.player);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            in.close();
            content = stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return content;
    }

    // Keeps both play/pause buttons and the isPlaying field in step; togglePlayPause decides from
    // the field, so the icon and the field change together.
    private void updatePlayPauseIcon(boolean isPlaying) {
        if (!isPlaying) {
            playPauseButton.setBackgroundResource(R.drawable.icon_play);
            playPauseButton2.setBackgroundResource(R.drawable.icon_play);
            this.isPlaying = false;
        } else {
            playPauseButton.setBackgroundResource(R.drawable.icon_pause);
            playPauseButton2.setBackgroundResource(R.drawable.icon_pause);
            this.isPlaying = true;
        }
    }

    // Builds the window and the receivers at creation, before any bind request or broadcast can
    // arrive.
    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * openMainActivity
     */
    private void openMainActivity() {
        // Starts the main activity only if prefs say it is not visible. NEW_TASK is needed to
        // start an activity from a service context, and SINGLE_TOP avoids a second copy when it is
        // already on top.
        if (!prefs.isMainActivityVisible()) {
            Intent i = new Intent(this, MainActivityFloatingWebview.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(i);
        }
    }

    @Override
    public void onClick(View v) {
        // Each click first drops the pending like, dislike and subscribe flags while signed out,
        // so only the action tapped now is remembered for replay after login.
        if (!prefs.isLoggedIn()) {
            isSubscribePending = false;
            isLikePending = false;
            isDislikePending = false;
        }
        switch (v.getId()) {
            case R.id.img_next:
            case R.id.img_next2:
                playNextVideo();
                break;

            case R.id.img_back:
            case R.id.img_back2:
                playPreviousVideo();
                break;

            case R.id.img_play_pause:
            case R.id.img_play_pause2:
                togglePlayPause();
                break;

            case R.id.img_shuffle:
            case R.id.img_shuffle2:
                // Restarts the auto-hide timer, so the controls stay up for three seconds after a
                // shuffle or repeat tap.
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000L);
                toggleShuffle();
                break;

            case R.id.img_repeat:
            case R.id.img_repeat2:
                uiHandler.removeMessages(1);
                uiHandler.sendEmptyMessageDelayed(1, 3000L);
                cycleRepeatMode();
                break;

            // Collapses the player before handing the video id to the external app.
            case R.id.img_youtube_logo:
                prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                isExpanded = false;
                prefs.setFullscreen(false);
                sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                updateLayout();
                openInYoutube();
                break;

            // The pending flag blocks repeated taps until the request finishes. When signed out it
            // stays set, and loadVideoDetails repeats the like after login unless the video is
            // already liked.
            case R.id.layoutLike:
                if (!isLikePending) {
                    isLikePending = true;
                    if (prefs.isLoggedIn()) {
                        likeVideo(currentVideo);
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            case R.id.layoutDislike:
                if (!isDislikePending) {
                    isDislikePending = true;
                    if (prefs.isLoggedIn()) {
                        dislikeVideo(currentVideo);
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            // Commenting needs a signed-in account; otherwise the sign-in screen is shown and
            // nothing is remembered for later.
            case R.id.btAddComment:
                if (prefs.isLoggedIn()) {
                    showCommentDialog();
                } else {
                    AppUtils.showSignIn(appContext);
                }
                break;
            case R.id.imgArrow:
                toggleInfoPanel();
                break;
            case R.id.btSubscribe:
                if (!isSubscribePending) {
                    isSubscribePending = true;
                    if (prefs.isLoggedIn()) {
                        Log.e("ServicePlayerFloatingWebView", "onClick----> : 1111");
                        toggleSubscribe();
                    } else {
                        AppUtils.showSignIn(appContext);
                    }
                }
                break;
            case R.id.img_option:
                showOptionsPopup(v, getCurrentVideo());
                break;
            // Flips the stored quality, redraws the icon, then sends the new choice to the page.
            case R.id.img_quality:
                if (prefs.isHdQuality()) {
                    qualityImage.setBackgroundResource(R.drawable.icon_sd);
                    prefs.setHdQuality(false);
                } else {
                    qualityImage.setBackgroundResource(R.drawable.icon_hd);
                    prefs.setHdQuality(true);
                }
                setVideoQuality(prefs.isHdQuality());
                break;

            // Back collapses the player. In landscape with auto-rotate on, it also asks for
            // rotation back. With auto-rotate off, it only broadcasts the fullscreen change. The
            // back-player broadcast follows in every case.
            case R.id.btn_back_player:
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateEnabled(this)) {
                        prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        isExpanded = false;
                        prefs.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreenBroadcast(true);
                    }
                } else {
                    prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                    isExpanded = false;
                    prefs.setFullscreen(false);
                    sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                    updateLayout();
                }
                sendBroadcast(new Intent("action.music.ytfor.INTENT_SHOW_ADS_BACK_PLAYER"));
                break;
            // In portrait this broadcasts the change with full=false. In landscape with
            // auto-rotate on, it collapses and asks for rotation back, leaving prefs' fullscreen
            // flag and the status bar untouched, unlike the back button. With auto-rotate off it
            // broadcasts full=true.
            case R.id.btn_fullscreen:
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (AppUtils.isAutoRotateEnabled(this)) {
                        prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        isExpanded = false;
                        sendBroadcast(new Intent("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN"));
                        updateLayout();
                    } else {
                        sendFullScreenBroadcast(true);
                    }
                } else {
                    sendFullScreenBroadcast(false);
                }
                break;
            default:
                break;
        }
    }

    // Shows or hides the description and the extra details together, and the arrow's selected
    // state follows isInfoExpanded.
    private void toggleInfoPanel() {
        if (!isInfoExpanded) {
            infoText.setVisibility(View.VISIBLE);
            moreLayout.setVisibility(View.VISIBLE);
            isInfoExpanded = true;
            arrowImage.setSelected(true);
        } else {
            infoText.setVisibility(View.GONE);
            moreLayout.setVisibility(View.GONE);
            isInfoExpanded = false;
            arrowImage.setSelected(false);
        }
    }

    // Redraws the HD/SD icon from the stored flag without telling the page.
    private void updateQualityIcon() {
        if (prefs.isHdQuality()) {
            qualityImage.setBackgroundResource(R.drawable.icon_hd);
        } else {
            qualityImage.setBackgroundResource(R.drawable.icon_sd);
        }
    }

    // Broadcasts a fullscreen change with the boolean under the extra key full; the receiving side
    // decides what each value means.
    private void sendFullScreenBroadcast(boolean isScreenOrit) {
        Intent brFullScreen = new Intent("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN");
        brFullScreen.putExtra("full", isScreenOrit);
        sendBroadcast(brFullScreen);
    }

    // Does nothing with an empty playlist. Otherwise it opens the current id through the
    // vnd.youtube: scheme and also passes it as VIDEO_ID; NEW_TASK is needed because a service
    // starts the activity.
    private void openInYoutube() {
        if (playlist.size() > 0) {
            String id = getCurrentVideo().getId();
            Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
            in.putExtra("VIDEO_ID", id);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(in);
        }
    }

    // Progress is applied only when the drag ends, so the positions in between are ignored.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    // On release, both seek bars and the time labels move to the dropped position and the page
    // seeks there. The spinner shows until the page reports playing again. The values are
    // milliseconds, because messageHandler sets the maximum to the duration in ms.
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.seekbar_player:
            case R.id.seekbar_player2:
                currentTimeText.setText(NumberFormatter.formatTime(seekBar.getProgress()));
                updateTimeText(seekBar.getProgress(), seekBar.getMax());
                seekToMillis(seekBar.getProgress());
                this.seekBar.setProgress(seekBar.getProgress());
                seekBar2.setProgress(seekBar.getProgress());
                playerProgressBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // Builds the combined label from two millisecond values; 65000 and 180000 become
    // formatTime(65000) + "/" + formatTime(180000).
    private void updateTimeText(int current, int total) {
        String text = NumberFormatter.formatTime(current) + "/" + NumberFormatter.formatTime(total);
        timeText.setText(text);
    }

    // Drives the floating box. Down records the start positions and shows the delete target, and
    // move drags the window. Up either closes the player when dropped in the delete zone or
    // expands it after a press shorter than clickThresholdMs; when the player is already expanded,
    // up shows or hides the controls instead. Returning false lets the click listener run too.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Start time for the tap test on ACTION_UP.
                touchDownTime = System.currentTimeMillis();
                if (!isExpanded) {
                    sendBroadcast(new Intent("action.music.ytfor.show.delete.fl"));
                }
                touchStartX = windowParams.x;
                touchStartY = windowParams.y;
                touchRawX = event.getRawX();
                touchRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                if (!isExpanded) {
                    sendBroadcast(new Intent("action.music.ytfor.hidden.delete.fl"));
                    // A drop in the delete zone closes the player; the tap test below still runs
                    // afterwards on the same release.
                    if (isInDeleteZone) {
                        closePlayer(prefs.isMainActivityVisible());
                        isInDeleteZone = false;
                    }
                }
                // A short press on the collapsed box expands it, marks the current row in up-next
                // and brings the main activity forward.
                if (!isExpanded) {
                    long timeDiff = System.currentTimeMillis() - touchDownTime;
                    if (timeDiff < clickThresholdMs) {
                        isExpanded = true;
                        prefs.setFullscreen(true);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                        highlightVideo(currentVideo);
                        openMainActivity();
                    }
                } else {
                    // Taps on the expanded player only show or hide the controls.
                    if (!isControlsShown) {
                        showControls();
                    } else {
                        hideControls();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // New position is the start position plus the finger's travel, so the box follows
                // the finger without jumping under it.
                windowParams.x = touchStartX + (int) (event.getRawX() - touchRawX);
                windowParams.y = touchStartY + (int) (event.getRawY() - touchRawY);
                windowManager.updateViewLayout(floatingRoot, windowParams);

                // bottomLimit is half the screen height minus half the view height: with 1920 px
                // and a 200 px view it is 860, and bottomRemove is 810. The 50 px gap stops the
                // delete state from flickering at the edge: reaching 860 sets it, going below 810
                // clears it, and between the two it stays as it was.
                int bottomLimit = (displayMetrics.heightPixels / 2) - (v.getHeight() / 2);
                int bottomRemove = bottomLimit - 50;

                if (windowParams.y >= bottomLimit) {
                    // Then the bottom of the chathead is past the bottom of the
                    // screen.
                    windowParams.y = bottomLimit;

                    // Only a collapsed box can be thrown away; the broadcast tells the host to
                    // highlight its delete target.
                    if (!isExpanded) {
                        sendBroadcast(new Intent("action.music.ytfor.move.to.fl"));
                        isInDeleteZone = true;
                    }
                } else if (windowParams.y < bottomRemove) {
                    if (!isExpanded) {
                        sendBroadcast(new Intent("action.music.ytfor.remove.to.fl"));
                        isInDeleteZone = false;
                    }
                }
                break;
        }
        return false;
    }

    // Time of the last ACTION_DOWN in milliseconds since the epoch.
    private long touchDownTime;

    // Stops the page's video, recentres the window at 0,0 for the next time it shows, and clears
    // the playing id so the list borders disappear. With hideOnly true, the window just goes GONE
    // and the service keeps running; with false, the service stops itself.
    private void closePlayer(boolean hideOnly) {
        isPlaying = false;
        isPlaybackRequested = false;
        releasePlayer();
        windowParams.gravity = Gravity.CENTER;
        windowParams.x = 0;
        windowParams.y = 0;
        windowManager.updateViewLayout(floatingRoot, windowParams);
        prefs.setFullscreen(false);
        if (hideOnly) {
            floatingRoot.setVisibility(View.GONE);
        } else {
            stopPlayerService();
        }
        prefs.setPlayerActive(false);
        prefs.setPlayingVideoId("");
        sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
        cancelNotification();
    }

    // Rotation changes the screen size and orientation, so the layout is rebuilt once setup has
    // finished.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isServiceReady) {
            updateLayout();
        }
    }

    // Tells other components whether the player is expanded, under the extra isScreen.
    private void sendIsScreenBroadcast(boolean isShow) {
        Intent intent = new Intent("action.music.ytfor.is.screen");
        intent.putExtra("isScreen", isShow);
        sendBroadcast(intent);
    }

    // Rebuilds sizes for the current mode and orientation. Expanded landscape fills the screen.
    // Expanded portrait takes the full width and the height minus the status bar, with the video
    // area sized from the width. Collapsed wraps a player box sized by the preset. The mode is
    // stored in prefs and broadcast here, so callers only set isExpanded first.
    private void updateLayout() {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        LinearLayout.LayoutParams plParams = (LinearLayout.LayoutParams) playerLayout.getLayoutParams();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        sendIsScreenBroadcast(isExpanded);
        if (isExpanded) {
            try {
                // showControls runs first and starts the auto-hide timer.
                showControls();
                plParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                plParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                plParams.setMargins(0, 0, 0, 0);
                prefs.setPlayerMode(PLAYER_MODE_EXPANDED);
                // landscape or portrait
                if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // landscape full screen
                    isLandscapeFull = true;
                    seekBarLayout.setVisibility(View.GONE);
                    bottomPlayerLayout.setVisibility(View.GONE);
                    bottomPlayerLayout2.setVisibility(View.VISIBLE);
                    titleTopText.setVisibility(View.VISIBLE);
                    fullscreenImage.setBackgroundResource(R.drawable.ic_full_back);
                    // resize floating
                    resizeFloating(screenWidth, screenHeight);
                    // reset update controls ui
                    uiHandler.removeMessages(1);
                    uiHandler.sendEmptyMessageDelayed(1, 5000L);
                    // update player container
                    ViewGroup.LayoutParams layParams = playerContainer.getLayoutParams();
                    layParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(layParams);
                } else {
                    // portrait full screen (show player control)
                    isLandscapeFull = false;
                    seekBarLayout.setVisibility(View.VISIBLE);
                    bottomPlayerLayout.setVisibility(View.VISIBLE);
                    bottomPlayerLayout2.setVisibility(View.GONE);
                    titleTopText.setVisibility(View.GONE);
                    fullscreenImage.setBackgroundResource(R.drawable.ic_full_normal);
                    // resize floating
                    int statusBar = AppUtils.getStatusBarHeight(getContext());
                    resizeFloating(screenWidth, screenHeight - statusBar);
                    // update player container size
                    ViewGroup.LayoutParams laytParams = playerContainer.getLayoutParams();
                    // Video height is derived from the screen width by AppUtils.getPlayerHeight.
                    laytParams.height = AppUtils.getPlayerHeight(screenWidth);
                    laytParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    playerContainer.setLayoutParams(laytParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {// child layout
            prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
            resizeFloating(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The collapsed box has no controls, so the flag is cleared along with the bars below.
            isControlsShown = false;
            // hidden
            seekBarLayout.setVisibility(View.GONE);
            bottomPlayerLayout.setVisibility(View.GONE);
            bottomPlayerLayout2.setVisibility(View.GONE);
            titleTopText.setVisibility(View.GONE);
            topPlayerLayout.setVisibility(View.GONE);
            // stop controls
            uiHandler.removeMessages(1);

            ViewGroup.LayoutParams layParams = playerContainer.getLayoutParams();
            layParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(layParams);
            // call update view size
            updateFloatingSize();
            plParams = new LinearLayout.LayoutParams(playerWidth, playerHeight);
            playerLayout.setLayoutParams(plParams);
        }
    }

    // floating size: 0 small, 1 standard, 2 medium, 3 large
    private void updateFloatingSize() {
        // Any stored value other than 0 to 3 keeps the previous size, which is 0x0 before the
        // first valid preset.
        if (prefs.getPlayerSize() == 0) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_small);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_small);
        } else if (prefs.getPlayerSize() == 1) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height);
        } else if (prefs.getPlayerSize() == 2) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_medium);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_medium);
        } else if (prefs.getPlayerSize() == 3) {
            playerWidth = getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large);
            playerHeight = getResources().getDimensionPixelSize(R.dimen.floating_drag_height_large);
        }
    }

    /**
     * Shows a short toast when messages are enabled
     *
     * @param mess
     */
    public void showToast(String mess) {
        // Toasts appear only when getHdEnabled is above zero; otherwise the message is dropped
        // without notice.
        if (prefs.getHdEnabled() > 0) {
            Toast.makeText(appContext, mess, Toast.LENGTH_SHORT).show();
        }
    }

    // Chrome client that supplies a poster bitmap for the video element when the platform has
    // none.
    class FloatingChromeClient extends WebChromeClient {
        /**
         * If the platform returns no default poster, or throws, a 2x1 RGB_565 bitmap is returned
         * so the page receives an image instead of null.
         */
        @Override
        public Bitmap getDefaultVideoPoster() {
            Bitmap result = null;
            try {
                result = super.getDefaultVideoPoster();
            } catch (Exception e) {
                // fall back to a blank poster below
            }
            if (result == null) {
                result = Bitmap.createBitmap(2, 1, Bitmap.Config.RGB_565);
            }
            return result;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    // Keeps the screen-off dialog from stacking; each button clears it again.
    private boolean isOopsDialogShown = false;

    /**
     * showOopsDialog
     */
    private void showOopsDialog() {
        // Shows the dialog only when the user has not turned it off in prefs and none is open.
        // Both buttons clear the guard, and "Don't show again" also stores the opt-out. The window
        // type is raised to an overlay type because a service has no activity window for a dialog
        // to attach to.
        if (!prefs.isOopsDialogDisabled() && !isOopsDialogShown) {
            isOopsDialogShown = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext,
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle("Oops");
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.oops_message));
            builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    prefs.setOopsDialogDisabled(true);
                    isOopsDialogShown = false;
                }
            });
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    isOopsDialogShown = false;
                }
            });
            AlertDialog alert = builder.create();
            alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR));
            alert.show();
        }
    }

    // Pauses only when something is playing and background playback is off (mode 0 or less).
    // isScreenOff then makes updateNotification show the oops variant.
    private void handleScreenOff() {
        if (isPlaying && prefs.getBackgroundPlayMode() <= 0) {
            isScreenOff = true;
            showOopsDialog();
            pauseVideo();
            updateNotification();
        }
    }

    // Registers the one receiver for all app actions plus the screen on and off system broadcasts
    // through AppUtils.registerAppReceiver; onDestroy unregisters it.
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
        filter.addAction("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED");
        filter.addAction("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED");
        filter.addAction("action.music.ytfor.add.comment.success");
        filter.addAction("action.music.ytfor.reload.subscription.account");
        filter.addAction("action.music.ytfor.logout.account.success");
        filter.addAction("action.music.ytfor.login.success");
        filter.addAction("action.music.ytfor.signin.account");

        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        AppUtils.registerAppReceiver(this, actionReceiver, filter);
    }

    // Tears down in order: stops playback and the notification through closePlayer, unregisters
    // the receiver (errors are printed), removes the overlay view, stops ServiceFloating, marks
    // the player inactive and releases the key receiver.
    @Override
    public void onDestroy() {
        super.onDestroy();
        closePlayer(false);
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
        stopService(new Intent(this, ServiceFloating.class));
        prefs.setPlayerActive(false);
        cancelNotification();
        hardwareReceiver.unregister();
        hardwareReceiver = null;
    }

    // Stops the page's video, then asks the system to stop this service.
    public void stopPlayerService() {
        stopWebPlayback();
        stopSelf();
    }

    // Only stops the video; the page and the window stay for reuse.
    public void releasePlayer() {
        stopWebPlayback();
    }

    // Stops and reloads the current video only once the page is ready; before that, ready message
    // 9 loads it instead.
    private void reloadVideoIfReady() {
        if (isPlayerReady) {
            stopWebPlayback();
            if (currentVideo != null) {
                loadVideo(currentVideo.getId());
            }
        }
    }

    // Id last sent to the page; onCurrentTimeChanged drops time updates for any other video.
    private String loadedVideoId;

    // Calls loadVideo in the page with the id placed between double quotes, so the script receives
    // it as a string literal, and records the id for the time filter.
    public void loadVideo(String videoId) {
        loadedVideoId = videoId;
        webView.loadUrl(String.format(Locale.US, "javascript:loadVideo(\"%s\");", videoId));
    }

    public void playVideo() {
        webView.loadUrl("javascript:playVideo();");
    }

    public void pauseVideo() {
        webView.loadUrl("javascript:pauseVideo();");
    }

    public void stopVideo() {
        webView.loadUrl("javascript:stopVideo();");
    }

    // Seeks the page in whole seconds.
    public void seekToSeconds(int seconds) {
        webView.loadUrl(String.format(Locale.US, "javascript:seekTo(%d)", seconds));
    }

    // Passes the current screen width and the HD flag to setQuality. %s formats the int width as
    // text, so a 1080 px screen yields setQuality("1080", true).
    public void setVideoQuality(boolean isHD) {
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        webView.loadUrl(String.format(Locale.US, "javascript:setQuality(\"%s\", %b);", screenWidth, isHD));
    }

    // Decides from isPlaying, which reflects the last state the page reported; the icon catches up
    // when the page sends the new state.
    public void togglePlayPause() {
        if (isPlaying) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    /**
     * Stops playback in the web player
     */
    public void stopWebPlayback() {
        stopVideo();
    }

    // Integer division truncates, so 65432 ms seeks to 65 s.
    public void seekToMillis(int millis) {
        seekToSeconds(millis / 1000);
    }

    // repeat mode: 0 none, 1 one, 2 all
    public void playVideoAt(int index) {
        // Index -1 or playlist.size() wraps to the other end only in repeat mode 2; otherwise it
        // does nothing and playback stops at the edge. With five videos, -1 becomes 4 and 5
        // becomes 0. The playlist must not be empty, and any other index must lie inside it.
        skipAutoNext = false;
        if (index < 0) {
            if (prefs.getRepeatMode() == 2) {
                currentIndex = playlist.size() - 1;
                // The wrapped index runs through this method again, so the normal path below
                // handles it.
                playVideoAt(currentIndex);
            }
        } else if (index == playlist.size()) {
            if (prefs.getRepeatMode() == 2) {
                currentIndex = 0;
                playVideoAt(currentIndex);
            }
        } else {
            currentVideo = playlist.get(index);
            prefs.setPlayingVideoId(currentVideo.getId());
            // Lets the list adapters repaint the playing-row border right away.
            sendBroadcast(new Intent("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING"));
            currentIndex = index;
            // Reloads in the page only if it is ready; otherwise message 9 picks up currentVideo
            // later.
            reloadVideoIfReady();
            prepareVideo();
            // Marks that playback was asked for, which updateNotification requires before it shows
            // anything.
            isPlaybackRequested = true;
            updateNotification();
        }
    }

    // Resets everything tied to the previous video: history entry, time labels, highlighted row,
    // comments and details. Related videos reload only if that list already has rows, that is,
    // once the related tab has been opened; otherwise selectTab loads them on first open.
    private void prepareVideo() {
        addToHistory();
        resetProgressUi();
        scheduleControlsHide();
        updateQualityIcon();
        if (relatedAdapter != null) {
            if (relatedAdapter.getCount() > 0) {
                loadRelatedVideos(getCurrentVideo().getId());
            }
        }
        updateRepeatShuffleIcons();
        highlightVideo(currentVideo);
        loadComments();
        loadVideoDetails();

        // In landscape the controls hide after controlsHideDelayMs; in portrait any pending hide
        // is cancelled.
        if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, controlsHideDelayMs);
        } else {
            uiHandler.removeMessages(1);
        }

    }

    // Zeros both seek bars and all labels and shows the play icon until the page reports playing.
    // Appending "" turns the values into strings, so a null title shows as the word null.
    private void resetProgressUi() {
        currentTimeText.setText("00:00");
        timeText.setText("00:00/00:00");
        totalTimeText.setText("00:00");
        seekBar.setProgress(0);
        seekBar2.setProgress(0);

        playPauseButton.setBackgroundResource(R.drawable.icon_play);
        playPauseButton2.setBackgroundResource(R.drawable.icon_play);

        titleTopText.setText(currentVideo.getTitle() + "");
        titleBottomText.setText(currentVideo.getTitle() + "");
        authorBottomText.setText(currentVideo.getChannelName() + "");
    }

    // Stamps the current video with the history counter, then increments the counter, so later
    // plays sort after earlier ones: with the counter at 41, the video gets 41 and the counter
    // becomes 42. Known ids are updated and new ones saved, and then the history screen is told to
    // refresh.
    public void addToHistory() {
        getCurrentVideo().setHistoryOrder(prefs.getHistoryCounter());
        if (cacheStore.containsVideo(getCurrentVideo().getId())) {
            cacheStore.updateHistory(getCurrentVideo());
        } else {
            cacheStore.saveVideo(getCurrentVideo());
        }
        prefs.setHistoryCounter(prefs.getHistoryCounter() + 1);
        sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
    }

    // Repeat mode 1 replays the same index. Otherwise shuffle picks any index, which may be the
    // current one, and plain order moves forward by one, leaving the end of the list to
    // playVideoAt. An empty or null playlist does nothing.
    public void playNextVideo() {
        if (playlist != null) {
            if (playlist.size() > 0) {
                if (prefs.getRepeatMode() == 1) {
                    playVideoAt(currentIndex);
                } else {
                    if (prefs.isShuffle()) {
                        // nextInt(size) gives a value from 0 to size-1, so no wrapping is needed.
                        currentIndex = random.nextInt(playlist.size());
                        playVideoAt(currentIndex);
                    } else {
                        playVideoAt(currentIndex + 1);
                    }
                }
            }
        }
    }

    // Repeat-one does not apply going back. Shuffle picks a random index; otherwise the previous
    // index is played, and playVideoAt handles -1.
    public void playPreviousVideo() {
        if (playlist != null) {
            if (playlist.size() > 0) {
                if (prefs.isShuffle()) {
                    currentIndex = random.nextInt(playlist.size());
                    playVideoAt(currentIndex);
                } else {
                    playVideoAt(currentIndex - 1);
                }
            }
        }
    }

    // Replaces the playlist and the up-next rows together, so index lookups and the list agree.
    public void setPlaylist(ArrayList<VideoObject> list) {
        this.playlist = list;
        updateUpNextList(list);
    }

    // ///////////////////////////UI/////////////////////////

    public VideoObject getCurrentVideo() {
        // Returns currentVideo only while currentIndex is inside a non-empty playlist; otherwise
        // returns a new empty VideoObject instead of null.
        if (playlist != null) {
            if (playlist.size() > 0 && currentIndex < playlist.size()) {
                return currentVideo;
            } else {
                return new VideoObject();
            }
        } else {
            return new VideoObject();
        }
    }

    /**
     * Updates the progress bar with the buffer progress in percent
     *
     * @param percent a number from 0 to 100
     */
    private void updateBufferProgress(int percent) {
        // Converts the percentage into milliseconds of the current duration for the secondary
        // progress: 50 percent of 200000 ms is 100000. totalDurationMs is 1000 until the first
        // time update arrives.
        int progress = (totalDurationMs * percent) / 100;
        seekBar.setSecondaryProgress(progress);
        seekBar2.setSecondaryProgress(progress);
    }

    // Schedules message 2 four seconds later and marks the timer pending; message 2 only clears
    // the flag.
    private void scheduleControlsHide() {
        isHideTimerPending = true;
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessageDelayed(2, 4000L);
    }

    // Runs when message 2 fires; its body is empty.
    private void onHideTimeout() {
    }

    // Hides the top bar and whichever bottom bar the orientation uses, and records that the
    // controls are hidden for the next tap.
    public void hideControls() {
        isControlsShown = false;
        topPlayerLayout.setVisibility(View.GONE);
        if (!isLandscapeFull) {
            bottomPlayerLayout.setVisibility(View.GONE);
        } else {
            bottomPlayerLayout2.setVisibility(View.GONE);
        }
    }

    // Shows the bars for the current orientation and restarts the auto-hide: message 1 fires after
    // controlsHideDelayMs, 5000 ms by default.
    public void showControls() {
        isControlsShown = true;
        topPlayerLayout.setVisibility(View.VISIBLE);
        if (!isLandscapeFull) {
            bottomPlayerLayout.setVisibility(View.VISIBLE);
        } else {
            bottomPlayerLayout2.setVisibility(View.VISIBLE);
        }
        uiHandler.removeMessages(1);
        uiHandler.sendEmptyMessageDelayed(1, controlsHideDelayMs);
    }

    // Runs when the page reports ready. It loads the current video if its id is non-empty, which
    // covers any choice made before the page could accept one.
    private void reloadVideoIfAvailable() {
        if (getCurrentVideo() != null && !TextUtils.isEmpty(getCurrentVideo().getId())) {
            loadVideo(getCurrentVideo().getId());
        }
    }

    // Packs a message type, a state or position value and a total into a Bundle and posts it to
    // messageHandler. The bridge callbacks arrive on a WebView background thread, and this hands
    // them to the thread that created the service.
    public void sendPlayerMessage(int message_id, int state, int total) {
        Message msg = new Message();
        Bundle bd = new Bundle();
        bd.putInt("message1", message_id);
        bd.putInt("state", state);
        bd.putInt("totaltime", total);
        msg.setData(bd);
        messageHandler.sendMessage(msg);
    }

    // message 7: player state changed, message 8: current time changed
    final Handler messageHandler = new Handler() {
        // Type 7 carries a player state code, and type 8 carries position and duration in
        // milliseconds; any other type is ignored.
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            int messageType = bd.getInt("message1");
            int state = bd.getInt("state");
            switch (messageType) {
                case 7:
                    switch (state) {
                        case -1: // unstarted
                            updatePlayPauseIcon(false);
                            playerProgressBar.setVisibility(View.VISIBLE);
                            break;
                        // The end of a video advances according to the repeat and shuffle
                        // settings.
                        case 0: // ended
                            updatePlayPauseIcon(false);
                            playNextVideo();
                            break;
                        case 1: // playing
                            updatePlayPauseIcon(true);
                            playerProgressBar.setVisibility(View.GONE);
                            updateNotification();
                            break;
                        // Paused also shows the spinner, as unstarted does; only the playing state
                        // hides it.
                        case 2: // paused
                            updatePlayPauseIcon(false);
                            playerProgressBar.setVisibility(View.VISIBLE);
                            updateNotification();
                            break;
                        case 3: // buffering
                            playerProgressBar.setVisibility(View.VISIBLE);
                            break;
                        case 5: // cued
                            updatePlayPauseIcon(false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    // Type 8 reuses the state key for the position. The seek bar maximum follows
                    // the duration on every update, so the bars stay in milliseconds.
                    int positionMs = bd.getInt("state");
                    totalDurationMs = bd.getInt("totaltime");
                    seekBar.setMax(totalDurationMs);
                    seekBar2.setMax(totalDurationMs);
                    updateProgress(positionMs);
                    break;

                default:
                    break;
            }
        }
    };
    // Duration of the current video in ms. It starts at 1000, so the buffer calculation has a
    // nonzero base before the first update.
    private int totalDurationMs = 1000;
    // Set while the four-second timer from scheduleControlsHide is pending.
    private boolean isHideTimerPending = false;
    // Whether the control bars are visible; a tap on the expanded player toggles them based on
    // this value.
    private boolean isControlsShown = true;
    // Delay in ms before message 1 hides the controls.
    private int controlsHideDelayMs = 5000;

    // Writes a position and the stored duration to both seek bars and all three time labels.
    private void updateProgress(int positionMs) {
        String text = NumberFormatter.formatTime(positionMs);
        currentTimeText.setText(text);
        totalTimeText.setText(NumberFormatter.formatTime(totalDurationMs));
        seekBar.setProgress(positionMs);
        seekBar2.setProgress(positionMs);
        updateTimeText(positionMs, totalDurationMs);
    }

    // Handler for timed UI work: 1 hides the controls, 2 ends the hide timer, 4 plays the next
    // video, 6 shows the error toast and 9 handles page ready. removeMessages(1) is used
    // throughout to restart the hide timer.
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new PlayerHandler(this);

    // Cover over the player that stays until the page reports ready with message 9.
    View blackView;

    // Static, so it holds no implicit reference to the service; the service is reached through
    // getReference, and a null result drops the message.
    static class PlayerHandler extends WeakHandler<ServicePlayerFloatingWebView> {

        public PlayerHandler(ServicePlayerFloatingWebView referencedObject) {
            super(referencedObject);
        }

        @Override
        public void handleMessage(Message msg) {
            ServicePlayerFloatingWebView pr = getReference();
            if (pr != null) {
                switch (msg.what) {
                    case 1: // hide player controls
                        pr.hideControls();
                        break;

                    case 2: // hide timer finished
                        pr.onHideTimeout();
                        pr.isHideTimerPending = false;
                        break;

                    case 4: // auto next
                        pr.playNextVideo();
                        break;

                    case 6: // video error
                        Toast.makeText(pr.appContext, "Video error. Player will auto play next video!", Toast.LENGTH_SHORT)
                                .show();
                        break;

                    // Ready: remove the cover and load whichever video was chosen before the page
                    // could take it.
                    case 9: // player ready
                        pr.blackView.setVisibility(View.GONE);
                        pr.reloadVideoIfAvailable();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * select Tab upnext =0 related=1 comment=2
     */
    private int tabUpNext = 0;
    // Tab ids compared by selectTab. currentTab starts on up-next, which bindTabs relies on,
    // because the related adapter does not exist yet when it first calls selectTab.
    private int tabRelated = 1;
    private int tabComment = 2;
    private int currentTab = tabUpNext;

    // Wires the three tab labels and shows the first tab, then builds the related list, the
    // up-next list and the comment tab. selectTab runs before bindRelatedList, so the first tab
    // must not be the related tab.
    private void bindTabs(View view) {
        youTubeService = new YouTubeService(this);
        relatedFrame = view.findViewById(R.id.frameRelated);
        upNextFrame = view.findViewById(R.id.frameUpnext);
        commentFrame = view.findViewById(R.id.frameComment);

        relatedTabText = (TextView) view.findViewById(R.id.txt_related);
        upNextTabText = (TextView) view.findViewById(R.id.txt_upnext);
        commentTabText = (TextView) view.findViewById(R.id.txt_comment);

        // Each label stores its tab in currentTab before switching; the login handler in the
        // receiver reads that field.
        upNextTabText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTab = tabUpNext;
                selectTab(currentTab);

            }
        });
        relatedTabText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTab = tabRelated;
                selectTab(currentTab);
            }
        });
        commentTabText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                currentTab = tabComment;
                selectTab(currentTab);

            }
        });

        selectTab(currentTab);

        bindRelatedList(view);
        bindUpNextList(view);
        initCommentTab(view);
    }

    // Shows one frame and hides the other two. The chosen label is set to selected=false and the
    // other two to selected=true, so the label drawables treat selected as the inactive look.
    // Opening the related tab fetches related videos when the current id differs from the last one
    // fetched or the list is empty.
    private void selectTab(int tabIndex) {
        if (tabIndex == tabUpNext) {
            upNextFrame.setVisibility(View.VISIBLE);
            relatedFrame.setVisibility(View.GONE);
            commentFrame.setVisibility(View.GONE);
            upNextTabText.setSelected(false);
            relatedTabText.setSelected(true);
            commentTabText.setSelected(true);
        } else if (tabIndex == tabRelated) {
            upNextFrame.setVisibility(View.GONE);
            relatedFrame.setVisibility(View.VISIBLE);
            commentFrame.setVisibility(View.GONE);
            upNextTabText.setSelected(true);
            relatedTabText.setSelected(false);
            commentTabText.setSelected(true);
            // tab changed
            if (!getCurrentVideo().getId().equals(lastRelatedId) || relatedAdapter.getCount() <= 0) {
                loadRelatedVideos(getCurrentVideo().getId());
            }
        } else if (tabIndex == tabComment) {
            upNextFrame.setVisibility(View.GONE);
            relatedFrame.setVisibility(View.GONE);
            commentFrame.setVisibility(View.VISIBLE);
            upNextTabText.setSelected(true);
            relatedTabText.setSelected(true);
            commentTabText.setSelected(false);
        }
    }

    // ////////////// upnext tab
    private ListView upNextList;
    // Adapter behind the up-next list. It holds the same list object as playlist, so row positions
    // equal playlist indices.
    private RelatedVideoAdapter upNextAdapter;

    // A row tap broadcasts ACTION_PLAY_THIS_POSITION instead of calling playVideoAt, so the
    // receiver handles it like a request from any other sender.
    private void bindUpNextList(View view) {
        upNextList = (ListView) view.findViewById(R.id.listview_upnext);

        upNextAdapter = new RelatedVideoAdapter(appContext);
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

    private void updateUpNextList(ArrayList<VideoObject> videos) {
        upNextAdapter.setVideos(videos);
    }

    // Index of the id in up-next; an id that is not there gives 0, so the first row gets
    // highlighted.
    public int findVideoIndex(String videoId) {
        return upNextAdapter.indexOfVideo(videoId);
    }

    // Selects the row of the given video and scrolls the list to it.
    public void highlightVideo(VideoObject videoObject) {
        int index = findVideoIndex(videoObject.getId());
        upNextAdapter.setSelectedPosition(index);
        scrollUpNextTo(index);
    }

    // The scroll is posted to the list so it runs after any layout still pending from a data
    // change.
    public void scrollUpNextTo(final int position) {
        upNextList.post(new Runnable() {
            @Override
            public void run() {
                upNextList.smoothScrollToPosition(position);
            }
        });
    }

    // ////////////////////// related tab
    private ListView relatedList;
    // Adapter for related videos; after a row tap, its list becomes the playlist.
    private RelatedVideoAdapter relatedAdapter;
    private ProgressBar relatedProgress;

    // Tapping a related row makes the whole related list the new playlist and plays that position,
    // so next and previous then move through related videos.
    private void bindRelatedList(View view) {
        relatedList = (ListView) view.findViewById(R.id.listview_related);

        relatedAdapter = new RelatedVideoAdapter(appContext);
        relatedList.setAdapter(relatedAdapter);

        relatedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setPlaylist(relatedAdapter.getVideos());
                playVideoAt(position);
            }
        });

        relatedProgress = (ProgressBar) view.findViewById(R.id.progressBarRelated);
        AppUtils.styleProgressBar(appContext, relatedProgress);
    }

    // Id whose related videos were fetched last; selectTab compares against it.
    private String lastRelatedId = "";

    // Stops any earlier fetch, clears the rows and shows the spinner before starting, so old rows
    // never sit beside a newer request. performWork fills the list from youTubeService, and
    // onWorkFinished hides the spinner and shows the result.
    public void loadRelatedVideos(final String videoId) {

        lastRelatedId = videoId;
        if (relatedTask != null) {
            relatedTask.cancelWork();
        }
        relatedAdapter.setVideos(new ArrayList<VideoObject>());
        relatedProgress.setVisibility(View.VISIBLE);
        relatedTask = new CallbackThread(this) {
            ArrayList<VideoObject> videos = new ArrayList<>();

            @Override
            protected void performWork() {
                videos = youTubeService.getRelatedVideos(videoId);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                relatedProgress.setVisibility(View.GONE);
                relatedAdapter.setVideos(videos);
            }
        };
        relatedTask.start();
    }

    // isAtListEnd tracks whether the last comment row is visible. canLoadMoreComments is false
    // during a next-page fetch, so a second fetch cannot start until the first one finishes.
    private boolean isAtListEnd = false;
    private boolean canLoadMoreComments = false;
    // Pending flags for subscribe, like and dislike. Each is set on a tap and cleared when the
    // request finishes, when sign-in is cancelled, or at the next click while signed out.
    private boolean isSubscribePending = false;
    private boolean isLikePending = false;
    private boolean isDislikePending = false;

    /**
     * Adapter for the up next and related video lists
     */
    public class RelatedVideoAdapter extends BaseAdapter {
        /**
         * Rows shown. It is null until setVideos runs, and getCount treats null as an empty list.
         */
        private ArrayList<VideoObject> videos;
        /**
         * Row index stored by setSelectedPosition; getView does not read it, because the border
         * comes from the playing id in prefs.
         */
        private int selectedPosition = -1;
        private Context context;
        /**
         * Store used to mark cached videos in each row.
         */
        private VideoRepository cacheManager;

        public RelatedVideoAdapter(Context context) {
            this.context = context;
            cacheManager = new VideoRepository(context);
        }

        public ArrayList<VideoObject> getVideos() {
            return videos;
        }

        /**
         * Replaces the list and repaints; the list is kept by reference, so later changes to it
         * show on the next repaint.
         */
        public void setVideos(ArrayList<VideoObject> videos) {
            this.videos = videos;
            notifyDataSetChanged();
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Linear search by id. It returns 0 when the id is absent, the same as a match on the
         * first row, and the list must have been set before it runs.
         */
        public int indexOfVideo(String videoId) {
            if (getVideos().size() > 0) {
                for (int i = 0; i < getVideos().size(); i++) {
                    if (getVideos().get(i).getId().equals(videoId)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return getVideos() == null ? 0 : getVideos().size();
        }

        @Override
        public Object getItem(int position) {
            // Positions come from the list view, so they stay below getCount.
            return getVideos().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder tag, then fills in title, channel, duration,
         * date, views and thumbnail, with a placeholder when the URL is empty. "Cached" appears
         * only when both prefs flags are positive and the store has the id. The row whose id
         * matches the playing id in prefs gets a white border; closePlayer clears that id, which
         * removes the border.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_video_related, null);
                holder = new ViewHolder();
                holder.thumbImage = (ImageView) convertView.findViewById(R.id.img_thumb);
                holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
                holder.authorText = (TextView) convertView.findViewById(R.id.txt_author);
                holder.durationText = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.cacheText = (TextView) convertView.findViewById(R.id.txt_cache);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
                holder.viewsText = (TextView) convertView.findViewById(R.id.txt_view);
                holder.optionButton = convertView.findViewById(R.id.btn_option);
                holder.borderView = convertView.findViewById(R.id.layout_border);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (getVideos() != null && getVideos().size() > 0) {
                final VideoObject video = getVideos().get(position);

                holder.nameText.setText(video.getTitle());
                holder.authorText.setText(video.getChannelName());
                holder.durationText.setText(NumberFormatter.formatDuration(video.getDuration()));
                holder.durationText.setBackgroundColor(AppUtils.getThemeColor(context));
                holder.dateText.setText(NumberFormatter.formatDate(video.getPublishedAt()));
                String viewsText = "" + NumberFormatter.format(video.getViewCount()) + " views";
                holder.viewsText.setText(viewsText);
                try {
                    if (!TextUtils.isEmpty(video.getThumbnailUrl())) {
                        ImageLoader.with(context).load(video.getThumbnailUrl())
                                .error(R.drawable.item_video_img_thumb).placeholder(R.drawable.item_video_img_thumb)
                                .into(holder.thumbImage);
                    } else {
                        holder.thumbImage.setImageResource(R.drawable.item_video_img_thumb);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (prefs.getHdEnabled() > 0 && prefs.getDownloadEnabled() > 0 && cacheManager.isCached(video.getId())) {
                    holder.cacheText.setText("Cached");
                } else {
                    holder.cacheText.setText("");
                }

                holder.optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOptionsPopup(v, video);
                    }
                });
                if (prefs.getPlayingVideoId().equals(video.getId())) {
                    holder.borderView.setBackgroundColor(Color.WHITE);
                } else {
                    holder.borderView.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return convertView;
        }

        /**
         * Holds a row's subviews, so getView looks them up once per inflated row.
         */
        class ViewHolder {
            ImageView thumbImage;
            View optionButton;
            TextView nameText;
            TextView authorText;
            TextView durationText;
            TextView cacheText;
            TextView dateText;
            TextView viewsText;
            View borderView;

            private ViewHolder() {
            }
        }
    }

    // Builds a focusable popup list of four fixed actions for the given video, anchored below
    // root. Width is half the screen on tablets and three fifths elsewhere, so a 1080 px phone
    // screen gives 648 px. The chosen action runs and the popup then closes.
    private void showOptionsPopup(View root, final VideoObject videoObject) {
        String source[] = new String[]{"Add to library", "Add to playlist", "Add to YouTube Account", "Share"};
        displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        final PopupWindow popupWindow = new PopupWindow(appContext);
        popupWindow.setFocusable(true);
        @SuppressWarnings("deprecation")
        Drawable background = appContext.getResources().getDrawable(
                R.drawable.abc_popup_background_mtrl_mult);
        popupWindow.setBackgroundDrawable(background);
        if (AppUtils.isTablet(getApplicationContext())) {
            popupWindow.setWidth(displayMetrics.widthPixels / 2);
        } else {
            popupWindow.setWidth(3 * displayMetrics.widthPixels / 5);
        }
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        ListView listView = new ListView(appContext);
        listView.setDrawSelectorOnTop(true);
        listView.setDivider(new ColorDrawable(R.color.listview_divider));
        listView.setDividerHeight(0);
        listView.setAdapter(createOptionsAdapter(source));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Item positions follow the order of the source array, so changing one means
                // changing the other.
                switch (position) {
                    case 0:// add to library
                        PlaylistHelper.addVideoToLibrary(appContext, videoObject);
                        break;
                    case 1:// add to playlist
                        Intent addPlaylist = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
                        addPlaylist.putExtra("videoObject", videoObject);
                        appContext.sendBroadcast(addPlaylist);
                        break;
                    case 2:// add to YouTube account
                        if (prefs.isLoggedIn()) {
                            Intent addPlaylistYoutube = new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
                            addPlaylistYoutube.putExtra("videoObject", videoObject);
                            appContext.sendBroadcast(addPlaylistYoutube);
                        } else {
                            AppUtils.showSignIn(appContext);
                        }
                        break;
                    // Collapses the player first, then shares the watch URL built from the id.
                    case 3:// share
                        prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
                        isExpanded = false;
                        prefs.setFullscreen(false);
                        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
                        updateLayout();
                        AppUtils.shareText(appContext, String.format("https://www.youtube.com/watch?v=%s", videoObject.getId()));
                        break;
                    default:
                        break;
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(listView);
        popupWindow.update();
        popupWindow.showAsDropDown(root, -5, 0);
    }

    // Every row is a new black TextView with fixed padding and its position as tag; convertView is
    // not reused.
    private ArrayAdapter<String> createOptionsAdapter(String items[]) {
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String item = getItem(position);
                TextView textView = new TextView(ServicePlayerFloatingWebView.this);
                textView.setText(item);
                textView.setTag(position);
                textView.setTextSize(16.0f);
                textView.setPadding(40, 40, 10, 40);
                textView.setTextColor(Color.BLACK);
                return textView;
            }
        };
    }

    // ///////////COMMENT TAB
    private View commentFooter;
    private View commentHeader;
    private Button addCommentButton;
    private CommentAdapter commentAdapter;
    private ListView commentList;
    private ProgressBar commentProgress;
    private TextView noDataText;
    // Account-bound helper for subscriptions, ratings and posting comments.
    private YouTubeHelper youTubeHelper;

    // Creates the account helper and an empty list, binds the views and tries a first load. With
    // no video chosen yet, the id check in loadComments skips it.
    public void initCommentTab(View view) {
        youTubeHelper = new YouTubeHelper(appContext);
        comments = new ArrayList<>();
        bindCommentViews(view);
        loadComments();
    }

    /**
     * init for comment header
     */
    private TextView videoNameText;
    private TextView viewsText;
    private TextView likesText;
    private TextView dislikesText;
    private TextView channelText;
    private TextView subscribedText;
    private ImageView thumbImage;
    private ImageView likeButton;
    private ImageView dislikeButton;
    private Button subscribeButton;
    private ProgressBar subscribeProgress;
    private ImageView channelAvatar;
    private LinearLayout likeLayout;
    private LinearLayout dislikeLayout;
    private LinearLayout moreLayout;

    private ImageView arrowImage;
    private TextView infoText;
    // more layout
    private TextView categoryText;
    private TextView dateAddedText;

    // Binds the video details block inside the comment header. Like, dislike, subscribe and the
    // arrow send their clicks to the service's onClick. The description and the extra details
    // start hidden, matching isInfoExpanded being false.
    private void bindVideoInfoViews(View view) {
        likeLayout = (LinearLayout) view.findViewById(R.id.layoutLike);
        dislikeLayout = (LinearLayout) view.findViewById(R.id.layoutDislike);
        videoNameText = (TextView) view.findViewById(R.id.tvNameVideo);

        viewsText = (TextView) view.findViewById(R.id.tvViews);
        likesText = (TextView) view.findViewById(R.id.tvLikes);
        dislikesText = (TextView) view.findViewById(R.id.tvDislikes);
        channelText = (TextView) view.findViewById(R.id.tvChannel);
        subscribedText = (TextView) view.findViewById(R.id.tvSubscribed);

        moreLayout = (LinearLayout) view.findViewById(R.id.layoutMore);
        infoText = (TextView) view.findViewById(R.id.tvInfomation);
        categoryText = (TextView) view.findViewById(R.id.tvCategory);
        dateAddedText = (TextView) view.findViewById(R.id.tvDateAdded);

        arrowImage = (ImageView) view.findViewById(R.id.imgArrow);

        arrowImage.setOnClickListener(this);
        infoText.setVisibility(View.GONE);
        moreLayout.setVisibility(View.GONE);
        likeButton = (ImageView) view.findViewById(R.id.btLike);
        dislikeButton = (ImageView) view.findViewById(R.id.btDislike);
        thumbImage = (ImageView) view.findViewById(R.id.imgThumb);
        channelAvatar = (ImageView) view.findViewById(R.id.circularImageView);
        subscribeProgress = (ProgressBar) view.findViewById(R.id.progressBarBtnSubscriber);
        AppUtils.styleProgressBar(appContext, subscribeProgress);
        subscribeProgress.setVisibility(View.GONE);
        subscribeButton = (Button) view.findViewById(R.id.btSubscribe);
        subscribeButton.setOnClickListener(this);
        dislikeLayout.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
    }

    // Fetches details for the current video and, when signed in, its subscription and rating, then
    // updates the header. Ids of three characters or fewer are skipped. Afterwards, any subscribe,
    // like or dislike left pending from before sign-in is carried out unless the fetched state
    // already matches it.
    public void loadVideoDetails() {
        if (currentVideo != null && currentVideo.getId().length() > 3) {
            final VideoObject video = currentVideo;
            new CallbackThread(appContext) {
                boolean subscribed;

                @Override
                protected void performWork() {
                    youTubeService.fillVideoInfo(appContext,
                            video);
                    if (prefs.isLoggedIn()) {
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
                        updateVideoInfoUi();
                        updateSubscribeButton(isSubscribed);
                        // recheck
                        if (isSubscribePending) {
                            if (prefs.isLoggedIn()) {
                                if (!isSubscribed) {
                                    toggleSubscribe();
                                } else {
                                    updateSubscribeButton(isSubscribed);
                                    isSubscribePending = false;
                                }
                            }
                        }
                        if (isLikePending) {
                            if (prefs.isLoggedIn()) {
                                if (!currentVideo.getStatus().equals("like")) {
                                    likeVideo(currentVideo);
                                } else {
                                    updateLikeState(currentVideo.getStatus());
                                    isLikePending = false;
                                }
                            }
                        }
                        if (isDislikePending) {
                            if (prefs.isLoggedIn()) {
                                if (!currentVideo.getStatus().equals("dislike")) {
                                    dislikeVideo(currentVideo);
                                } else {
                                    updateLikeState(currentVideo.getStatus());
                                    isDislikePending = false;
                                }
                            }
                        }


                    }
                }
            }.start();
        }
    }

    // Fills the header from currentVideo's fields, and nothing changes when the id is empty.
    // Thumbnails load only from non-empty URLs. The date is rewritten from yyyy-MM-dd to
    // dd/MM/yyy, so 2015-03-07 becomes 07/03/2015.
    private void updateVideoInfoUi() {
        if (!TextUtils.isEmpty(currentVideo.getId())) {
            String thumb = currentVideo.getThumbnailUrl();
            if (!TextUtils.isEmpty(thumb)) {
                ImageLoader.with(appContext).load(thumb).placeholder(R.drawable.item_video_img_thumb)
                        .error(R.drawable.item_video_img_thumb).into(thumbImage);
            }
            thumb = currentVideo.getChannelThumbnailUrl();
            if (!TextUtils.isEmpty(thumb)) {
                ImageLoader.with(appContext).load(thumb).placeholder(R.drawable.default_user_avatar)
                        .error(R.drawable.default_user_avatar).into(channelAvatar);
            }
            videoNameText.setText("" + currentVideo.getTitle());
            viewsText.setText("Views : " + NumberFormatter.format(currentVideo.getViewCount()));
            likesText.setText("" + NumberFormatter.format(currentVideo.getLikeCount()));
            dislikesText.setText("" + NumberFormatter.format(currentVideo.getDislikeCount()));
            channelText.setText("" + currentVideo.getChannelTitle());
            subscribedText.setText("" + NumberFormatter.format(currentVideo.getSubscriberCount()) + " subscribers");

            updateLikeState(currentVideo.getStatus());

            infoText.setText("" + currentVideo.getDescription());
            categoryText.setText("" + currentVideo.getCategory());

            // Date
            String dateAdded = null;
            Date startDate;
            try {
                startDate = inputDateFormat.parse(currentVideo.getPublishedAt());
                dateAdded = outputDateFormat.format(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            dateAddedText.setText("" + dateAdded);
        }
    }

    // Maps the rating status onto the two button states; a status other than none, like or dislike
    // leaves them unchanged.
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

    // Subscribes when not subscribed, otherwise asks for confirmation before unsubscribing; does
    // nothing while signed out.
    private void toggleSubscribe() {
        if (prefs.isLoggedIn()) {
            if (!isSubscribed) {
                subscribe(currentVideo);
            } else {
                confirmUnsubscribe(currentVideo);
            }
        }
    }

    // Stores the state and picks the button drawable. While signed out the normal drawable is
    // forced, though isSubscribed still takes the value passed in.
    private void updateSubscribeButton(boolean subscribed) {
        isSubscribed = subscribed;
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
        if (!prefs.isLoggedIn()) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    // Shows the spinner, sends the request, then waits one more second before reporting. On
    // success it broadcasts reload.subscription.account with true, which this service's receiver
    // also handles. In either case the pending flag and the spinner are cleared.
    private void subscribe(final VideoObject videoObject) {
        subscribeProgress.setVisibility(View.VISIBLE);
        new CallbackThread(appContext) {
            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.subscribe(videoObject);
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
                isSubscribePending = false;
                subscribeProgress.setVisibility(View.GONE);
            }
        }.start();
    }

    // Asks before unsubscribing: No clears the pending flag and Yes starts the request. The window
    // type is raised to an overlay so the dialog can show from a service.
    public void confirmUnsubscribe(final VideoObject videoObject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Notification").setMessage("You want Unsubscribe this channel?").setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unsubscribe(videoObject);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                isSubscribePending = false;
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        alert.show();
    }

    // Uses the subscription id stored on the video. On success the button shows not subscribed and
    // the broadcast carries false; the flag and the spinner clear either way.
    private void unsubscribe(final VideoObject videoObject) {
        subscribeProgress.setVisibility(View.VISIBLE);

        new CallbackThread(appContext) {

            boolean success = false;

            @Override
            protected void performWork() {
                success = youTubeHelper.unsubscribe(videoObject.getSubscriptionId());

            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (success) {
                    AppUtils.showToast(appContext, "Unsubscribe");
                    updateSubscribeButton(!success);
                    Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
                    intent.putExtra("isSubscribeKey", !success);
                    sendBroadcast(intent);
                } else {
                    AppUtils.showToast(appContext, "Fail. Please try again!");
                }
                isSubscribePending = false;
                subscribeProgress.setVisibility(View.GONE);
            }

        }.start();
    }

    // Sends a like. On success the counts and button states are redrawn from currentVideo's
    // fields, and the pending flag clears in both outcomes.
    private void likeVideo(final VideoObject videoObject) {
        new CallbackThread(appContext) {
            boolean isLike = false;

            @Override
            protected void performWork() {
                isLike = youTubeHelper.likeVideo(videoObject);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (isLike) {
                    refreshLikeCounts();
                }
                isLikePending = false;
            }
        }.start();
    }

    // Same flow as likeVideo, with the dislike request and flag.
    private void dislikeVideo(final VideoObject videoObject) {
        new CallbackThread(appContext) {
            boolean isDislike = false;

            @Override
            protected void performWork() {
                isDislike = youTubeHelper.dislikeVideo(videoObject);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (isDislike) {
                    refreshLikeCounts();
                }
                isDislikePending = false;
            }
        }.start();
    }

    // Parses the leading yyyy-MM-dd of the publish date; DateFormat.parse ignores any text after
    // it.
    private SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    // With three y's the year still prints all its digits, for example 2015.
    private SimpleDateFormat outputDateFormat = new SimpleDateFormat("dd/MM/yyy");
    private boolean isSubscribed = false;

    // Redraws counts and rating buttons from currentVideo, not from the video passed to the
    // request.
    private void refreshLikeCounts() {
        likesText.setText("" + NumberFormatter.format(currentVideo.getLikeCount()));
        dislikesText.setText("" + NumberFormatter.format(currentVideo.getDislikeCount()));
        updateLikeState(currentVideo.getStatus());
    }

    // ////////comment
    private void bindCommentViews(View view) {
        // Binds the list, header, spinner and empty-result text. The adapter is created here but
        // attached by clearComments on the first load for a real video. The scroll listener asks
        // for the next page when scrolling stops with the last row visible and no fetch is
        // running.
        commentList = (ListView) view.findViewById(R.id.lvComment);
        addCommentHeader();
        commentProgress = (ProgressBar) view.findViewById(R.id.progressBarComment);
        AppUtils.styleProgressBar(appContext, commentProgress);
        commentAdapter = new CommentAdapter(appContext, comments);
        noDataText = (TextView) view.findViewById(R.id.txt_nodata);
        noDataText.setText("");
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Example: rows 10 to 14 visible out of 15 gives 10 + 5 == 15, so the end is
                // visible.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    isAtListEnd = true;
                } else {
                    isAtListEnd = false;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (isAtListEnd && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && canLoadMoreComments) {
                    loadMoreComments();
                }
            }
        });
    }

    // Empties the adapter, attaches it to the list again and adds the loading footer, so a new
    // video starts from an empty list with a footer.
    private void clearComments() {
        noDataText.setText("");
        removeCommentFooter();
        comments = new ArrayList<>();
        if (commentAdapter != null) {
            commentAdapter.setComments(comments);
            commentList.setAdapter(commentAdapter);
        }
        addCommentFooter();
    }

    // Replaces the list with the first page for the current video, and ids of three characters or
    // fewer skip the fetch. The previous fetch is stopped through cancelWork before the list is
    // cleared and the new one starts.
    public void loadComments() {
        comments = new ArrayList<>();
        if (currentVideo != null && currentVideo.getId().length() > 3) {
            commentProgress.setVisibility(View.VISIBLE);
            if (commentLoadTask != null) {
                commentLoadTask.cancelWork();
            }
            clearComments();
            commentLoadTask = new CallbackThread(appContext) {
                @Override
                protected void performWork() {
                    // Reads currentVideo when the work runs, not when it was scheduled.
                    comments = youTubeService.getVideoComments(
                            currentVideo.getId(), ApiKeyProvider.getApiKey(appContext));
                }

                @Override
                protected void onWorkFinished() {
                    super.onWorkFinished();
                    commentAdapter.setComments(comments);
                    canLoadMoreComments = true;
                    commentProgress.setVisibility(View.GONE);
                    if (comments.size() > 0) {
                        noDataText.setText("");
                    } else {
                        noDataText.setText("No result");
                    }
                    // comments are requested in pages of 25
                    if (comments.size() >= 25 - 1) {
                        addCommentFooter();
                    }
                }
            };
            commentLoadTask.start();
        }
    }

    // Fetches the next page and appends it. If the adapter holds fewer than 24 rows there is no
    // next page, so the footer is removed and canLoadMoreComments stays false. After appending, a
    // page shorter than 25 means the end was reached and the footer is removed.
    public void loadMoreComments() {
        canLoadMoreComments = false;
        // end of list results
        if (youTubeService != null) {
            if (25 - 1 > commentAdapter.getCount()) {
                removeCommentFooter();
            } else {
                if (commentLoadTask != null) {
                    commentLoadTask.cancelWork();
                }
                commentLoadTask = new CallbackThread(appContext) {
                    private ArrayList<YoutubeComment> more = new ArrayList<>();

                    @Override
                    protected void performWork() {
                        more = youTubeService.nextVideoComments();
                    }

                    @Override
                    protected void onWorkFinished() {
                        super.onWorkFinished();
                        commentAdapter.addComments(more);
                        canLoadMoreComments = true;
                        if (25 > more.size()) {
                            removeCommentFooter();
                        }
                    }
                };
                commentLoadTask.start();
            }
        }
    }

    // Tracks whether the footer is attached, so adding and removing each happen at most once.
    private boolean hasCommentFooter = false;

    // Inflates the comment header, which holds the add-comment button and the video details block,
    // and adds it as the list's header.
    public void addCommentHeader() {
        LayoutInflater inflater = (LayoutInflater) appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        commentHeader = (View) inflater.inflate(R.layout.header_add_comment, null, false);
        commentList.addHeaderView(commentHeader);
        addCommentButton = (Button) commentHeader.findViewById(R.id.btAddComment);

        addCommentButton.setOnClickListener(this);
        bindVideoInfoViews(commentHeader);
    }

    // Adds the loading footer unless it is already there.
    @SuppressLint("InflateParams")
    public void addCommentFooter() {
        if (!hasCommentFooter) {
            LayoutInflater inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            commentFooter = (View) inflater.inflate(R.layout.layout_footer, null, false);
            commentList.addFooterView(commentFooter);
            hasCommentFooter = true;
        }
    }

    public void removeCommentFooter() {
        if (hasCommentFooter) {
            commentList.removeFooterView(commentFooter);
            hasCommentFooter = false;
        }
    }

    // Posts the trimmed text for the current video. On success it broadcasts add.comment.success,
    // which makes this service reload the comments.
    private void postComment(final String text) {
        noDataText.setText("");
        AppUtils.showToast(appContext, "Waiting, Your comments is being post");
        new CallbackThread(appContext) {
            boolean isSuccess = false;

            @Override
            protected void performWork() {
                isSuccess = youTubeHelper.postComment(currentVideo.getId(), text);
            }

            @Override
            protected void onWorkFinished() {
                super.onWorkFinished();
                if (isSuccess) {
                    appContext.sendBroadcast(new Intent("action.music.ytfor.add.comment.success"));
                    AppUtils.showToast(appContext, "Add comment successed");
                } else {
                    AppUtils.showToast(appContext, "Add comment failed");
                }
            }
        }.start();
    }

    // Show input dialog
    private void showCommentDialog() {
        // Forces the soft keyboard up, then shows an input dialog as an overlay window that
        // resizes for the keyboard. On phones the dialog sits 200 px above centre. Add posts the
        // trimmed text, and Cancel hides the keyboard while the button's default dismissal closes
        // the dialog.
        final InputMethodManager systemService = (InputMethodManager) appContext
                .getSystemService(INPUT_METHOD_SERVICE);
        if (systemService != null) {
            systemService.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Write comment");
        final EditText input = new EditText(this);
        input.requestFocus();
        input.setTextColor(Color.BLACK);
        input.setPadding(50, 50, 50, 30);
        builder.setView(input);
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String text = input.getText().toString().trim();
                postComment(text);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                systemService.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        AlertDialog alert = builder.create();
        if (!AppUtils.isTablet(appContext)) {
            WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.y = -200;
        }
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));

        alert.show();
    }

    // Set when the screen turned off during playback without background play; updateNotification
    // then shows the oops variant.
    private boolean isScreenOff = false;

    // The recent-apps key changes nothing here.
    @Override
    public void onRecentAppsPressed() {
    }

    // Home marks the main activity hidden and collapses the player so it floats over the launcher.
    @Override
    public void onHomePressed() {
        prefs.setMainActivityVisible(false);
        prefs.setPlayerMode(PLAYER_MODE_COLLAPSED);
        isExpanded = false;
        prefs.setFullscreen(false);
        sendBroadcast(new Intent("action.music.ytfor.change.statusbar.color"));
        updateLayout();
    }

    public void cancelNotification() {
        notificationHelper.cancelNotification();
    }

    public void showOopsNotification() {
        notificationHelper.showNotification(getCurrentVideo(), true);
    }

    // Does nothing until a video has been requested. After that it shows the normal notification,
    // or the oops one once the screen has turned off during playback.
    public void updateNotification() {
        if (isPlaybackRequested) {
            if (!isScreenOff) {
                notificationHelper.showNotification(getCurrentVideo(), false);
            } else {
                showOopsNotification();
            }
        }
    }

    private boolean isPlaybackRequested = false;

    // Source for shuffle picks in playNextVideo and playPreviousVideo.
    private Random random = new Random();

    // Cycles 0 to 1, 1 to 2 and 2 back to 0, then redraws both repeat buttons.
    private void cycleRepeatMode() {
        if (prefs.getRepeatMode() == 2) {// none
            prefs.setRepeatMode(0);
        } else if (prefs.getRepeatMode() == 1) {// all
            prefs.setRepeatMode(2);
        } else {// one
            prefs.setRepeatMode(1);
        }
        updateRepeatShuffleIcons();
    }

    private void toggleShuffle() {
        if (prefs.isShuffle()) {
            prefs.setShuffle(false);
        } else {
            prefs.setShuffle(true);
        }
        updateRepeatShuffleIcons();
    }

    // Redraws both sets: shuffle through the selected state, and repeat through a drawable for
    // each mode, where any value other than 1 or 2 is drawn as off.
    private void updateRepeatShuffleIcons() {
        if (prefs.isShuffle()) {
            shuffleButton.setSelected(true);
            shuffleButton2.setSelected(true);
        } else {
            shuffleButton.setSelected(false);
            shuffleButton2.setSelected(false);
        }
        if (prefs.getRepeatMode() == 2) {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_white);
        } else if (prefs.getRepeatMode() == 1) {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_one_white);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_one_white);
        } else {
            repeatButton.setBackgroundResource(R.drawable.icon_repeat_alpha);
            repeatButton2.setBackgroundResource(R.drawable.icon_repeat_alpha);
        }
    }

    // Paints the player root with the theme colour; it also runs when INTENT_CHANGE_COLOR_STYLE
    // arrives.
    private void applyColorStyle() {
        rootView.setBackgroundColor(AppUtils.getThemeColor(appContext));
    }

    // Index of currentVideo in playlist. Next and previous move relative to it, and the wrap cases
    // in playVideoAt rewrite it.
    private int currentIndex = 0;

    // Keeps every navigation inside the player WebView.
    public class PlayerWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Loads any requested URL in the same WebView and returns true, so links do not open
         * another app or browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    // Empty binder: binding gives clients no methods on this service.
    public class LocalBinder extends Binder {

    }

    // Object exposed to the page as PlayerJavaInterface; only methods marked @JavascriptInterface
    // can be called from the script. Its callbacks run on a WebView background thread, so they set
    // fields and post messages instead of touching views.
    class PlayerJsBridge {
        private ServicePlayerFloatingWebView player;

        public PlayerJsBridge(ServicePlayerFloatingWebView player) {
            this.player = player;
        }

        /**
         * Lets the script check whether the SDK is older than KitKat.
         */
        @JavascriptInterface
        public boolean isPreKitKat() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        }

        /**
         * Size reports from the page are accepted and ignored.
         */
        @JavascriptInterface
        public void onSizeScreen(int width, int height) {
        }

        /**
         * Marks the page ready and posts message 9, which removes the cover and loads the current
         * video.
         */
        @JavascriptInterface
        public void onPlayerReady() {
            isPlayerReady = true;
            uiHandler.sendEmptyMessage(9);
        }

        /**
         * Drops updates for any video other than the one last sent to the page, and drops zero
         * positions. The rest are converted from seconds to ms, so 42 of 180 becomes 42000 and
         * 180000.
         */
        @JavascriptInterface
        public void onCurrentTimeChanged(long seconds, long totalTime) {
            if (currentVideo.getId().equals(loadedVideoId)) {
                if (seconds > 0) {
                    sendPlayerMessage(8, (int) (seconds) * 1000,
                            (int) (totalTime) * 1000);
                }
            }
        }

        /**
         * Errors from the page are accepted and ignored.
         */
        @JavascriptInterface
        public void onPlayerError(final String error) {
        }

        /**
         * Forwards the raw state code as message type 7.
         */
        @JavascriptInterface
        public void onPlayerStateChanged(final int state) {
            sendPlayerMessage(7, state, 0);
        }
    }
}
