/*
 * Runs the app's main screen: a slide-out ResideMenu whose items swap fragments into one container
 * and retitle the toolbar, plus two broadcast receivers that let other components change colours,
 * fullscreen and orientation, open playlist dialogs, handle sign-in and sign-out, or end the app.
 * onCreate builds the fragments before the menu, because building the menu already switches to the
 * first page, and it colours the views only after the menu exists, because the menu's background
 * is coloured too. Account state is an AuthState JSON kept in private preferences: restoreSession
 * loads it, refreshes the access token in the background and registers the account receiver that
 * onDestroy later unregisters. Interstitial ads, the exit dialog and an update dialog built from a
 * launch extra all depend on values read from AppPreferences.
 */
package com.music.foryt3;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.music.foryt3.account.AuthActivity;
import com.music.foryt3.helper.ServiceFloating;
import com.music.foryt3.helper.ServicePlayerFloating;
import com.music.foryt3.helper.ServicePlayerFloatingWebView;
import com.music.foryt3.object.VideoObject;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ColorCompat;
import unnamed.ApiEndpoints;
import unnamed.OAuthConfig;
import unnamed.TokenRefresher;
import unnamed.AccountFragment;
import unnamed.AddToPlaylistDialog;
import unnamed.AddToYoutubePlaylistDialog;
import unnamed.MarketingDialog;
import unnamed.VideoFragment;
import unnamed.FragmentTransactionHelper;
import unnamed.HistoryFragment;
import unnamed.MyLibraryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.SearchFragment;
import unnamed.SettingFragment;
import unnamed.BackgroundTask;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.AuthState;

/**
 * The activity is the click listener for every menu item; onClick tells items apart by comparing
 * the clicked view with each stored item field.
 */
public class MainActivityFloating extends AppCompatActivity implements View.OnClickListener {

    // interstitial ad
    InterstitialAd interstitialAd;

    /**
     * Set to this in onCreate and used for dialogs, preferences and colour lookups, including from
     * anonymous listeners.
     */
    Context activityContext;

    /**
     * Holds the saved session read by loadAuthState; it is null when nothing is saved or the saved
     * JSON fails to parse.
     */
    AuthState authState;

    /**
     * Created in initResideMenu; every touch on the activity passes through it via
     * dispatchTouchEvent, and applyColorStyle colours it.
     */
    private ResideMenu resideMenu;

    // menu item
    private ResideMenuItem discoverItem;
    /**
     * discoverItem is only built in Discover mode and stays null otherwise, so selectMenuItem and
     * onClick only touch it in that mode; the other items are built in both modes.
     */
    private ResideMenuItem searchItem;
    private ResideMenuItem historyItem;
    private ResideMenuItem libraryItem;
    private ResideMenuItem playlistsItem;
    private ResideMenuItem settingsItem;
    private ResideMenuItem accountItem;

    // views
    private TextView titleView;
    private View menuIconView;
    private ImageView menuImageView;
    private LinearLayout contentBackground;
    private RelativeLayout toolbar;

    /**
     * Preference wrapper read almost everywhere in this class, so onCreate creates it before
     * anything else.
     */
    private AppPreferences settings;

    // fragment
    private FragmentTransactionHelper fragmentSwitcher;
    /**
     * initFragments makes one instance of each page and reuses it, except search, which onClick
     * replaces with a new SearchFragment on every tap.
     */
    private VideoFragment discoverFragment;
    private SearchFragment searchFragment;
    private HistoryFragment historyFragment;
    private MyLibraryFragment libraryFragment;
    private MyPlaylistFragment playlistsFragment;
    private SettingFragment settingsFragment;
    private AccountFragment accountFragment;

    // title
    private String discoverTitle = "DISCOVER";
    /**
     * These strings become both the menu labels and the toolbar title that switchFragment sets.
     */
    private String searchTitle = "SEARCH";
    private String historyTitle = "HISTORY";
    private String libraryTitle = "MY LIBRARY";
    private String playlistsTitle = "MY PLAYLISTS";
    private String settingsTitle = "SETTINGS";
    private String accountTitle = "MY ACCOUNT";

    // index
    private int currentItem = 0;

    /**
     * Positions as used in Discover mode, where account (5) comes before settings (6). Without
     * Discover every page sits one lower, so search is 0 and settings is 5; currentItem stores the
     * position in whichever mode is active.
     */
    private int discoverIndex = 0;
    private int searchIndex = 1;
    private int historyIndex = 2;
    private int libraryIndex = 3;
    private int playlistsIndex = 4;
    private int accountIndex = 5;
    private int settingsIndex = 6;

    // listen menu opened / closed
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            // The shadow shows only while the menu is open; initResideMenu hides it at start.
            resideMenu.setShadowVisible(true);
        }

        @Override
        public void closeMenu() {
            resideMenu.setShadowVisible(false);
        }
    };

    // listen UI actions
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the actions added in registerColorReceiver; the first comparison calls
            // equals on the action itself, the rest compare from the constant.
            String action = intent.getAction();

            if (action.equals("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            } else if ("action.music.ytfor.is.screen".equals(action)) {
                // The player reports whether it is fullscreen; the value is kept so that
                // onConfigurationChanged can apply it again after a rotation.
                playerFullscreen = intent.getBooleanExtra("isScreen", false);
                updateFullScreenFlag();
            } else if ("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // The orientation lock is released only when the system auto-rotate setting is on;
                // otherwise the last requested orientation stays.
                if (AppUtils.isAutoRotateEnabled(context)) {
                    unlockOrientation();
                }
            } else if ("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                // setFullScreen picks the new orientation from the current one.
                boolean fullscreenSetting = intent.getBooleanExtra("full", false);
                setFullScreen(fullscreenSetting);
            } else if ("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
                enableResideMenu();
            } else if ("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
                disableResideMenu();
            } else if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST".equals(action)) {
                // The dialog takes a list, so the single video from the extra is wrapped in one.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> videoObjs = new ArrayList<VideoObject>();
                videoObjs.add(videoObject);

                AddToPlaylistDialog playlistDialog = new AddToPlaylistDialog(videoObjs);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(playlistDialog, "dialog");
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state, where a plain commit would throw.
                transaction.commitAllowingStateLoss();
            } else if ("action.music.ytfor.ACTION_FORCE".equals(action)) {
                // After finishing, the whole process is ended, so anything else running in this
                // process stops too.
                finish();
                System.exit(0);
            }
        }
    };

    // variable check screen on/off
    private boolean playerFullscreen = false;

    // version info
    private String versionInfo = "";

    // flag check user is standing at view or not
    public boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        activityContext = this;
        settings = new AppPreferences(activityContext);
        // A stored theme colour of 0 means none was chosen yet, so a default from resources is
        // saved.
        if (settings.getThemeColor() == 0) {
            settings.setThemeColor(ColorCompat.getColor(activityContext, R.color.color_4));
        }

        // views
        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        menuIconView = findViewById(R.id.icon);
        menuIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resideMenu.openMenu(0);
            }
        });
        contentBackground = (LinearLayout) findViewById(R.id.content_background);
        titleView = (TextView) findViewById(R.id.title);
        menuImageView = (ImageView) findViewById(R.id.img_icon);
        // The first status bar colour follows the fullscreen setting, but applyColorStyle, called
        // later in onCreate, sets it to the theme colour.
        updateStatusBar(settings.isFullscreen());

        // show ad
        if (!settings.isAdFree()) {
            // Users without the ad-free flag get an interstitial attempt three seconds after
            // launch.
            showAdAfterDelay();
        }

        // stop web floating player
        try {
            // Any failure to stop the web player service is only logged and does not block
            // startup.
            stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            versionInfo = extras.getString("strVersionApp");
            // The update dialog runs only when the launch intent carries the version extra.
            if (versionInfo != null) {
                showUpdateDialog();
            }
        }

        // init fragments
        initFragments();

        // init menu and select the first fragment as a default
        initResideMenu();

        // restore session
        restoreSession();

        // Must follow initResideMenu, because applyColorStyle also colours resideMenu.
        applyColorStyle();

        // register action receiver
        registerColorReceiver();

        // Other components can read this flag to know the main screen is up; it is cleared on exit
        // and in onDestroy.
        settings.setMainActivityVisible(true);
    }

    /**
     * Sleeps 1.5 seconds in the background task, then starts the floating player service from
     * onPostExecute, so the player service starts after ServiceFloating, which onResume starts at
     * once.
     */
    private void startPlayerServiceDelayed() {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                startService(new Intent(MainActivityFloating.this, ServicePlayerFloating.class));
            }
        }.start();
    }

    private void initFragments() {
        // All page switches go through this helper into the main_fragment container.
        fragmentSwitcher = new FragmentTransactionHelper(MainActivityFloating.this, R.id.main_fragment);

        discoverFragment = new VideoFragment();
        searchFragment = new SearchFragment();
        historyFragment = new HistoryFragment();
        libraryFragment = new MyLibraryFragment();
        playlistsFragment = new MyPlaylistFragment();
        settingsFragment = new SettingFragment();
        accountFragment = new AccountFragment();

        // Each page goes through the helper's replace once here; initResideMenu then pops and
        // replaces again to show the first page.
        fragmentSwitcher.replace(historyFragment, false);
        fragmentSwitcher.replace(libraryFragment, false);
        fragmentSwitcher.replace(playlistsFragment, false);
        fragmentSwitcher.replace(settingsFragment, false);
        fragmentSwitcher.replace(accountFragment, false);
        fragmentSwitcher.replace(searchFragment, false);

        // The Discover page is only used when Discover mode is on.
        if (settings.getDiscoverMode() > 0) {
            fragmentSwitcher.replace(discoverFragment, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated, but returning false keeps the options menu from being shown.
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a player mode is set, Back does not leave: it broadcasts that mode to ask the
        // floating player to show itself, and returns.
        if (settings.getPlayerMode() > 0) {
            Intent intent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", settings.getPlayerMode());
            sendBroadcast(intent);
            return;
        }

        // Ad-free users leave at once, with no exit dialog.
        if (settings.isAdFree()) {
            finish();
        } else {
            // without Discover the menu's indices start one lower
            int shift = settings.getDiscoverMode() > 0 ? 0 : 1;
            // Without Discover the playlists page is at 4 - 1 = 3. On playlists the exit dialog
            // shows only when handleBack returns true, and on account only at its root; otherwise
            // Back is left to the page.
            if (currentItem == playlistsIndex - shift) {
                if (playlistsFragment.handleBack()) {
                    showExitDialog();
                }
            } else if (currentItem == accountIndex - shift) {
                if (accountFragment.isAtRoot()) {
                    showExitDialog();
                }
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Builds the cancelable exit dialog; its positive button leaves the app and its negative
     * button opens the store page.
     */
    public void showExitDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("Rate for us")
                .setMessage(activityContext.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before finishing, so the flag reads false while the activity
                        // closes.
                        settings.setMainActivityVisible(false);

                        // An interstitial may start loading as the activity finishes.
                        maybeShowAd();
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens this app's store listing, built from the package name.
                        AppUtils.openUrl(activityContext,
                                "https://play.google.com/store/apps/details?id="
                                        + getPackageName());
                        dialog.cancel();
                    }
                });

        // Create the AlertDialog object and show it
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An ad is requested only when the user is not ad-free, an update version code above 0 was
     * stored by showUpdateDialog, and the interstitial mode equals 1.
     */
    public void maybeShowAd() {
        if (!settings.isAdFree()) {
            if (settings.getUpdateVersionCode() > 0) {
                if (settings.getInterstitialMode() == 1) {
                    // show interstitial ad
                    showInterstitialAd();
                }
            }
        }
    }

    /**
     * Builds the side menu in one of two layouts depending on Discover mode, wires each item to
     * onClick and shows the first page.
     */
    private void initResideMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        resideMenu.setScaleValue(0.6f);

        if (settings.getDiscoverMode() > 0) {
            discoverItem = new ResideMenuItem(this, R.drawable.menu_item_discover, discoverTitle);
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            playlistsItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsTitle);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, accountTitle);

            discoverItem.setOnClickListener(this);
            searchItem.setOnClickListener(this);
            historyItem.setOnClickListener(this);
            libraryItem.setOnClickListener(this);
            playlistsItem.setOnClickListener(this);
            settingsItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);

            // Items are added discover, search, history, library, playlists, account, settings,
            // matching the positions selectMenuItem and onClick use.
            resideMenu.addMenuItem(discoverItem, 0);
            resideMenu.addMenuItem(searchItem, 0);
            resideMenu.addMenuItem(historyItem, 0);
            resideMenu.addMenuItem(libraryItem, 0);
            resideMenu.addMenuItem(playlistsItem, 0);
            resideMenu.addMenuItem(accountItem, 0);
            resideMenu.addMenuItem(settingsItem, 0);

            // Switching here is why initFragments must run first.
            switchFragment(discoverFragment, discoverTitle);
        } else {
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            playlistsItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, playlistsTitle);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, accountTitle);

            searchItem.setOnClickListener(this);
            historyItem.setOnClickListener(this);
            libraryItem.setOnClickListener(this);
            playlistsItem.setOnClickListener(this);
            settingsItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);

            resideMenu.addMenuItem(searchItem, 0);
            resideMenu.addMenuItem(historyItem, 0);
            resideMenu.addMenuItem(libraryItem, 0);
            resideMenu.addMenuItem(playlistsItem, 0);
            resideMenu.addMenuItem(accountItem, 0);
            resideMenu.addMenuItem(settingsItem, 0);

            switchFragment(searchFragment, searchTitle);
        }

        resideMenu.setShadowVisible(false);
        // discoverIndex is 0, which marks Discover in one mode and Search in the other, since the
        // positions shift without Discover.
        selectMenuItem(discoverIndex);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the menu, which decides whether to handle it or pass it on; super is
        // not called here.
        return resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View view) {
        if (settings.getDiscoverMode() > 0) {
            if (view == discoverItem) {
                switchFragment(discoverFragment, discoverTitle);
                selectMenuItem(discoverIndex);
            } else if (view == searchItem) {
                // A new search page is made on each tap, so search opens fresh rather than showing
                // the last results.
                searchFragment = new SearchFragment();
                switchFragment(searchFragment, searchTitle);
                selectMenuItem(searchIndex);
            } else if (view == historyItem) {
                switchFragment(historyFragment, historyTitle);
                selectMenuItem(historyIndex);
            } else if (view == libraryItem) {
                switchFragment(libraryFragment, libraryTitle);
                selectMenuItem(libraryIndex);
            } else if (view == playlistsItem) {
                switchFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(playlistsIndex);
            } else if (view == accountItem) {
                switchFragment(accountFragment, accountTitle);
                selectMenuItem(accountIndex);
            } else if (view == settingsItem) {
                switchFragment(settingsFragment, settingsTitle);
                selectMenuItem(settingsIndex);
            }
        } else {
            if (view == searchItem) {
                searchFragment = new SearchFragment();
                switchFragment(searchFragment, searchTitle);
                // Positions are one lower here: search uses 0 (discoverIndex), history 1
                // (searchIndex), and so on up to settings at 5 (accountIndex), so onBackPressed's
                // shift matches.
                selectMenuItem(discoverIndex);
            } else if (view == historyItem) {
                switchFragment(historyFragment, historyTitle);
                selectMenuItem(searchIndex);
            } else if (view == libraryItem) {
                switchFragment(libraryFragment, libraryTitle);
                selectMenuItem(historyIndex);
            } else if (view == playlistsItem) {
                switchFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(libraryIndex);
            } else if (view == accountItem) {
                switchFragment(accountFragment, accountTitle);
                selectMenuItem(playlistsIndex);
            } else if (view == settingsItem) {
                switchFragment(settingsFragment, settingsTitle);
                selectMenuItem(accountIndex);
            }
        }

        // The menu closes after every click, even one that matched no item.
        resideMenu.closeMenu();
    }

    /**
     * Stores position in currentItem and marks just the item at that position selected, clearing
     * the rest. A position outside the mode's range (above 6, or above 5 without Discover) still
     * updates currentItem but changes no item.
     */
    private void selectMenuItem(int position) {
        currentItem = position;
        if (settings.getDiscoverMode() > 0) {
            switch (position) {
                case 0:
                    discoverItem.setSelected(true);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 1:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(true);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 2:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(true);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 3:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(true);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 4:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(true);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 5:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(true);
                    settingsItem.setSelected(false);
                    break;
                case 6:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(true);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    searchItem.setSelected(true);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 1:
                    searchItem.setSelected(false);
                    historyItem.setSelected(true);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 2:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(true);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 3:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(true);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 4:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(true);
                    settingsItem.setSelected(false);
                    break;
                case 5:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistsItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Clears the views the previous page asked the menu to ignore, pops the helper's current
     * entry, shows the new page and sets the toolbar title.
     */
    private void switchFragment(Fragment fragment, String title) {
        resideMenu.clearIgnoredViewList();
        fragmentSwitcher.pop();
        fragmentSwitcher.replace(fragment, false);
        titleView.setText(title);
    }

    /**
     * Re-reads theme and background colours from AppUtils, so it serves both startup and the
     * colour-change broadcast.
     */
    private void applyColorStyle() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(activityContext));
        // Passing false gives the theme's status bar colour, not black.
        updateStatusBar(false);

        contentBackground.setBackgroundColor(AppUtils.getBackgroundColor(activityContext));
        resideMenu.setBackground(AppUtils.getBackgroundColor(activityContext));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void updateStatusBar(boolean isBlackTheme) {
        // Status bar colouring needs Lollipop or later; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isBlackTheme) {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // The translucent flag is cleared and system bar drawing enabled, as
                // setStatusBarColor needs.
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window w = getWindow();
                w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                w.setStatusBarColor(AppUtils.getStatusBarColor(activityContext));
            }
        }
    }

    /**
     * Registers the UI-action receiver for the listed actions; onDestroy unregisters it.
     */
    private void registerColorReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
        intentFilter.addAction("action.music.ytfor.is.screen");
        intentFilter.addAction("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN");
        intentFilter.addAction("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN");
        intentFilter.addAction("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST");
        intentFilter.addAction("action.music.ytfor.ACTION_FORCE");
        AppUtils.registerAppReceiver(this, actionReceiver, intentFilter);
    }

    public void disableResideMenu() {
        // Disables the menu icon and marks its image selected so it looks inactive;
        // enableResideMenu reverses both.
        menuIconView.setEnabled(false);
        menuImageView.setSelected(true);
    }

    public void enableResideMenu() {
        menuIconView.setEnabled(true);
        menuImageView.setSelected(false);
    }

    private void updateFullScreenFlag() {
        // The window goes fullscreen only when the player reported fullscreen and the screen is in
        // landscape; any other case clears the flag.
        if (playerFullscreen) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // FULLSCREEN
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    protected void setFullScreen(boolean fullPlayer) {
        // Flips orientation from the current one: portrait asks for landscape, while landscape
        // asks for portrait and then releases the lock with unspecified.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void unlockOrientation() {
        // Returns orientation control to the sensor and system settings.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Parses the launch extra on a new thread and may show a MarketingDialog from the result.
     */
    private void showUpdateDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(versionInfo)) {
                    try {
                        // The extra is five fields split on ";": version code, package name, app
                        // name, description and image URL; for example "7;a.b;App;Text;img" gives
                        // code 7 and package "a.b". Fewer than five fields or a non-numeric code
                        // throws, and the catch drops the dialog.
                        String[] parts = versionInfo.split(";");
                        int versionCode = Integer.parseInt(parts[0]);
                        String packageName = parts[1];
                        String appName = parts[2];
                        String description = parts[3];
                        String imageUrl = parts[4];

                        // A version code of 0 shows nothing and stores nothing.
                        if (versionCode != 0) {
                            // Storing a non-zero code is what later lets maybeShowAd request an
                            // ad.
                            settings.setUpdateVersionCode(versionCode);
                            MarketingDialog dialogUpdate = new MarketingDialog(imageUrl,
                                    packageName, description, appName);
                            // Not cancelable, so the user must use the dialog's own buttons to
                            // close it.
                            dialogUpdate.setCancelable(false);
                            dialogUpdate.show(getSupportFragmentManager(), "dialogupdates");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Waits three seconds in the background task, then requests an interstitial if the
     * interstitial mode equals 1.
     */
    private void showAdAfterDelay() {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (settings.getInterstitialMode() == 1) {
                    showInterstitialAd();
                }
            }
        }.start();
    }

    public void showInterstitialAd() {
        // Any earlier ad is destroyed before a new one replaces it in the field.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        // The placement id comes from preferences and is trimmed so stray spaces do not change it.
        interstitialAd = new InterstitialAd(this, settings.getInterstitialPlacementId().trim());
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed load destroys the ad and nothing is shown.
                interstitialAd.destroy();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // show interstitial when it loads
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ads) {
            }

            @Override
            public void onLoggingImpression(Ad ads) {
            }
        };
        interstitialAd.setAdListener(interstitialAdListener);
        // Loading is asynchronous; the ad appears only when onAdLoaded fires.
        interstitialAd.loadAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is public so other code can tell whether the user is on this screen; onPause and
        // onStop set it back to true.
        paused = false;
        settings.setMainActivityVisible(true);
        // Both services are started on every resume; the player service follows 1.5 seconds later
        // through startPlayerServiceDelayed.
        startService(new Intent(this, ServiceFloating.class));
        startPlayerServiceDelayed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The visible flag is cleared even when the activity closes without using the exit dialog.
        settings.setMainActivityVisible(false);

        unregisterReceiver(actionReceiver);
        // accountReceiver is registered in restoreSession, which onCreate calls, so both receivers
        // are registered by the time this runs.
        unregisterReceiver(accountReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation may change orientation, so the fullscreen flag is recomputed from the stored
        // player state.
        updateFullScreenFlag();
    }

    /**
     * Shows a cancelable confirmation; Yes revokes the token and clears local login state, No only
     * closes the dialog.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Confirm logout")
                .setMessage(activityContext.getResources().getString(R.string.sign_out))
                .setCancelable(true)
                .setPositiveButton(activityContext.getResources().getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                revokeGoogleToken();
                                // finishLogout runs at once and does not wait for the revoke
                                // thread to finish.
                                finishLogout();
                            }
                        })
                .setNegativeButton(activityContext.getResources().getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        // With overlay mode on, the dialog uses an overlay window type so it can appear above
        // other apps.
        if (settings.getOverlayMode() > 0) {
            alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        alert.show();
    }

    public void revokeGoogleToken() {
        CookieSyncManager.createInstance(activityContext);
        final CookieManager cookieManager = CookieManager.getInstance();
        // The token is read on the calling thread before the worker thread starts.
        final String token = settings.getAccessToken();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    // make POST request to revoke the token
                    HttpPost post = new HttpPost(ApiEndpoints.url("https://accounts.google.com/o/oauth2/revoke?token=" + token));
                    httpClient.execute(post);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Cookies are removed whether or not the revoke request succeeded.
                cookieManager.removeAllCookie();
            }
        }).start();
    }

    public void restoreSession() {
        // load authstate
        authState = loadAuthState();

        // The session counts only if saved state exists and reports itself authorized; anything
        // else marks the user logged out.
        if (authState != null && authState.isAuthorized()) {
            // refresh access token if necessary
            refreshAccessToken();

            settings.setLoggedIn(true);
        } else {
            settings.setLoggedIn(false);
        }

        // Registered here rather than in onCreate, so restoreSession must run before onDestroy
        // unregisters it.
        registerAccountReceiver();
    }

    // request for sign in account
    private void onSignedIn() {
        // Clears the saved session and account data and marks the user logged out before opening
        // AuthActivity for a new sign-in.
        authState = null;
        clearAuthState();
        authState = loadAuthState();

        settings.setLoggedIn(false);
        settings.clearAccount();
        settings.setLoggedIn(false);
        try {
            // Any failure to start AuthActivity is only logged.
            openAuthActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAuthActivity() {
        Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
    }

    private void clearAuthState() {
        // Removes only the AUTH_STATE key from the same preference file loadAuthState reads.
        SharedPreferences.Editor editor =
                getSharedPreferences("AuthStatePreference", MODE_PRIVATE).edit();
        editor.remove("AUTH_STATE");
        editor.apply();
    }

    private AuthState loadAuthState() {
        AuthState state = null;
        SharedPreferences authPrefs = getSharedPreferences("AuthStatePreference", MODE_PRIVATE);

        String stateJson = authPrefs.getString("AUTH_STATE", null);
        // A missing or empty value leaves state null; malformed JSON is swallowed and also yields
        // null.
        if (!TextUtils.isEmpty(stateJson)) {
            try {
                state = AuthState.fromJson(stateJson);
            } catch (JSONException jsonException) {
            }
        }

        return state;
    }

    // get new access token from refresh token
    public void refreshAccessToken() {
        // Runs only when the stored login flag is already set; the refresh uses the saved refresh
        // token against the configured token URL in the background task.
        if (settings.isLoggedIn()) {
            new BackgroundTask(this) {
                JSONObject json;

                @Override
                protected void doInBackground() {
                    TokenRefresher refresher = new TokenRefresher();
                    json = refresher.refreshAccessToken(OAuthConfig.tokenUrl, settings.getRefreshToken());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    // A null result leaves the saved access token unchanged.
                    if (json != null) {
                        // If the reply has no access_token field, null is stored as the token.
                        String accessToken = json.optString("access_token", null);
                        settings.setAccessToken(accessToken);
                    }
                }
            }.start();
        }
    }

    private void finishLogout() {
        // Clears the stored session, reloads it (now null), resets the login flag and account
        // data, then broadcasts logout success so other screens can update.
        authState = null;
        clearAuthState();
        authState = loadAuthState();

        settings.setLoggedIn(false);
        settings.clearAccount();

        Intent logoutIntent = new Intent("action.music.ytfor.logout.account.success");
        sendBroadcast(logoutIntent);
    }

    private void registerAccountReceiver() {
        IntentFilter accountFilter = new IntentFilter();
        accountFilter.addAction("action.music.ytfor.signin.account");
        accountFilter.addAction("action.music.ytfor.login.success");
        accountFilter.addAction("action.music.ytfor.signout.account");
        // This receiver handles sign-in, sign-out, YouTube playlist dialogs and connectivity
        // changes.
        accountFilter.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
        accountFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AppUtils.registerAppReceiver(this, accountReceiver, accountFilter);
    }

    BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.music.ytfor.signin.account".equals(action)) {
                onSignedIn();
            } else if ("action.music.ytfor.signout.account".equals(action)) {
                showLogoutDialog();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // When a connectivity change reports a connected network, the access token is
                // refreshed, which still needs the login flag set.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        refreshAccessToken();
                    }
                }
            } else if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE".equals(action)) {
                // As with the local playlist dialog, the single video is wrapped in a list and the
                // dialog is added with commitAllowingStateLoss.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> videoObjs = new ArrayList<>();
                videoObjs.add(videoObject);

                AddToYoutubePlaylistDialog playlistDialog = new AddToYoutubePlaylistDialog(videoObjs);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(playlistDialog, "dialog");
                transaction.commitAllowingStateLoss();
            }
        }
    };
}
