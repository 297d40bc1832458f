/*
 * Runs the app's main screen, where a slide-out menu swaps one fragment at a time into a single
 * container and the toolbar title follows the choice. onCreate sets things up in a fixed order:
 * default theme color, views, an optional update payload from the launch extras, fragments, menu,
 * saved sign-in state, colors, receivers and a delayed interstitial ad. After that, two broadcast
 * receivers drive the screen: one handles color, menu-button and forced-exit requests, the other
 * handles sign-in, sign-out, connectivity-triggered token refresh and the add-to-playlist dialog.
 * Menu positions drop by one whenever the discover mode preference is not positive, because the
 * discover item is then never built.
 */
package com.music.foryt3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
 * Also acts as the click listener for every menu item, so onClick tells the items apart by
 * comparing view references.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this in onCreate and used for preferences, resources and dialog builders.
     */
    Context context;
    /**
     * Holds at most one live interstitial; showInterstitialAd destroys the previous one before it
     * creates the next.
     */
    InterstitialAd interstitialAd;
    /**
     * Built in initResideMenu; dispatchTouchEvent, showFragment and applyColorStyle all assume it
     * already exists.
     */
    private ResideMenu resideMenu;
    private ResideMenuItem discoverItem;
    private ResideMenuItem searchItem;
    private ResideMenuItem historyItem;
    private ResideMenuItem libraryItem;
    private ResideMenuItem playlistItem;
    private ResideMenuItem accountItem;
    private ResideMenuItem settingsItem;

    private TextView titleView;

    private View iconView;
    private ImageView iconImage;
    private LinearLayout contentBackground;
    private RelativeLayout toolbar;

    private AppPreferences prefs;

    /**
     * Manages the single container R.id.main_fragment that every menu choice replaces.
     */
    private FragmentTransactionHelper fragmentNavigator;
    private VideoFragment discoverFragment;
    private SearchFragment searchFragment;
    private HistoryFragment historyFragment;
    private MyLibraryFragment libraryFragment;
    private MyPlaylistFragment playlistsFragment;
    private SettingFragment settingsFragment;
    private AccountFragment accountFragment;

    /**
     * Each title is used both as the menu item label and as the toolbar text when that item's
     * fragment is shown.
     */
    private String discoverTitle = "DISCOVER";
    private String searchTitle = "SEARCH";
    private String historyTitle = "HISTORY";
    private String libraryTitle = "MY LIBRARY";
    private String playlistsTitle = "MY PLAYLISTS";
    private String settingsTitle = "SETTINGS";
    private String accountTitle = "MY ACCOUNT";

    /**
     * Position of the highlighted item in the menu as it was built, not the constant below it;
     * without discover, playlists is stored as 3 rather than 4.
     */
    private int selectedIndex = 0;
    /**
     * These constants give the positions for the layout that includes discover; the other layout
     * subtracts one from each.
     */
    private int discoverIndex = 0;
    private int searchIndex = 1;
    private int historyIndex = 2;
    private int libraryIndex = 3;
    private int playlistsIndex = 4;
    private int accountIndex = 5;
    private int settingsIndex = 6;

    /**
     * Shows the menu shadow only while the menu is open; initResideMenu hides it at start so it
     * matches the closed state.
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

    /**
     * Registered in registerColorReceiver for exactly the four actions tested here.
     */
    private BroadcastReceiver colorStyleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE")) {
                applyColorStyle();
            } else if ("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU".equals(action)) {
                enableMenuButton();
            } else if ("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU".equals(action)) {
                disableMenuButton();
            } else if ("action.music.ytfor.ACTION_FORCE".equals(action)) {
                // Finishes the activity and then ends the whole process, so no other activity or
                // service of the app keeps running in it.
                finish();
                System.exit(0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;

        prefs = new AppPreferences(context);

        // A stored theme color of 0 counts as unset and is replaced by the default color before
        // any view reads it.
        if (prefs.getThemeColor() == 0) {
            prefs.setThemeColor(ColorCompat.getColor(context, R.color.color_4));
        }

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);

        iconView = findViewById(R.id.icon);
        // add iconView to open the menu
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resideMenu.openMenu(0);
            }
        });
        contentBackground = (LinearLayout) findViewById(R.id.content_background);
        titleView = (TextView) findViewById(R.id.title);
        iconImage = (ImageView) findViewById(R.id.img_icon);

        // The "strVersionApp" extra is optional; checkUpdate runs only when it is present, and it
        // also skips an empty string.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            appVersion = bundle.getString("strVersionApp");
            if (appVersion != null) {
                checkUpdate();
            }
        }


        // Must come before initResideMenu, which shows a fragment through fragmentNavigator right
        // away.
        initFragments();
        initResideMenu();

        // Also registers the account receiver, so sign-in broadcasts are only handled after this
        // point.
        restoreSignInState();

        // Has to run after initResideMenu because it sets the menu's background.
        applyColorStyle();

        registerColorReceiver();
        runSplashDelay();

        // stop service player floating bubble
        try {
            // Stops both floating player services when this screen is created; a failure is logged
            // and startup carries on.
            stopService(new Intent(this, ServicePlayerFloating.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // stop service player floating streaming
        try {
            stopService(new Intent(this, ServicePlayerFloatingWebView.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates each fragment once and reuses it later, except search, which onClick recreates on
     * every selection.
     */
    private void initFragments() {
        fragmentNavigator = new FragmentTransactionHelper(this, R.id.main_fragment);

        discoverFragment = new VideoFragment();
        searchFragment = new SearchFragment();
        historyFragment = new HistoryFragment();
        libraryFragment = new MyLibraryFragment();
        playlistsFragment = new MyPlaylistFragment();
        settingsFragment = new SettingFragment();
        accountFragment = new AccountFragment();

        // Each fragment goes through replace once, in this order, before the menu shows the first
        // one.
        fragmentNavigator.replace(historyFragment, false);
        fragmentNavigator.replace(libraryFragment, false);
        fragmentNavigator.replace(playlistsFragment, false);
        fragmentNavigator.replace(settingsFragment, false);
        fragmentNavigator.replace(accountFragment, false);
        fragmentNavigator.replace(searchFragment, false);

        // Discover is only used when the discover mode preference is positive, which matches the
        // menu layout built in initResideMenu.
        if (prefs.getDiscoverMode() > 0) {
            fragmentNavigator.replace(discoverFragment, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; returning false keeps it hidden.
        getMenuInflater().inflate(R.menu.main, menu);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed without doing anything; every other item goes to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers share one try, so if unregistering the first throws, the second is not
        // attempted.
        try {
            unregisterReceiver(colorStyleReceiver);
            unregisterReceiver(accountReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While a player mode is set, back hands playback to the floating player by broadcast and
        // the exit dialog is not shown.
        if (prefs.getPlayerMode() > 0) {
            // hand over to the floating player
            Intent floatInt = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            floatInt.putExtra("showFloat", prefs.getPlayerMode());
            sendBroadcast(floatInt);
        } else {
            // without Discover the menu's indices start one lower
            int shift = prefs.getDiscoverMode() > 0 ? 0 : 1;
            // The shift keeps this comparison in line with selectedIndex: without discover,
            // playlists sits at 4 - 1 = 3 and account at 5 - 1 = 4.
            if (selectedIndex == playlistsIndex - shift) {
                // When handleBack returns true the playlists screen has nothing left to go back to
                // and the exit prompt appears; otherwise that fragment handled the press.
                boolean isFinish = playlistsFragment.handleBack();
                if (isFinish) {
                    showExitDialog();
                }
            } else if (selectedIndex == accountIndex - shift) {
                // The account screen only leads to the exit prompt when it is at its root.
                boolean isFinish = accountFragment.isAtRoot();
                if (isFinish) {
                    showExitDialog();
                }
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * Back never finishes the activity directly; finishing only happens through this dialog's Exit
     * button.
     */
    public void showExitDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle("Rate for us");
        // set dialog message
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.exit_app_000))
                .setCancelable(true)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    // The ad is requested before finish, and the ad's own callbacks then load and
                    // show it.
                    public void onClick(DialogInterface dialog, int id) {
                        showAdIfNeeded();
                        finish();
                    }
                }).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens this app's store page, built from the running package name, and
                        // leaves the app open.
                        AppUtils.openUrl(context,
                                "https://play.google.com/store/apps/details?id=" + getPackageName());
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog dialog = alertDialogBuilder.create();

        // show it
        dialog.show();
    }

    /**
     * Both conditions must hold: checkUpdate has stored a non-zero update version code, and the
     * interstitial mode is exactly 1.
     */
    public void showAdIfNeeded() {
        if (prefs.getUpdateVersionCode() > 0 && prefs.getInterstitialMode() == 1) {
            showInterstitialAd();
        }
    }

    /**
     * Builds one of two menu layouts, with or without discover, depending on the discover mode
     * preference. Items are added in index order, so their order matches the index constants.
     */
    private void initResideMenu() {
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(menuListener);
        // Scales the content to 0.6 of its size while the menu is open.
        resideMenu.setScaleValue(0.6f);

        // create menu items;
        if (prefs.getDiscoverMode() > 0) {
            discoverItem = new ResideMenuItem(this, R.drawable.menu_item_discover, discoverTitle);
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            playlistItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist,
                    playlistsTitle);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, accountTitle);

            discoverItem.setOnClickListener(this);
            searchItem.setOnClickListener(this);
            historyItem.setOnClickListener(this);
            libraryItem.setOnClickListener(this);
            playlistItem.setOnClickListener(this);
            settingsItem.setOnClickListener(this);
            accountItem.setOnClickListener(this);

            // Account is added before settings, which matches accountIndex 5 and settingsIndex 6.
            resideMenu.addMenuItem(discoverItem, 0);
            resideMenu.addMenuItem(searchItem, 0);
            resideMenu.addMenuItem(historyItem, 0);
            resideMenu.addMenuItem(libraryItem, 0);
            resideMenu.addMenuItem(playlistItem, 0);
            resideMenu.addMenuItem(accountItem, 0);
            resideMenu.addMenuItem(settingsItem, 0);

            // show first fragment
            showFragment(discoverFragment, discoverTitle);
        } else {
            searchItem = new ResideMenuItem(this, R.drawable.menu_item_search, searchTitle);
            historyItem = new ResideMenuItem(this, R.drawable.menu_item_history, historyTitle);
            libraryItem = new ResideMenuItem(this, R.drawable.menu_item_mylibrary, libraryTitle);
            playlistItem = new ResideMenuItem(this, R.drawable.menu_item_myplaylist,
                    playlistsTitle);
            settingsItem = new ResideMenuItem(this, R.drawable.menu_item_setting, settingsTitle);
            accountItem = new ResideMenuItem(this, R.drawable.menu_item_account, accountTitle);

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

            // show first fragment
            showFragment(searchFragment, searchTitle);
        }

        // Starts with the shadow hidden because the menu starts closed; menuListener turns it on
        // and off after that.
        resideMenu.setShadowVisible(false);

        // Position 0 is discover in one layout and search in the other, which matches the fragment
        // just shown in either branch.
        selectMenuItem(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch goes to the menu rather than to super, so the menu handles swipe gestures
        // before the content gets them.
        return resideMenu.dispatchTouchEvent(ev);

    }

    @Override
    public void onClick(View view) {
        // The discover mode is read again here and must match the value used when the menu was
        // built, or the references and indices will not line up.
        if (prefs.getDiscoverMode() > 0) {
            if (view == discoverItem) {
                showFragment(discoverFragment, discoverTitle);
                selectMenuItem(discoverIndex);
            } else if (view == searchItem) {
                // Search gets a new instance each time it is picked, so earlier search state is
                // discarded; the other screens reuse their instances.
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchTitle);
                selectMenuItem(searchIndex);
            } else if (view == historyItem) {
                showFragment(historyFragment, historyTitle);
                selectMenuItem(historyIndex);
            } else if (view == libraryItem) {
                showFragment(libraryFragment, libraryTitle);
                selectMenuItem(libraryIndex);
            } else if (view == playlistItem) {
                showFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(playlistsIndex);
            } else if (view == accountItem) {
                showFragment(accountFragment, accountTitle);
                selectMenuItem(accountIndex);
            } else if (view == settingsItem) {
                showFragment(settingsFragment, settingsTitle);
                selectMenuItem(settingsIndex);
            }
        } else {
            if (view == searchItem) {
                searchFragment = new SearchFragment();
                showFragment(searchFragment, searchTitle);
                // The layout without discover shifts every index down by one; for example, history
                // becomes 2 - 1 = 1.
                selectMenuItem(searchIndex - 1);
            } else if (view == historyItem) {
                showFragment(historyFragment, historyTitle);
                selectMenuItem(historyIndex - 1);
            } else if (view == libraryItem) {
                showFragment(libraryFragment, libraryTitle);
                selectMenuItem(libraryIndex - 1);
            } else if (view == playlistItem) {
                showFragment(playlistsFragment, playlistsTitle);
                selectMenuItem(playlistsIndex - 1);
            } else if (view == accountItem) {
                showFragment(accountFragment, accountTitle);
                selectMenuItem(accountIndex - 1);
            } else if (view == settingsItem) {
                showFragment(settingsFragment, settingsTitle);
                selectMenuItem(settingsIndex - 1);
            }
        }

        // Closes the menu after any click, even one that matched no item.
        resideMenu.closeMenu();
    }

    /**
     * Records the index and then marks exactly one item as selected; an index outside the cases
     * updates selectedIndex but changes no highlight.
     */
    private void selectMenuItem(int index) {
        selectedIndex = index;
        // discoverItem is only built when discover mode is on, so the other branch never touches
        // it and avoids a null reference.
        if (prefs.getDiscoverMode() > 0) {
            switch (index) {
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
            // Positions 0 to 5 here map to search, history, library, playlists, account and
            // settings.
            switch (index) {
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
     * Clears the menu's ignored-view list so views from the old fragment no longer affect its
     * gestures.
     */
    private void showFragment(Fragment fragment, String title) {
        resideMenu.clearIgnoredViewList();
        // Pops the current entry before the replace so that switching screens does not stack
        // entries.
        fragmentNavigator.pop();
        fragmentNavigator.replace(fragment, false);

        titleView.setText(title);
    }

    /**
     * Runs at startup and again on each change-color broadcast, so a new theme applies to the
     * toolbar, status bar, content and menu without restarting the screen.
     */
    private void applyColorStyle() {
        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));

        applyStatusBarStyle(false);

        contentBackground.setBackgroundColor(AppUtils.getBackgroundColor(context));

        resideMenu.setBackground(AppUtils.getBackgroundColor(context));
    }

    /**
     * Is only called with false in this class, so the status bar always takes the theme's status
     * bar color.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void applyStatusBarStyle(boolean translucent) {
        // Setting the status bar color needs Lollipop or later; older devices keep their default
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (translucent) {
                Window window = getWindow();
                // The window must draw system bar backgrounds, and translucent status must be
                // cleared, before setStatusBarColor has any effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                // finally change the color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    /**
     * Covers the same four actions that colorStyleReceiver checks for.
     */
    private void registerColorReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
        intentFilter.addAction("action.music.ytfor.INTENT_ENABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.INTENT_DISABLE_RESIDE_MENU");
        intentFilter.addAction("action.music.ytfor.ACTION_FORCE");
        AppUtils.registerAppReceiver(this, colorStyleReceiver, intentFilter);
    }

    /**
     * Stops the toolbar icon from opening the menu, and its selected state shows that visually;
     * enableMenuButton reverses both.
     */
    public void disableMenuButton() {
        iconView.setEnabled(false);
        iconImage.setSelected(true);
    }

    public void enableMenuButton() {
        iconView.setEnabled(true);
        iconImage.setSelected(false);
    }

    /**
     * Filled from the launch extras in onCreate; it stays empty when no payload was sent.
     */
    private String appVersion = "";

    /**
     * Reads the payload on a new thread as five semicolon-separated fields: version code, package
     * name, app name, description and image URL. For example, "12;pkg;Name;Text;img" stores 12 and
     * shows the dialog.
     */
    private void checkUpdate() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(appVersion)) {
                    try {
                        // A payload with fewer than five fields, or with a non-numeric first
                        // field, throws here, and the catch below logs it.
                        String[] checkVersion = appVersion.split(";");
                        int versionCode = Integer.parseInt(checkVersion[0]);
                        String packageName = checkVersion[1];
                        String appName = checkVersion[2];
                        String description = checkVersion[3];
                        String imageUrl = checkVersion[4];

                        // A version code of 0 means no update: nothing is stored, and
                        // showAdIfNeeded will then keep skipping ads.
                        if (versionCode != 0) {
                            prefs.setUpdateVersionCode(versionCode);

                            MarketingDialog marketingDialog =
                                    new MarketingDialog(imageUrl, packageName, description, appName);
                            marketingDialog.setCancelable(false);
                            marketingDialog.show(getSupportFragmentManager(), "dialogupdates");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        thread.start();
    }

    /**
     * Waits 1000 * 3 = 3000 ms off the calling thread and then may show an interstitial.
     */
    private void runSplashDelay() {
        BackgroundTask splashTask = new BackgroundTask(this) {
            @Override
            protected void doInBackground() {
                try {
                    // An interruption cuts the wait short, but onPostExecute still runs.
                    Thread.sleep(1000 * 3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Unlike showAdIfNeeded, this only checks the interstitial mode, not the stored
                // update version code.
                if (prefs.getInterstitialMode() == 1) {
                    showInterstitialAd();
                }
            }
        };
        splashTask.start();
    }

    /**
     * Loading is asynchronous: this only starts the request, and the listener shows the ad once it
     * has loaded.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The placement id is trimmed, so stray whitespace in the stored value does not affect the
        // request.
        interstitialAd = new InterstitialAd(this, prefs.getInterstitialPlacementId().trim());
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // A failed load destroys the ad object, and nothing is shown.
                interstitialAd.destroy();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Showing the ad from the load callback makes it appear as soon as it is ready,
                // whatever screen is in front.
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        interstitialAd.setAdListener(interstitialAdListener);
        interstitialAd.loadAd();
    }

    /**
     * Yes revokes the token on the server and clears local account state; No only closes the
     * dialog.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Confirm logout");
        // set dialog message
        alertDialogBuilder
                .setMessage(context.getResources().getString(R.string.sign_out))
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The revoke runs on its own thread, so onSignOutComplete clears
                                // local state without waiting for the network.
                                revokeGoogleToken();
                                onSignOutComplete();
                            }
                        }).setNegativeButton(context.getResources().getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog dialog = alertDialogBuilder.create();

        // When overlay mode is positive, the window type comes from AppUtils.overlayType so the
        // dialog can be shown as an overlay window.
        if (prefs.getOverlayMode() > 0) {
            dialog.getWindow().setType(
                    AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }

        // show it
        dialog.show();
    }

    /**
     * Sends the stored access token to the OAuth revoke endpoint on a background thread and then
     * clears all WebView cookies.
     */
    public void revokeGoogleToken() {
        CookieSyncManager.createInstance(context);
        final CookieManager cookieManager = CookieManager.getInstance();
        // The token is read before the thread starts, so a later change to the stored token does
        // not affect this request.
        final String token = prefs.getAccessToken();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost(
                            ApiEndpoints.url("https://accounts.google.com/o/oauth2/revoke?token="
                                    + token));
                    client.execute(post);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                //remove cookie
                cookieManager.removeAllCookie();
            }
        });
        // The response is not inspected, and the cookies are removed whether the request succeeds
        // or throws.
        thread.start();
    }

    /**
     * In-memory copy of the state saved under AUTH_STATE; it is null when nothing valid is stored.
     */
    AuthState authState;

    /**
     * refreshAccessToken checks isLoggedIn, which still holds the stored value here because
     * setLoggedIn(true) runs after it; a refresh only happens if the flag was already true.
     */
    public void restoreSignInState() {
        authState = readAuthState();
        // A missing, empty or unparseable saved state counts the same as not authorized and sets
        // the logged-in flag to false.
        if (authState != null && authState.isAuthorized()) {
            //request token
            refreshAccessToken();
            prefs.setLoggedIn(true);
        } else {
            prefs.setLoggedIn(false);
        }
        registerAccountReceiver();
    }

    /**
     * Handles sign-in, sign-out, connectivity and add-to-playlist broadcasts registered in
     * registerAccountReceiver.
     */
    BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("action.music.ytfor.signin.account".equals(action)) {
                onSignIn();
            } else if ("action.music.ytfor.signout.account".equals(action)) {
                showLogoutDialog();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Refreshes the token only when the network info says connected; disconnect events
                // and missing extras are ignored.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras()
                            .get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        refreshAccessToken();
                    }
                }
            } else if ("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE".equals(action)) {
                // The single video is wrapped in a list, and the dialog is shown through the
                // platform fragment manager, not the support one.
                VideoObject videoObject = intent.getParcelableExtra("videoObject");
                ArrayList<VideoObject> videoObjects = new ArrayList<>();
                videoObjects.add(videoObject);
                AddToYoutubePlaylistDialog playlistDialog =
                        new AddToYoutubePlaylistDialog(videoObjects);
                playlistDialog.show(MainActivity.this.getFragmentManager(), "dialog");
            }
        }
    };

    /**
     * Clears every trace of the previous account before AuthActivity starts, so the new sign-in
     * begins from an empty state.
     */
    private void onSignIn() {
        // Clear the authorization state
        authState = null;

        clearAuthState();

        // Since apply updates the in-memory preferences immediately, this read finds no AUTH_STATE
        // and leaves authState null.
        authState = readAuthState();
        prefs.setAccountSynced(false);
        prefs.clearAccount();

        prefs.setLoggedIn(false);

        // A failure to launch AuthActivity is logged, and the account stays cleared.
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

    /**
     * Removes only the AUTH_STATE key from the private AuthStatePreference file; apply writes to
     * disk in the background.
     */
    private void clearAuthState() {
        getSharedPreferences("AuthStatePreference", Context.MODE_PRIVATE)
                .edit()
                .remove("AUTH_STATE")
                .apply();
    }

    /**
     * Returns null when the key is absent, the string is empty, or AuthState.fromJson throws a
     * JSONException.
     */
    private AuthState readAuthState() {
        SharedPreferences authPrefs = getSharedPreferences("AuthStatePreference",
                Context.MODE_PRIVATE);

        String stateJson = authPrefs.getString("AUTH_STATE", null);

        AuthState currentState = null;

        // TextUtils.isEmpty treats both null and an empty string as missing, so neither reaches
        // the JSON parser.
        if (!TextUtils.isEmpty(stateJson)) {
            try {
                currentState = AuthState.fromJson(stateJson);
            } catch (JSONException jsonException) {
                // could not read authState
            }
        }

        return currentState;
    }

    /**
     * Does nothing unless the logged-in flag is set; otherwise it trades the stored refresh token
     * for a new access token in the background.
     */
    public void refreshAccessToken() {
        if (prefs.isLoggedIn()) {
            BackgroundTask bgTask = new BackgroundTask(this) {
                JSONObject userInfo;

                @Override
                protected void doInBackground() {
                    TokenRefresher tokenRefresher = new TokenRefresher();
                    userInfo = tokenRefresher.refreshAccessToken(OAuthConfig.tokenUrl,
                            prefs.getRefreshToken());
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    if (userInfo != null) {
                        // If the response has no access_token, optString returns null and the
                        // stored token becomes null; a null response leaves the old token in
                        // place.
                        String accessToken = userInfo.optString("access_token", null);
                        prefs.setAccessToken(accessToken);
                    }
                }
            };
            bgTask.start();
        }
    }

    /**
     * Clears the saved and in-memory auth state and the account preferences, just as onSignIn
     * does, but does not open the sign-in screen.
     */
    private void onSignOutComplete() {
        // Clear the authorization state
        authState = null;

        clearAuthState();

        authState = readAuthState();

        prefs.setAccountSynced(false);
        prefs.clearAccount();

        // Tells other screens that sign-out finished so they can update their own state.
        sendBroadcast(new Intent("action.music.ytfor.logout.account.success"));
    }

    /**
     * Registers the connectivity action along with the app's own account actions, so network
     * changes reach accountReceiver.
     */
    private void registerAccountReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.music.ytfor.signin.account");
        intentFilter.addAction("action.music.ytfor.login.success");
        intentFilter.addAction("action.music.ytfor.signout.account");
        intentFilter.addAction("action.music.ytfor.INTENT_SHOW_DIALOG_ADD_PLAYLIST_YOUTUBE");
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        AppUtils.registerAppReceiver(this, accountReceiver, intentFilter);
    }
}
