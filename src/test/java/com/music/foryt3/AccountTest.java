/*
 * Robolectric tests that drive the app's main screens through a full sign-in and then through the
 * account's lists, checking each outcome in the app's views and preferences and also directly at
 * the stub server through api. Sign-in is staged by hand: myAccount opens the account rows,
 * authStarted builds AuthActivity from the intent the app started, and browserReturns fetches the
 * consent URL and delivers the server's redirect back as a new intent. open sets the main and
 * token fields that most test bodies then use. Asynchronous results are polled with
 * AppRun.waitFor. Tests that change likes, playlists or subscriptions at the server undo them in
 * finally blocks, so later tests see the same account.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MenuItem;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.music.foryt3.account.AuthActivity;
import com.music.foryt3.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import unnamed.AddToYoutubePlaylistDialog;
import unnamed.AppPreferences;
import unnamed.AuthState;
import unnamed.CallbackThread;
import unnamed.ChannelAdapter;
import unnamed.CommentAdapter;
import unnamed.CommentFragment;
import unnamed.OAuthConfig;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistCheckAdapter;
import unnamed.VideoAdapter;
import unnamed.YoutubeComment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the account's lists and their edits, from GoMainActivity against the stub server's OAuth and account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The address the stub account reports; sign-in must store it in AppPreferences, and the
     * userinfo endpoint must echo it for the stored token.
     */
    private static final String EMAIL = "sam.listener@example.com";
    /**
     * The account's own channel; "Uploaded" is checked against the playlist whose id is "UU"
     * followed by this id minus its first two characters, and the player test subscribes to it.
     */
    private static final String ACCOUNT_CHANNEL = "UCzHYIa4UOrGNATMuDJawTgs";

    // ------------------------------------------------------------------ helpers

    /** The next activity the app asks to start (the intent only). */
    private static Intent nextStarted(long millis) {
        // Each getNextStartedActivity call takes an intent off the shadow's queue, so the one-cell
        // array carries the intent found inside the lambda out to the caller.
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        assertTrue("nothing started", AppRun.waitFor(() -> (next[0] = app.getNextStartedActivity()) != null, millis));
        return next[0];
    }

    /** The account's playlist of this title at the server, or null. */
    private static JSONObject mine(String token, String title) throws Exception {
        // Only the first page of up to 50 playlists is read, so a title beyond it comes back as
        // null.
        JSONArray items = api("GET", "youtube/v3/playlists?part=snippet,status&mine=true&maxResults=50", token).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            // When titles repeat, the first match in the server's order is returned.
            if (title.equals(items.getJSONObject(i).getJSONObject("snippet").getString("title"))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The list row that shows this text. */
    private static View rowOf(View root, String text) {
        // Climbs from the view holding the text up to the ancestor whose parent is the
        // RecyclerView, which is the row itself, so clicks and child lookups act on the whole row.
        View row = AppRun.text(root, text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The drawable resource a view's background was made from. */
    private static int background(View view) {
        // Resource ids are compared instead of drawables; the subscribe checks tell the subscribed
        // selector from the normal one this way.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The shown add-to-YouTube-playlist dialog. */
    private static View picker(Activity main) {
        // Idling first runs the pending fragment transaction, so the dialog fragment can be found
        // by its "dialog" tag in the framework fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        return ((AddToYoutubePlaylistDialog) main.getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
    }

    /** The player's INFO tab (CommentFragment), once it shows the video's title. */
    private static View info(Activity player) {
        assertNotNull("no player", player);
        // The INFO tab is found by type among the support fragments; it counts as ready once the
        // title is non-empty and the subscribe progress bar is hidden, so later clicks act on
        // loaded state.
        for (Fragment fragment : ((FragmentActivity) player).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CommentFragment) {
                final View view = fragment.getView();
                assertTrue(AppRun.waitFor(() -> ((TextView) view.findViewById(R.id.tvNameVideo)).getText().length() > 0
                        && view.findViewById(R.id.progressBarBtnSubscriber).getVisibility() != View.VISIBLE, 10000));
                return view;
            }
        }
        throw new AssertionError("no INFO tab");
    }

    /** The account's rating of the video at the server. */
    private static String rating(String video, String token) throws Exception {
        // getRating answers one item per requested id; the tests below expect "like", "dislike" or
        // "none" here.
        return api("GET", "youtube/v3/videos/getRating?id=" + video, token).getJSONArray("items").getJSONObject(0).getString("rating");
    }

    /** The videos the account likes at the server, latest first. */
    private static List<String> liked(String token) throws Exception {
        // Only the first 50 likes are read; the paging test raises the total to 25, within that
        // page.
        return ids(api("GET", "youtube/v3/videos?part=id&myRating=like&maxResults=50", token), "id");
    }

    /** The channels the account subscribes to at the server. */
    private static List<String> subscriptions(String token) throws Exception {
        // Each channel id sits at snippet.resourceId.channelId of an item, the key path handed to
        // ids.
        return ids(api("GET", "youtube/v3/subscriptions?part=snippet&mine=true&maxResults=50", token), "snippet", "resourceId", "channelId");
    }

    /** The title of a shown alert dialog. */
    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Fills the shown name dialog (its name field and its "Is Private" box) and presses Ok. */
    private static void answer(String name, boolean isPrivate) {
        // Works on whichever dialog was shown last, so it must be called right after the click
        // that opens the name dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        AppRun.views(content, EditText.class).get(0).setText(name);
        CheckBox box = AppRun.views(content, CheckBox.class).get(0);
        // The box is clicked only when its state differs, so the call sets the private flag
        // instead of toggling it.
        if (box.isChecked() != isPrivate) {
            box.performClick();
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handlers, so a follow-up dialog, such as the rename
        // prompt after an empty name, is already shown when the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row (the child of a RecyclerView) that shows this text. */
    private static void tapRow(View root, String text) {
        rowOf(root, text).performClick();
        // Idling after the click delivers the row's main-thread work, such as a started activity
        // or a committed fragment, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a shown view holds this text. */
    private static boolean shows(View root, String text) {
        // An AssertionError from the lookup counts as absent, so this check can be polled inside
        // waitFor and negated for "no longer shown".
        try {
            return AppRun.text(root, text) != null;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** How many broadcasts of this action the app has sent. */
    private static int broadcasts(String action) {
        // Counts over every broadcast sent since the test began, so callers either compare with a
        // count taken before the action or expect zero when none may ever be sent.
        int count = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /** The screen the account rows opened last (on the main screen's frame_root). */
    private static View opened(Activity main) {
        // Reads whatever fragment is in frame_root at call time, so after another account row is
        // tapped it returns the new screen.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.frame_root).getView();
    }

    /** The ids of the videos a VideoAdapter list shows now (null for the loading row). */
    private static List<String> shownIds(View screen) {
        // Reads the adapter's data, not the laid-out rows, so rows scrolled out of view are
        // counted too.
        List<String> ids = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.card_recycler_view);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            VideoObject video = ((VideoAdapter) list.getAdapter()).getVideos().get(i);
            ids.add(video == null ? null : video.getId());
        }
        return ids;
    }

    /** The ids of the videos a VideoAdapter list shows, once it shows this many and no loading row. */
    private static List<String> shownIds(View screen, int count) {
        // Polls until the size matches exactly and no null remains, then reads once more; a list
        // that settles at another size fails after ten seconds.
        assertTrue("list not shown", AppRun.waitFor(() -> shownIds(screen).size() == count && !shownIds(screen).contains(null), 10000));
        return shownIds(screen);
    }

    /** The ids of the items of a list answer of the API. */
    private static List<String> ids(JSONObject answer, String... path) throws Exception {
        // Follows the key path into each item, keeping the server's order, so results compare
        // position by position with shown lists; e.g. path snippet, resourceId, videoId turns
        // {"snippet":{"resourceId":{"videoId":"x"}}} into "x".
        List<String> ids = new ArrayList<>();
        JSONArray items = answer.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            Object value = items.getJSONObject(i);
            for (String key : path) {
                value = ((JSONObject) value).get(key);
            }
            ids.add((String) value);
        }
        return ids;
    }

    /** Taps an entry of the shown pop-up menu (the row menu the last tapped option button opened). */
    private static void pickMenu(int itemId) {
        // Idling first lets the pop-up window the option button opened be attached before the
        // window manager's roots are searched.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // The pop-up menu lives in its own window, so every root view is searched for a ListView
        // whose adapter holds a MenuItem with the wanted id.
        for (String name : windows.getViewRootNames()) {
            for (ListView list : AppRun.views(windows.getRootView(name), ListView.class)) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    Object item = list.getAdapter().getItem(i);
                    if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                        // The first match is clicked through the list as a user tap would be, and
                        // idling then runs the menu action's main-thread work.
                        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu entry shown");
    }

    /** The main screen opened at My Account. */
    private static Activity myAccount(int type) {
        // The int picks which main screen AppRun launches; the tests use 0, 1 and 2.
        Activity main = AppRun.launch(type);
        assertNotNull("no main screen", main);
        // The icon and then the MY ACCOUNT text are clicked, after which the account rows can be
        // found from the decor view.
        main.findViewById(R.id.icon).performClick();
        AppRun.tap(main.getWindow().getDecorView(), "MY ACCOUNT");
        return main;
    }

    /** AuthActivity as the main screen started it, after it has opened the browser at the consent page (whose URL is returned). */
    private static ActivityController<AuthActivity> authStarted(String[] consentUrl) {
        // The first started intent must target AuthActivity; building the activity from that very
        // intent gives it whatever extras the main screen put in.
        Intent start = nextStarted(5000);
        assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
        // setup runs create, start and resume, during which AuthActivity must start the browser;
        // the next started intent is therefore that ACTION_VIEW with the consent URL as data.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        Intent browser = nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        consentUrl[0] = browser.getData().toString();
        auth.pause().stop(); // the browser covers it
        return auth;
    }

    /** The browser's part: it fetches the consent page and comes back with the redirect the server answers, as the system delivers it. */
    private static void browserReturns(ActivityController<AuthActivity> auth, String consentUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(consentUrl).openConnection();
        // Redirects are not followed, so the 302's Location header, the redirect back to the app,
        // can be read here.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
        redirect.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the browsable VIEW intent through the package manager checks that the manifest
        // routes the redirect to AuthActivity.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(redirect, 0);
        assertEquals(AuthActivity.class.getName(), target.activityInfo.name);
        // newIntent comes before restart and resume, the order in which an activity returning to
        // the front receives a redirect.
        auth.newIntent(redirect).restart().resume();
    }

    /** Signs in from My Account's first row; returns the main screen, signed in. */
    private static Activity signedIn(int type) throws Exception {
        // While signed out any account row asks for sign-in; "What To Watch" is used here.
        final Activity main = myAccount(type);
        tapRow(main.getWindow().getDecorView(), "What To Watch");
        String[] consent = new String[1];
        ActivityController<AuthActivity> auth = authStarted(consent);
        browserReturns(auth, consent[0]);
        // Returns only once AppPreferences reports a login, which happens after the code exchange
        // and not at once on resume.
        assertTrue("not signed in", AppRun.waitFor(() -> new AppPreferences(main).isLoggedIn(), 10000));
        return main;
    }

    /**
     * Set by open or directly by a test and then read by the test body; JUnit creates a new
     * instance for each test, so nothing carries over between tests.
     */
    private Activity main;
    private String token;

    /** Signs in on this main screen and opens the account row; the screen it opens. */
    private View open(int type, String row) throws Exception {
        // open must run before main and token are used in a test.
        main = signedIn(type);
        token = new AppPreferences(main).getAccessToken();
        tapRow(main.getWindow().getDecorView(), row);
        return opened(main);
    }

    /** A call to the stub server with the bearer token; the status and the JSON answer. */
    private static JSONObject api(String method, String path, String token) throws Exception {
        // Without a body, no output stream is opened and the request goes out as a plain call.
        return api(method, path, token, null);
    }

    private static JSONObject api(String method, String path, String token, JSONObject body) throws Exception {
        // Paths are relative to the stub server's root URL, so tests pass paths such as
        // "youtube/v3/playlists?...".
        HttpURLConnection connection = (HttpURLConnection) new URL(AppRun.server().rootUrl() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        int code = connection.getResponseCode();
        // Statuses from 400 up are read from the error stream, which can be null when there is no
        // body; an empty stream is read then so the Scanner still works.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter makes next() return the whole stream as one token.
        Scanner scanner = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        // A body that is empty or not a JSON object yields an empty object, and the status is
        // always added, so callers can check it even for a 401 or a body-less DELETE.
        JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        answer.put("status", code);
        return answer;
    }

    /** Playlists made at the server, so that the account has more than a page (20) of them; their ids. */
    private static List<String> morePlaylists(String token) throws Exception {
        List<String> made = new ArrayList<>();
        // Nineteen new playlists plus the account's existing ones pass the page of 20; the tests
        // then expect 21 rows in My Playlists and 22 in the picker, which also holds one playlist
        // made during that test.
        for (int i = 0; i < 19; i++) {
            JSONObject playlist = new JSONObject().put("snippet", new JSONObject().put("title", "Extra " + i))
                    .put("status", new JSONObject().put("privacyStatus", "public"));
            made.add(api("POST", "youtube/v3/playlists?part=snippet,status", token, playlist).getString("id"));
        }
        return made;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void signInFromMyAccountStoresTheAccountAndTheRowsShowIt() throws Exception {
        // Starts signed out on the first main screen, so the account rows offer sign-in.
        final Activity main = myAccount(0);
        View decor = main.getWindow().getDecorView();
        AppRun.text(decor, "Signin with Youtube");
        tapRow(decor, "Liked Videos");
        String[] consent = new String[1];
        ActivityController<AuthActivity> auth = authStarted(consent);
        Uri asked = Uri.parse(consent[0]);
        // The consent URL without its query must be the stub server's auth endpoint, so the whole
        // flow runs against the stub.
        assertEquals(AppRun.server().rootUrl() + "o/oauth2/v2/auth", consent[0].substring(0, consent[0].indexOf('?')));
        assertEquals("code", asked.getQueryParameter("response_type"));
        assertTrue(asked.getQueryParameter("scope").contains("youtube"));
        browserReturns(auth, consent[0]);

        final AppPreferences prefs = new AppPreferences(main);
        assertTrue(AppRun.waitFor(prefs::isLoggedIn, 10000));
        // AuthActivity must finish itself once the exchange succeeded.
        assertTrue(auth.get().isFinishing());
        assertEquals(EMAIL, prefs.getAccountEmail());
        assertEquals(EMAIL, api("GET", "oauth2/v3/userinfo", prefs.getAccessToken()).getString("email"));
        // The stored AuthState JSON must parse back and still be authorized, since later starts
        // refresh the token from it.
        assertTrue(AuthState.fromJson(main.getSharedPreferences("AuthStatePreference", 0).getString("AUTH_STATE", "")).isAuthorized());
        // The account rows must switch to the email and a Sign out row.
        assertTrue(AppRun.waitFor(() -> shows(decor, EMAIL) && shows(decor, "Sign out"), 5000));
    }

    @Test
    public void signOutRevokesTheTokenClearsTheAccountAndTheRowsAskForSignInAgain() throws Exception {
        // Repeats for each of the three main screens, signing in anew each time because sign-out
        // clears the account.
        for (int type = 0; type < 3; type++) {
            final Activity main = signedIn(type);
            final AppPreferences prefs = new AppPreferences(main);
            final String token = prefs.getAccessToken();
            final View decor = main.getWindow().getDecorView();
            assertTrue(AppRun.waitFor(() -> shows(decor, "Sign out"), 5000));
            tapRow(decor, "Sign out");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Revocation is checked at the server: the old token must now get 401 from userinfo,
            // which api reports in its status field.
            assertTrue("type " + type + ": token not revoked", AppRun.waitFor(() -> api("GET", "oauth2/v3/userinfo", token).getInt("status") == 401, 5000));
            assertFalse(prefs.isLoggedIn());
            assertNull(prefs.getAccessToken());
            // The AuthState entry must be removed, not just emptied, so the read with default null
            // returns null.
            assertNull(main.getSharedPreferences("AuthStatePreference", 0).getString("AUTH_STATE", null));
            assertTrue(AppRun.waitFor(() -> shows(decor, "Signin with Youtube"), 5000));
            // A signed-out row must start AuthActivity again.
            tapRow(decor, "Subscriptions");
            assertEquals(AuthActivity.class.getName(), nextStarted(5000).getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void theNextStartOrTheNetworkComingBackRefreshesTheAccessTokenAndWithoutAStoredStateIsSignedOut() throws Exception {
        // Launching a main screen again while signed in must replace the access token, and the new
        // one must still be accepted by userinfo.
        Activity main = signedIn(0);
        final AppPreferences prefs = new AppPreferences(main);
        final String first = prefs.getAccessToken();
        assertNotNull(AppRun.launch(0));
        assertTrue(AppRun.waitFor(() -> !first.equals(prefs.getAccessToken()), 5000));
        assertTrue(prefs.isLoggedIn());
        assertEquals(EMAIL, api("GET", "oauth2/v3/userinfo", prefs.getAccessToken()).getString("email"));

        // each main screen refreshes it when the network comes back
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each of the three main screens is checked in turn for its own connectivity receiver.
        for (int type = 0; type < 3; type++) {
            Activity screen = AppRun.launch(type);
            // the start's own tasks (its refresh among them) end first
            assertTrue(AppRun.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CallbackThread), 10000));
            // Idling delivers the results the start's tasks posted to the main thread, so the
            // token read next is settled.
            shadowOf(Looper.getMainLooper()).idle();
            // Taken after the start's own refresh has ended, so a change can only come from the
            // broadcast below.
            final String before = prefs.getAccessToken();
            // delivered as the system does, to the receivers this screen registered for it (earlier screens still listen)
            for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                // Only receivers registered with this screen's base context get the broadcast, so
                // each screen's own receiver is shown to refresh, not one left from an earlier
                // launch.
                if (registered.context == screen.getBaseContext() && registered.intentFilter.hasAction(connected.getAction())) {
                    registered.broadcastReceiver.onReceive(screen, connected);
                }
            }
            assertTrue("type " + type, AppRun.waitFor(() -> !before.equals(prefs.getAccessToken()), 5000));
        }

        // With the stored AuthState removed, a fresh start must leave the app signed out although
        // it was signed in before.
        main.getSharedPreferences("AuthStatePreference", 0).edit().remove("AUTH_STATE").commit();
        assertNotNull(AppRun.launch(0));
        assertFalse(prefs.isLoggedIn());
    }

    @Test
    public void backingOutOfTheBrowserOrAFailedExchangeCancelsTheSignIn() throws Exception {
        final Activity main = myAccount(0);
        View decor = main.getWindow().getDecorView();
        String[] consent = new String[1];
        // Three ways back: null resumes AuthActivity with no redirect, as backing out of the
        // browser does; an error redirect; and a code the server never issued, so the exchange
        // fails.
        String[] comebacks = { null, OAuthConfig.redirectUri + "?error=access_denied", OAuthConfig.redirectUri + "?code=not-issued" };
        for (String comeback : comebacks) {
            tapRow(decor, "Uploaded");
            ActivityController<AuthActivity> auth = authStarted(consent);
            // Taken before each attempt, since cancel broadcasts accumulate across the loop.
            int cancels = broadcasts("action.music.ytfor.cancel.signin.account");
            if (comeback != null) {
                auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(comeback)));
            }
            auth.restart().resume();
            // Each way back must send exactly one more cancel broadcast and finish AuthActivity.
            assertTrue(comeback, AppRun.waitFor(() -> broadcasts("action.music.ytfor.cancel.signin.account") == cancels + 1, 5000));
            assertTrue(auth.get().isFinishing());
            assertFalse(new AppPreferences(main).isLoggedIn());
        }
        // No attempt may report a successful login, and the rows must still offer sign-in.
        assertEquals(0, broadcasts("action.music.ytfor.login.success"));
        AppRun.text(decor, "Signin with Youtube");
    }

    @Test
    public void accountVideoListsShowTheServersVideosAndRemoveOnListTakesTheLikeBack() throws Exception {
        View whatToWatch = open(0, "What To Watch");
        View decor = main.getWindow().getDecorView();
        // What the app should show: the upload video ids of the account's home activities, a first
        // page of 20.
        List<String> expected = ids(api("GET", "youtube/v3/activities?part=contentDetails&home=true&maxResults=20", token), "contentDetails", "upload", "videoId");
        assertEquals(expected, shownIds(whatToWatch, expected.size()));
        // The opened screen's icon leads back to the account rows, which the next tapRow looks up
        // on the decor view.
        opened(main).findViewById(R.id.icon).performClick();
        tapRow(decor, "Uploaded");
        expected = ids(api("GET", "youtube/v3/playlistItems?part=snippet&maxResults=20&playlistId=UU" + ACCOUNT_CHANNEL.substring(2), token),
                "snippet", "resourceId", "videoId");
        assertEquals(expected, shownIds(opened(main), expected.size()));
        opened(main).findViewById(R.id.icon).performClick();
        tapRow(decor, "Liked Videos");
        List<String> liked = liked(token);
        final View screen = opened(main);
        // The Liked Videos screen must show the server's likes in the same order.
        assertEquals(liked, shownIds(screen, liked.size()));

        RecyclerView list = screen.findViewById(R.id.card_recycler_view);
        // The first row's option button opens its pop-up menu, from which the remove entry is
        // picked.
        list.getChildAt(0).findViewById(R.id.btn_option).performClick();
        pickMenu(R.id.menu_remove_on_list);
        try {
            // Removing the first liked video must drop it both from the list and from the server's
            // likes, keeping the others in order.
            assertEquals(liked.subList(1, liked.size()), shownIds(screen, liked.size() - 1));
            assertEquals(liked.subList(1, liked.size()), liked(token));
        } finally {
            // The video is liked again whatever the asserts found, so later tests see the same
            // liked list.
            api("POST", "youtube/v3/videos/rate?id=" + liked.get(0) + "&rating=like", token);
        }
        // the main screen recreated from its saved state (a rotation) with the list open
        assertNotNull(AppRun.recreated(main));
    }

    @Test
    public void likedVideosPageUpToTheServersTotal() throws Exception {
        main = signedIn(0);
        token = new AppPreferences(main).getAccessToken();
        List<String> before = liked(token);
        JSONArray videos = AppRun.data("videos");
        List<String> added = new ArrayList<>();
        // Likes stub videos not yet liked until the account has 25, five past the first page of
        // 20; only those added here are unrated afterwards.
        for (int i = 0; i < videos.length() && before.size() + added.size() < 25; i++) {
            String id = videos.getJSONObject(i).getString("id");
            if (!before.contains(id)) {
                api("POST", "youtube/v3/videos/rate?id=" + id + "&rating=like", token);
                added.add(id);
            }
        }
        try {
            tapRow(main.getWindow().getDecorView(), "Liked Videos");
            View screen = opened(main);
            // Waits for the first page of 20 before scrolling.
            shownIds(screen, 20);
            RecyclerView list = screen.findViewById(R.id.card_recycler_view);
            // Scrolling to the last row of the first page must make the list load the next page.
            list.scrollToPosition(19);
            List<String> all = liked(token);
            // Fails if the stub data held too few videos to reach 25, rather than passing without
            // paging.
            assertEquals(25, all.size());
            assertEquals(all, shownIds(screen, 25));
        } finally {
            for (String id : added) {
                api("POST", "youtube/v3/videos/rate?id=" + id + "&rating=none", token);
            }
        }
    }

    @Test
    public void myPlaylistsListCreateOpenRenameAndDeleteAtTheServer() throws Exception {
        final View screen = open(0, "My Playlists");
        // The account's two existing playlists must be listed.
        assertTrue(AppRun.waitFor(() -> shows(screen, "My Favourites") && shows(screen, "Road Trip"), 10000));

        // txt_new_playlist opens the name dialog; with the box checked the created playlist must
        // be private at the server.
        screen.findViewById(R.id.txt_new_playlist).performClick();
        answer("Night Drive", true);
        assertTrue(AppRun.waitFor(() -> shows(screen, "Night Drive"), 10000));
        JSONObject created = mine(token, "Night Drive");
        assertEquals("private", created.getJSONObject("status").getString("privacyStatus"));
        String playlistId = created.getString("id");
        try {
            String video = AppRun.data("videos").getJSONObject(0).getString("id");
            JSONObject item = new JSONObject().put("snippet", new JSONObject().put("playlistId", playlistId)
                    .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", video)));
            // The item is added at the server, not through the app, so the details screen must
            // load it fresh.
            api("POST", "youtube/v3/playlistItems?part=snippet", token, item);
            tapRow(screen, "Night Drive");
            // Tapping a playlist outside edit mode starts the details activity with the playlist
            // id as an extra; it is built from that intent.
            Intent open = nextStarted(5000);
            assertEquals(playlistId, open.getStringExtra("playlistId"));
            Activity details = Robolectric.buildActivity(VideoDetailsPlaylistYoutubeActivity.class, open).setup().get();
            View shown = details.getWindow().getDecorView();
            assertEquals(Collections.singletonList(video), shownIds(shown, 1));
            ((RecyclerView) shown.findViewById(R.id.card_recycler_view)).getChildAt(0).findViewById(R.id.btn_option).performClick();
            pickMenu(R.id.menu_remove_on_list);
            // Removing the only item must empty the details list and the playlist at the server.
            assertTrue(AppRun.waitFor(() -> shownIds(shown).isEmpty(), 10000));
            assertEquals(0, api("GET", "youtube/v3/playlistItems?part=snippet&playlistId=" + playlistId, token).getJSONArray("items").length());

            // In edit mode each row shows a rename control.
            screen.findViewById(R.id.txt_edit).performClick();
            rowOf(screen, "Night Drive").findViewById(R.id.view_rename).performClick();
            // An empty name must not rename; the dialog shows again titled "Rename playlist".
            answer("", false);
            assertEquals("Rename playlist", title(ShadowDialog.getLatestDialog()));
            // With the box unchecked the renamed playlist must become public.
            answer("Night Drive Mix", false);
            assertTrue(AppRun.waitFor(() -> shows(screen, "Night Drive Mix"), 10000));
            assertEquals("public", mine(token, "Night Drive Mix").getJSONObject("status").getString("privacyStatus"));

            // Still in edit mode, the tap selects the row, and txt_delete deletes the selection
            // after confirmation.
            tapRow(screen, "Night Drive Mix");
            screen.findViewById(R.id.txt_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Only the deleted playlist may vanish; "Road Trip" must stay.
            assertTrue(AppRun.waitFor(() -> !shows(screen, "Night Drive Mix") && shows(screen, "Road Trip"), 10000));
            assertNull(mine(token, "Night Drive Mix"));
        } finally {
            // Deletes the playlist at the server however the steps ended; when the app already
            // deleted it, the answer is simply ignored.
            api("DELETE", "youtube/v3/playlists?id=" + playlistId, token);
        }

        // more than a page of playlists: SELECT ALL while the next page loads
        final List<String> extra = morePlaylists(token);
        try {
            // The reload broadcast makes the screen fetch the list again, first page of 20 rows.
            main.sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
            final RecyclerView list = screen.findViewById(R.id.card_recycler_view);
            final PlaylistAdapter rows = (PlaylistAdapter) list.getAdapter();
            assertTrue(AppRun.waitFor(() -> rows.getItemCount() == 20, 10000));
            screen.findViewById(R.id.txt_edit).performClick();
            // Scrolling to the end in edit mode adds the loading row, shown by the null entry.
            list.scrollBy(0, 100000);
            assertTrue(rows.getItems().contains(null));
            // SELECT ALL pressed while the next page loads must still end with all 21 rows and no
            // loading row.
            screen.findViewById(R.id.txt_select).performClick();
            assertTrue(AppRun.waitFor(() -> rows.getItemCount() == extra.size() + 2 && !rows.getItems().contains(null), 10000));
            // Leaves edit mode before the extra playlists are deleted.
            screen.findViewById(R.id.txt_edit).performClick();
        } finally {
            for (String id : extra) {
                api("DELETE", "youtube/v3/playlists?id=" + id, token);
            }
        }
    }

    @Test
    public void subscriptionsOpenTheChannelWhichUnsubscribesAndSubscribesAtTheServer() throws Exception {
        final View screen = open(0, "Subscriptions");
        final ChannelAdapter channels = (ChannelAdapter) ((RecyclerView) screen.findViewById(R.id.card_recycler_view)).getAdapter();
        List<String> subscribed = subscriptions(token);
        // Ready when there is one row per server subscription and no loading row.
        assertTrue(AppRun.waitFor(() -> channels.getItemCount() == subscribed.size() && !channels.getChannels().contains(null), 10000));
        // A further second passes so that a loading row appended late would show up; it must not.
        AppRun.waitFor(() -> false, 1000);
        assertFalse("the loading row stays", channels.getChannels().contains(null));
        assertEquals(subscribed.size(), channels.getItemCount());
        final String channel = "UCumfXfKm_r5kJP1VrT-1FJo";
        // The channel under test must be the last subscription, which the final equality check
        // after resubscribing relies on.
        assertEquals(subscribed.size() - 1, subscribed.indexOf(channel));

        tapRow(screen, "Velvet Harbor");
        // Tapping the channel row starts DetailChannelActivity, built from that intent.
        Activity details = Robolectric.buildActivity(DetailChannelActivity.class, nextStarted(5000)).setup().get();
        final View button = details.findViewById(R.id.btSubscribe);
        // The subscribed state shows as the subscribe_ok selector background.
        assertTrue(AppRun.waitFor(() -> background(button) == R.drawable.selector_ic_subscribe_ok, 10000));
        // Unsubscribing asks for confirmation, answered with the positive button.
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        try {
            assertTrue(AppRun.waitFor(() -> background(button) == R.drawable.selector_ic_subscribe_normal, 10000));
            assertFalse(subscriptions(token).contains(channel));
            // The Subscriptions list behind the details screen must drop the channel too.
            assertTrue(AppRun.waitFor(() -> channels.getItemCount() == subscribed.size() - 1 && !shows(screen, "Velvet Harbor"), 10000));
        } finally {
            // Resubscribes in finally; subscribing asks for no confirmation.
            button.performClick();
            assertTrue(AppRun.waitFor(() -> background(button) == R.drawable.selector_ic_subscribe_ok, 10000));
        }
        // The server's subscriptions must be back as they were, order included.
        assertEquals(subscribed, subscriptions(token));
    }

    @Test
    public void addToYoutubePlaylistFromARowMenuOrThePlayersBroadcastListsCreatesAndAdds() throws Exception {
        // Uses the second main screen, so the row menu is checked on another screen type.
        View screen = open(1, "Liked Videos");
        final String video = shownIds(screen, liked(token).size()).get(0);
        ((RecyclerView) screen.findViewById(R.id.card_recycler_view)).getChildAt(0).findViewById(R.id.btn_option).performClick();
        // menu_add_account must open the add-to-YouTube-playlist picker.
        pickMenu(R.id.menu_add_account);
        View picker = picker(main);
        assertTrue(AppRun.waitFor(() -> shows(picker, "My Favourites") && shows(picker, "Road Trip"), 10000));

        // The picker's create button opens the same name dialog; the new playlist must appear in
        // the picker.
        picker.findViewById(R.id.btn_create_playlist).performClick();
        answer("Dialog Picks", false);
        assertTrue(AppRun.waitFor(() -> shows(picker, "Dialog Picks"), 10000));
        String playlistId = mine(token, "Dialog Picks").getString("id");
        try {
            tapRow(picker, "Dialog Picks");
            // Done must add the video to the tapped playlist, and only that video, at the server.
            picker.findViewById(R.id.txt_done).performClick();
            assertTrue(AppRun.waitFor(() -> ids(api("GET", "youtube/v3/playlistItems?part=snippet&playlistId=" + playlistId, token),
                    "snippet", "resourceId", "videoId").equals(Collections.singletonList(video)), 10000));

            VideoObject playing = new VideoObject();
            playing.setId(video);
            // The player's broadcast with a VideoObject must open the picker again as a new
            // dialog.
            main.sendBroadcast(new Intent("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE").putExtra("videoObject", playing));
            shadowOf(Looper.getMainLooper()).idle();
            View again = picker(main);
            assertTrue(again != picker);
            // The playlist must now show one track.
            assertTrue(AppRun.waitFor(() -> shows(again, "Dialog Picks") && shows(again, "1 track"), 10000));

            // more than a page of playlists: a row tapped while the next page loads
            final List<String> extra = morePlaylists(token);
            try {
                main.sendBroadcast(new Intent("action.music.ytfor.reload.youtube.playlist"));
                final RecyclerView list = again.findViewById(R.id.card_recycler_view);
                final PlaylistCheckAdapter rows = (PlaylistCheckAdapter) list.getAdapter();
                // Waits for the reloaded first page of 20.
                assertTrue(AppRun.waitFor(() -> rows.getItemCount() == 20, 10000));
                list.scrollBy(0, 100000);
                // Scrolling to the end must add the loading row, shown by a null entry.
                assertTrue(rows.getPlaylists().contains(null));
                list.getChildAt(0).performClick();
                // Tapping a row while the next page loads must not stop paging: 19 extra, the
                // account's two and the new one make 22.
                assertTrue(AppRun.waitFor(() -> rows.getItemCount() == extra.size() + 3 && !rows.getPlaylists().contains(null), 10000));
            } finally {
                for (String id : extra) {
                    api("DELETE", "youtube/v3/playlists?id=" + id, token);
                }
            }
            // the main screen recreated from its saved state (a rotation) with the picker open
            assertNotNull(AppRun.recreated(main));
        } finally {
            // Deletes the created playlist however the steps ended.
            api("DELETE", "youtube/v3/playlists?id=" + playlistId, token);
        }
    }

    @Test
    public void playersInfoLikesDislikesSubscribesAndCommentsAtTheServer() throws Exception {
        View screen = open(0, "Uploaded");
        // The account's uploads must number two; the first is played.
        final String video = shownIds(screen, 2).get(0);
        ((RecyclerView) screen.findViewById(R.id.card_recycler_view)).getChildAt(0).performClick();
        // Tapping the row opens the player, whose INFO tab is awaited.
        final View info = info(AppRun.nextActivity(5000));

        info.findViewById(R.id.layoutLike).performClick();
        // Each rating step is checked both at the server and on the button's selected state.
        assertTrue(AppRun.waitFor(() -> "like".equals(rating(video, token)) && info.findViewById(R.id.btLike).isSelected(), 10000));
        info.findViewById(R.id.layoutDislike).performClick();
        assertTrue(AppRun.waitFor(() -> "dislike".equals(rating(video, token)) && info.findViewById(R.id.btDislike).isSelected(), 10000));
        // Disliking again must clear the rating to none, not keep the dislike.
        info.findViewById(R.id.layoutDislike).performClick();
        assertTrue(AppRun.waitFor(() -> "none".equals(rating(video, token)) && !info.findViewById(R.id.btDislike).isSelected(), 10000));

        final View subscribe = info.findViewById(R.id.btSubscribe);
        // Subscribing asks for no confirmation; unsubscribing does.
        subscribe.performClick();
        assertTrue(AppRun.waitFor(() -> background(subscribe) == R.drawable.selector_ic_subscribe_ok, 10000));
        assertTrue(subscriptions(token).contains(ACCOUNT_CHANNEL));
        subscribe.performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        ((AlertDialog) asked).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No leaves the subscription, and the button asks again
        subscribe.performClick();
        // A new dialog shows that the first was dismissed and the button asks again.
        assertNotSame(asked, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> background(subscribe) == R.drawable.selector_ic_subscribe_normal, 10000));
        assertFalse(subscriptions(token).contains(ACCOUNT_CHANNEL));

        // nanoTime makes the text unique, so a comment left by an earlier run cannot match.
        final String text = "Lovely chorus " + System.nanoTime();
        info.findViewById(R.id.btAddComment).performClick();
        Dialog write = ShadowDialog.getLatestDialog();
        AppRun.views(write.getWindow().getDecorView(), EditText.class).get(0).setText(text);
        ((AlertDialog) write).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final ListView comments = info.findViewById(R.id.lvComment);
        assertTrue(AppRun.waitFor(() -> {
            // The list's adapter is a HeaderViewListAdapter, so the comment adapter is unwrapped
            // to read its comments.
            for (YoutubeComment shown : ((CommentAdapter) ((HeaderViewListAdapter) comments.getAdapter()).getWrappedAdapter()).getComments()) {
                if (text.equals(shown.getComment())) {
                    return true;
                }
            }
            return false;
        }, 15000));
        // The first thread the server returns for the video must carry the posted text.
        assertEquals(text, api("GET", "youtube/v3/commentThreads?part=snippet&maxResults=1&videoId=" + video, token).getJSONArray("items")
                .getJSONObject(0).getJSONObject("snippet").getJSONObject("topLevelComment").getJSONObject("snippet").getString("textOriginal"));
    }

    @Test
    public void aLikeWhileSignedOutAsksForSignInAndIsDoneAfterIt() throws Exception {
        final Activity main = AppRun.launch(0);
        final RecyclerView discover = main.findViewById(R.id.card_recycler_view);
        // More than three rows must be laid out, since the fourth is tapped later.
        assertTrue(AppRun.waitFor(() -> discover.getChildCount() > 3, 10000));
        // first another video's Subscribe, and the browser backed out of: a later sign-in does not subscribe
        discover.getChildAt(0).performClick();
        // Subscribe while signed out starts sign-in for that video.
        info(AppRun.nextActivity(5000)).findViewById(R.id.btSubscribe).performClick();
        final String first = new AppPreferences(main).getPlayingVideoId();
        // Resuming AuthActivity with no redirect backs out of the browser, cancelling this first
        // sign-in.
        authStarted(new String[1]).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        discover.getChildAt(3).performClick();
        final View info = info(AppRun.nextActivity(5000));
        final String video = new AppPreferences(main).getPlayingVideoId();
        // Like on another video while signed out starts a fresh sign-in, which completes here.
        info.findViewById(R.id.layoutLike).performClick();
        String[] consent = new String[1];
        browserReturns(authStarted(consent), consent[0]);
        assertTrue(AppRun.waitFor(() -> new AppPreferences(main).isLoggedIn(), 10000));
        final String token = new AppPreferences(main).getAccessToken();
        try {
            // The pending like must be carried out after sign-in, at the server and on the button.
            assertTrue(AppRun.waitFor(() -> "like".equals(rating(video, token)) && info.findViewById(R.id.btLike).isSelected(), 10000));
            // A further second passes so that a replayed subscribe would have reached the server.
            AppRun.waitFor(() -> false, 1000);
            JSONArray videos = AppRun.data("videos");
            for (int i = 0; i < videos.length(); i++) {
                if (videos.getJSONObject(i).getString("id").equals(first)) {
                    // The first video's channel must not be subscribed, so the cancelled action
                    // was not carried out.
                    assertFalse(subscriptions(token).contains(videos.getJSONObject(i).getString("channelId")));
                }
            }
        } finally {
            // Clears the rating so other tests start from the stub's own likes.
            api("POST", "youtube/v3/videos/rate?id=" + video + "&rating=none", token);
        }
    }
}
