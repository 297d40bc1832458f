/*
 * Tests PlayerActivity, opened from the type-0 main screen by taps in Discover, History, Search
 * and My Library. Expected values come from the same data the stub server serves: playlist() gives
 * a playlist's ids in order, related() rebuilds the server's related ordering, and api() queries
 * the server directly. tapRow, discover, opened and player chain together: wait for a list, tap a
 * row, take the next started PlayerActivity, then wait until its YouTube player has loaded a
 * video. The tests compare the loaded video, the UP NEXT, RELATED and INFO tabs, and the History
 * counter against those expectations.
 */
package com.music.foryt3;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.music.foryt3.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.AppendableVideoAdapter;
import unnamed.PlaylistHelper;
import unnamed.PositionVideoAdapter;
import unnamed.RelatedVideosFragment;
import unnamed.VideoChoiceAdapter;
import unnamed.VideoGridAdapter;
import unnamed.VideoRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing in PlayerActivity (main screen type 0), from a tap in a list, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Id of the playlist whose items fill the Discover grid; playlist(DISCOVER) gives the expected
     * order of its rows.
     */
    private static final String DISCOVER = "PLhInz4M-OzRUsuBj8wF6383E7zm2dJfqZ";

    /** The video ids of a playlist in stubs/data, in order. */
    private static List<String> playlist(String id) throws Exception {
        // Linear search by id. An id that is not in the data throws an AssertionError naming it,
        // rather than giving an empty list.
        JSONArray all = AppRun.data("playlists");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                JSONArray items = all.getJSONObject(i).getJSONArray("items");
                List<String> ids = new ArrayList<>();
                for (int j = 0; j < items.length(); j++) {
                    ids.add(items.getString(j));
                }
                return ids;
            }
        }
        throw new AssertionError(id);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by a click, such as starting an
        // activity, is done before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at this position of a RecyclerView, scrolled to it first. */
    static void tapRow(final RecyclerView list, final int position) {
        // A RecyclerView binds holders only for rows near the screen, so
        // findViewHolderForAdapterPosition stays null until the scroll has laid the row out.
        list.scrollToPosition(position);
        assertTrue(AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The main screen on Discover, its grid loaded. */
    private static RecyclerView discover(Activity main) {
        final RecyclerView grid = main.findViewById(R.id.card_recycler_view);
        // Allows up to 20 s for the first page of the grid to arrive.
        assertTrue(AppRun.waitFor(() -> grid.getAdapter().getItemCount() > 0, 20000));
        return grid;
    }

    /** The player the next started PlayerActivity was handed, once it has loaded a video. */
    private static YouTubePlayer player(Activity activity) {
        final YouTubePlayerFragment fragment = (YouTubePlayerFragment) activity.getFragmentManager()
                .findFragmentById(R.id.youtube_player_fragment);
        // Waits for both a player and a loaded id, because the fragment has no player until
        // initialisation ends.
        assertTrue(AppRun.waitFor(() -> fragment.getPlayer() != null && fragment.getPlayer().getLoadedVideoId() != null, 5000));
        return fragment.getPlayer();
    }

    /** The PlayerActivity a tap on the main screen started. */
    private static PlayerActivity opened() {
        // The assertion message shows whatever did start, or null if nothing started within 5 s.
        Activity next = AppRun.nextActivity(5000);
        assertTrue(String.valueOf(next), next instanceof PlayerActivity);
        return (PlayerActivity) next;
    }

    /** Opens the player with a tap on this row of Discover. */
    private static PlayerActivity playFromDiscover(int position) {
        Activity main = AppRun.launch(0);
        assertNotNull(main);
        tapRow(discover(main), position);
        return opened();
    }

    /** Opens this section of the main screen from its menu. */
    private static void section(Activity main, String title) {
        main.findViewById(R.id.icon).performClick();
        AppRun.tap(main.getWindow().getDecorView(), title);
    }

    /** The RecyclerView of a tab of the player (0 UP NEXT, 1 RELATED). */
    private static RecyclerView tab(PlayerActivity activity, int index) {
        // fragments index 0 is UP NEXT, 1 is RELATED and 2 is INFO, as the tests below use them.
        return activity.fragments.get(index).getView().findViewById(R.id.card_recycler_view);
    }

    @Test
    public void tapsInDiscoverHistorySearchAndLibraryOpenThePlayerOnTheTappedVideo() throws Exception {
        List<String> discover = playlist(DISCOVER);
        Activity main = AppRun.launch(0);
        RecyclerView grid = discover(main);
        // The sixth grid video is saved to the library before any tap, so MY LIBRARY has a known
        // entry later.
        final VideoObject kept = ((VideoGridAdapter) grid.getAdapter()).getVideos().get(5);
        PlaylistHelper.addVideoToLibrary(main, kept); // as a row's menu does
        tapRow(grid, 2);
        PlayerActivity activity = opened();
        // Row 2 of the grid must load the third id of the playlist.
        assertEquals(discover.get(2), player(activity).getLoadedVideoId());

        // the video went into History with the counter's value, and the counter moved on
        AppPreferences prefs = new AppPreferences(activity);
        List<VideoObject> history = new VideoRepository(activity).getHistory();
        // The stored order equals the counter minus one, because the counter is read after the
        // play. For example, a counter of 7 before the play gives order 7 and leaves the counter
        // at 8.
        int row = ids(history).indexOf(discover.get(2));
        assertEquals(prefs.getHistoryCounter() - 1, history.get(row).getHistoryOrder());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        section(main, "HISTORY");
        final RecyclerView historyList = main.findViewById(R.id.card_recycler_view);
        // Waits until the list holds as many rows as the repository's history. The repository's
        // row index is then tapped, so both must keep the same order.
        assertTrue(AppRun.waitFor(() -> historyList.getAdapter().getItemCount() == history.size(), 5000));
        tapRow(historyList, row);
        assertEquals(discover.get(2), player(opened()).getLoadedVideoId());

        section(main, "SEARCH");
        AutoCompleteTextView input = main.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText("harbor");
        // Starts the search as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView tracks = main.findViewById(R.id.listview_track);
        // At least two rows are needed because position 1 is the one tapped.
        assertTrue(AppRun.waitFor(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 1, 20000));
        tracks.performItemClick(null, 1, 1);
        idle();
        // The expected id is read from the tapped row itself, since the search results are not
        // rebuilt from the data.
        VideoObject tapped = (VideoObject) tracks.getAdapter().getItem(1);
        assertEquals(tapped.getId(), player(opened()).getLoadedVideoId());

        section(main, "MY LIBRARY");
        final RecyclerView library = main.findViewById(R.id.card_recycler_view);
        // The library list fills asynchronously, so the test waits for kept's id and then taps
        // whatever index it has.
        assertTrue(AppRun.waitFor(() -> ids(((VideoChoiceAdapter) library.getAdapter()).getVideos()).contains(kept.getId()), 5000));
        tapRow(library, ids(((VideoChoiceAdapter) library.getAdapter()).getVideos()).indexOf(kept.getId()));
        assertEquals(kept.getId(), player(opened()).getLoadedVideoId());
    }

    /** The colour of the border that marks the playing row, for the row at this position of UP NEXT. */
    private static int border(final RecyclerView list, final int position) {
        // Returns 0 when the border's background is not a ColorDrawable, so rows that are not
        // playing compare equal to 0.
        list.scrollToPosition(position);
        assertTrue(AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000));
        Drawable background = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_border).getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void upNextMarksThePlayingRowPlaysATappedRowAndReplaysAVideoAtItsEnd() throws Exception {
        List<String> discover = playlist(DISCOVER);
        PlayerActivity activity = playFromDiscover(1);
        final YouTubePlayer player = player(activity);
        RecyclerView upNext = tab(activity, 0);
        assertEquals(20, upNext.getAdapter().getItemCount()); // Discover's first page
        // The Discover row tapped was 1, so that row carries the white border and row 3 carries
        // none.
        assertEquals(Color.WHITE, border(upNext, 1));
        assertEquals(0, border(upNext, 3));

        tapRow(upNext, 3);
        // A tap in UP NEXT loads that row's video in the same player, and the border moves with
        // it.
        assertTrue(AppRun.waitFor(() -> discover.get(3).equals(player.getLoadedVideoId()), 5000));
        assertEquals(Color.WHITE, border(upNext, 3));
        assertEquals(0, border(upNext, 1));

        // at a video's end the code's rule: the same video again, counted again in History
        AppPreferences prefs = new AppPreferences(activity);
        int counter = prefs.getHistoryCounter();
        // finishVideo plays out the end of the video; idle runs what the activity does in
        // response.
        player.finishVideo();
        idle();
        assertEquals(discover.get(3), player.getLoadedVideoId());
        // For example, a counter of 10 before the end gives the replayed video order 10 and moves
        // the counter to 11.
        assertEquals(counter + 1, prefs.getHistoryCounter());
        List<VideoObject> history = new VideoRepository(activity).getHistory();
        assertEquals(counter, history.get(ids(history).indexOf(discover.get(3))).getHistoryOrder());
    }

    /** What the server's related search gives for a video of stubs/data: the same channel first, then the same category. */
    private static List<String> related(String id) throws Exception {
        // If the id is not found, video stays null and the second loop fails with a
        // NullPointerException.
        JSONArray videos = AppRun.data("videos");
        JSONObject video = null;
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) {
                video = videos.getJSONObject(i);
            }
        }
        List<String> sameChannel = new ArrayList<>();
        List<String> sameCategory = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            // The video itself is skipped. A channel match is checked first, so a video is counted
            // once. The result is the channel matches, then the category matches, each in data
            // order.
            if (v.getString("id").equals(id)) {
                continue;
            }
            if (v.getString("channelId").equals(video.getString("channelId"))) {
                sameChannel.add(v.getString("id"));
            } else if (v.getString("categoryId").equals(video.getString("categoryId"))) {
                sameCategory.add(v.getString("id"));
            }
        }
        sameChannel.addAll(sameCategory);
        return sameChannel;
    }

    private static List<String> ids(List<VideoObject> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoObject video : videos) {
            ids.add(video.getId());
        }
        return ids;
    }

    @Test
    public void relatedListsTheServersRelatedVideosPageByPageAndATapPlaysThatList() throws Exception {
        List<String> discover = playlist(DISCOVER);
        PlayerActivity activity = playFromDiscover(4);
        final YouTubePlayer player = player(activity);
        final RecyclerView related = tab(activity, 1);
        final AppendableVideoAdapter adapter = (AppendableVideoAdapter) related.getAdapter();
        final List<String> expected = related(discover.get(4)); // 42: pages of 20, 20 and 2
        // the video has no comment: INFO says so
        final TextView noComment = activity.fragments.get(2).getView().findViewById(R.id.txt_nodata);
        assertTrue(AppRun.waitFor(() -> "No result".contentEquals(noComment.getText()) && noComment.isShown(), 10000));
        // The first page must be exactly the first 20 of the rebuilt related list.
        assertTrue(AppRun.waitFor(() -> adapter.getItemCount() == 20, 10000));
        assertEquals(expected.subList(0, 20), ids(adapter.getVideos()));

        // scrolled to the end four times: pages 2 and 3, then nothing more
        for (int i = 0; i < 4; i++) {
            // While a page loads, the adapter holds a null placeholder, so waiting until no null
            // is left means the page has landed. Of the four passes, two add pages and the rest
            // add nothing, so the list must end equal to all 42.
            final int end = adapter.getItemCount() - 1;
            related.scrollToPosition(end);
            assertTrue(AppRun.waitFor(() -> related.findViewHolderForAdapterPosition(end) != null, 5000));
            assertTrue(AppRun.waitFor(() -> !adapter.getVideos().contains(null), 5000));
        }
        assertEquals(expected, ids(adapter.getVideos()));

        // Tapping RELATED row 2 must play it, bring the pager back to UP NEXT at index 0, and make
        // UP NEXT hold the whole related list.
        tapRow(related, 2);
        assertTrue(AppRun.waitFor(() -> expected.get(2).equals(player.getLoadedVideoId()), 5000));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(expected, ids(((PositionVideoAdapter) tab(activity, 0).getAdapter()).getVideos()));

        // another video while a page is on its way (the player shows its related list): that list pages as well
        final List<String> shown = related(expected.get(2));
        // After the new video plays, RELATED reloads with that video's first 20 related ids.
        assertTrue(AppRun.waitFor(() -> !adapter.getVideos().contains(null) && ids(adapter.getVideos()).equals(shown.subList(0, 20)), 10000));
        related.scrollBy(0, 100000); // to the end: a page is asked for
        // Right after the scroll, the placeholder shows that a page request is in flight.
        assertTrue(adapter.getVideos().contains(null));
        VideoObject other = ((PositionVideoAdapter) tab(activity, 0).getAdapter()).getVideos().get(5);
        ((RelatedVideosFragment) activity.fragments.get(1)).setVideo(other);
        final List<String> next = related(other.getId());
        // More than 20 ids are needed so that a second page exists to fetch.
        assertTrue(next.size() > 20);
        assertTrue(AppRun.waitFor(() -> !adapter.getVideos().contains(null) && ids(adapter.getVideos()).equals(next.subList(0, 20)), 10000));
        related.scrollToPosition(0);
        idle();
        related.scrollBy(0, 100000);
        // Expects two pages, or the whole list if it is shorter. For example, 30 ids expect all
        // 30, and 50 ids expect the first 40.
        assertTrue(AppRun.waitFor(() -> !adapter.getVideos().contains(null)
                && ids(adapter.getVideos()).equals(next.subList(0, Math.min(40, next.size()))), 10000));
    }

    /** A YouTube Data API answer of the stub server, as it stands now. */
    private static JSONObject api(String query) throws Exception {
        // The query must already contain '?', because the key is appended with '&'. Only the first
        // item of the answer is returned.
        URL url = new URL(AppRun.server().rootUrl() + "youtube/v3/" + query + "&key=stub-api-key");
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("items").getJSONObject(0);
        }
    }

    private static String shown(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Swipes a list up, finger down near its foot and up near its head, until its end shows, and lets it come to rest. */
    private static void swipeToEnd(final ListView list) {
        // Stops after at most 10 swipes, or once the last visible position is the list's last row;
        // ListView counts header and footer rows in getCount.
        for (int swipe = 0; swipe < 10 && list.getLastVisiblePosition() < list.getCount() - 1; swipe++) {
            long t = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            // The finger goes down 5 px above the foot. Ten moves 20 ms apart each rise by (y − 5)
            // / 10, ending at 5 px from the head. For example, a height of 1000 gives y = 995 and
            // steps of 99 px. Idling for 500 ms lets the fling settle.
            float y = list.getHeight() - 5f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * (y - 5f) / 10, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 5f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void infoShowsTheServersVideoInfoPagesTheCommentsAndAsksForSignIn() throws Exception {
        String id = playlist(DISCOVER).get(0); // 32 comments in stubs/data
        PlayerActivity activity = playFromDiscover(0);
        player(activity);
        final View info = activity.fragments.get(2).getView();
        final ListView comments = info.findViewById(R.id.lvComment);
        final JSONObject video = api("videos?part=snippet,statistics&id=" + id);
        final JSONObject snippet = video.getJSONObject("snippet");
        JSONObject statistics = video.getJSONObject("statistics");
        JSONObject channel = api("channels?part=snippet,statistics&id=" + snippet.getString("channelId"));
        // 25 comments is the first page of the 32. The HeaderViewListAdapter wraps the comment
        // adapter because of the footer, so the wrapped count is read.
        assertTrue(AppRun.waitFor(() -> shown(info, R.id.tvCategory).equals("Music")
                && ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount() == 25, 10000));
        assertEquals(snippet.getString("title"), shown(info, R.id.tvNameVideo));
        assertEquals(snippet.getString("channelTitle"), shown(info, R.id.tvChannel));
        assertEquals(snippet.getString("description"), shown(info, R.id.tvInfomation));
        assertEquals("01/01/2022", shown(info, R.id.tvDateAdded));
        // "%,d" groups digits with the default locale's separator; in an English locale, 1234567
        // becomes "1,234,567".
        assertEquals("Views : " + String.format("%,d", statistics.getLong("viewCount")), shown(info, R.id.tvViews));
        assertEquals(String.format("%,d", statistics.getLong("likeCount")), shown(info, R.id.tvLikes));
        assertEquals(String.format("%,d", statistics.getLong("dislikeCount")), shown(info, R.id.tvDislikes));
        assertEquals(String.format("%,d subscribers", channel.getJSONObject("statistics").getLong("subscriberCount")),
                shown(info, R.id.tvSubscribed));

        // the next page comes when the list is swiped to its end
        assertEquals(1, comments.getFooterViewsCount());
        // The INFO tab is selected so the comment list is on screen before the swipe measures it.
        AppRun.text(activity.findViewById(R.id.tab), "INFO").performClick();
        idle();
        swipeToEnd(comments);
        assertTrue(AppRun.waitFor(() -> comments.getFooterViewsCount() == 0, 10000));
        assertEquals(32, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());
        // the last page read, the end of the list asks for no more
        comments.setSelection(0);
        swipeToEnd(comments);
        // Only lets a second returns, giving any stray page request time to land before the count
        // is checked again.
        AppRun.waitFor(() -> false, 1000);
        assertEquals(32, ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter().getCount());

        // signed out, like, dislike, subscribe and comment ask for sign-in
        for (int button : new int[]{R.id.layoutLike, R.id.layoutDislike, R.id.btSubscribe, R.id.btAddComment}) {
            info.findViewById(button).performClick();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals("action.music.ytfor.signin.account", sent.get(sent.size() - 1).getAction());
        }
    }

    @Test
    public void aFailedPlayerInitialisationShowsTheErrorText() {
        Activity main = AppRun.launch(0);
        RecyclerView grid = discover(main);
        // The key is changed after the grid has loaded and before the tap, so it reaches only the
        // player's initialisation. The test expects the error toast to name DEVELOPER_KEY_INVALID.
        new AppPreferences(main).setYoutubeApiKey("");
        tapRow(grid, 0);
        final PlayerActivity activity = opened();
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.error_youtube_fragment_player, "DEVELOPER_KEY_INVALID"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void landscapeGoesFullscreenAndBackLeavesItBeforeClosing() {
        PlayerActivity activity = playFromDiscover(0);
        player(activity);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calling onConfigurationChanged directly changes the orientation without recreating the
        // activity. Masking both flags checks that exactly FULLSCREEN is set and
        // FORCE_NOT_FULLSCREEN is not.
        activity.onConfigurationChanged(landscape);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue(activity.fullscreen);
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        // The first back press only leaves full screen: the flags swap and the activity is not
        // finishing.
        activity.onBackPressed();
        flags = activity.getWindow().getAttributes().flags;
        assertFalse(activity.fullscreen);
        assertFalse(activity.isFinishing());
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN));

        // recreated by the system from its saved state: the restored player is taken and goes full screen too
        PlayerActivity restored = (PlayerActivity) AppRun.recreated(activity);
        // The recreated activity must reach a loaded player again before it is turned.
        player(restored);
        restored.onConfigurationChanged(landscape);
        assertTrue(restored.fullscreen);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
