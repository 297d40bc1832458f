package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and state, one key per value. Getters that nothing in the app writes
 * return their default.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // ---- account (written by AuthActivity and the main screens) ----

    public boolean isLoggedIn() {
        return prefs.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }

    public void setAccessToken(String token) {
        putString("access_token", token);
    }

    public String getRefreshToken() {
        return prefs.getString("refresh_token", null);
    }

    public void setRefreshToken(String token) {
        putString("refresh_token", token);
    }

    public String getAccountEmail() {
        return prefs.getString("account_email", null);
    }

    public void setAccountEmail(String email) {
        putString("account_email", email);
    }

    public void setAccountSynced(boolean synced) {
        putBoolean("account_synced", synced);
    }

    /** Removes the stored tokens, e-mail and the signed-in flag. */
    public void clearAccount() {
        prefs.edit()
                .remove("logged_in")
                .remove("access_token")
                .remove("refresh_token")
                .remove("account_email")
                .apply();
    }

    public void setSavedToken(String token) {
        putString("saved_token", token);
    }

    // ---- player state ----

    /** 0 = collapsed, above 0 = expanded. */
    public int getPlayerMode() {
        return prefs.getInt("player_mode", 0);
    }

    public void setPlayerMode(int mode) {
        putInt("player_mode", mode);
    }

    /** The floating player fills the screen; the screens then draw a black status bar. */
    public boolean isFullscreen() {
        return prefs.getBoolean("fullscreen", false);
    }

    public void setFullscreen(boolean fullscreen) {
        putBoolean("fullscreen", fullscreen);
    }

    public boolean isMainActivityVisible() {
        return prefs.getBoolean("main_activity_visible", false);
    }

    public void setMainActivityVisible(boolean visible) {
        putBoolean("main_activity_visible", visible);
    }

    public void setPlayerActive(boolean active) {
        putBoolean("player_active", active);
    }

    public String getPlayingVideoId() {
        return prefs.getString("playing_video_id", "");
    }

    public void setPlayingVideoId(String videoId) {
        putString("playing_video_id", videoId);
    }

    /** 0 off, 1 one, 2 all. */
    public int getRepeatMode() {
        return prefs.getInt("repeat_mode", 0);
    }

    public void setRepeatMode(int mode) {
        putInt("repeat_mode", mode);
    }

    public boolean isShuffle() {
        return prefs.getBoolean("shuffle", false);
    }

    public void setShuffle(boolean shuffle) {
        putBoolean("shuffle", shuffle);
    }

    public boolean isHdQuality() {
        return prefs.getBoolean("hd_quality", false);
    }

    public void setHdQuality(boolean hd) {
        putBoolean("hd_quality", hd);
    }

    /** 0 Small, 1 Normal, 2 Medium, 3 Large. */
    public int getPlayerSize() {
        return prefs.getInt("player_size", 1);
    }

    public void setPlayerSize(int size) {
        putInt("player_size", size);
    }

    public boolean isOopsDialogDisabled() {
        return prefs.getBoolean("oops_dialog_disabled", false);
    }

    public void setOopsDialogDisabled(boolean disabled) {
        putBoolean("oops_dialog_disabled", disabled);
    }

    /** Nothing writes it: 0 pauses playback when the screen turns off. */
    public int getBackgroundPlayMode() {
        return prefs.getInt("background_play_mode", 0);
    }

    // ---- counters (history and library rows need values above 0) ----

    public int getHistoryCounter() {
        return prefs.getInt("history_counter", 1);
    }

    public void setHistoryCounter(int counter) {
        putInt("history_counter", counter);
    }

    public int getNextLibraryOrder() {
        return prefs.getInt("next_video_id", 1);
    }

    public void setNextLibraryOrder(int order) {
        putInt("next_video_id", order);
    }

    public int getNextPlaylistId() {
        return prefs.getInt("next_playlist_id", 1);
    }

    public void setNextPlaylistId(int id) {
        putInt("next_playlist_id", id);
    }

    /** Incremented before it is read, so the first search counts 1. */
    public int getSearchCount() {
        return prefs.getInt("search_count", 0);
    }

    public void setSearchCount(int count) {
        putInt("search_count", count);
    }

    // ---- look and modes ----

    /** 0 = not chosen yet. */
    public int getThemeColor() {
        return prefs.getInt("theme_color", 0);
    }

    public void setThemeColor(int color) {
        putInt("theme_color", color);
    }

    /** Nothing writes it. Above 0, dialogs use the system alert window type. */
    public int getOverlayMode() {
        return prefs.getInt("overlay_mode", 0);
    }

    /** Nothing writes it. Above 0 the Discover section is shown. */
    public int getDiscoverMode() {
        return prefs.getInt("discover_mode", 1);
    }

    /** The settings' isEnablePlayer: 0 MainActivity, 1 MainActivityFloating, else MainActivityFloatingWebview. */
    public int getMainScreenType() {
        return prefs.getInt("main_screen_type", 0);
    }

    /** The settings' isHD: above 0 the caching messages and "Cached" labels show. */
    public int getHdEnabled() {
        return prefs.getInt("hd_enabled", 0);
    }

    /** The settings' isDownload: 1 = downloaded files are used and new ones downloaded. */
    public int getDownloadEnabled() {
        return prefs.getInt("download_enabled", 0);
    }

    // ---- ads and update ----

    /** The settings' admobEnable: 1 = interstitials are shown. */
    public int getInterstitialMode() {
        return prefs.getInt("interstitial_mode", 0);
    }

    /** Nothing writes it. */
    public String getInterstitialPlacementId() {
        return prefs.getString("interstitial_placement_id", "");
    }

    /** Nothing writes it. */
    public int getBannerMode() {
        return prefs.getInt("banner_mode", 0);
    }

    /** Nothing writes it. */
    public String getBannerAdId() {
        return prefs.getString("banner_ad_id", "");
    }

    /** Nothing writes it. */
    public int getBackPlayerAdMode() {
        return prefs.getInt("back_player_ad_mode", 0);
    }

    /** Nothing writes it. */
    public String getBackPlayerAdId() {
        return prefs.getString("back_player_ad_id", "");
    }

    public int getBackPlayerAdShown() {
        return prefs.getInt("back_player_ad_shown", 0);
    }

    public void setBackPlayerAdShown(int shown) {
        putInt("back_player_ad_shown", shown);
    }

    /** Nothing writes it. */
    public boolean isAdFree() {
        return prefs.getBoolean("ad_free", false);
    }

    public int getUpdateVersionCode() {
        return prefs.getInt("update_version_code", 0);
    }

    public void setUpdateVersionCode(int versionCode) {
        putInt("update_version_code", versionCode);
    }

    // ---- settings fetched at launch (GoMainActivity) ----

    public void setInterstitialMode(int mode) {
        putInt("interstitial_mode", mode);
    }

    public String getYoutubeApiKey() {
        return prefs.getString("youtube_api_key", "");
    }

    public void setYoutubeApiKey(String key) {
        putString("youtube_api_key", key);
    }

    public void setMainScreenType(int type) {
        putInt("main_screen_type", type);
    }

    public void setDownloadEnabled(int enabled) {
        putInt("download_enabled", enabled);
    }

    public void setHdEnabled(int enabled) {
        putInt("hd_enabled", enabled);
    }

    public void setMarketingPackageName(String packageName) {
        putString("marketing_package_name", packageName);
    }

    /** The marker cut out of the fetched watch page. */
    public String getSeparatorYt() {
        return prefs.getString("separator_yt", "");
    }

    public void setSeparatorYt(String separator) {
        putString("separator_yt", separator);
    }

    public void setAdmobLargeUnit(String unit) {
        putString("admob_large_unit", unit);
    }

    public void setDeveloperMode(int mode) {
        putInt("developer_mode", mode);
    }

    public void setAdspaceId(int id) {
        putInt("adspace_id", id);
    }

    public void setAdmobSmall(int value) {
        putInt("admob_small", value);
    }

    public void setBaseUrl(String url) {
        putString("base_url", url);
    }

    public void setTag2(String tag) {
        putString("tag2", tag);
    }

    public void setTag3(int tag) {
        putInt("tag3", tag);
    }

    public void setTag4(int tag) {
        putInt("tag4", tag);
    }

    public void setTag5(String tag) {
        putString("tag5", tag);
    }

    /** The settings' tag1: the page URL prefix of the fallback stream lookup. */
    public String getBaseUrl() {
        return prefs.getString("base_url", "");
    }
}
