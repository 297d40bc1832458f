/*
 * Robolectric tests that start the app through AppRun against the stub server, then check
 * Discover, search, the "See all" lists, playlist and channel pages, row menus and
 * close-system-dialog broadcasts. Expected values come from two places: the stub data files read
 * with AppRun.data, and live answers from the server through api, for counts and lists that change
 * as runs alter the account. Each test drives the UI with clicks and typed text, then runs the
 * main looper (idle or AppRun.waitFor) so that queued work and layout happen before anything is
 * read. Started activities are taken one at a time from the shadow application's queue, so checks
 * that read that queue must run in the order the app started them. The stub server is a static in
 * AppRun, so every test shares it and any account state it keeps.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.Supplier;

import unnamed.AppendableVideoAdapter;
import unnamed.ChannelVideoFragment;
import unnamed.Playlist2;
import unnamed.PlaylistAdapter3;
import unnamed.PlaylistListAdapter;
import unnamed.PlaylistRepository;
import unnamed.PlaylistSongRepository;
import unnamed.VideoGridAdapter;
import unnamed.VideoListAdapter;
import unnamed.VideoListFragment2;
import unnamed.VideoRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing and searching (Discover, Search and the lists they open), from the start against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Id of the playlist the Discover section is expected to show; itemTitles resolves its items
     * into the expected grid titles.
     */
    private static final String DISCOVER = "PLhInz4M-OzRUsuBj8wF6383E7zm2dJfqZ";

    // ---------------------------------------------------------------- what the data holds

    private static JSONObject find(String data, String id) throws Exception {
        // Linear scan of one data file by its "id" field; the first match wins, and a missing id
        // fails the test with the id and file named.
        JSONArray all = AppRun.data(data);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + id + " in " + data);
    }

    /** The music videos whose title holds the word, in the order the server's search gives them. */
    private static List<String> musicTitles(String word) throws Exception {
        // Keeps data-file order, so the result matches the server's search only while the server
        // answers in that order.
        List<String> titles = new ArrayList<>();
        JSONArray videos = AppRun.data("videos");
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            // Only category "10" counts, and only the title is lower-cased, so word must be lower
            // case: "mira" matches "Mira Solen ..." but "Mira" matches nothing.
            if ("10".equals(video.getString("categoryId")) && video.getString("title").toLowerCase().contains(word)) {
                titles.add(video.getString("title"));
            }
        }
        return titles;
    }

    /** The titles of the playlists the server's search finds now (other runs may add account playlists). */
    private static List<String> playlistTitles(String word) throws Exception {
        List<String> titles = new ArrayList<>();
        // Asks the running server instead of the data file, since the account's own playlists can
        // join the results; maxResults=50 caps the list at 50 titles.
        JSONArray found = api("search?part=snippet&type=playlist&maxResults=50&q=" + word).getJSONArray("items");
        for (int i = 0; i < found.length(); i++) {
            titles.add(found.getJSONObject(i).getJSONObject("snippet").getString("title"));
        }
        return titles;
    }

    /**
     * Same lower-case rule as musicTitles: the word is compared against lower-cased channel
     * titles, and the ternary adds one for each match.
     */
    private static int channelCount(String word) throws Exception {
        int count = 0;
        JSONArray channels = AppRun.data("channels");
        for (int i = 0; i < channels.length(); i++) {
            count += channels.getJSONObject(i).getString("title").toLowerCase().contains(word) ? 1 : 0;
        }
        return count;
    }

    /** The titles of a playlist's items, in order. */
    private static List<String> itemTitles(String playlistId) throws Exception {
        List<String> titles = new ArrayList<>();
        // A playlist's "items" holds video ids; each is resolved through find in the videos file,
        // so an id absent there fails the test.
        JSONArray items = find("playlists", playlistId).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            titles.add(find("videos", items.getString(i)).getString("title"));
        }
        return titles;
    }

    private static JSONObject api(String call) throws Exception {
        // The call must already hold its "?" because the key is appended with "&"; AppRun.server()
        // starts the server on first use, and try-with-resources closes the stream.
        try (InputStream in = new URL(AppRun.server().rootUrl() + "youtube/v3/" + call + "&key=k").openStream()) {
            // The "\A" delimiter makes the whole body a single token, so next() returns the entire
            // JSON text; an empty body throws NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** A channel's current subscriber count as the server answers it (the account's subscriptions count). */
    private static long subscribers(String channelId) throws Exception {
        // Reads only the first item, so an unknown channel id (empty "items") ends in a
        // JSONException.
        return api("channels?part=statistics&id=" + channelId).getJSONArray("items").getJSONObject(0)
                .getJSONObject("statistics").getLong("subscriberCount");
    }

    // ---------------------------------------------------------------- what the screens show

    private static List<String> titlesOf(List<VideoObject> videos) {
        // A null video is kept as a null entry, so positions in the list line up with adapter
        // positions and a null row fails the comparison.
        List<String> titles = new ArrayList<>();
        for (VideoObject video : videos) {
            titles.add(video == null ? null : video.getTitle());
        }
        return titles;
    }

    private static List<String> namesOf(List<Playlist2> playlists) {
        // Same rule as titlesOf: null playlists stay as null entries at their positions.
        List<String> names = new ArrayList<>();
        for (Playlist2 playlist : playlists) {
            names.add(playlist == null ? null : playlist.getName());
        }
        return names;
    }

    private static String shown(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Both overloads look for the same card_recycler_view id; the fragment version needs the
     * fragment's view to be created already.
     */
    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.card_recycler_view);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.card_recycler_view);
    }

    /** Waits for the list to hold this many rows, then lets it settle and checks it still does. */
    private static void assertRows(final RecyclerView list, final int count) {
        // Waits up to 15 s with the main looper driven, so rows that a background load appends get
        // posted and counted.
        assertTrue("rows: " + list.getAdapter().getItemCount(), AppRun.waitFor(() -> list.getAdapter().getItemCount() == count, 15000));
        // The condition is never true, so this only runs the looper for about 300 ms; the check
        // after it catches a list that went past the count, such as a page appended twice.
        AppRun.waitFor(() -> false, 300);
        assertEquals(count, list.getAdapter().getItemCount());
    }

    /** Scrolls to the last row, as a user reaching the end of the list. */
    private static void scrollToEnd(RecyclerView list) {
        // Reaching the last position is what makes the adapter ask for its next page; idle then
        // lets that scroll and any posted load run.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls on until the list holds all the titles, then once more: past the last page nothing changes. */
    private static void assertPagesTo(RecyclerView list, List<String> expected, Supplier<List<VideoObject>> videos) {
        // One scroll must bring the list to the whole expected size, and the titles must match in
        // order.
        scrollToEnd(list);
        assertRows(list, expected.size());
        assertEquals(expected, titlesOf(videos.get()));
        // A second scroll at the end must leave the count unchanged: a request past the last page
        // adds no rows and repeats none.
        scrollToEnd(list);
        assertRows(list, expected.size());
    }

    private static void tapRow(RecyclerView list, int position) {
        // A RecyclerView binds only rows near the screen, so scroll and idle first; otherwise
        // findViewHolderForAdapterPosition returns null for a far row.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapRow(ListView list, int position) {
        // getChildAt indexes laid-out children, so position must be among the rows shown from the
        // top; the position is passed as the item id too.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Each call removes one queued intent, so a second call returns the next started activity,
        // or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The play call: PlayerActivity started (main screen type 0) with the list and the position. */
    private static void assertPlays(String title, int position) {
        // Consumes the next started intent and checks that it opens PlayerActivity with
        // "videoPosition" pointing into the whole list passed in "videoLists"; the default -1
        // fails when the extra is absent.
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(position, play.getIntExtra("videoPosition", -1));
        ArrayList<VideoObject> videos = play.getParcelableArrayListExtra("videoLists");
        assertEquals(title, videos.get(position).getTitle());
    }

    private static void assertLoaded(ImageView image, int width) {
        // Waits up to 5 s for the image loader to set a bitmap; the bitmap's width shows which of
        // the server's images the view received.
        assertTrue(AppRun.waitFor(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
        assertEquals(width, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    /** The main screen on the search section, with the query typed and searched. */
    private static Activity search(String query) {
        Activity activity = AppRun.launch(0);
        // The icon opens the navigation, and "SEARCH" is tapped by its shown text through
        // AppRun.tap, which clicks the text's parent row.
        activity.findViewById(R.id.icon).performClick();
        AppRun.tap(activity.getWindow().getDecorView(), "SEARCH");
        AutoCompleteTextView input = activity.findViewById(R.id.auto_text);
        // Focus comes first so the field behaves as one the user typed into; onEditorAction stands
        // in for the keyboard's search key, and nothing here waits for results.
        input.requestFocus();
        input.setText(query);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity;
    }

    private static Activity searched(String query) {
        final Activity activity = search(query);
        // The results layout appears only once the searches have answered, so this allows up to 20
        // s.
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.layout_search_main).getVisibility() == View.VISIBLE, 20000));
        return activity;
    }

    /** Taps "See all" (or any view that starts a screen) and returns the screen it opens. */
    private static Activity open(View view) {
        view.performClick();
        // AppRun.nextActivity creates and resumes the next started activity; null after 5 s means
        // the click started no screen.
        Activity next = AppRun.nextActivity(5000);
        assertNotNull(next);
        return next;
    }

    private static Activity openRow(RecyclerView list, int position) {
        // Same as open, but the screen is started by tapping a row of a RecyclerView.
        tapRow(list, position);
        Activity next = AppRun.nextActivity(5000);
        assertNotNull(next);
        return next;
    }

    /** Pauses and resumes a screen (as when a screen shown over it closes): it still hears each broadcast once. */
    private static void assertListensOnceAfterAResume(Activity screen) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pause then resume, as when a screen above closes; a screen that registers again on
        // resume without unregistering on pause would be counted twice.
        host.callActivityOnPause(screen);
        host.callActivityOnResume(screen);
        // Reads the screen's private field "receiver" by reflection, so each screen checked here
        // must keep that field name.
        Object receiver = ReflectionHelpers.getField(screen, "receiver");
        // Counts registrations of that exact receiver object: 0 means it stopped listening, 2 or
        // more means it would handle each broadcast more than once.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver == receiver).count());
    }

    /** Opens the row's "More" menu and picks the item with this title. */
    @SuppressWarnings("unchecked")
    private static void pick(View row, String title) throws Exception {
        // The row's option button opens a popup menu; idle lets the popup window be added.
        row.findViewById(R.id.btn_option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is not reachable from the activity, so the hidden WindowManagerGlobal list
        // mViews is read by reflection and its newest root, the popup just opened, is taken.
        Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = windows.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(windows);
        // The first shown ListView under that root holds the menu items.
        ListView menu = AppRun.views(roots.get(roots.size() - 1), ListView.class).get(0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Titles must match exactly; performItemClick uses getChildAt(i), so the item must be
            // among the laid-out rows.
            if (title.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void assertShares(String videoId) {
        // Sharing goes through a chooser intent, with the real share intent carried in
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the ending is checked, so any link that ends with "watch?v=" plus the id passes.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("watch?v=" + videoId));
    }

    // ---------------------------------------------------------------- the jobs

    @Test
    public void discoverShowsThePlaylistPagesToItsEndAndPlaysATap() throws Exception {
        // Main screen type 0 is the one that opens on Discover, and the first check reads its
        // title bar.
        FragmentActivity activity = (FragmentActivity) AppRun.launch(0);
        assertEquals("DISCOVER", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        RecyclerView grid = list(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        List<String> expected = itemTitles(DISCOVER);
        // The first page holds 20 rows, in the playlist's item order.
        assertRows(grid, 20);
        VideoGridAdapter adapter = (VideoGridAdapter) grid.getAdapter();
        assertEquals(expected.subList(0, 20), titlesOf(adapter.getVideos()));

        // Row 0 should show the playlist's first item, so its details come from the data files.
        JSONObject first = find("videos", find("playlists", DISCOVER).getJSONArray("items").getString(0));
        View row = grid.getChildAt(0);
        assertEquals(first.getString("title"), shown(row, R.id.txt_name));
        assertEquals(find("channels", first.getString("channelId")).getString("title"), shown(row, R.id.txt_author));
        // Duration "PT4M5S" loses P, T and S to become "4M5", splits on "M" into "4" and "5", and
        // is shown as "4:05"; the data's first item must hold both minutes and seconds.
        String[] minSec = first.getString("duration").replaceAll("[PTS]", "").split("M");
        assertEquals(minSec[0] + ":" + String.format("%02d", Integer.parseInt(minSec[1])), shown(row, R.id.txt_duration));
        // "%,d" groups digits by the default locale: 1234567 views give "1,234,567 views".
        assertEquals(String.format("%,d views", first.getLong("views")), shown(row, R.id.txt_view));
        assertLoaded((ImageView) row.findViewById(R.id.img_thumb), 32);

        assertPagesTo(grid, expected, adapter::getVideos);

        // Row 29 is reached only after paging, so the playlist must hold at least 30 items.
        tapRow(grid, 29);
        assertPlays(expected.get(29), 29);
    }

    @Test
    public void searchSuggestsThenFillsVideosPlaylistsAndChannels() throws Exception {
        final Activity activity = AppRun.launch(0);
        activity.findViewById(R.id.icon).performClick();
        AppRun.tap(activity.getWindow().getDecorView(), "SEARCH");
        final AutoCompleteTextView input = activity.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText("mira");
        // Typing alone should open the suggestion drop-down, with no search key pressed.
        assertTrue(AppRun.waitFor(input::isPopupShowing, 5000));
        List<String> suggested = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            suggested.add((String) input.getAdapter().getItem(i));
        }
        List<String> lower = new ArrayList<>(); // suggestions: the matching titles of all videos
        JSONArray videos = AppRun.data("videos");
        for (int i = 0; i < videos.length(); i++) {
            String title = videos.getJSONObject(i).getString("title").toLowerCase();
            // The suggestions are lower-cased, with duplicates removed and at most 10 kept, in
            // data order: two titles that differ only in case count once.
            if (title.contains("mira") && !lower.contains(title) && lower.size() < 10) {
                lower.add(title);
            }
        }
        // The adapter must yield those lower-cased strings in the same order.
        assertEquals(lower, suggested);
        List<String> expected = musicTitles("mira");

        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.waitFor(() -> activity.findViewById(R.id.layout_search_main).getVisibility() == View.VISIBLE, 20000));
        ListView tracks = activity.findViewById(R.id.listview_track);
        ListView playlists = activity.findViewById(R.id.listview_playlist);
        ListView channels = activity.findViewById(R.id.listview_channel);
        // Tracks hold exactly the music videos matching the word, in data order.
        assertEquals(expected, titlesOf(((VideoListAdapter) tracks.getAdapter()).getVideos()));
        assertEquals(expected.get(0), shown(tracks.getChildAt(0), R.id.txt_name));
        // Compared with the server's live answer, because the account can add playlists that
        // match.
        assertEquals(playlistTitles("mira"), namesOf(((PlaylistListAdapter) playlists.getAdapter()).getPlaylists()));
        // "9 tracks" is the first playlist row's count as the data gives it.
        assertEquals("9 tracks", shown(playlists.getChildAt(0), R.id.txt_tracks));
        assertEquals(1, channels.getAdapter().getCount());
        View channel = channels.getChildAt(0);
        assertEquals("Mira Solen", shown(channel, R.id.txt_name));
        assertEquals("10 tracks", shown(channel, R.id.txt_tracks));
        // The subscriber count is read live because subscribing in other runs changes it.
        assertEquals(String.format("%,d subscribes", subscribers("UCpTyGJMuHbEL31IeL2HPcHy")), shown(channel, R.id.txt_subcount));

        // Each tap starts one activity, and the next check takes that intent before the following
        // tap adds another.
        tapRow(tracks, 1);
        assertPlays(expected.get(1), 1);
        // A playlist row opens VideoDetailsActivity with the id and name as extras.
        tapRow(playlists, 1);
        Intent playlist = nextStarted();
        assertEquals(VideoDetailsActivity.class.getName(), playlist.getComponent().getClassName());
        assertEquals("PL9MQMalor2hCsgkGvp8kD0D3Ms8GbLkV3", playlist.getStringExtra("playlistId"));
        assertEquals("Love Songs by Mira Solen", playlist.getStringExtra("playlistName"));
        // The channel row passes a ChannelObject parcel to DetailChannelActivity.
        tapRow(channels, 0);
        Intent channelPage = nextStarted();
        assertEquals(DetailChannelActivity.class.getName(), channelPage.getComponent().getClassName());
        assertEquals("UCpTyGJMuHbEL31IeL2HPcHy", ((ChannelObject) channelPage.getParcelableExtra("channelObject")).getChannelId());

        // a row tapped after a newer fetch (no suggestion for "zz") took the list's place: the row shown is searched
        input.requestFocus();
        // Same text as before, so the drop-down should show the same number of suggestions again.
        input.setText("mira");
        assertTrue(AppRun.waitFor(() -> input.isPopupShowing() && input.getAdapter().getCount() == suggested.size(), 5000));
        Fragment search = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Keeps the fragment's private "suggestions" object that the drop-down is showing now, to
        // tell when a newer fetch replaces it.
        final Object shownList = ReflectionHelpers.getField(search, "suggestions");
        input.setText("zz", false); // typed on, the drop-down not filtered yet
        // Waits on the clock alone, failing after 5 s, until the fragment swaps its suggestions
        // object for the one the "zz" fetch produced.
        for (long end = System.currentTimeMillis() + 5000; ReflectionHelpers.getField(search, "suggestions") == shownList; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20); // the main looper is left alone: the drop-down still shows the earlier rows
        }
        final String last = suggested.get(suggested.size() - 1);
        // The drop-down's list comes from AutoCompleteTextView's hidden field mPopup.
        ListView rows = ((ListPopupWindow) ReflectionHelpers.getField(input, "mPopup")).getListView();
        rows.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Measured and laid out by hand so that getChildAt finds the rows the user still sees.
        rows.layout(0, 0, 600, 2000); // the drop-down's rows, laid out as on screen
        // Clicks the last row shown, at position size - 1 with id 0; that row holds the earlier
        // "mira" list's last suggestion.
        rows.performItemClick(rows.getChildAt(suggested.size() - 1), suggested.size() - 1, 0);
        // Passes only when the tracks turn into the results for the clicked row's text, not for
        // "zz" or for whatever the newer list holds at that position.
        assertTrue(AppRun.waitFor(() -> musicTitles(last).equals(titlesOf(((VideoListAdapter) tracks.getAdapter()).getVideos())), 20000));
    }

    @Test
    public void anEmptyQueryOrNoNetworkShowsTheNoResultView() {
        final Activity activity = search("");
        View noResult = activity.findViewById(R.id.layout_no_result);
        // An empty query goes straight to the no-result view, while the results layout stays
        // hidden.
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_search_main).getVisibility());

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        AutoCompleteTextView input = activity.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText("love");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, noResult.getVisibility());
        // With no connection the search shows no-result at once, and the progress bar is not left
        // showing.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // Gives a late answer a second to arrive; the results layout must still stay hidden.
        AppRun.waitFor(() -> false, 1000);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_search_main).getVisibility());
    }

    @Test
    public void seeAllOpensEachListWithTheKeywordPagingToItsEnd() throws Exception {
        Activity main = searched("e");

        Activity videos = open(main.findViewById(R.id.txt_seeall_tracks));
        // The title names the kind of list and the keyword in quotes.
        assertEquals("Search video 'e'", ((TextView) videos.findViewById(R.id.title)).getText().toString());
        RecyclerView videoList = list(videos);
        // The first page holds 20 rows, before any scrolling.
        assertRows(videoList, 20);
        List<String> expected = musicTitles("e");
        // another list's search in between: each list pages its own search
        Activity playlists = open(main.findViewById(R.id.txt_seeall_playlists));
        assertEquals("Search playlist 'e'", ((TextView) playlists.findViewById(R.id.title)).getText().toString());
        assertRows(list(playlists), playlistTitles("e").size());
        assertEquals(playlistTitles("e"), namesOf(((PlaylistAdapter3) list(playlists).getAdapter()).getPlaylists()));

        scrollToEnd(videoList);
        // Back on the video list, one scroll adds exactly its second page, making 40 rows.
        assertRows(videoList, 40);
        assertPagesTo(videoList, expected, ((AppendableVideoAdapter) videoList.getAdapter())::getVideos);

        Activity channels = open(main.findViewById(R.id.txt_seeall_channels));
        assertEquals("Search channel 'e'", ((TextView) channels.findViewById(R.id.title)).getText().toString());
        // The channel list holds every channel whose title contains "e", and Mira Solen comes
        // first.
        assertRows(list(channels), channelCount("e"));
        assertEquals("Mira Solen", shown(list(channels).getChildAt(0), R.id.txt_name));

        for (Activity screen : new Activity[]{videos, playlists, channels}) {
            assertListensOnceAfterAResume(screen);
        }
        // Row 41 comes from the third page, so "e" must match at least 42 music videos.
        tapRow(videoList, 41);
        assertPlays(expected.get(41), 41);
        tapRow(list(playlists), 0);
        // Playlist rows pass the name under "playlistName", here checked against the server's
        // first match.
        assertEquals(playlistTitles("e").get(0), nextStarted().getStringExtra("playlistName"));
        tapRow(list(channels), 0);
        assertEquals("Mira Solen", ((ChannelObject) nextStarted().getParcelableExtra("channelObject")).getTitle());
    }

    @Test
    public void aPlaylistOpensWithItsItemsPagingToTheEnd() throws Exception {
        Activity main = searched("love");
        ListView playlists = main.findViewById(R.id.listview_playlist);
        // Picks the row by name; indexOf gives -1 when the playlist is absent, and tapping -1
        // fails.
        tapRow(playlists, namesOf(((PlaylistListAdapter) playlists.getAdapter()).getPlaylists()).indexOf("Love Songs Collection"));
        Activity playlist = AppRun.nextActivity(5000);
        assertEquals("Love Songs Collection", ((TextView) playlist.findViewById(R.id.title)).getText().toString());
        RecyclerView items = list(playlist);
        List<String> expected = itemTitles("PLAZkGAs-M-X_shUkbd_VOK-NptMzyL2Dv");
        // Opens on a first page of 20 items, then pages to the playlist's end.
        assertRows(items, 20);
        assertPagesTo(items, expected, ((AppendableVideoAdapter) items.getAdapter())::getVideos);
        assertListensOnceAfterAResume(playlist);
        // Row 25 lies past the first page of 20, so this also checks that the play list passed on
        // holds the loaded pages.
        tapRow(items, 25);
        assertPlays(expected.get(25), 25);
    }

    @Test
    public void aChannelShowsItsPageAndSwitchesBetweenItsVideosAndPlaylists() throws Exception {
        Activity main = searched("mira");
        tapRow((ListView) main.findViewById(R.id.listview_channel), 0);
        FragmentActivity page = (FragmentActivity) AppRun.nextActivity(5000);
        assertEquals("Mira Solen", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("Mira Solen", ((TextView) page.findViewById(R.id.txt_channel_name)).getText().toString());
        // The page formats the live subscriber count as "Subscribers : " plus grouped digits.
        assertEquals(String.format("Subscribers : %,d", subscribers("UCpTyGJMuHbEL31IeL2HPcHy")),
                ((TextView) page.findViewById(R.id.txt_subscribed)).getText().toString());
        // Banner and cover load different images, told apart by width.
        assertLoaded((ImageView) page.findViewById(R.id.img_channel_banner), 64);
        assertLoaded((ImageView) page.findViewById(R.id.img_channel_cover), 16);
        assertListensOnceAfterAResume(page);

        RecyclerView videos = null, playlists = null;
        // Each tab is found by its fragment class; a tab that is absent leaves its list null, and
        // the checks below then throw.
        for (Fragment tab : page.getSupportFragmentManager().getFragments()) {
            if (tab instanceof VideoListFragment2) {
                videos = list(tab);
            } else if (tab instanceof ChannelVideoFragment) {
                playlists = list(tab);
            }
        }
        // the uploads, newest first
        List<JSONObject> uploads = new ArrayList<>();
        JSONArray all = AppRun.data("videos");
        for (int i = 0; i < all.length(); i++) {
            // Only this channel's uploads belong in the Videos tab.
            if (all.getJSONObject(i).getString("channelId").equals("UCpTyGJMuHbEL31IeL2HPcHy")) {
                uploads.add(all.getJSONObject(i));
            }
        }
        // Sorts by descending plain string order of publishedAt, which follows time only when all
        // values share one fixed-width format; a missing date becomes "" and sorts last.
        uploads.sort((a, b) -> b.optString("publishedAt").compareTo(a.optString("publishedAt")));
        List<String> expected = new ArrayList<>();
        for (JSONObject upload : uploads) {
            expected.add(upload.getString("title"));
        }
        assertRows(videos, expected.size());
        assertEquals(expected, titlesOf(((AppendableVideoAdapter) videos.getAdapter()).getVideos()));
        // fewer playlists than a page: each once, though the tab asks for more until it has 10
        assertRows(playlists, 2);
        // The two playlists keep this order, with Greatest Hits first.
        assertEquals(Arrays.asList("Mira Solen - Greatest Hits", "Love Songs by Mira Solen"),
                namesOf(((PlaylistAdapter3) playlists.getAdapter()).getPlaylists()));

        ViewPager pager = page.findViewById(R.id.viewPagerChannel);
        assertEquals(0, pager.getCurrentItem());
        // The tab strip's "Playlists" text switches the pager to page 1.
        AppRun.text(page.findViewById(R.id.tapstrip), "Playlists").performClick();
        assertEquals(1, pager.getCurrentItem());
        tapRow(playlists, 1);
        // Row 1 on that tab opens the second playlist by its id.
        assertEquals("PL9MQMalor2hCsgkGvp8kD0D3Ms8GbLkV3", nextStarted().getStringExtra("playlistId"));
        AppRun.text(page.findViewById(R.id.tapstrip), "Videos").performClick();
        assertEquals(0, pager.getCurrentItem());
        // Row 0 of Videos is the newest upload, so the player starts at position 0.
        tapRow(videos, 0);
        assertPlays(expected.get(0), 0);

        // recreated from its saved state (a restore): the tabs come back with the channel's lists
        FragmentActivity again = (FragmentActivity) AppRun.recreated(page);
        // Both tabs' first rows must appear in the recreated screen's shown views, one line each
        // in AppRun.screen's "id: text" form.
        assertTrue(AppRun.waitFor(() -> AppRun.screen(again).containsAll(
                Arrays.asList("txt_name: " + expected.get(0), "txt_name: Mira Solen - Greatest Hits")), 10000));
    }

    @Test
    public void rowMenusAddToTheLibraryToALocalPlaylistAndShare() throws Exception {
        FragmentActivity main = (FragmentActivity) AppRun.launch(0);
        RecyclerView grid = list(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment));
        assertRows(grid, 20);
        // Keeps the video before the menu action, so the check can use its id.
        VideoObject discovered = ((VideoGridAdapter) grid.getAdapter()).getVideos().get(0);
        // VideoRepository reads the same local store the menu writes to, so a favorite added
        // through the menu can be checked.
        VideoRepository library = new VideoRepository(main);
        pick(grid.getChildAt(0), "Add to My Library");
        assertTrue(library.isFavorite(discovered.getId()));
        pick(grid.getChildAt(0), "Share");
        assertShares(discovered.getId());

        main.findViewById(R.id.icon).performClick();
        AppRun.tap(main.getWindow().getDecorView(), "SEARCH");
        AutoCompleteTextView input = main.findViewById(R.id.auto_text);
        input.requestFocus();
        input.setText("mira");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.layout_search_main).getVisibility() == View.VISIBLE, 20000));
        ListView tracks = main.findViewById(R.id.listview_track);
        VideoObject found = ((VideoListAdapter) tracks.getAdapter()).getVideos().get(1);
        pick(tracks.getChildAt(1), "Add to My Library");
        assertTrue(library.isFavorite(found.getId()));
        pick(tracks.getChildAt(1), "Share");
        assertShares(found.getId());
        pick(tracks.getChildAt(1), "Add to playlist");
        // The add-to-playlist dialog is a framework DialogFragment under the tag "dialog", held by
        // getFragmentManager, not the support manager.
        android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        dialog.getDialog().findViewById(R.id.btn_create_playlist).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Creating a playlist opens an AlertDialog asking for a name; the first EditText under it
        // takes "Road songs".
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        AppRun.views(name.getWindow().getDecorView(), EditText.class).get(0).setText("Road songs");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final RecyclerView choices = dialog.getDialog().findViewById(R.id.card_recycler_view);
        // Waits until the dialog's list shows exactly one playlist, the one just created.
        assertTrue(AppRun.waitFor(() -> choices.getAdapter().getItemCount() == 1, 5000));
        // Tapping the row chooses that playlist, and Done saves the song into it.
        tapRow(choices, 0);
        dialog.getDialog().findViewById(R.id.txt_done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first stored playlist is taken as the new one, and its songs must include the
        // tracked video.
        int playlistId = new PlaylistRepository(main).getAllPlaylists().get(0).getPlaylistId();
        assertTrue(new PlaylistSongRepository(main).containsSong(playlistId, found.getId()));

        // The "See all" list must show every matching music video; rows from a third list get the
        // same menu.
        RecyclerView all = list(open(main.findViewById(R.id.txt_seeall_tracks)));
        assertRows(all, musicTitles("mira").size());
        VideoObject listed = ((AppendableVideoAdapter) all.getAdapter()).getVideos().get(2);
        pick(all.getChildAt(2), "Add to My Library");
        assertTrue(library.isFavorite(listed.getId()));
        pick(all.getChildAt(2), "Share");
        assertShares(listed.getId());
    }

    @Test
    public void homeAndRecentKeysReachTheBrowseScreens() throws Exception {
        Activity main = searched("mira");
        List<Activity> screens = new ArrayList<>();
        screens.add(open(main.findViewById(R.id.txt_seeall_tracks)));
        Activity playlists = open(main.findViewById(R.id.txt_seeall_playlists));
        Activity channels = open(main.findViewById(R.id.txt_seeall_channels));
        screens.add(playlists);
        screens.add(channels);
        // Each list must finish loading before a row is tapped; "mira" gives two playlists and one
        // channel.
        assertRows(list(playlists), 2);
        // Adds a playlist page and a channel page, so all five browse screens are open at once.
        screens.add(openRow(list(playlists), 0));
        assertRows(list(channels), 1);
        screens.add(openRow(list(channels), 0));

        for (String reason : new String[] {"recentapps", "homekey"}) {
            // ACTION_CLOSE_SYSTEM_DIALOGS with the "reason" extra is the broadcast sent for the
            // recent-apps and home keys; idle delivers it to the registered receivers.
            main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            shadowOf(Looper.getMainLooper()).idle();
            for (Activity screen : screens) {
                assertFalse(reason + " " + screen, screen.isFinishing());
            }
        }
        // in overlay mode home closes them; recent apps still does nothing
        main.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).edit().putInt("overlay_mode", 1).commit();
        // commit writes overlay_mode 1 before the broadcast goes out, so the screens' receivers
        // can already read it.
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity screen : screens) {
            assertFalse("recentapps " + screen, screen.isFinishing());
        }
        main.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity screen : screens) {
            // With overlay mode on, the home key finishes every open browse screen.
            assertTrue("homekey " + screen, screen.isFinishing());
        }
    }
}
