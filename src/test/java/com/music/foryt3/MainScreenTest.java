/*
 * Tests the start activity and the three main screens in Robolectric against the stub server that
 * AppRun reaches. Each test launches a screen through launch(type): type 0, 1 or 2 picks the
 * matching entry of SCREENS. setUp first puts a versionApp setting on the server. SECTIONS and
 * FRAGMENTS are parallel lists, so menu titles, screen titles and the fragment shown in
 * main_fragment can be checked index by index. The menu helper opens the reside menu and reads its
 * titles in view order.
 */
package com.music.foryt3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.special.ResideMenu.ResideMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccountFragment;
import unnamed.AppPreferences;
import unnamed.ApiKeyProvider;
import unnamed.HistoryFragment;
import unnamed.MyLibraryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.SearchFragment;
import unnamed.SettingFragment;
import unnamed.VideoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the main screens' own jobs, from GoMainActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Menu titles in the order menu() reads them; index i matches FRAGMENTS index i.
     */
    private static final List<String> SECTIONS = Arrays.asList("DISCOVER", "SEARCH", "HISTORY", "MY LIBRARY",
            "MY PLAYLISTS", "MY ACCOUNT", "SETTINGS");
    /**
     * FRAGMENTS.get(i) is the class expected in R.id.main_fragment after SECTIONS.get(i) is
     * tapped.
     */
    private static final List<Class<?>> FRAGMENTS = Arrays.<Class<?>>asList(VideoFragment.class, SearchFragment.class,
            HistoryFragment.class, MyLibraryFragment.class, MyPlaylistFragment.class, AccountFragment.class,
            SettingFragment.class);
    /**
     * Indexed by launch type: the first test asserts that type 0 opens MainActivity, 1
     * MainActivityFloating and 2 MainActivityFloatingWebview.
     */
    private static final List<Class<?>> SCREENS = Arrays.<Class<?>>asList(MainActivity.class,
            MainActivityFloating.class, MainActivityFloatingWebview.class);

    @Before
    public void setUp() {
        // Every test starts from this versionApp value. newAppDialogShowsWhenTheSettingsAskForIt
        // swaps in one with code 3 and another app's fields to get its dialog.
        AppRun.server().setSetting("versionApp", "0;-;-;-;-");
    }

    /**
     * Fails at once with a clear message, instead of with a NullPointerException later when the
     * screen is used.
     */
    private Activity launch(int type) {
        Activity activity = AppRun.launch(type);
        assertNotNull("no main screen", activity);
        return activity;
    }

    /**
     * Clicking R.id.icon opens the reside menu, which puts its items into the decor view. The
     * first TextView of each item holds its title.
     */
    private static List<String> menu(Activity activity) {
        activity.findViewById(R.id.icon).performClick();
        List<String> titles = new ArrayList<>();
        for (ResideMenuItem item : AppRun.views(activity.getWindow().getDecorView(), ResideMenuItem.class)) {
            titles.add(AppRun.views(item, TextView.class).get(0).getText().toString());
        }
        return titles;
    }

    @Test
    public void startFetchesTheSettingsAndOpensTheScreenTheyName() {
        // Each launch type must open its own screen class and read the stub key. It must show all
        // seven sections, with DISCOVER as the first title.
        for (int type = 0; type < 3; type++) {
            Activity activity = launch(type);
            assertEquals(SCREENS.get(type), activity.getClass());
            assertEquals("stub-api-key", ApiKeyProvider.getApiKey(activity));
            assertEquals(SECTIONS, menu(activity));
            assertEquals("DISCOVER", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        }

        // turned while the settings load: the start goes on, and opens the main screen once
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // The empty loop above drains the queue of started activities left by earlier launches, so
        // nextActivity below sees only starts from this GoMainActivity. Exactly one start must
        // follow the rotation: one within 20 s, then none in the next 2 s.
        ActivityController<GoMainActivity> start = Robolectric.buildActivity(GoMainActivity.class).setup();
        Configuration turned = new Configuration(start.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        start.configurationChange(turned);
        assertNotNull(AppRun.nextActivity(20000));
        assertNull(AppRun.nextActivity(2000));
    }

    @Test
    public void menuOpensEachSectionAndTheTitleFollows() {
        for (int type = 0; type < 3; type++) {
            FragmentActivity activity = (FragmentActivity) launch(type);
            View decor = activity.getWindow().getDecorView();
            // Walks from SETTINGS back to DISCOVER, so every tap moves to a section other than the
            // one shown, including the last tap back to DISCOVER.
            for (int i = SECTIONS.size() - 1; i >= 0; i--) {
                activity.findViewById(R.id.icon).performClick();
                AppRun.tap(decor, SECTIONS.get(i));
                assertEquals(SECTIONS.get(i), ((TextView) activity.findViewById(R.id.title)).getText().toString());
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
                // The message names the screen class and the section, so a failure shows which of
                // the 3 × 7 = 21 cases broke.
                assertEquals(SCREENS.get(type).getSimpleName() + " " + SECTIONS.get(i), FRAGMENTS.get(i), shown.getClass());
            }
        }
    }

    @Test
    public void colourStyleAndMenuButtonFollowTheirBroadcasts() {
        Activity activity = launch(0);
        // The colour is stored before the broadcast, which carries only its action; the test
        // expects the toolbar to read the new colour from there.
        new AppPreferences(activity).setThemeColor(0xFF008080);
        activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE"));
        // Receivers run on the main looper, so idling it delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFF008080, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());

        activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU"));
        shadowOf(Looper.getMainLooper()).idle();
        // When disabled, the menu button takes no clicks and its image is marked selected. The
        // enable broadcast must undo both.
        assertFalse(activity.findViewById(R.id.icon).isEnabled());
        assertTrue(activity.findViewById(R.id.img_icon).isSelected());
        activity.sendBroadcast(new Intent("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.icon).isEnabled());
        assertFalse(activity.findViewById(R.id.img_icon).isSelected());
    }

    @Test
    public void backShowsTheExitDialogOrHandsOverToTheFloatingPlayer() {
        Activity activity = launch(0);
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(AppRun.text(dialog.getWindow().getDecorView(), activity.getString(R.string.exit_app_000)));

        // With player mode 1, the second back press is expected to send INTENT_FLOAT_SHOW rather
        // than show the exit dialog. Only the last broadcast sent is checked.
        new AppPreferences(activity).setPlayerMode(1);
        activity.onBackPressed();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("action.music.ytfor.INTENT_FLOAT_SHOW", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void newAppDialogShowsWhenTheSettingsAskForIt() {
        // Semicolon-separated fields: version code 3, a package, the app's name, its description
        // and an icon. The test checks the name, the description and that 3 is stored as the
        // update version code.
        AppRun.server().setSetting("versionApp", "3;com.example.other;Other App;Try the other app;icon.png");
        Activity activity = launch(0);
        // Restored right after the launch, so after recreation the server no longer asks for the
        // dialog.
        AppRun.server().setSetting("versionApp", "0;-;-;-;-");
        // The dialog appears only after the settings arrive, so the test polls for up to 5 s until
        // the latest dialog holds the app name view.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_appName) != null, 5000));
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Other App", ((TextView) shown.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("Try the other app", ((TextView) shown.findViewById(R.id.tv_description)).getText().toString());
        assertEquals(3, new AppPreferences(activity).getUpdateVersionCode());
        // recreated from its saved state (a rotation): the dialog comes back with the same app
        Activity again = AppRun.recreated(activity);
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_appName) != null, 5000));
        assertEquals("Other App", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_appName)).getText().toString());
        assertNotNull(again);
    }
}
