/*
 * Drives the floating WebView player screen end to end under Robolectric. Each test launches main
 * screen type 2, takes the two services the screen started from the shadow application's queue,
 * and creates them by hand. It then finds the player among the windows the service added and taps
 * a Discover card. From there the test calls the page's bridge methods by reflection and checks
 * the last javascript: URL the service loaded, the button drawables, view visibility and stored
 * preferences. The fields are set by play or startServicesAndTap, so every test calls play first
 * and idles the main looper after each input.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.music.foryt3.helper.ServiceFloating;
import com.music.foryt3.helper.ServicePlayerFloatingWebView;
import com.music.foryt3.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.AddToPlaylistDialog;
import unnamed.AppPreferences;
import unnamed.CommentAdapter;
import unnamed.VideoAdapter2;
import unnamed.VideoGridAdapter;
import unnamed.YoutubeComment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The floating WebView player (main screen type 2), from the start against the stub server. The WebView runs no
 * script here: the test plays the page's part through the JavaScript interface the service registers, and reads
 * the javascript: calls the service makes.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPlayerTest {
    private Activity activity;
    private ServicePlayerFloatingWebView service;
    /**
     * The TextView window the service adds next to the player; startServicesAndTap picks it by
     * elimination, as any added view without R.id.webView that is a TextView.
     */
    private TextView closeTarget;
    private View player;
    /**
     * Shadow of the player's WebView; it records the last loadUrl and loadDataWithBaseURL calls
     * and the registered JavaScript interfaces, which is how the tests read what the service asked
     * the page to do.
     */
    private ShadowWebView web;
    /**
     * The Discover grid adapter's list. A grid position, an Up Next list position and an index
     * here name the same video in these tests, and entries may be null, so the loops below skip
     * null entries.
     */
    private List<VideoObject> discover;

    /** Launches type 2, creates the two services the screen starts, and taps the Discover video at this index. */
    private void play(int index) {
        activity = AppRun.launch(2);
        assertEquals(MainActivityFloatingWebview.class, activity.getClass());
        startServicesAndTap(index);
    }

    /** Creates the two services the screen has started, and taps the Discover video at this index. */
    private void startServicesAndTap(int index) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] started = new Intent[2];
        // getNextStartedService removes the intent it returns from the queue, so the first
        // successful poll yields the first started service and the second yields the next; the
        // lambdas assign into the array because locals they capture must be effectively final.
        assertTrue(AppRun.waitFor(() -> (started[0] = app.getNextStartedService()) != null, 5000));
        assertTrue(AppRun.waitFor(() -> (started[1] = app.getNextStartedService()) != null, 5000));
        assertEquals(ServiceFloating.class.getName(), started[0].getComponent().getClassName());
        assertEquals(ServicePlayerFloatingWebView.class.getName(), started[1].getComponent().getClassName());
        // Robolectric records started services but does not run them; building and creating them
        // here runs onCreate, which is where the player windows get added.
        Robolectric.buildService(ServiceFloating.class, started[0]).create();
        service = Robolectric.buildService(ServicePlayerFloatingWebView.class, started[1]).create().get();
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The player window is the one holding R.id.webView; if two such views were added, the
        // last one wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.findViewById(R.id.webView) != null) {
                player = view;
            } else if (view instanceof TextView) {
                closeTarget = (TextView) view;
            }
        }
        web = shadowOf((android.webkit.WebView) player.findViewById(R.id.webView));
        final RecyclerView grid = activity.findViewById(R.id.card_recycler_view);
        // The card must be laid out before it can be clicked, e.g. index 1 needs at least two
        // children in the grid.
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() > index, 10000));
        discover = ((VideoGridAdapter) grid.getAdapter()).getVideos();
        grid.getChildAt(index).performClick();
        idle();
        assertEquals(View.VISIBLE, player.getVisibility());
        // The click first makes the player visible and loads the HTML page, but no video yet.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("function loadVideo("));
        // Only once the page reports ready does the service load the tapped video.
        page("onPlayerReady");
        assertEquals(load(index), web.getLastLoadedUrl());
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, including work posted by bridge calls,
        // clicks and broadcasts, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the page's side of the bridge, as the page's script would. */
    private void page(String name, Object... args) {
        Object bridge = web.getJavascriptInterface("PlayerJavaInterface");
        try {
            // Matches by name alone and invokes the first declared method with that name;
            // arguments must fit its parameter types after boxing, which is why times are passed
            // as longs such as 30L. A throwing bridge method fails the test with its cause, and an
            // unknown name fails with "no" plus the name.
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    method.setAccessible(true);
                    method.invoke(bridge, args);
                    idle();
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + name);
    }

    private String load(int index) {
        // The exact URL the service is expected to load, e.g. id abc gives
        // javascript:loadVideo("abc");.
        return "javascript:loadVideo(\"" + discover.get(index).getId() + "\");";
    }

    private void tap(int id) {
        player.findViewById(id).performClick();
        idle();
    }

    private static int background(View view) {
        // getCreatedFromResId returns the drawable resource the background was inflated from, so a
        // test can compare it with an R.drawable id to see which icon shows.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void touch(int action, float y) {
        View view = player.findViewById(R.id.viewTouch);
        long now = SystemClock.uptimeMillis();
        // A single event at x 10 on the touch layer; a down and an up at the same y act as a tap,
        // while a move to a far y acts as a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
        idle();
    }

    @Test
    public void tappedVideoPlaysInThePageMovesOnWhenItEndsAndHistoryShowsIt() {
        play(1);
        // a client binding to the running service adds no second window
        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Counts the windows before binding so the count can be compared after onBind.
        int shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size();
        service.onBind(new Intent());
        assertEquals(shown, ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().size());
        page("onPlayerStateChanged", 1);
        assertEquals(R.drawable.icon_pause, background(player.findViewById(R.id.img_play_pause)));
        // Times arrive in seconds and the seek bar works in milliseconds: 200 s gives a max of
        // 200000, and 30 s gives progress 30000 and the label 00:30.
        page("onCurrentTimeChanged", 30L, 200L);
        SeekBar seek = player.findViewById(R.id.seekbar_player);
        assertEquals(200000, seek.getMax());
        assertEquals(30000, seek.getProgress());
        assertEquals("00:30", ((TextView) player.findViewById(R.id.tv_current_time_play)).getText().toString());

        // State 0 means ended; with the default repeat setting the player moves on to the next
        // Discover video, index 2, and shows its title.
        page("onPlayerStateChanged", 0);
        assertEquals(load(2), web.getLastLoadedUrl());
        assertEquals(discover.get(2).getTitle(),
                ((TextView) player.findViewById(R.id.txt_title_bottom_portrait)).getText().toString());

        // Opens the side menu through the icon, then the History entry.
        activity.findViewById(R.id.icon).performClick();
        AppRun.tap(activity.getWindow().getDecorView(), "HISTORY");
        final RecyclerView history = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment).getView().findViewById(R.id.card_recycler_view);
        // the database outlives a test in this JVM: other tests' videos may be listed too
        final List<String> ids = new ArrayList<>();
        assertTrue(AppRun.waitFor(() -> {
            ids.clear();
            if (history.getAdapter() != null && ((VideoAdapter2) history.getAdapter()).getVideos() != null) {
                for (VideoObject video : ((VideoAdapter2) history.getAdapter()).getVideos()) {
                    ids.add(video.getId());
                }
            }
            return ids.contains(discover.get(1).getId()) && ids.contains(discover.get(2).getId());
        }, 5000));
        // Both ids are present once the wait succeeds, so indexOf cannot return -1 here; the video
        // played second must come before the first one.
        assertTrue("latest first", ids.indexOf(discover.get(2).getId()) < ids.indexOf(discover.get(1).getId()));
    }

    @Test
    public void theYoutubeLogoOpensThePlayingVideoInTheYoutubeApp() {
        play(1);
        // a touch where the logo shows reaches it
        View logo = player.findViewById(R.id.img_youtube_logo);
        assertTrue(logo.isShown());
        int[] at = new int[2];
        // getLocationInWindow gives the logo's top-left in the player window; the touch is sent to
        // the player root at the logo's center, so it has to get past any overlay above the logo.
        logo.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            player.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + logo.getWidth() / 2f, at[1] + logo.getHeight() / 2f, 0));
        }
        idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The vnd.youtube: scheme followed by the playing video's id.
        assertEquals("vnd.youtube:" + discover.get(1).getId(), opened.getDataString());
    }

    @Test
    public void controlsCallThePageFunctionsItDefines() throws Exception {
        play(1);
        // the menu's Add to playlist puts up one dialog
        tap(R.id.img_option);
        // Takes the first ListView in the most recent popup; item position 1 is the menu's Add to
        // playlist entry.
        AppRun.views(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).get(0)
                .performItemClick(null, 1, 1);
        idle();
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof AddToPlaylistDialog).count());
        // Collects each javascript: call the service makes in this test, so they can be checked
        // against the page's functions at the end.
        List<String> calls = new ArrayList<>();
        calls.add(web.getLastLoadedUrl());
        // State 1 (playing) makes the play/pause button pause; state 2 (paused) below makes the
        // second play/pause button play.
        page("onPlayerStateChanged", 1);
        tap(R.id.img_play_pause);
        calls.add(web.getLastLoadedUrl());
        assertEquals("javascript:pauseVideo();", web.getLastLoadedUrl());
        page("onPlayerStateChanged", 2);
        tap(R.id.img_play_pause2);
        calls.add(web.getLastLoadedUrl());
        assertEquals("javascript:playVideo();", web.getLastLoadedUrl());
        tap(R.id.img_next);
        assertEquals(load(2), web.getLastLoadedUrl());
        tap(R.id.img_back2);
        assertEquals(load(1), web.getLastLoadedUrl());

        page("onCurrentTimeChanged", 10L, 200L);
        SeekBar seek = player.findViewById(R.id.seekbar_player);
        // setProgress fires no tracking callbacks, so the test calls onStopTrackingTouch itself;
        // 45000 ms becomes seekTo(45).
        seek.setProgress(45000);
        service.onStopTrackingTouch(seek);
        idle();
        calls.add(web.getLastLoadedUrl());
        assertEquals("javascript:seekTo(45)", web.getLastLoadedUrl());

        // Reads the stored quality so the expectations hold whatever a previous test left; the tap
        // flips it, sending the screen width and the new flag, e.g. stored false gives
        // setQuality("<width>", true) and the icon_hd background.
        boolean hd = new AppPreferences(activity).isHdQuality();
        tap(R.id.img_quality);
        calls.add(web.getLastLoadedUrl());
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(String.format(Locale.US, "javascript:setQuality(\"%d\", %b);", width, !hd), web.getLastLoadedUrl());
        assertEquals(hd ? R.drawable.icon_sd : R.drawable.icon_hd, background(player.findViewById(R.id.img_quality)));
        // a choice made in Settings is stored there, then applied here as it is
        new AppPreferences(activity).setHdQuality(hd);
        activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED"));
        idle();
        assertEquals(hd, new AppPreferences(activity).isHdQuality());
        assertEquals(String.format(Locale.US, "javascript:setQuality(\"%d\", %b);", width, hd), web.getLastLoadedUrl());

        // closing stops the video
        activity.sendBroadcast(new Intent("action.music.ytfor.ACTION_NOTIFICATION_CLOSE"));
        idle();
        calls.add(web.getLastLoadedUrl());
        assertEquals("javascript:stopVideo();", web.getLastLoadedUrl());

        // the page defines every function the service calls, and calls back only what the bridge offers
        String html = web.getLastLoadDataWithBaseURL().data;
        assertEquals("https://www.youtube.com", web.getLastLoadDataWithBaseURL().baseUrl);
        for (String call : calls) {
            // Pulls the function name out of each call, e.g. seekTo from javascript:seekTo(45),
            // and requires a matching function declaration in the page.
            Matcher name = Pattern.compile("javascript:(\\w+)\\(").matcher(call);
            assertTrue(call, name.find() && html.contains("function " + name.group(1) + "("));
        }
        Object bridge = web.getJavascriptInterface("PlayerJavaInterface");
        Matcher callback = Pattern.compile("PlayerJavaInterface\\.(\\w+)\\(").matcher(html);
        List<String> called = new ArrayList<>();
        while (callback.find()) {
            called.add(callback.group(1));
            boolean offered = false;
            // Each PlayerJavaInterface.name( call in the page must name a declared method of the
            // bridge that carries @JavascriptInterface, since a WebView exposes only annotated
            // methods to the page.
            for (Method method : bridge.getClass().getDeclaredMethods()) {
                offered |= method.getName().equals(callback.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(callback.group(1), offered);
        }
        // All four callbacks the tests rely on must appear in the page.
        assertTrue(called.containsAll(List.of("onPlayerReady", "onCurrentTimeChanged", "onPlayerStateChanged", "onPlayerError")));
    }

    @Test
    public void stateCodesDriveTheControlsAndEndedMovesOnByTheRepeatRule() {
        play(0);
        View playPause = player.findViewById(R.id.img_play_pause);
        View progress = player.findViewById(R.id.progressBarPlayer);
        // Each row is a state code, the play/pause drawable expected after it, and the expected
        // progress spinner visibility, e.g. code 3 keeps the pause icon with the spinner showing
        // while code 5 shows the play icon with the spinner hidden.
        int[][] states = {{1, R.drawable.icon_pause, View.GONE}, {2, R.drawable.icon_play, View.VISIBLE},
                {1, R.drawable.icon_pause, View.GONE}, {3, R.drawable.icon_pause, View.VISIBLE},
                {-1, R.drawable.icon_play, View.VISIBLE}, {1, R.drawable.icon_pause, View.GONE},
                {5, R.drawable.icon_play, View.GONE}};
        for (int[] state : states) {
            page("onPlayerStateChanged", state[0]);
            assertEquals("state " + state[0], state[1], background(playPause));
            assertEquals("state " + state[0], state[2], progress.getVisibility());
        }

        // ended moves on by the repeat rule; repeat cycles off, one, all, off
        AppPreferences prefs = new AppPreferences(activity);
        // The last non-null Discover entry, clicked through Up Next at the same position.
        int last = discover.size() - 1;
        while (discover.get(last) == null) {
            last--;
        }
        ((ListView) player.findViewById(R.id.listview_upnext)).performItemClick(null, last, last);
        idle();
        assertEquals(load(last), web.getLastLoadedUrl());
        page("onPlayerStateChanged", 0);
        // With repeat off, the end of the last video loads nothing new and the stored playing id
        // stays on that video.
        assertEquals("repeat off: the last video ends the list", discover.get(last).getId(), prefs.getPlayingVideoId());

        // The two repeat buttons share one stored mode, and each tap advances it 0, 1, 2, then
        // back to 0, with the drawable following the mode.
        tap(R.id.img_repeat);
        assertEquals(1, prefs.getRepeatMode());
        assertEquals(R.drawable.icon_repeat_one_white, background(player.findViewById(R.id.img_repeat)));
        page("onPlayerStateChanged", 0);
        // Repeat one reloads the same last video when it ends.
        assertEquals("repeat one", load(last), web.getLastLoadedUrl());

        tap(R.id.img_repeat2);
        assertEquals(2, prefs.getRepeatMode());
        assertEquals(R.drawable.icon_repeat_white, background(player.findViewById(R.id.img_repeat2)));
        page("onPlayerStateChanged", 0);
        // Repeat all wraps from the last video to index 0.
        assertEquals("repeat all wraps", load(0), web.getLastLoadedUrl());

        tap(R.id.img_repeat);
        assertEquals(0, prefs.getRepeatMode());
        assertEquals(R.drawable.icon_repeat_alpha, background(player.findViewById(R.id.img_repeat)));
        tap(R.id.img_shuffle);
        assertTrue(prefs.isShuffle());
        // The two shuffle buttons share one setting, so tapping one leaves the other selected.
        assertTrue(player.findViewById(R.id.img_shuffle2).isSelected());
        tap(R.id.img_shuffle2);
        assertFalse(prefs.isShuffle());
    }

    @Test
    public void tapExpandsBackCollapsesAndDraggingToTheTargetCloses() throws Exception {
        play(1);
        AppPreferences prefs = new AppPreferences(activity);
        // Mode 0 is the collapsed player and mode 1 the expanded one.
        assertEquals(0, prefs.getPlayerMode());
        touch(MotionEvent.ACTION_DOWN, 0);
        // A press on the touch layer shows the close target; releasing without moving counts as a
        // tap, which expands the player and hides the target again.
        assertEquals(View.VISIBLE, closeTarget.getVisibility());
        touch(MotionEvent.ACTION_UP, 0);
        assertEquals(1, prefs.getPlayerMode());
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_bottom_player).getVisibility());
        assertEquals(View.GONE, closeTarget.getVisibility());

        // back on the screen collapses the player and asks the screen for its back-from-player ad
        activity.onBackPressed();
        idle();
        assertEquals(0, prefs.getPlayerMode());
        assertEquals(View.GONE, player.findViewById(R.id.layout_bottom_player).getVisibility());
        // Back while expanded collapses the player and records one back-from-player ad request.
        assertEquals(1, prefs.getBackPlayerAdShown());

        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_MOVE, 5000);
        // Dragging far below, to y 5000, enlarges the close target to 1.2 times its size.
        assertEquals(1.2f, closeTarget.getScaleX(), 0.01f);
        // Advances both the real clock and Robolectric's SystemClock by 250 ms, so the release
        // comes well after the move on whichever clock the touch handling reads.
        Thread.sleep(250);
        SystemClock.sleep(250);
        touch(MotionEvent.ACTION_UP, 5000);
        assertEquals(View.GONE, closeTarget.getVisibility());
        assertEquals(View.GONE, player.getVisibility());
        // Releasing over the target hides both windows, clears the stored playing id to an empty
        // string and stops the video.
        assertEquals("", prefs.getPlayingVideoId());
        assertEquals("javascript:stopVideo();", web.getLastLoadedUrl());
    }

    @Test
    public void relatedCommentsAndInfoFollowThePlayingVideo() throws Exception {
        // The comment records from the data files, each with a videoId and a text.
        JSONArray comments = AppRun.data("comments");
        play(0);
        // Discover's fifth video has no comment in stubs/data: the Comments tab says so
        ((ListView) player.findViewById(R.id.listview_upnext)).performItemClick(null, 4, 4);
        idle();
        player.findViewById(R.id.txt_comment).performClick();
        final TextView noComment = player.findViewById(R.id.txt_nodata);
        // The wait succeeds only when the label reads No result and is actually on screen.
        assertTrue(AppRun.waitFor(() -> "No result".contentEquals(noComment.getText()) && noComment.isShown(), 10000));
        // play one with comments from Up Next
        int index = -1;
        List<String> texts = new ArrayList<>();
        // The outer loop stops at the first video that has comments, while the inner loop goes on
        // through every record, so texts ends up with all comments for that video.
        for (int i = 0; i < discover.size() && index < 0; i++) {
            for (int c = 0; discover.get(i) != null && c < comments.length(); c++) {
                if (comments.getJSONObject(c).getString("videoId").equals(discover.get(i).getId())) {
                    index = i;
                    texts.add(comments.getJSONObject(c).getString("text"));
                }
            }
        }
        assertTrue("a Discover video with comments", index >= 0);
        ((ListView) player.findViewById(R.id.listview_upnext)).performItemClick(null, index, index);
        idle();
        final VideoObject playing = discover.get(index);
        assertEquals(load(index), web.getLastLoadedUrl());

        player.findViewById(R.id.txt_comment).performClick();
        final ListView list = player.findViewById(R.id.lvComment);
        final int headers = list.getHeaderViewsCount();
        // the first page of 25, the footer while more may follow, then the rest once scrolled to the end
        assertTrue(AppRun.waitFor(() -> comments(list) == Math.min(25, texts.size()), 10000));
        assertEquals(texts.size() > 25 ? 1 : 0, list.getFooterViewsCount());
        if (texts.size() > 25) {
            // AbsListView has no getter for its scroll listener, so reflection fetches it;
            // reporting the last rows as visible and then an idle scroll asks for the next page,
            // after which the footer goes.
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) field.get(list);
            scroll.onScroll(list, list.getAdapter().getCount() - 3, 3, list.getAdapter().getCount());
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            assertTrue(AppRun.waitFor(() -> list.getFooterViewsCount() == 0, 10000));
        }
        List<String> shownTexts = new ArrayList<>();
        // The list's adapter is a HeaderViewListAdapter wrapping the CommentAdapter, which holds
        // every loaded comment.
        for (YoutubeComment comment : ((CommentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getComments()) {
            shownTexts.add(comment.getComment());
        }
        assertEquals(texts.size(), shownTexts.size());
        assertTrue(shownTexts.containsAll(texts));
        final TextView channel = player.findViewById(R.id.tvChannel);
        // Looks up the playing video's record, then its channel's, so the channel label can be
        // checked against the channel's title.
        JSONObject video = find(AppRun.data("videos"), playing.getId());
        JSONObject owner = find(AppRun.data("channels"), video.getString("channelId"));
        assertTrue(AppRun.waitFor(() -> owner.getString("title").equals(channel.getText().toString()), 10000));
        assertEquals(playing.getTitle(), ((TextView) player.findViewById(R.id.tvNameVideo)).getText().toString());

        // signed out, like asks for sign-in
        assertFalse(new AppPreferences(activity).isLoggedIn());
        player.findViewById(R.id.layoutLike).performClick();
        idle();
        // Every broadcast sent so far; any one with the sign-in action passes.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        boolean asked = false;
        for (Intent intent : sent) {
            asked |= "action.music.ytfor.signin.account".equals(intent.getAction());
        }
        assertTrue(asked);

        player.findViewById(R.id.txt_related).performClick();
        final ListView related = player.findViewById(R.id.listview_related);
        assertTrue(AppRun.waitFor(() -> related.getAdapter().getCount() > 0, 10000));
        // Each related video shares the playing video's channelId or its categoryId.
        for (int i = 0; i < related.getAdapter().getCount(); i++) {
            JSONObject other = find(AppRun.data("videos"), ((VideoObject) related.getAdapter().getItem(i)).getId());
            assertTrue(other.getString("channelId").equals(video.getString("channelId"))
                    || other.getString("categoryId").equals(video.getString("categoryId")));
        }
        VideoObject next = (VideoObject) related.getAdapter().getItem(0);
        related.performItemClick(null, 0, 0);
        idle();
        assertEquals("javascript:loadVideo(\"" + next.getId() + "\");", web.getLastLoadedUrl());
        // Playing a related video also puts it at the head of Up Next.
        assertEquals(next.getId(), ((VideoObject) ((ListView) player.findViewById(R.id.listview_upnext)).getAdapter().getItem(0)).getId());
    }

    @Test
    public void notificationShowsThePlayingVideoAndTheHomeKeyCollapses() throws Exception {
        play(1);
        page("onPlayerStateChanged", 1);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the player reports playing, exactly one notification appears, with the video's
        // title as its ticker text.
        assertTrue(AppRun.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(discover.get(1).getTitle(), shown.tickerText.toString());

        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 0);
        AppPreferences prefs = new AppPreferences(activity);
        assertEquals(1, prefs.getPlayerMode());
        // The system-dialogs broadcast with reason homekey collapses the expanded player back to
        // mode 0.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals(0, prefs.getPlayerMode());
        // The shadow activity keeps its ActivityController in a field named controller; it is read
        // by reflection to pause and stop the screen and later restart it.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(activity), "controller");
        screen.pause().stop();

        // the notification's close button closes the player
        activity.sendBroadcast(new Intent("action.music.ytfor.ACTION_NOTIFICATION_CLOSE"));
        idle();
        // With the screen stopped, the close broadcast makes the player service stop itself and
        // its notification goes away.
        assertTrue("the screen is gone, so the player stops", shadowOf(service).isStoppedBySelf());
        assertTrue(AppRun.waitFor(() -> shadowOf(manager).getAllNotifications().isEmpty(), 5000));

        // back in the app, a tap plays again
        service.onDestroy(); // as the system ends a service that stopped itself
        screen.restart().resume();
        // startServicesAndTap rather than play: the restarted screen has to start both services
        // again and still respond to a tap, here on the third card.
        startServicesAndTap(2);
    }

    private static int comments(ListView list) {
        // The adapter count includes header and footer rows, so both are subtracted, e.g. 27 rows
        // with one header and one footer hold 25 comments.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Linear search by the id field; a missing id fails the test rather than returning null.
     */
    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id);
    }
}
