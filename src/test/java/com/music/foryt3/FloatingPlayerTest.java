/*
 * Drives the app's floating video player end to end under Robolectric against the local
 * StubServer: each test launches the main screen in type 1, waits for the player service and
 * Discover's grid, then taps videos and checks the service's overlay window, MediaPlayers,
 * notification, settings and cache. setUp installs a media info provider so the shadow MediaPlayer
 * knows only server media URLs and existing files, and a create listener that collects every
 * MediaPlayer the app makes. playing() searches that list past the seen counter, so each call
 * expects a newer player than the last and must follow the action that creates it. Helpers click
 * rows and overlay buttons, fake touches and choose dialog rows, idling the main looper after each
 * so posted work runs.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.foryt3.account.AuthActivity;
import com.music.foryt3.helper.ServicePlayerFloating;
import com.music.foryt3.object.VideoObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import unnamed.AddToPlaylistDialog;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.CommentAdapter;
import unnamed.NotificationHelper;
import unnamed.VideoAdapter2;
import unnamed.VideoGridAdapter;
import unnamed.VideoRepository;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating MediaPlayer player (main screen type 1), from the start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FloatingPlayerTest {
    /**
     * Duration in milliseconds the media info provider reports for every source it knows; the seek
     * bar's maximum must equal it, and half of it is the seek target.
     */
    private static final int LENGTH = 200000;
    /** The MediaPlayers the app creates, latest last. */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /** How many of them the test has seen playing. */
    private int seen;
    /**
     * The main activity launched by start(); tests use it for preferences, resources, broadcasts,
     * fragments and menu sections.
     */
    private Activity main;
    /**
     * The running player service; it is looked up again when the app starts a new instance after
     * the old one stopped itself.
     */
    private ServicePlayerFloating service;
    /** The player's overlay window. */
    private View window;
    /**
     * Discover's grid on the main screen, whose adapter order gives the positions the tests tap
     * and the queue the player follows.
     */
    private RecyclerView grid;

    @Before
    public void setUp() {
        // the host's media framework: it knows the files the stub server serves and the files on the device
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow's data source object keeps the path or URL in its dataSource field, read
            // here by reflection.
            String path = ReflectionHelpers.getField(source, "dataSource");
            // A source is known if it lies under the server's media/ path or names an existing
            // file, which lets the cache test play downloaded files.
            boolean known = path.startsWith(AppRun.server().rootUrl() + "media/") || new File(path).isFile();
            // Known sources report LENGTH milliseconds and a zero preparation delay; any other
            // source gets no media info.
            return known ? new ShadowMediaPlayer.MediaInfo(LENGTH, 0) : null;
        });
        // Each created player is appended, so the last entry is always the newest; the
        // copy-on-write list lets polling read while players are added.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
    }

    private static String source(MediaPlayer player) {
        // Returns an empty string for a player that never got a data source, which the
        // unknown-video test checks for every player.
        return shadowOf(player).getDataSource() == null ? "" : ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    private static void idle() {
        // Runs every task queued on the main looper so the work a click posts has happened before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches with main screen type 1, starts the services the app asks for and waits for Discover's list. */
    private void start() {
        main = AppRun.launch(1);
        assertNotNull(main);
        // Waits up to 5 seconds for the service the app starts.
        service = AppRun.service(ServicePlayerFloating.class, 5000);
        assertNotNull("the player service is not started", service);
        // The overlay is reached as the root of the service's surface view, since the service adds
        // it through the window manager, not to an activity.
        window = service.surfaceView.getRootView();
        grid = main.findViewById(R.id.card_recycler_view);
        // Discover's list arrives from the server asynchronously, and tests index into it, so it
        // must be non-empty first.
        assertTrue(AppRun.waitFor(() -> grid.getAdapter().getItemCount() > 0, 10000));
    }

    private VideoObject video(int position) {
        // Reads the grid adapter's own list, so positions match the order shown.
        return ((VideoGridAdapter) grid.getAdapter()).getVideos().get(position);
    }

    /** Taps the video at this position of Discover's grid. */
    private void tap(int position) {
        // The view holder must be laid out at that position, or this throws.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void click(int id) {
        window.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the app's latest MediaPlayer, a new one, is prepared on a source of this video, plays the host's
     * part (a prepared video reports its size) and waits until the player has started it.
     */
    private MediaPlayer playing(String videoId) {
        // A one-element array lets the polling lambda hand back the player it found.
        final MediaPlayer[] player = new MediaPlayer[1];
        assertTrue("no player for " + videoId, AppRun.waitFor(() -> {
            // Only a player past the seen count qualifies: with seen 2 and three players, only
            // players.get(2) is checked, so an older player on the same video cannot satisfy the
            // wait.
            player[0] = players.size() > seen ? players.get(players.size() - 1) : null;
            return player[0] != null && source(player[0]).contains(videoId) && shadowOf(player[0]).isPrepared();
        }, 10000));
        // A player still in PREPARED is waiting for the video's size, so its size listener is
        // called with 640 by 360; a player already started skips this.
        if (shadowOf(player[0]).getState() == ShadowMediaPlayer.State.PREPARED) {
            MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(player[0], "mOnVideoSizeChangedListener");
            size.onVideoSizeChanged(player[0], 640, 360);
        }
        // Fails unless the player reaches STARTED within 5 seconds.
        assertTrue(AppRun.waitFor(() -> shadowOf(player[0]).getState() == ShadowMediaPlayer.State.STARTED, 5000));
        // Marks every current player as seen, so the next call needs a newer one.
        seen = players.size();
        return player[0];
    }

    /** From the start, taps the video at this position of Discover's grid and sees it play. */
    private MediaPlayer startPlaying(int position) {
        start();
        tap(position);
        return playing(video(position).getId());
    }

    private String stream(String videoId, String quality) {
        // Expected stream URL prefix, for example rootUrl + "media/<id>_sd.mp4?signature=";
        // callers use startsWith because a signature value follows.
        return AppRun.server().rootUrl() + "media/" + videoId + "_" + quality + ".mp4?signature=";
    }

    /** The stub server answers requests for this path only once the returned latch is opened. */
    private static CountDownLatch hold(String path) {
        CountDownLatch latch = new CountDownLatch(1);
        StubServer server = AppRun.server();
        // The server's HttpServer and its serve method are private, so both are reached by
        // reflection.
        HttpServer http = ReflectionHelpers.getField(server, "http");
        HttpHandler serve = ex -> ReflectionHelpers.callInstanceMethod(server, "serve", ClassParameter.from(HttpExchange.class, ex));
        // Replacing the root context routes every request through the handler below.
        http.removeContext("/");
        http.createContext("/", ex -> {
            // Any other path is served at once on the server's own thread.
            if (!ex.getRequestURI().getPath().equals(path)) {
                serve.handle(ex);
                return;
            }
            // The held request waits on its own thread so the server keeps answering other
            // requests while the latch is closed.
            new Thread(() -> {
                try {
                    latch.await();
                    serve.handle(ex);
                } catch (Exception e) {
                    // A failure here is raised on the waiting thread, not on the test thread.
                    throw new AssertionError(e);
                }
            }).start();
        });
        return latch;
    }

    @Test
    public void aTappedVideoResolvesThroughTheServerPlaysAndShowsInHistory() {
        start();
        // another video tapped while the first one's stream still resolves: the late answer takes nothing over
        CountDownLatch resolving = hold("/player/" + video(0).getId());
        tap(0);
        tap(1);
        MediaPlayer player = playing(video(1).getId());
        // Opening the latch now makes video 0's answer the late reply.
        resolving.countDown();
        // This waitFor must time out: for 3 seconds no new player may appear and the current one
        // must stay started.
        assertFalse(AppRun.waitFor(() -> players.size() > seen || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED, 3000));
        // The message shows the actual source if the check fails; without a quality setting the
        // stream is sd.
        assertTrue(source(player), source(player).startsWith(stream(video(1).getId(), "sd")));
        assertTrue(shadowOf(player).isReallyPlaying());
        assertEquals(View.VISIBLE, window.getVisibility());
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The overlay must be among the views added through the service's WindowManager.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(window));
        // a client binding to the running service adds no second window
        int shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        // onBind is called directly, as a client binding to the service would cause.
        service.onBind(new Intent());
        assertEquals(shown, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        assertEquals(video(1).getTitle(), text(R.id.txt_title_bottom_portrait));
        ListView upNext = window.findViewById(R.id.listview_upnext);
        // Up next mirrors Discover's whole list, checked by count and by the entry at position 5.
        assertEquals(grid.getAdapter().getItemCount(), upNext.getAdapter().getCount());
        assertEquals(video(5).getId(), ((VideoObject) upNext.getAdapter().getItem(5)).getId());

        section("HISTORY");
        // The chosen section's fragment sits in main_fragment; its view holds the history list.
        View history = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView();
        RecyclerView.Adapter<?> rows = ((RecyclerView) history.findViewById(R.id.card_recycler_view)).getAdapter();
        // History may lag the play, hence the wait for video 1 to appear.
        assertTrue(AppRun.waitFor(() -> ((VideoAdapter2) rows).getVideos() != null && ((VideoAdapter2) rows).getVideos().stream()
                .anyMatch(v -> v.getId().equals(video(1).getId())), 5000));
    }

    @Test
    public void controlsPauseSeekStepAndSwitchQuality() {
        MediaPlayer player = startPlaying(0);
        // the menu's Add to playlist puts up one dialog
        click(R.id.img_option);
        // The option button opens a popup menu; the row at position 1 is Add to playlist.
        AppRun.views(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).get(0)
                .performItemClick(null, 1, 1);
        idle();
        // Exactly one AddToPlaylistDialog fragment means the click put up a single dialog.
        assertEquals(1, main.getFragmentManager().getFragments().stream().filter(f -> f instanceof AddToPlaylistDialog).count());
        // The play/pause button toggles the same player between PAUSED and STARTED, creating no
        // new one.
        click(R.id.img_play_pause);
        assertTrue(AppRun.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED, 5000));
        click(R.id.img_play_pause);
        assertTrue(AppRun.waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED, 5000));

        SeekBar seek = window.findViewById(R.id.seekbar_player);
        assertEquals(LENGTH, seek.getMax());
        // setProgress only moves the bar; the listener's stop-tracking callback is then called as
        // the end of a user drag, and the test expects the seek from it.
        seek.setProgress(LENGTH / 2);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(seek, "mOnSeekBarChangeListener")).onStopTrackingTouch(seek);
        // A position of at least 100000 ms shows the seek reached the player.
        assertTrue(AppRun.waitFor(() -> player.getCurrentPosition() >= LENGTH / 2, 5000));

        // Next moves to grid position 1 and back returns to 0, so the queue follows Discover's
        // order.
        click(R.id.img_next);
        playing(video(1).getId());
        assertEquals(video(1).getTitle(), text(R.id.txt_title_bottom_portrait));
        click(R.id.img_back);
        MediaPlayer back = playing(video(0).getId());
        assertTrue(source(back).startsWith(stream(video(0).getId(), "sd")));
        // The quality button restarts the current video on an hd stream with a new player and
        // saves hd in preferences.
        click(R.id.img_quality);
        MediaPlayer hd = playing(video(0).getId());
        assertTrue(source(hd), source(hd).startsWith(stream(video(0).getId(), "hd")));
        assertTrue(new AppPreferences(main).isHdQuality());
    }

    /** A touch event on the view at (100, y), stamped with the current clock. */
    private void touch(View view, int action, float y) {
        // Down time 0 and meta state 0; x stays at 100 so only y differs between events.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
        idle();
    }

    /** Opens a section of the main screen's menu. */
    private void section(String title) {
        // The icon opens the menu, and the section is then picked by its visible title.
        main.findViewById(R.id.icon).performClick();
        AppRun.tap(main.getWindow().getDecorView(), title);
    }

    /** Picks a row of the single-choice dialog that shows and presses Ok. */
    private static void choose(int row) {
        // Uses the latest dialog only, so it must be called right after the dialog opens.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row is checked through the dialog's list view, and Ok then applies it.
        dialog.getListView().setItemChecked(row, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aTapExpandsThePlayerFullScreenAndBackCollapseAndSettingsSizeIt() {
        startPlaying(0);
        View player = window.findViewById(R.id.layout_root_player);
        // Collapsed width comes from the floating_drag_width dimension.
        int normal = main.getResources().getDimensionPixelSize(R.dimen.floating_drag_width);
        assertEquals(normal, player.getLayoutParams().width);
        expand();
        AppPreferences prefs = new AppPreferences(main);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
        assertEquals(View.VISIBLE, window.findViewById(R.id.layout_bottom_player).getVisibility());

        // Full screen asks the activity for landscape.
        click(R.id.btn_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        // The qualifiers are switched and the new configuration is passed to the service by hand,
        // as a rotation of the device would deliver it.
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
        // In landscape the second bottom bar shows and the title moves to the top bar.
        assertEquals(View.VISIBLE, window.findViewById(R.id.layout_bottom_player2).getVisibility());
        assertEquals(video(0).getTitle(), text(R.id.txt_title_top));
        // The first back leaves full screen and frees the orientation; the second collapses the
        // player to mode 0 and its normal width.
        click(R.id.btn_back_player);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        service.onConfigurationChanged(main.getResources().getConfiguration());
        click(R.id.btn_back_player);
        assertEquals(0, prefs.getPlayerMode());
        assertEquals(normal, player.getLayoutParams().width);

        section("SETTINGS");
        main.findViewById(R.id.view_playersize).performClick();
        // Row 3 of the player size dialog selects the large width.
        choose(3);
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.floating_drag_width_large), player.getLayoutParams().width);
    }

    @Test
    public void droppingTheMiniPlayerOnTheCloseTargetClosesIt() throws Exception {
        MediaPlayer player = startPlaying(0);
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View target = null;
        // Keeps the last TextView showing X among the service's windows; that is the close target.
        for (View view : shown) {
            target = view instanceof TextView && "X".contentEquals(((TextView) view).getText()) ? view : target;
        }
        assertNotNull("no close target", target);
        View touch = window.findViewById(R.id.viewTouch);
        touch(touch, MotionEvent.ACTION_DOWN, 100);
        // Touching down reveals the close target.
        assertEquals(View.VISIBLE, target.getVisibility());
        Thread.sleep(300); // a drag lasts longer than a tap; the service times it by the wall clock
        // Drags down by a whole screen height, which the asserts show reaches the target and
        // scales it up.
        touch(touch, MotionEvent.ACTION_MOVE, 100 + main.getResources().getDisplayMetrics().heightPixels);
        assertTrue(target.getScaleX() > 1);
        touch(touch, MotionEvent.ACTION_UP, 100 + main.getResources().getDisplayMetrics().heightPixels);
        assertEquals(View.GONE, target.getVisibility());
        assertEquals(View.GONE, window.getVisibility());
        assertEquals("a drag is no tap", 0, new AppPreferences(main).getPlayerMode());
        // END means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The saved playing id is cleared to an empty string.
        assertEquals("", new AppPreferences(main).getPlayingVideoId());
    }

    @Test
    public void relatedAndCommentTabsShowTheServersListsAndTheInfoHeader() {
        startPlaying(0);
        click(R.id.txt_related);
        ListView related = window.findViewById(R.id.listview_related);
        // The related list loads from the server after the tab opens.
        assertTrue(AppRun.waitFor(() -> related.getAdapter().getCount() > 0, 10000));
        assertEquals(View.VISIBLE, window.findViewById(R.id.frameRelated).getVisibility());
        VideoObject first = (VideoObject) related.getAdapter().getItem(0);
        // The first related entry shares video 0's channel.
        assertEquals(video(0).getChannelName(), first.getChannelName());
        // Clicking a related row plays that video with a new player.
        related.performItemClick(null, 0, 0);
        playing(first.getId());
        assertEquals(first.getTitle(), text(R.id.txt_title_bottom_portrait));

        // Tapping video 0 again makes it current before the comments tab loads.
        tap(0);
        playing(video(0).getId());
        click(R.id.txt_comment);
        ListView comments = window.findViewById(R.id.lvComment);
        // The comment list has a header, so its adapter is unwrapped; the first page holds 25
        // comments.
        assertTrue(AppRun.waitFor(() -> ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount() == 25, 10000));
        // the header shows the video once its own lookup ends (the comments come by another)
        assertTrue(AppRun.waitFor(() -> text(R.id.tvNameVideo).equals(video(0).getTitle()), 10000));
        assertTrue(AppRun.waitFor(() -> text(R.id.tvChannel).equals(video(0).getChannelName()), 10000));
        // Counts video 0's comments in the server's data, the size the list reaches once every
        // page is loaded.
        int all = 0;
        for (int i = 0; i < AppRun.data("comments").length(); i++) {
            all += video(0).getId().equals(AppRun.data("comments").optJSONObject(i).optString("videoId")) ? 1 : 0;
        }
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(comments, "mOnScrollListener");
        // Reporting the last row as visible (first 0, visible count equal to total) and then an
        // idle scroll state asks for the next page.
        scroll.onScroll(comments, 0, comments.getAdapter().getCount(), comments.getAdapter().getCount());
        scroll.onScrollStateChanged(comments, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        final int total = all;
        assertTrue(AppRun.waitFor(() -> ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount() >= total, 10000));
        idle();
        // Exactly the total after idling means no rows were added twice.
        assertEquals(total, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());
        assertEquals("a late lookup of the related video took the header", video(0).getTitle(), text(R.id.tvNameVideo));
    }

    @Test
    public void notificationShowsThePlayingVideoAndItsCloseStopsThePlayer() {
        MediaPlayer player = startPlaying(2);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player notification has id 1 and is posted asynchronously.
        assertTrue(AppRun.waitFor(() -> shadowOf(manager).getNotification(1) != null, 5000));
        Notification notification = shadowOf(manager).getNotification(1);
        // The remote views are inflated so their title and thumbnail can be read.
        View shown = notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
        assertEquals(video(2).getTitle(), ((TextView) shown.findViewById(R.id.tvTitle)).getText().toString());
        // Tapping the notification opens MainActivityFloating.
        assertEquals(MainActivityFloating.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        String thumb = video(2).getThumbnailUrl();
        // The thumbnail URL's last path segment names the image the server serves from its data
        // folder; it is decoded to compare pixels.
        Bitmap served = BitmapFactory.decodeFile("stubs/data/img/" + thumb.substring(thumb.lastIndexOf('/') + 1));
        assertTrue(served.sameAs(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView1)).getDrawable()).getBitmap()));
        shown.findViewById(R.id.btnClose).performClick();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(View.GONE, window.getVisibility());
        // a notification still being built (its thumbnail loading) when the player closed shows no more
        assertTrue(AppRun.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(NotificationHelper.class.getName()))), 5000));
        assertNull(shadowOf(manager).getNotification(1));
    }

    /** Plays the browser's part of the sign-in the app starts: the consent page answers with the redirect. */
    private static void signInThroughTheBrowser() throws Exception {
        // Asking to sign in first opens AuthActivity, which then starts the browser intent read
        // next.
        assertTrue(AppRun.nextActivity(5000) instanceof AuthActivity);
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The consent URL is requested directly with redirects off, so the Location header can be
        // read.
        HttpURLConnection consent = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        consent.setInstanceFollowRedirects(false);
        Uri back = Uri.parse(consent.getHeaderField("Location"));
        // Delivering the redirect as an ACTION_VIEW intent to a new AuthActivity completes the
        // sign-in as the browser's return would.
        Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup();
    }

    @Test
    public void infoHeaderLikesSubscribesAndCommentsOnceSignedIn() throws Exception {
        startPlaying(5);
        click(R.id.txt_comment);
        assertTrue(AppRun.waitFor(() -> text(R.id.tvChannel).equals(video(5).getChannelName()), 10000));
        // the video has no comment: the tab says so
        assertTrue(AppRun.waitFor(() -> "No result".equals(text(R.id.txt_nodata)) && window.findViewById(R.id.txt_nodata).isShown(), 10000));
        // Liking while signed out starts the sign-in; once it completes the like goes through.
        click(R.id.layoutLike);
        signInThroughTheBrowser();
        assertTrue(AppRun.waitFor(() -> window.findViewById(R.id.btLike).isSelected(), 10000));
        String liked = text(R.id.tvLikes);
        // A second click unlikes, and the like count text must change.
        click(R.id.layoutLike);
        assertTrue(AppRun.waitFor(() -> !window.findViewById(R.id.btLike).isSelected(), 10000));
        assertTrue(liked + " " + text(R.id.tvLikes), !liked.equals(text(R.id.tvLikes)));

        View subscribe = window.findViewById(R.id.btSubscribe);
        subscribe.performClick();
        // The subscription state shows in the drawable resource the button background was created
        // from.
        assertTrue(AppRun.waitFor(() -> shadowOf(subscribe.getBackground()).getCreatedFromResId() == R.drawable.selector_ic_subscribe_ok, 10000));
        subscribe.performClick();
        idle();
        // Unsubscribing asks for confirmation; button1 is the positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(AppRun.waitFor(() -> shadowOf(subscribe.getBackground()).getCreatedFromResId() == R.drawable.selector_ic_subscribe_normal, 10000));

        click(R.id.btAddComment);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("Floating player comment");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView comments = window.findViewById(R.id.lvComment);
        CommentAdapter shown = (CommentAdapter) ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter();
        // The posted comment must come first in the comment list.
        assertTrue(AppRun.waitFor(() -> shown.getCount() > 0
                && "Floating player comment".equals(shown.getComments().get(0).getComment()), 10000));
    }

    @Test
    public void withCacheModeThePlayedVideoIsDownloadedPlayedFromTheFileAndShownCached() throws Exception {
        // Download mode is on only while the app launches; finally turns it off even if start()
        // fails, so later tests find it off.
        AppRun.server().setSetting("isDownload", 1);
        try {
            start();
        } finally {
            AppRun.server().setSetting("isDownload", 0);
        }
        final String id = video(3).getId();
        // Downloaded videos are stored as MusicForYT/<id>.mp4 under external storage.
        final File file = new File(Environment.getExternalStorageDirectory(), "MusicForYT/" + id + ".mp4");
        tap(3);
        VideoRepository store = new VideoRepository(main);
        // Both the file and the repository's cache record must exist.
        assertTrue(AppRun.waitFor(() -> file.isFile() && store.isCached(id), 10000));
        // The downloaded file must equal the server's hd.mp4 byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/media/hd.mp4")), Files.readAllBytes(file.toPath()));
        // The player's source is the file path itself, not a stream URL.
        assertEquals(file.getAbsolutePath(), source(playing(file.getAbsolutePath())));
        final TextView label = grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.txt_cache);
        assertTrue(AppRun.waitFor(() -> "Cached".contentEquals(label.getText()), 5000));

        tap(4);
        // once the video is downloaded the player moves on to its file
        final File next = new File(file.getParentFile(), video(4).getId() + ".mp4");
        assertTrue(AppRun.waitFor(() -> next.isFile() && store.isCached(video(4).getId()), 10000));
        playing(next.getAbsolutePath());
        // Tapping the cached video again plays it straight from its file.
        tap(3);
        assertEquals(file.getAbsolutePath(), source(playing(file.getAbsolutePath())));
        // a download that ends after another video was chosen does not replace the chosen one
        main.sendBroadcast(new Intent("action.music.ytfor.download.video.success")
                .putExtra("youtubeId", video(4).getId()).putExtra("urlLocal", next.getAbsolutePath()));
        idle();
        // playing() left seen equal to the count, so an unchanged size means no player was
        // created.
        assertEquals(seen, players.size());

        grid.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_option).performClick();
        idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView menu = AppRun.views(popup, ListView.class).get(0);
        // Finds the menu row by its title, not by its position.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ("Delete cache file".contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
        assertFalse(file.exists());
        assertFalse(store.isCached(id));
        assertTrue(AppRun.waitFor(() -> label.getText().length() == 0, 5000));
    }

    /** Expands the mini player by a short tap, as a user does. */
    private void expand() {
        View touch = window.findViewById(R.id.viewTouch);
        touch(touch, MotionEvent.ACTION_DOWN, 100);
        touch(touch, MotionEvent.ACTION_UP, 100);
        // Player mode 1 is expanded, 0 collapsed.
        assertEquals(1, new AppPreferences(main).getPlayerMode());
    }

    @Test
    public void homeCollapsesTheExpandedPlayerAndRecentAppsLeavesIt() {
        startPlaying(0);
        expand();
        // Recent apps must leave the expanded player as it is.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        AppPreferences prefs = new AppPreferences(main);
        assertEquals(1, prefs.getPlayerMode());
        // The home key collapses it to mode 0 and the normal width.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(0, prefs.getPlayerMode());
        assertEquals(main.getResources().getDimensionPixelSize(R.dimen.floating_drag_width),
                window.findViewById(R.id.layout_root_player).getLayoutParams().width);
        assertFalse(prefs.isMainActivityVisible());

        // the screen left, the notification's close stops the player; back in the app a tap plays again
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        screen.pause().stop();
        main.sendBroadcast(new Intent("action.music.ytfor.ACTION_NOTIFICATION_CLOSE"));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        service.onDestroy(); // as the system ends a service that stopped itself
        screen.restart().resume();
        // Resuming the activity makes the app start the service again, a new instance whose window
        // must be read again.
        service = AppRun.service(ServicePlayerFloating.class, 5000);
        assertNotNull("the player is not started again", service);
        window = service.surfaceView.getRootView();
        tap(1);
        playing(video(1).getId());
    }

    @Test
    public void backOnTheMainScreenCollapsesTheExpandedPlayerBeforeItOffersToExit() {
        startPlaying(0);
        expand();
        // The latest dialog before back, to show that the first back opens none.
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        idle();
        assertEquals(0, new AppPreferences(main).getPlayerMode());
        assertEquals(View.GONE, window.findViewById(R.id.layout_bottom_player).getVisibility());
        assertSame(before, ShadowDialog.getLatestDialog());
        main.onBackPressed();
        // The second back offers to exit; the exit string is looked up in that dialog's views.
        AppRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.exit_app_000));
    }

    @Test
    public void repeatAndShuffleDecideWhatFollows() {
        startPlaying(0);
        ListView upNext = window.findViewById(R.id.listview_upnext);
        // Index of the last up-next entry, which is also its position in Discover's list.
        final int last = upNext.getAdapter().getCount() - 1;
        upNext.performItemClick(null, last, last);
        idle();
        MediaPlayer player = playing(video(last).getId());
        int created = players.size();
        // Completing the last video with repeat off creates no new player.
        shadowOf(player).invokeCompletionListener();
        idle();
        assertEquals("repeat off: the list ends", created, players.size());

        // Two clicks set repeat mode 2, under which next from the last entry wraps to the first
        // and back from the first wraps to the last.
        click(R.id.img_repeat);
        click(R.id.img_repeat);
        assertEquals(2, new AppPreferences(main).getRepeatMode());
        click(R.id.img_next);
        playing(video(0).getId());
        click(R.id.img_back);
        player = playing(video(last).getId());
        // Two more clicks give mode 1, under which completion plays the same video again with a
        // new player.
        click(R.id.img_repeat);
        click(R.id.img_repeat);
        assertEquals(1, new AppPreferences(main).getRepeatMode());
        shadowOf(player).invokeCompletionListener();
        idle();
        playing(video(last).getId());

        // Two more clicks move repeat on again before shuffle is switched on.
        click(R.id.img_repeat);
        click(R.id.img_repeat);
        click(R.id.img_shuffle);
        assertTrue(window.findViewById(R.id.img_shuffle).isSelected());
        // A seeded Random replaces the service's, so the next pick is predictable; the expected
        // index assumes one nextInt draw over all last + 1 entries.
        ReflectionHelpers.setField(service, "random", new Random(7));
        click(R.id.img_next);
        playing(video(new Random(7).nextInt(last + 1)).getId());
    }

    @Test
    public void theQualityChosenInSettingsHoldsAndThePlayerSwitchesToIt() {
        start();
        tap(0);
        assertTrue(source(playing(video(0).getId())).startsWith(stream(video(0).getId(), "sd")));
        section("SETTINGS");
        main.findViewById(R.id.view_quality).performClick();
        // Row 1 of the quality dialog is hd and row 0 sd; each choice is saved and the current
        // video restarts on the matching stream.
        choose(1);
        assertTrue(new AppPreferences(main).isHdQuality());
        // Matching on the id with its quality suffix makes playing() wait for the new stream's
        // player.
        assertTrue(source(playing(video(0).getId() + "_hd")).startsWith(stream(video(0).getId(), "hd")));
        main.findViewById(R.id.view_quality).performClick();
        choose(0);
        assertFalse(new AppPreferences(main).isHdQuality());
        assertTrue(source(playing(video(0).getId() + "_sd")).startsWith(stream(video(0).getId(), "sd")));
    }

    @Test
    public void aVideoTheResolverCannotFindIsReportedAndNotPlayed() {
        start();
        // A video id the server's resolver does not know.
        VideoObject unknown = new VideoObject();
        unknown.setId("unknown0000");
        unknown.setTitle("Not on the server");
        // Plays it through AppUtils with a one-item list.
        AppUtils.playVideo(main, new ArrayList<>(Arrays.asList(unknown)), 0);
        idle();
        // The app reports the failed lookup with this broadcast.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "action.music.ytfor.string.repond.null".equals(i.getAction())), 10000));
        // The title still shows although nothing plays.
        assertEquals("Not on the server", text(R.id.txt_title_bottom_portrait));
        // No player the app made received a data source.
        for (MediaPlayer player : players) {
            assertEquals("", source(player));
        }
    }
}
