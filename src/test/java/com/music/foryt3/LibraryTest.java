/*
 * Robolectric tests that drive the main screen through its side menu and check History, My
 * Library, My Playlists, the playlist detail screen, Settings and the row menus, asserting both
 * the rows shown and what was stored. Each test starts from setUp, which closes the shared
 * database and launches the main screen. Helpers then open a section, reach rows by scrolling the
 * RecyclerView until a holder is bound, pick popup menu items and press dialog buttons, and run
 * the main looper after each action so posted work settles before any assertion. restart closes
 * the database and launches again, so a check made after it proves the data reached storage. The
 * activity field always holds the current main screen and is replaced on every start.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.music.foryt3.object.VideoObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AppPreferences;
import unnamed.DatabaseManager;
import unnamed.MyPlaylistAdapter;
import unnamed.MyPlaylistFragment2;
import unnamed.PlaylistEntity;
import unnamed.PlaylistRepository;
import unnamed.VideoGridAdapter;
import unnamed.VideoRepository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History, My Library, the local playlists, Settings and the row menus, from the start (main screen type 0). */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * The current main screen; start and restart replace it, so helpers look up views through it
     * again instead of keeping views from before a restart.
     */
    private FragmentActivity activity;

    /**
     * Every test begins on a freshly launched main screen, so no test depends on a section, dialog
     * or selection that another test left open.
     */
    @Before
    public void setUp() {
        // the database an earlier test of this JVM opened is not this test's
        DatabaseManager.getDatabase(RuntimeEnvironment.getApplication()).close();
        start();
    }

    // ---- driving the app ----

    private void start() {
        // The cast to FragmentActivity is needed because shown and playlistScreen use its support
        // fragment manager; the assertion stops the test early if no screen came up.
        activity = (FragmentActivity) AppRun.launch(0);
        assertNotNull("no main screen", activity);
    }

    /** The app restarted: the database closed as at the end of the process, GoMainActivity launched again. */
    private void restart() {
        // The old activity serves as context for the close before start replaces the field; the
        // relaunched screen can then show only what was written to storage, which every
        // persistence check after a restart relies on.
        DatabaseManager.getDatabase(activity).close();
        start();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so clicks, broadcasts and posted list updates
        // take effect before the next read or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The section shown now. */
    private View shown() {
        // Looks in the main_fragment container, so right after section() it returns the new
        // section's root; if the container were empty, getView would be called on null and throw.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView();
    }

    /** Opens a section from the side menu; returns its view. */
    private View section(String name) {
        // The icon opens the side menu, then the entry with this label is tapped; the view
        // returned is whatever fragment then sits in main_fragment.
        activity.findViewById(R.id.icon).performClick();
        AppRun.tap(activity.getWindow().getDecorView(), name);
        return shown();
    }

    /** The local playlist screen shown over the main screen, or null. */
    private View playlistScreen() {
        // The playlist detail screen lives in frame_root, not main_fragment; anything else there,
        // or nothing, gives null, which tests use to check that back closed it or that a tap
        // opened nothing.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frame_root);
        return shown instanceof MyPlaylistFragment2 ? shown.getView() : null;
    }

    private static RecyclerView list(View root) {
        // Sections, the playlist detail screen and the add dialogs all use this id for their list,
        // so one lookup serves each of them.
        return root.findViewById(R.id.card_recycler_view);
    }

    private static View row(View root, int position) {
        RecyclerView list = list(root);
        // Scrolling first makes an off-screen position bind; waitFor polls for up to 5000 ms, and
        // if no holder ever appears the next line throws NullPointerException.
        list.scrollToPosition(position);
        AppRun.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles the list shows, in order (scrolling through it). */
    private static List<String> rows(View root) {
        RecyclerView list = list(root);
        List<String> titles = new ArrayList<>();
        // A list with no adapter yet counts as empty, so rows returns an empty list instead of
        // failing while a section is still loading.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Each position is scrolled to and the looper idled before reading, so lists longer
            // than the screen are read in full; an unbound row or one without txt_name adds null,
            // which makes an equals check fail instead of throwing.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView name = row == null ? null : row.itemView.findViewById(R.id.txt_name);
            titles.add(name == null ? null : name.getText().toString());
        }
        return titles;
    }

    private static void expectRows(View root, List<String> titles) {
        // Polls until the titles match, giving asynchronous loads and filters up to 5000 ms; the
        // assertion then reads the rows again so a timeout reports the expected and actual lists.
        AppRun.waitFor(() -> rows(root).equals(titles), 5000);
        assertEquals(titles, rows(root));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Titles in the given order, so expected rows are built from the videos the grid served rather
     * than from fixed strings.
     */
    private static List<String> titles(List<VideoObject> videos) {
        List<String> titles = new ArrayList<>();
        for (VideoObject video : videos) {
            titles.add(video.getTitle());
        }
        return titles;
    }

    private static List<String> titles(VideoObject... videos) {
        return titles(Arrays.asList(videos));
    }

    private static void click(View root, int id) {
        // Idling after the click lets the listener's posted work finish before the caller reads
        // the screen.
        root.findViewById(id).performClick();
        idle();
    }

    /** Picks an item of the popup menu shown last. */
    private static void choose(String title) {
        idle();
        // Every attached window is searched, not only the newest, so a menu is still found when
        // other windows sit above it.
        List<View> windows = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // Newest first, so when older popups are still attached, the menu opened last wins; within
        // it, the first MenuItem whose title equals the text is clicked, and other adapter items
        // are skipped.
        Collections.reverse(windows);
        for (View window : windows) {
            for (ListView items : AppRun.views(window, ListView.class)) {
                for (int i = 0; i < items.getAdapter().getCount(); i++) {
                    Object item = items.getAdapter().getItem(i);
                    if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) {
                        items.performItemClick(null, i, 0);
                        idle();
                        return;
                    }
                }
            }
        }
        // Reached only when no attached window lists this title, for example when a menu lacks
        // that entry in the current state.
        throw new AssertionError("no menu item " + title);
    }

    /** Opens a row's menu and picks an item. */
    private static void rowMenu(View root, int position, String item) {
        // The position must exist, since row waits for its holder and then dereferences it; the
        // option button opens the popup that choose then searches.
        row(root, position).findViewById(R.id.btn_option).performClick();
        choose(item);
    }

    private static Dialog dialog() {
        // getLatestDialog returns the last dialog created even if it has been dismissed; the
        // assertion fails then, instead of clicking a closed dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses the positive button of the latest dialog. */
    private static void ok() {
        // button1 is the platform id of an AlertDialog's positive button.
        dialog().findViewById(android.R.id.button1).performClick();
        idle();
    }

    /** Types a name into the latest dialog and presses Ok. */
    private static void name(String name) {
        // Only the first EditText in the dialog's view tree is set, so naming dialogs are expected
        // to have the name field first.
        AppRun.views(dialog().getWindow().getDecorView(), EditText.class).get(0).setText(name);
        ok();
    }

    /** In an AddToPlaylistDialog listing just this playlist: picks it and presses DONE. */
    private static void addTo(View add, String name) {
        // Waits until the dialog lists exactly this one playlist, so with more playlists present
        // this fails; row 0 is then the named playlist.
        expectRows(add, Arrays.asList(name));
        row(add, 0).performClick();
        click(add, R.id.txt_done);
    }

    private static Intent nextStarted() {
        idle();
        // getNextStartedActivity removes the intent it returns, so successive calls walk the queue
        // of started activities and give null once it is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drainStarted() {
        // Emptying the queue before an action makes the next nextStarted call return the intent
        // that action started, not one left over from launching.
        while (nextStarted() != null) {
            // started before this step
        }
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Every broadcast sent through the application since the test began; tests only check
        // membership, so repeats and order do not matter.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** The Discover grid's videos, as the server lists them. */
    private List<VideoObject> discover() {
        // Waits up to 10 seconds for more than three videos, because tests use positions 0 to 3;
        // titles and durations are whatever the server lists.
        final RecyclerView grid = list(section("DISCOVER"));
        assertTrue(AppRun.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 3, 10000));
        return ((VideoGridAdapter) grid.getAdapter()).getVideos();
    }

    /** Adds the Discover grid's videos at these positions to My Library by their row menu. */
    private List<VideoObject> library(int... positions) {
        // The videos are added one by one through row menus on the Discover grid that discover()
        // left shown; the full list is returned so tests index it by the same positions.
        List<VideoObject> videos = discover();
        for (int position : positions) {
            rowMenu(shown(), position, "Add to My Library");
        }
        return videos;
    }

    /** In edit mode with two rows or more: both tapped, one tapped off, then SELECT ALL selects all; pressed again, none. */
    private static void assertSelectAllSelects(View screen) {
        // Row 1 tapped twice leaves only row 0 selected, so the first SELECT ALL press starts from
        // a partial selection and must select the rest, as the DESELECT ALL label and the enabled
        // delete button show; the second press clears all and disables delete.
        row(screen, 0).performClick();
        row(screen, 1).performClick();
        row(screen, 1).performClick();
        click(screen, R.id.txt_select);
        assertEquals("DESELECT ALL", text(screen, R.id.txt_select));
        assertTrue(screen.findViewById(R.id.txt_delete).isEnabled());
        click(screen, R.id.txt_select);
        assertFalse(screen.findViewById(R.id.txt_delete).isEnabled());
    }

    private void newPlaylist(String name) {
        // Uses the button on MY PLAYLISTS and leaves that section shown, so callers that need
        // another section open it again.
        click(section("MY PLAYLISTS"), R.id.txt_new_playlist);
        name(name);
    }

    /** A video played, recorded in History as the players record it (ServicePlayerFloating.recordHistory). */
    private void played(VideoObject video) {
        AppPreferences prefs = new AppPreferences(activity);
        VideoRepository store = new VideoRepository(activity);
        // The video takes the current counter as its history order, so a later play always gets a
        // higher order: v0, v1, v2 then v0 again give v1 order 1, v2 order 2 and v0 order 3, hence
        // History shows v0, v2, v1.
        video.setHistoryOrder(prefs.getHistoryCounter());
        // A known video only has its history order updated, so a replay moves its row instead of
        // adding a second one.
        if (store.containsVideo(video.getId())) {
            store.updateHistory(video);
        } else {
            store.saveVideo(video);
        }
        prefs.setHistoryCounter(prefs.getHistoryCounter() + 1);
        // The broadcast makes a History section that is already shown reload, as the last part of
        // the History test needs.
        activity.sendBroadcast(new Intent("action.music.ytfor.refresh.history"));
        idle();
    }

    // ---- the jobs ----

    @Test
    public void historyShowsPlayedVideosNewestFirstAndEditDeletesAndClearAllEmptiesIt() {
        List<VideoObject> v = discover();
        played(v.get(0));
        played(v.get(1));
        played(v.get(2));
        // Replaying v0 last moves it to the top without duplicating it.
        played(v.get(0));
        View history = section("HISTORY");
        expectRows(history, titles(v.get(0), v.get(2), v.get(1)));

        // In edit mode a row tap selects instead of playing; row 1 is v2, and deleting it asks for
        // confirmation, which ok gives.
        click(history, R.id.txt_edit);
        row(history, 1).performClick();
        click(history, R.id.txt_delete);
        ok();
        expectRows(history, titles(v.get(0), v.get(1)));

        // After the restart the deletion must still show, proving it reached the database.
        restart();
        history = section("HISTORY");
        expectRows(history, titles(v.get(0), v.get(1)));
        // CLEAR ALL also confirms through a dialog; the emptied list then shows the no-video text.
        click(history, R.id.txt_clear);
        ok();
        expectRows(history, Collections.<String>emptyList());
        assertEquals(View.VISIBLE, history.findViewById(R.id.txt_novideo).getVisibility());

        // A play after clearing must reach the still-shown section through the refresh broadcast,
        // and CLEAR ALL must be enabled again.
        played(v.get(3));
        expectRows(history, titles(v.get(3)));
        assertTrue("CLEAR ALL usable again", history.findViewById(R.id.txt_clear).isEnabled());
    }

    @Test
    public void libraryTakesVideosFromARowMenuFiltersRemovesAddsToAPlaylistAndKeepsThemAfterARestart() {
        // The toast checked is the one from the last of the three adds; adding position 0 a second
        // time must then be refused.
        List<VideoObject> v = library(0, 1, 2);
        assertEquals("This video added to library", ShadowToast.getTextOfLatestToast());
        rowMenu(shown(), 0, "Add to My Library");
        assertEquals("This video already exists in library", ShadowToast.getTextOfLatestToast());

        View library = section("MY LIBRARY");
        // My Library lists the latest added first: v2, v1, v0.
        expectRows(library, titles(v.get(2), v.get(1), v.get(0)));
        ((TextView) library.findViewById(R.id.auto_text)).setText("LOVE");
        // The query narrows the list; that it keeps v2 and v1 is the test's expectation for these
        // server titles, not derived here.
        expectRows(library, titles(v.get(2), v.get(1)));
        // removed while the query stands: the reloaded list keeps to it
        rowMenu(library, 1, "Remove from Library");
        expectRows(library, titles(v.get(2)));
        // Clearing the search restores the full list, less the removed v1.
        click(library, R.id.img_clear_text_search);
        expectRows(library, titles(v.get(2), v.get(0)));
        // Creating Mix leaves MY PLAYLISTS shown, so My Library is reopened before editing.
        newPlaylist("Mix");
        library = section("MY LIBRARY");
        click(library, R.id.txt_edit);
        assertSelectAllSelects(library);
        // After the select-all check nothing is selected, so this tap selects only v2; it is added
        // to Mix, and the later delete removes the still selected v2 from the library.
        row(library, 0).performClick();
        click(library, R.id.txt_add);
        addTo(dialog().getWindow().getDecorView(), "Mix");
        assertEquals("Add 1 songs to Playlist Mix successed", ShadowToast.getTextOfLatestToast());
        click(library, R.id.txt_delete);
        ok();
        expectRows(library, titles(v.get(0)));

        restart();
        // The restart checks both the library removal and that Mix kept its one track.
        expectRows(section("MY LIBRARY"), titles(v.get(0)));
        assertEquals("1 track", text(row(section("MY PLAYLISTS"), 0), R.id.txt_tracks));

        // Add to playlist open when the main screen is recreated from its saved state (a rotation): it comes back and adds
        library = section("MY LIBRARY");
        click(library, R.id.txt_edit);
        row(library, 0).performClick();
        click(library, R.id.txt_add);
        // The recreated activity must restore the dialog under the tag dialog in the platform
        // fragment manager, and picking Mix there must still add the selected video, so the
        // selection survives recreation.
        Activity again = AppRun.recreated(activity);
        addTo(((DialogFragment) again.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView(), "Mix");
        assertEquals("Add 1 songs to Playlist Mix successed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void librarySortsByNameBothWaysByDurationAndByTheOrderAdded() {
        List<VideoObject> v = library(0, 1, 2);
        // Newest first, the order that Sort by Date must restore at the end of the loop.
        List<VideoObject> added = Arrays.asList(v.get(2), v.get(1), v.get(0));
        List<String> az = titles(added);
        Collections.sort(az);
        List<String> za = new ArrayList<>(az);
        Collections.reverse(za);
        List<VideoObject> shortFirst = new ArrayList<>(added);
        // List.sort is stable, so videos of equal duration keep their newest-first order.
        shortFirst.sort((a, b) -> a.getDuration() - b.getDuration());

        View library = section("MY LIBRARY");
        expectRows(library, titles(added));
        List<String> orders = Arrays.asList("Sort by Name A-Z", "Sort by Name Z-A", "Sort by Duration", "Sort by Date");
        List<List<String>> expected = Arrays.asList(az, za, titles(shortFirst), titles(added));
        // The sorts run in sequence, each starting from the previous one's order; after each, both
        // the rows and the sort button's label must match.
        for (int i = 0; i < orders.size(); i++) {
            click(library, R.id.txt_sort);
            choose(orders.get(i));
            expectRows(library, expected.get(i));
            assertEquals(orders.get(i), text(library, R.id.txt_sort));
        }
    }

    @Test
    public void playlistsAreCreatedRenamedAndDeletedAndABadNameAsksAgain() {
        View playlists = section("MY PLAYLISTS");
        click(playlists, R.id.txt_new_playlist);
        Dialog first = dialog();
        // A blank name is refused with a toast and a fresh dialog is shown, so the dialog read
        // afterwards must be a different instance.
        name("   ");
        assertEquals("Invalid playlist name", ShadowToast.getTextOfLatestToast());
        assertNotSame(first, dialog());
        name("Road Trip");
        expectRows(playlists, Arrays.asList("Road Trip"));
        assertEquals("0 track", text(row(playlists, 0), R.id.txt_tracks));

        click(playlists, R.id.txt_new_playlist);
        // A duplicate name is refused the same way, and the dialog asked again accepts the next
        // name typed.
        name("Road Trip");
        assertEquals("Playlist Road Trip already existed. Please try again", ShadowToast.getTextOfLatestToast());
        name("Evening");
        // Evening is listed first although it was created second.
        expectRows(playlists, Arrays.asList("Evening", "Road Trip"));
        // a tap while the list's refresh waits for its layout (the row has no position yet) opens nothing
        MyPlaylistAdapter adapter = (MyPlaylistAdapter) list(playlists).getAdapter();
        // The row is taken before the refresh so the later tap lands on a view that the refreshed
        // list has not yet positioned.
        View tapped = row(playlists, 0);
        List<PlaylistEntity> before = adapter.getPlaylists();
        activity.sendBroadcast(new Intent("action.music.ytfor.refesh.my.playlist"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, sleeping 5 ms when none is queued, until the
        // adapter holds a different list object or 5000 ms pass; stopping right at the swap keeps
        // the tap inside that window, and the identity check relies on a refresh installing a new
        // list.
        for (long end = System.currentTimeMillis() + 5000; adapter.getPlaylists() == before && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                SystemClock.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        tapped.performClick();
        idle();
        // No playlist screen in frame_root means the tap was ignored.
        assertNull(playlistScreen());

        click(playlists, R.id.txt_edit);
        assertSelectAllSelects(playlists);
        // all selected, out of edit mode and back: SELECT ALL selects
        click(playlists, R.id.txt_select);
        click(playlists, R.id.txt_edit);
        click(playlists, R.id.txt_edit);
        click(playlists, R.id.txt_select);
        assertEquals("DESELECT ALL", text(playlists, R.id.txt_select));
        click(playlists, R.id.txt_select);
        // Row 1 is Road Trip; its rename control opens the naming dialog.
        click(row(playlists, 1), R.id.view_rename);
        name("Road Songs");
        expectRows(playlists, Arrays.asList("Evening", "Road Songs"));
        // Selects Evening, then deletes it after confirmation.
        row(playlists, 0).performClick();
        click(playlists, R.id.txt_delete);
        ok();
        expectRows(playlists, Arrays.asList("Road Songs"));

        restart();
        expectRows(section("MY PLAYLISTS"), Arrays.asList("Road Songs"));
    }

    @Test
    public void aPlaylistOpensWithTheTracksAddedToItRemovesOneShufflesAndGoesBack() {
        List<VideoObject> v = library(0, 1, 2);
        newPlaylist("Mix");
        // newPlaylist left MY PLAYLISTS shown, so this is that section's root.
        View playlists = shown();
        expectRows(playlists, Arrays.asList("Mix"));
        row(playlists, 0).performClick();
        idle();
        // The detail opens over the main screen, titled Mix, empty and showing the no-video text.
        View mix = playlistScreen();
        assertEquals("Mix", text(mix, R.id.title));
        expectRows(mix, Collections.<String>emptyList());
        assertEquals(View.VISIBLE, mix.findViewById(R.id.txt_novideo).getVisibility());

        // The add-tracks dialog lists the library newest first; the query narrows it to v0, which
        // is selected, and clearing the search keeps that selection.
        click(mix, R.id.txt_add_tracks);
        View choose = dialog().getWindow().getDecorView();
        expectRows(choose, titles(v.get(2), v.get(1), v.get(0)));
        ((TextView) choose.findViewById(R.id.auto_text)).setText("harbor");
        expectRows(choose, titles(v.get(0)));
        row(choose, 0).performClick();
        click(choose, R.id.img_clear_text_search);
        // Rows 0 and 1 are now v2 and v1; v2 is selected and v1 selected then unselected, so v2
        // and v0 end selected, and the icon adds them.
        row(choose, 0).performClick();
        row(choose, 1).performClick();
        row(choose, 1).performClick();
        click(choose, R.id.icon);
        expectRows(mix, titles(v.get(2), v.get(0)));

        // Row 0 is v2, leaving only v0.
        rowMenu(mix, 0, "Remove from playlist");
        expectRows(mix, titles(v.get(0)));
        drainStarted();
        // Shuffle must start PlayerActivity with v0 first in videoLists and turn the shuffle
        // preference on.
        assertTrue(mix.findViewById(R.id.txt_shuffle).isEnabled());
        click(mix, R.id.txt_shuffle);
        Intent play = nextStarted();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(v.get(0).getId(), play.<VideoObject>getParcelableArrayListExtra("videoLists").get(0).getId());
        assertTrue(new AppPreferences(activity).isShuffle());

        // Back closes the detail screen, and the list now shows the new count of 1 track.
        activity.onBackPressed();
        idle();
        assertNull(playlistScreen());
        assertEquals("1 track", text(row(playlists, 0), R.id.txt_tracks));

        // without Discover the menu's sections sit one lower: back still closes the open playlist first
        activity.getSharedPreferences("app_preferences", 0).edit().putInt("discover_mode", 0).commit();
        restart();
        row(section("MY PLAYLISTS"), 0).performClick();
        idle();
        assertNotNull(playlistScreen());
        activity.onBackPressed();
        idle();
        assertNull(playlistScreen());
    }

    @Test
    public void aPlaylistHoldsAVideoOnceAndItsCountAndCoverFollowRemovals() {
        List<VideoObject> v = discover();
        View grid = shown();
        // The first add creates Mix from the dialog's create button and then adds v0; the loop
        // adds v0 again and then v1, so the playlist must end with two tracks, not three.
        rowMenu(grid, 0, "Add to playlist");
        View add = dialog().getWindow().getDecorView();
        click(add, R.id.btn_create_playlist);
        name("Mix");
        addTo(add, "Mix");
        for (int position : new int[]{0, 1}) {
            rowMenu(grid, position, "Add to playlist");
            addTo(dialog().getWindow().getDecorView(), "Mix");
        }
        View playlists = section("MY PLAYLISTS");
        assertEquals("2 tracks", text(row(playlists, 0), R.id.txt_tracks));
        // The stored cover is the thumbnail of v1, the video added last.
        assertEquals(v.get(1).getThumbnailUrl(), new PlaylistRepository(activity).getAllPlaylists().get(0).getImage());

        row(playlists, 0).performClick();
        idle();
        View mix = playlistScreen();
        // The detail lists newest first: v1, v0.
        expectRows(mix, titles(v.get(1), v.get(0)));
        rowMenu(mix, 0, "Remove from playlist");
        expectRows(mix, titles(v.get(0)));
        // After v1 is removed, the stored count drops to 1 and the cover falls back to v0's
        // thumbnail.
        PlaylistEntity stored = new PlaylistRepository(activity).getAllPlaylists().get(0);
        assertEquals(1, stored.getCount());
        assertEquals(v.get(0).getThumbnailUrl(), stored.getImage());

        // SELECT ALL and a confirmed delete empty the playlist; the stored count becomes 0 and the
        // cover empty.
        click(mix, R.id.txt_edit);
        click(mix, R.id.txt_select);
        assertTrue(mix.findViewById(R.id.txt_delete).isEnabled());
        click(mix, R.id.txt_delete);
        ok();
        expectRows(mix, Collections.<String>emptyList());
        stored = new PlaylistRepository(activity).getAllPlaylists().get(0);
        assertEquals(0, stored.getCount());
        assertEquals("", stored.getImage());
        // the main screen recreated from its saved state (a rotation) with the playlist and its ADD TRACKS open
        click(mix, R.id.txt_add_tracks);
        assertNotNull(AppRun.recreated(activity));
    }

    @Test
    public void settingsStoreTheColourSizeAndQualityAndOpenShareRateAndFeedback() {
        // The expected colour is whatever index 2 of the resource palette holds.
        int[] palette = activity.getResources().getIntArray(R.array.colors);
        View settings = section("SETTINGS");
        RecyclerView colours = settings.findViewById(R.id.recycler_view_color);
        // No scroll is done, so the holder at position 2 must already be bound on first layout.
        colours.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        // The chosen colour must reach the toolbar, the colour list's background and, in another
        // section, the tab bar.
        assertEquals(palette[2], ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(palette[2], ((ColorDrawable) colours.getBackground()).getColor());
        View history = section("HISTORY");
        assertEquals(palette[2], ((ColorDrawable) history.findViewById(R.id.layout_tab).getBackground()).getColor());

        settings = section("SETTINGS");
        click(settings, R.id.view_playersize);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 3, 3);
        ok();
        assertEquals(3, new AppPreferences(activity).getPlayerSize());
        assertTrue(broadcasts().contains("action.music.ytfor.INTENT_PLAYER_SIZE_CHANGED"));
        click(settings, R.id.view_quality);
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        ok();
        assertTrue(new AppPreferences(activity).isHdQuality());
        assertTrue(broadcasts().contains("action.music.ytfor.INTENT_VIDEO_QUALITY_CHANGED"));

        // Share and rate both use the store address built from the package name; share and
        // feedback start chooser intents, so the wrapped intent is read from EXTRA_INTENT.
        String store = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        drainStarted();
        click(settings, R.id.view_share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
        click(settings, R.id.view_rate);
        assertEquals(store, nextStarted().getDataString());
        click(settings, R.id.view_feedback);
        Intent feedback = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", feedback.getDataString());

        restart();
        // The chosen colour must survive a restart.
        assertEquals(palette[2], ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void rowMenusShareAVideoAndDeleteItsCachedFile() throws Exception {
        // caching on, as the fetched settings isDownload and isHD turn it on; the first video cached as VideoDownloader does
        AppPreferences prefs = new AppPreferences(activity);
        // Caching is switched on before the video is played and recorded in History.
        prefs.setDownloadEnabled(1);
        prefs.setHdEnabled(1);
        VideoObject video = discover().get(0);
        played(video);
        // The file sits in MusicForYT under external storage, named by the video id with .mp4;
        // updateCache stores its path and the cached flag.
        File file = new File(Environment.getExternalStorageDirectory(), "MusicForYT/" + video.getId() + ".mp4");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        video.setLocalPath(file.getPath());
        video.setCached(1);
        new VideoRepository(activity).updateCache(video);
        View history = section("HISTORY");
        expectRows(history, titles(video));
        // History labels the row Cached.
        assertEquals("Cached", text(row(history, 0), R.id.txt_cache));

        drainStarted();
        rowMenu(history, 0, "Share");
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // Share from a row menu sends the YouTube watch address for the video's id.
        assertEquals("https://www.youtube.com/watch?v=" + video.getId(), share.getStringExtra(Intent.EXTRA_TEXT));

        rowMenu(history, 0, "Delete cache file");
        // Deleting the cache must remove the file, send the removal broadcast, clear the row's
        // label and the stored cached flag.
        assertFalse(file.exists());
        assertTrue(broadcasts().contains("action.music.ytfor.remove.file.sus"));
        assertEquals("", text(row(history, 0), R.id.txt_cache));
        assertFalse(new VideoRepository(activity).isCached(video.getId()));
    }
}
