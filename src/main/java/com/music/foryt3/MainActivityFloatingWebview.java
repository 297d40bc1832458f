/*
 * Hosts the app's main screen: a slide-out side menu that swaps a set of content fragments into
 * one container, plus the glue to player services, ads, theme colours and sign-in. onCreate builds
 * the fragments, then the menu, then applies colours and registers broadcast receivers, in that
 * order. After that, most behaviour is driven by broadcasts: other screens and services send
 * intents that restyle the window, rotate or go full screen, lock the menu button, open playlist
 * dialogs, hide or show ads, or close the app. Login state lives in a stored AuthState JSON and in
 * AppPreferences flags, and the access token is refreshed on resume, on start-up when authorised,
 * and when the network reconnects.
 */
package com.music.foryt3;

import android.annotation.TargetApi;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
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

import unnamed.ApiEndpoints;
import unnamed.AddToPlaylistDialog;
import unnamed.AddToYoutubePlaylistDialog;
import unnamed.AccountFragment;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.ColorCompat;
import unnamed.FragmentTransactionHelper;
import unnamed.HistoryFragment;
import unnamed.MarketingDialog;
import unnamed.MyLibraryFragment;
import unnamed.MyPlaylistFragment;
import unnamed.OAuthConfig;
import unnamed.SearchFragment;
import unnamed.SettingFragment;
import unnamed.TokenRefresher;
import unnamed.VideoFragment;
import unnamed.AuthState;

/**
 * Activity that owns the side menu, the fragment container and the app-wide broadcast handling; it
 * is its own click listener for every side-menu item.
 */
public class MainActivityFloatingWebview extends AppCompatActivity implements View.OnClickListener {

    private View iconView;
    private ImageView iconImage;
    /**
     * Each label serves both as the side-menu item text and as the toolbar title set by
     * switchFragment.
     */
    private String labelDiscover = "DISCOVER";
    private String labelSearch = "SEARCH";
    private String labelHistory = "HISTORY";
    private String labelLibrary = "MY LIBRARY";
    private String labelPlaylists = "MY PLAYLISTS";
    private String labelSettings = "SETTINGS";
    private String labelAccount = "MY ACCOUNT";
    /**
     * Tab numbers follow the menu layout with Discover; without Discover every screen sits one
     * lower (Search is 0, Settings is 5). currentTab holds whatever selectTab last received, and
     * onBackPressed compares it after subtracting that shift.
     */
    private int currentTab = 0, tabDiscover = 0, tabSearch = 1, tabHistory = 2, tabLibrary = 3, tabPlaylists = 4, tabAccount = 5, tabSettings = 6;

    private ResideMenu resideMenu;
    private View adsLayout;

    /**
     * Keeps the ResideMenu shadow on only while the menu is open; setupResideMenu starts it
     * hidden.
     */
    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
            resideMenu.setShadowVisible(true);
        }

        @Override
        public void closeMenu() {
            resideMenu.setShadowVisible(false);
        }
    };

    private RelativeLayout toolbar;
    private LinearLayout contentBackground;
    private TextView titleView;
    private AppPreferences prefs;

    private FragmentTransactionHelper mainFragmentSwitcher;

    private VideoFragment discoverFragment;
    private SearchFragment searchFragment;
    private HistoryFragment historyFragment;
    private MyLibraryFragment libraryFragment;
    private MyPlaylistFragment playlistFragment;
    private SettingFragment settingsFragment;
    private AccountFragment accountFragment;

    private ResideMenuItem discoverItem;
    private ResideMenuItem searchItem;
    private ResideMenuItem historyItem;
    private ResideMenuItem libraryItem;
    private ResideMenuItem playlistItem;
    private ResideMenuItem accountItem;
    private ResideMenuItem settingsItem;


    /**
     * Dispatches the app's custom intent actions; the set it reacts to must match the filter built
     * in registerActionReceiver, since unlisted actions never arrive here.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            } else if ("action.music.ytfor.is.screen".equals(action)) {
                // The flag alone is stored so that onConfigurationChanged can re-apply it after
                // each rotation through updateFullScreenFlags.
                screenMode = intent.getBooleanExtra("isScreen", false);
                updateFullScreenFlags();
            } else if ("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN".equals(action)) {
                // Orientation is released only when the system auto-rotate setting is on;
                // otherwise the orientation requested earlier stays in force.
                if (AppUtils.isAutoRotateEnabled(context)) {
                    unlockOrientation();
                }
            } else if ("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN".equals(action)) {
                boolean fullScreen = intent.getBooleanExtra("full", false);
                toggleFullScreen(fullScreen);
            } else if ("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
                enableMenu();
            } else if ("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
                disableMenu();
            } else if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST".equals(action)) {
                // The single video is wrapped in a list because the dialog takes a list;
                // commitAllowingStateLoss lets the dialog be added even after the activity state
                // has been saved, at the cost of it not being restored.
                VideoObject result = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> list = new ArrayList<>();
                list.add(result);
                AddToPlaylistDialog dialog = new AddToPlaylistDialog(list);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "dialog");
                ft.commitAllowingStateLoss();
            }
            else if ("action.music.ytfor.ACTION_FORCE".equals(action)) {
                finish();
                // finish alone would leave the process running; System.exit(0) ends the whole
                // process, including any services in it.
                System.exit(0);
            }
            else if("action.music.ytfor.INTENT_HIDDEN_ADS_WHEN_PLAYING".equals(action)){
                hideAds();
            }
            else if(action.equals("action.music.ytfor.INTENT_SHOW_ADS_BACK_PLAYER")){
                showAdsBackPlayer();
            }
        }
    };
    /**
     * Last full-screen request from a player broadcast; false until one arrives.
     */
    private boolean screenMode = false;
    /**
     * Update offer from the launching intent, as a semicolon-separated string read by
     * showUpdateDialog.
     */
    private String appVersion = "";

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context = this;
        prefs = new AppPreferences(context);

        // Zero is treated as "no colour chosen yet", so the first launch stores the default theme
        // colour before anything reads it.
        if (prefs.getThemeColor() == 0) {
            prefs.setThemeColor(ColorCompat.getColor(context, R.color.color_4));
        }

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        iconView = findViewById(R.id.icon);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resideMenu.openMenu(0);
            }
        });

        contentBackground = (LinearLayout) findViewById(R.id.content_background);
        titleView = (TextView) findViewById(R.id.title);
        iconImage = (ImageView) findViewById(R.id.img_icon);
        // applyColorStyle later in onCreate calls setStatusBarStyle(false), so this colour is
        // replaced by the themed status bar colour before the screen is drawn.
        setStatusBarStyle(prefs.isFullscreen());

        if (!prefs.isAdFree()) {
            showDelayedInterstitial();
        }
        try {
            // Stops the other floating player service so it does not run alongside the webview
            // player started from onResume; any failure is only logged.
            stopService(new Intent(this, ServicePlayerFloating.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appVersion = bundle.getString("strVersionApp");
            // A null extra means no update offer; an empty string still reaches showUpdateDialog,
            // which then does nothing.
            if (appVersion != null) showUpdateDialog();
        }

        // Order matters: setupResideMenu calls switchFragment, which needs the fragment switcher
        // and fragments built here, and applyColorStyle styles the menu, so it must come after
        // setupResideMenu.
        setupFragments();
        setupResideMenu();
        checkAuthState();
        applyColorStyle();

        updateAdsVisibility();
        prefs.setMainActivityVisible(true);

        // Registered last so that no broadcast can reach a handler before the menu, views and
        // fragments it touches exist.
        registerActionReceiver();
    }

    /**
     * Waits 1500 ms in doInBackground; onPostExecute then starts the floating webview player
     * service. Called on every resume.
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
                startService(new Intent(MainActivityFloatingWebview.this, ServicePlayerFloatingWebView.class));
            }
        }.start();
    }

    private void setupFragments() {
        mainFragmentSwitcher = new FragmentTransactionHelper(this, R.id.main_fragment);
        discoverFragment = new VideoFragment();
        searchFragment = new SearchFragment();
        historyFragment = new HistoryFragment();
        libraryFragment = new MyLibraryFragment();
        playlistFragment = new MyPlaylistFragment();
        settingsFragment = new SettingFragment();
        accountFragment = new AccountFragment();

        // Each fragment is handed to the switcher once at start-up, Search last among them;
        // Discover is handed over only when Discover mode is on, so with it off the Discover
        // fragment is created but never placed.
        mainFragmentSwitcher.replace(historyFragment, false);
        mainFragmentSwitcher.replace(libraryFragment, false);
        mainFragmentSwitcher.replace(playlistFragment, false);
        mainFragmentSwitcher.replace(settingsFragment, false);
        mainFragmentSwitcher.replace(accountFragment, false);
        mainFragmentSwitcher.replace(searchFragment, false);

        if (prefs.getDiscoverMode() > 0)
            mainFragmentSwitcher.replace(discoverFragment, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While a player mode is active, Back neither closes the menu nor exits: it asks the
        // floating player to show itself in that mode and stops there.
        if (prefs.getPlayerMode() > 0) {
            Intent intent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            intent.putExtra("showFloat", prefs.getPlayerMode());
            sendBroadcast(intent);
        } else {

            if (resideMenu.isOpened()) {
                resideMenu.closeMenu();
            } else {
                // Ad-free users leave at once; everyone else goes through the exit dialog, except
                // on screens that consume Back themselves.
                if (prefs.isAdFree()) {
                    finish();
                } else {
                    // without Discover the menu's indices start one lower
                    int shift = prefs.getDiscoverMode() > 0 ? 0 : 1;
                    if (currentTab == tabPlaylists - shift) {
                        // On the playlists tab the fragment gets Back first, and the exit dialog
                        // opens only when handleBack returns true; on the account tab it opens
                        // only when the fragment reports it is at its root.
                        if (playlistFragment.handleBack()) {
                            showExitDialog();
                        }
                    } else if (currentTab == tabAccount - shift) {
                        if (accountFragment.isAtRoot()) {
                            showExitDialog();
                        }
                    } else {
                        showExitDialog();
                    }
                }
            }
        }
    }

    /**
     * Two-button exit dialog: "Exit" marks the activity invisible, may show an interstitial and
     * finishes; "Ok" opens this app's store page and keeps the app open. Cancelable, so tapping
     * outside dismisses it without either action.
     */
    public void showExitDialog() {


        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert
                .setTitle("Rate for us")
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.setMainActivityVisible(false);
                        showAdIfNeeded();
                        finish();
                    }
                })
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=" + getPackageName());
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Shows the start-up interstitial only if all three hold: not ad-free, an update version code
     * above 0 stored by showUpdateDialog, and interstitial mode 1.
     */
    public void showAdIfNeeded() {
        if (!prefs.isAdFree()) {
            if (prefs.getUpdateVersionCode() > 0) {
                if (prefs.getInterstitialMode() == 1) {
                    maybeShowSecondaryInterstitial();
                }
            }
        }
    }


    /**
     * Builds the side menu in one of two layouts depending on Discover mode, opens the first
     * screen of that layout and marks item 0 as selected, which is Discover in one layout and
     * Search in the other.
     */
    private void setupResideMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        // Scale applied to the content view while the menu is open.
        resideMenu.setScaleValue(0.6f);
        if (prefs.getDiscoverMode() > 0) {
            discoverItem = new ResideMenuItem(this, R.drawable.menu_item_discover, labelDiscover);
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, labelSearch);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, labelHistory);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, labelLibrary);
            playlistItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, labelPlaylists);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, labelSettings);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, labelAccount);

            discoverItem.setOnClickListener(this);
            searchItem.setOnClickListener(this);
            historyItem.setOnClickListener(this);
            libraryItem.setOnClickListener(this);
            playlistItem.setOnClickListener(this);
            settingsItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);

            // All items go to the same menu side (0), in this order; the tab numbers used by
            // onClick and selectTab are fixed separately and do not depend on this order.
            resideMenu.addMenuItem(discoverItem, 0);
            resideMenu.addMenuItem(searchItem, 0);
            resideMenu.addMenuItem(historyItem, 0);
            resideMenu.addMenuItem(libraryItem, 0);
            resideMenu.addMenuItem(playlistItem, 0);
            resideMenu.addMenuItem(accountItem, 0);
            resideMenu.addMenuItem(settingsItem, 0);

            switchFragment(discoverFragment, labelDiscover);

        } else {
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, labelSearch);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, labelHistory);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, labelLibrary);
            playlistItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist, labelPlaylists);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, labelSettings);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, labelAccount);

            searchItem.setOnClickListener(this);
            historyItem.setOnClickListener(this);
            libraryItem.setOnClickListener(this);
            playlistItem.setOnClickListener(this);
            settingsItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);

            resideMenu.addMenuItem(searchItem, 0);
            resideMenu.addMenuItem(historyItem, 0);
            resideMenu.addMenuItem(libraryItem, 0);
            resideMenu.addMenuItem(playlistItem, 0);
            resideMenu.addMenuItem(accountItem, 0);
            resideMenu.addMenuItem(settingsItem, 0);

            switchFragment(searchFragment, labelSearch);
        }

        resideMenu.setShadowVisible(false);
        selectTab(0);
    }

    /**
     * Every touch goes through ResideMenu first so it can handle swipes to open or close the menu;
     * its return value decides whether the event counts as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu.dispatchTouchEvent(ev);
    }

    /**
     * Maps the tapped menu item to its fragment, title and tab number for the current layout, then
     * always closes the menu, even when the view matches no item.
     */
    @Override
    public void onClick(View view) {
        if (prefs.getDiscoverMode() > 0) {
            if (view == discoverItem) {
                switchFragment(discoverFragment, labelDiscover);
                selectTab(0);
            } else if (view == searchItem) {
                // Search is rebuilt on every tap, so a previous search screen is discarded; the
                // other screens keep their single instance and its state.
                searchFragment = new SearchFragment();
                switchFragment(searchFragment, labelSearch);
                selectTab(1);

            } else if (view == historyItem) {
                switchFragment(historyFragment, labelHistory);
                selectTab(2);
            } else if (view == libraryItem) {
                switchFragment(libraryFragment, labelLibrary);
                selectTab(3);
            } else if (view == playlistItem) {
                switchFragment(playlistFragment, labelPlaylists);
                selectTab(4);
            } else if (view == accountItem) {
                switchFragment(accountFragment, labelAccount);
                selectTab(5);
            } else if (view == settingsItem) {
                switchFragment(settingsFragment, labelSettings);
                selectTab(6);
            }
        } else {
            if (view == searchItem) {
                searchFragment = new SearchFragment();
                switchFragment(searchFragment, labelSearch);
                selectTab(0);

            } else if (view == historyItem) {
                switchFragment(historyFragment, labelHistory);
                selectTab(1);
            } else if (view == libraryItem) {
                switchFragment(libraryFragment, labelLibrary);
                selectTab(2);
            } else if (view == playlistItem) {
                switchFragment(playlistFragment, labelPlaylists);
                selectTab(3);
            } else if (view == accountItem) {
                switchFragment(accountFragment, labelAccount);
                selectTab(4);
            } else if (view == settingsItem) {
                switchFragment(settingsFragment, labelSettings);
                selectTab(5);
            }
        }

        resideMenu.closeMenu();
    }

    /**
     * Records the tab and marks exactly one menu item as selected. For example, with Discover off,
     * tab 3 selects My Playlists. A tab outside the layout's range (above 6 with Discover, above 5
     * without) updates currentTab but leaves the item selection unchanged.
     */
    private void selectTab(int tab) {
        currentTab = tab;
        if (prefs.getDiscoverMode() > 0) {
            switch (tab) {
                case 0:
                    discoverItem.setSelected(true);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 1:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(true);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 2:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(true);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 3:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(true);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 4:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(true);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 5:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(true);
                    settingsItem.setSelected(false);
                    break;
                case 6:
                    discoverItem.setSelected(false);
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(true);
                    break;
            }
        } else {
            switch (tab) {
                case 0:
                    searchItem.setSelected(true);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 1:
                    searchItem.setSelected(false);
                    historyItem.setSelected(true);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 2:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(true);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 3:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(true);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(false);
                    break;
                case 4:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(true);
                    settingsItem.setSelected(false);
                    break;
                case 5:
                    searchItem.setSelected(false);
                    historyItem.setSelected(false);
                    libraryItem.setSelected(false);
                    playlistItem.setSelected(false);
                    accountItem.setSelected(false);
                    settingsItem.setSelected(true);
                    break;
            }
        }


    }

    /**
     * Clears views the menu was told to ignore for touches, pops the switcher's current entry,
     * places the new fragment and sets the toolbar title.
     */
    private void switchFragment(Fragment fragment, String title) {
        resideMenu.clearIgnoredViewList();
        mainFragmentSwitcher.pop();
        mainFragmentSwitcher.replace(fragment, false);
        titleView.setText(title);
    }

    /**
     * Re-reads the theme and background colours through AppUtils each time, so a colour-change
     * broadcast restyles the toolbar, status bar, content and menu without recreating the
     * activity.
     */
    private void applyColorStyle() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        setStatusBarStyle(false);
        contentBackground.setBackgroundColor(AppUtils.getBackgroundColor(context));
        resideMenu.setBackground(AppUtils.getBackgroundColor(context));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarStyle(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            if (dark) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    private void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
        intentFilter.addAction("action.music.ytfor.is.screen");
        intentFilter.addAction("action.music.ytfor.INTENT_BACK_ROTATE_SCREEN");
        intentFilter.addAction("action.music.ytfor.INTENT_CHANGE_FULL_SCREEN");
        intentFilter.addAction("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST");

        intentFilter.addAction("action.music.ytfor.INTENT_HIDDEN_ADS_WHEN_PLAYING");
        intentFilter.addAction("action.music.ytfor.INTENT_SHOW_ADS_BACK_PLAYER");
        intentFilter.addAction("action.music.ytfor.ACTION_FORCE");
        registerAppReceiver(actionReceiver, intentFilter);


    }

    /**
     * Registration goes through AppUtils; onDestroy removes both receivers with unregisterReceiver
     * directly.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        AppUtils.registerAppReceiver(this, receiver, intentFilter);
    }

    /**
     * Disables only the toolbar menu icon and switches its image to the selected state; the menu
     * can still be reached through the touches ResideMenu handles.
     */
    public void disableMenu() {
        iconView.setEnabled(false);
        iconImage.setSelected(true);
    }

    public void enableMenu() {
        iconView.setEnabled(true);
        iconImage.setSelected(false);
    }

    /**
     * The window is full screen only when a player has requested it and the device is in
     * landscape; every other combination clears the flag.
     */
    private void updateFullScreenFlags() {
        if (screenMode) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Flips the orientation based on the current one: portrait requests landscape, while landscape
     * requests portrait and then unspecified, which hands rotation back to the sensor and system
     * settings. An undefined orientation leaves it unchanged.
     */
    protected void toggleFullScreen(boolean fullScreen) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // unlock screen rotate
    }

    /**
     * Parses "code;package;name;description;image" on a new thread; for example
     * "12;pkg;App;Text;img" stores 12 and shows a non-cancelable dialog. A non-numeric code or
     * fewer than five fields throws and is only logged, and a code of 0 shows nothing.
     */
    private void showUpdateDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(appVersion)) {
                    try {
                        String[] strInfo = appVersion.split(";");
                        int versionCode = Integer.parseInt(strInfo[0]);
                        String packageName = strInfo[1];
                        String appName = strInfo[2];
                        String description = strInfo[3];
                        String imageUrl = strInfo[4];
                        if (versionCode != 0) {
                            // The stored code is what showAdIfNeeded checks for being above 0.
                            prefs.setUpdateVersionCode(versionCode);
                            MarketingDialog dialog = new MarketingDialog(imageUrl, packageName, description, appName);
                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(), "dialogupdates");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs 1500 ms after start-up for users who are not ad-free; the interstitial loads only when
     * interstitial mode is 1.
     */
    private void showDelayedInterstitial() {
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
                if (prefs.getInterstitialMode() == 1) {
                    maybeShowSecondaryInterstitial();
                }
            }
        }.start();
    }

    /**
     * Shared by both interstitial loaders; each call replaces it, and the listener callbacks act
     * on whatever object the field holds when they fire.
     */
    InterstitialAd interstitialAd;

    /**
     * Loads an interstitial for the configured placement ID, with surrounding whitespace trimmed,
     * and shows it as soon as it loads; a load error only destroys it, with no retry.
     */
    public void maybeShowSecondaryInterstitial() {

        interstitialAd = new InterstitialAd(this, prefs.getInterstitialPlacementId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();

    }

    /**
     * Same load-then-show flow as maybeShowSecondaryInterstitial, but with the back-player
     * placement ID.
     */
    public void showSecondaryInterstitial() {

        interstitialAd = new InterstitialAd(this, prefs.getBackPlayerAdId().trim());
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        interstitialAd.loadAd();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is false only between onResume and the next onPause or onStop, and it is public,
        // so code outside this class can read it.
        paused = false;
        prefs.setMainActivityVisible(true);
        // The floating service starts at once, the webview player service 1.5 s later through
        // startPlayerServiceDelayed.
        startService(new Intent(this, ServiceFloating.class));
        startPlayerServiceDelayed();

        // Refresh Access Token
        refreshAccessToken();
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
        // Clears the visibility flag that onCreate and onResume set, so other components can tell
        // that this screen is gone.
        prefs.setMainActivityVisible(false);
        unregisterReceiver(actionReceiver);
        unregisterReceiver(accountReceiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation does not recreate this activity here, so the full-screen flag is re-evaluated
        // for the new orientation.
        updateFullScreenFlags();
    }

    /**
     * Account
     */
    AuthState authState;
    public boolean paused = false;

    /**
     * On "yes" the token revoke starts before sign-out; revokeGoogleToken reads the access token
     * synchronously before its thread runs, so the token is captured before handleSignOut calls
     * prefs.clearAccount.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert
                .setTitle("Confirm logout")
                .setMessage(context.getResources().getString(R.string.sign_out))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        revokeGoogleToken();
                        handleSignOut();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.text_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = alert.create();

        // With overlay mode on, the dialog window is given the overlay type from AppUtils so it
        // can appear above other apps.
        if (prefs.getOverlayMode() > 0) {
            alertDialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        alertDialog.show();
    }

    public void revokeGoogleToken() {
        // createInstance must run before CookieManager.getInstance on older platforms, which
        // require the sync manager to exist first.
        CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();
        final String token = prefs.getAccessToken();

        // The network call runs off the main thread; the cookies are removed even when the request
        // fails with an IOException.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new DefaultHttpClient().execute(new HttpPost(ApiEndpoints.url("https://accounts.google.com/o/oauth2/revoke?token=" + token)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cookieManager.removeAllCookie();
            }
        }).start();
    }

    /**
     * A stored, authorised AuthState marks the user logged in, and anything else marks them logged
     * out. The account receiver is registered on both paths. refreshAccessToken reads the
     * logged-in flag, which at that point still holds its value from before this call.
     */
    public void checkAuthState() {
        authState = loadAuthState();
        if (authState != null && authState.isAuthorized()) {
            // Refresh Access Token
            refreshAccessToken();
            prefs.setLoggedIn(true);
        } else {
            prefs.setLoggedIn(false);
        }
        registerAccountReceiver();
    }

    /**
     * Wipes all stored auth and account data and marks the user logged out, then opens the sign-in
     * screen; a failure to start it is only logged.
     */
    private void handleSignIn() {
        authState = null;
        clearAuthState();
        // apply updates the in-memory preferences at once, so this reload returns null after the
        // removal.
        authState = loadAuthState();
        prefs.setAccountSynced(false);
        prefs.clearAccount();
        prefs.setLoggedIn(false);
        try {
            startAuthActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startAuthActivity() {
        Intent intent = new Intent(this, AuthActivity.class);
        startActivity(intent);
    }

    private void clearAuthState() {
        getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE)
                .edit()
                .remove("AUTH_STATE")
                .apply();
    }

    /**
     * Returns null when nothing is stored, when the stored string is empty, or when the JSON does
     * not parse, so callers only need a null check.
     */
    private AuthState loadAuthState() {
        String json = getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE)
                .getString("AUTH_STATE", null);
        AuthState authState = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                authState = AuthState.fromJson(json);
            } catch (JSONException jsonException) {
                // Invalid Auth State JSON
            }
        }
        return authState;
    }

    /**
     * Does nothing unless the user is marked logged in. The refresh runs in doInBackground with
     * the stored refresh token; the result is applied in onPostExecute. A null response keeps the
     * old token, and a response without access_token stores null, because optString returns its
     * fallback for a missing key.
     */
    public void refreshAccessToken() {
        if (prefs.isLoggedIn()) {
            new BackgroundTask(this) {

                JSONObject userInfo;

                @Override
                protected void doInBackground() {
                    TokenRefresher tokenRefresher = new TokenRefresher();
                    userInfo = tokenRefresher.refreshAccessToken(OAuthConfig.tokenUrl, prefs.getRefreshToken());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    if (userInfo != null) {
                        String accessToken = userInfo.optString("access_token", null);
                        prefs.setAccessToken(accessToken);
                    }
                }
            }.start();
        }
    }

    /**
     * Clears the same auth and account data as handleSignIn but leaves the logged-in flag alone,
     * then broadcasts logout success for other screens to react to.
     */
    private void handleSignOut() {
        authState = null;
        clearAuthState();
        authState = loadAuthState();
        prefs.setAccountSynced(false);
        prefs.clearAccount();
        sendBroadcast(new Intent("action.music.ytfor.logout.account.success"));
    }

    BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action.music.ytfor.signin.account".equals(action)) {
                handleSignIn();
            } else if ("action.music.ytfor.signout.account".equals(action)) {
                showLogoutDialog();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent.getExtras() != null) {
                    NetworkInfo activeNetInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (activeNetInfo != null && activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        refreshAccessToken();
                    }
                }
            } else if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE".equals(action)) {
                // Same single-item wrapping and state-loss-tolerant commit as the local playlist
                // dialog, but for the account-backed playlist dialog.
                VideoObject result = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> list = new ArrayList<>();
                list.add(result);
                AddToYoutubePlaylistDialog dialog = new AddToYoutubePlaylistDialog(list);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(dialog, "dialog");
                ft.commitAllowingStateLoss();
            }
        }
    };

    private void registerAccountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.signin.account");
        // This action is in the filter, but accountReceiver has no branch for it, so it arrives
        // and is ignored.
        intentFilter.addAction("action.music.ytfor.login.success");
        intentFilter.addAction("action.music.ytfor.signout.account");

        intentFilter.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerAppReceiver(accountReceiver, intentFilter);
    }


    /**
     * The banner area shows and loads an ad only when banner mode is 1 and the user is not
     * ad-free; every other case hides it.
     */
    public void updateAdsVisibility() {
        adsLayout = findViewById(R.id.layout_ads_facebook);
        if (prefs.getBannerMode() == 1) {
            if (!prefs.isAdFree()) {
                adsLayout.setVisibility(View.VISIBLE);
                setupBannerAd();
            } else {
                adsLayout.setVisibility(View.GONE);

            }
        } else {
            adsLayout.setVisibility(View.GONE);

        }

    }


    private AdView adView;

    /**
     * Builds a 50dp-high banner for the configured ID, adds it to the banner container and
     * requests an ad; all listener callbacks are empty, so a load failure simply leaves the space
     * blank.
     */
    private void setupBannerAd() {
        adView = new AdView(this, prefs.getBannerAdId(), AdSize.BANNER_HEIGHT_50);
        // Add the ad view to the banner container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);

        AdListener adListener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ad loaded callback
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Request an ad
        adView.setAdListener(adListener);
        adView.loadAd();
    }

    /**
     * Hides the banner area if it is showing and destroys the banner; updateAdsVisibility can set
     * it up again.
     */
    private void hideAds() {
        if (adsLayout != null && adsLayout.getVisibility() == View.VISIBLE) {
            adsLayout.setVisibility(View.GONE);
        }
        if(adView!=null){
            adView.destroy();
        }
    }

    private void maybeShowSecondaryInterstitialOnce() {
        if (prefs.getBackPlayerAdMode() == 1) {
            showSecondaryInterstitial();
        }
    }

    /**
     * The shown flag is set to 1 whether or not an ad was actually requested. For example, with
     * the flag at 0 and back-player mode 0, no ad appears and the flag still becomes 1, so later
     * calls do nothing until something resets it.
     */
    private void showAdsBackPlayer() {
        if (prefs.getBackPlayerAdShown() == 0) {
            maybeShowSecondaryInterstitialOnce();
            prefs.setBackPlayerAdShown(1);
        }
    }
}
