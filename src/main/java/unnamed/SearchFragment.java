/*
 * Runs a search screen that queries videos, playlists and channels together and shows the three
 * result lists in one scroll view. Typing starts a suggestion fetch on a plain Thread through
 * SuggestionRunnable, which hands its list back through handler with state 0; a keyboard submit or
 * a suggestion tap calls search. search resets the three loaded flags and starts one
 * BackgroundTask per result type; each task's onPostExecute sets its flag and posts state 1, so
 * the results layout appears only after all three have finished, while state 2 shows the no-result
 * layout instead. Searches counted in AppPreferences may also schedule an interstitial ad after a
 * two-second wait.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.music.foryt3.ChannelActivity;
import com.music.foryt3.DetailChannelActivity;
import com.music.foryt3.PlaylistActivity;
import com.music.foryt3.R;
import com.music.foryt3.VideoActivity;
import com.music.foryt3.VideoDetailsActivity;
import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment
        implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener {

    ListView trackList, playlistList, channelList;
    View resultsLayout, noResultLayout;
    ImageView clearButton;
    ProgressBar progressBar;
    VideoListAdapter trackAdapter;
    PlaylistListAdapter playlistAdapter;
    ChannelGridAdapter channelAdapter;
    AutoCompleteTextView searchInput;
    /**
     * The text being searched; set by the text watcher and by suggestion taps, read by the three
     * load tasks and by the see-all links.
     */
    String query = "";
    AppPreferences prefs;
    View searchView;
    private InputMethodManager inputMethodManager;
    ScrollView scrollView;
    List<String> suggestions;
    /**
     * One YouTubeService per result type; each load task calls only its own.
     */
    YouTubeService trackRepo;
    YouTubeService playlistRepo;
    YouTubeService channelRepo;
    Thread suggestionThread;
    /**
     * The latest suggestion fetch; cancelling it only sets a flag, so a started thread still
     * finishes its request but does not publish the result.
     */
    SuggestionRunnable suggestionRunnable;
    BackgroundTask trackTask, playlistTask, channelTask;
    /**
     * Reset to false by search and set true by the matching task's onPostExecute; state 1 shows
     * the results only when all three are true.
     */
    private boolean videosLoaded, playlistsLoaded, channelsLoaded;
    /**
     * Set at the end of initViews; search returns at once before then.
     */
    private boolean initialized = false;
    InterstitialAd interstitialAd;


    /**
     * Handles the states sent by postState: 0 shows suggestions, 1 reveals results once every
     * loaded flag is set, 2 hides the spinner and shows the no-result layout; any other value is
     * ignored.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int message = msg.getData().getInt("message1");
            if (message == 0) {
                showSuggestions();
            } else if (message == 1) {
                // Example: after tracks and playlists finish but channels do not, two state 1
                // messages arrive and neither shows anything; the third one does.
                if (videosLoaded && channelsLoaded && playlistsLoaded) {
                    progressBar.setVisibility(View.GONE);

                    resultsLayout.setVisibility(View.VISIBLE);

                }
            } else if (message == 2) {
                progressBar.setVisibility(View.GONE);
                noResultLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A colour style change recolours the search bar and drop-down; a change of the
            // playing track redraws the track rows.
            if (action.equals("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE")) {
                updateColors();
            } else if (action.equals("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING")) {
                if (trackAdapter != null)
                    trackAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initViews(View v) {
        // Init values
        prefs = new AppPreferences(activity);
        // Created before the views so the adapters and services exist when the lists and listeners
        // are attached below.
        trackRepo = new YouTubeService(activity);
        playlistRepo = new YouTubeService(activity);
        channelRepo = new YouTubeService(activity);
        trackAdapter = new VideoListAdapter(activity);
        playlistAdapter = new PlaylistListAdapter(activity);
        channelAdapter = new ChannelGridAdapter(activity);

        //Init views
        scrollView = v.findViewById(R.id.scrollView);
        trackList = v.findViewById(R.id.listview_track);
        playlistList = v.findViewById(R.id.listview_playlist);
        channelList = v.findViewById(R.id.listview_channel);
        trackList.setAdapter(trackAdapter);
        playlistList.setAdapter(playlistAdapter);
        channelList.setAdapter(channelAdapter);
        trackList.setOnItemClickListener(this);
        playlistList.setOnItemClickListener(this);
        channelList.setOnItemClickListener(this);


        progressBar = v.findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(activity, progressBar);

        clearButton = v.findViewById(R.id.img_clear_text_search);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);

        resultsLayout = v.findViewById(R.id.layout_search_main);
        searchView = v.findViewById(R.id.layout_searchview);
        noResultLayout = v.findViewById(R.id.layout_no_result);

        progressBar.setVisibility(View.GONE);
        resultsLayout.setVisibility(View.GONE);
        // Used to hide the keyboard on a keyboard submit, a suggestion tap, the clear button and
        // clearSearch.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchInput = v.findViewById(R.id.auto_text);
        // With a threshold of 1 the drop-down may show after a single typed character.
        searchInput.setThreshold(1);
        searchInput.setDropDownVerticalOffset(5);
        searchInput.setDropDownWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text changes made while the field lacks focus leave query and suggestions
                // untouched.
                if (searchInput.hasFocus()) {
                    query = s.toString();
                    // Flags any pending fetch as cancelled before a new one starts, so an older
                    // fetch that finishes after this point does not publish.
                    if (suggestionRunnable != null) {
                        suggestionRunnable.cancel(true);
                        suggestionRunnable = null;
                    }
                    if (!TextUtils.isEmpty(query)) {
                        clearButton.setVisibility(View.VISIBLE);
                        fetchSuggestions(query);
                    } else {
                        // Empty text hides the clear button and starts no fetch.
                        clearButton.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // With an empty query the keyboard action is still consumed by returning true, but
                // nothing is searched.
                if (!TextUtils.isEmpty(query)) {
                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    search(query);
                }
                return true;
            }
        });
        searchInput.setText("");
        searchInput.setHint("Type your search here");

        v.findViewById(R.id.txt_seeall_tracks).setOnClickListener(this);
        v.findViewById(R.id.txt_seeall_playlists).setOnClickListener(this);
        v.findViewById(R.id.txt_seeall_channels).setOnClickListener(this);

        registerReceiver();
        updateColors();
        initialized = true;
        // Runs with an empty keyword right after setup: the flags are cleared and state 2 is
        // posted, so the screen opens with the spinner hidden and the no-result layout shown.
        search("");

    }

    /**
     * Wraps the state in a Bundle under "message1" and sends it to handler, so it may be called
     * from worker threads while handleMessage runs on the handler's own thread.
     */
    public void postState(int state) {
        Message m = new Message();
        Bundle b = new Bundle();
        b.putInt("message1", state);
        m.setData(b);
        handler.sendMessage(m);
    }

    /**
     * Starts a new thread for each keystroke that leaves text in the field; the runnable is stored
     * so the next keystroke or a search can cancel it.
     */
    private void fetchSuggestions(String keyword) {
        suggestionRunnable = new SuggestionRunnable(keyword);
        suggestionThread = new Thread(this.suggestionRunnable);
        suggestionThread.start();

    }

    /**
     * Builds a fresh adapter over the suggestions list captured at this moment, so a tap resolves
     * against the list shown even if a later fetch replaces the field; any exception while
     * building or showing the drop-down is printed and ignored.
     */
    public void showSuggestions() {
        try {
            final List<String> shown = suggestions;
            SuggestionAdapter adapter = new SuggestionAdapter(getActivity(), R.layout.item_popup_windows, shown);
            searchInput.setAdapter(adapter);
            searchInput.showDropDown();
            searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    // The picked text becomes query before search, so the load tasks and the
                    // see-all links use it.
                    query = shown.get(position);
                    search(query);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.search_layout;
    }

    public void clearSearch() {
        query = "";
        searchInput.setText("");
        searchInput.clearFocus();
        clearButton.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        // Clears the field and hides the keyboard before unregistering; an unregister failure is
        // printed so super.onDestroy still runs.
        clearSearch();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void scrollToTop() {
        // Posted to the view's queue rather than run now, so the scroll happens after work already
        // queued for the view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private void search(String keyword) {
        if (!initialized)
            return;
        // A suggestion fetch still pending must not pop up its drop-down over the results.
        if (suggestionRunnable != null) {
            suggestionRunnable.cancel(true);
            suggestionRunnable = null;
        }
        searchInput.dismissDropDown();

        searchInput.clearFocus();
        progressBar.setVisibility(View.VISIBLE);
        resultsLayout.setVisibility(View.GONE);
        noResultLayout.setVisibility(View.GONE);
        // Reset before any task starts so that flags left true by the previous search cannot
        // reveal results early.
        videosLoaded = false;
        playlistsLoaded = false;
        channelsLoaded = false;
        // An empty keyword or no network both end in state 2 without counting a search or starting
        // any task.
        if (TextUtils.isEmpty(keyword)) {
            postState(2);
            return;
        }

        if (!AppUtils.isNetworkAvailable(activity)) {
            postState(2);
            return;
        }
        // Only non-empty searches made with a network connection are counted; e.g. counts 1, 3, 6
        // and 9 schedule an ad, while 2, 4 and 5 do not.
        prefs.setSearchCount(prefs.getSearchCount() + 1);
        // an interstitial on the first search and on every third one
        if (prefs.getSearchCount() == 1) {
            waitThenLoadAd();
        } else if (prefs.getSearchCount() % 3 == 0) {
            waitThenLoadAd();
        }

        scrollToTop();
        // The three loads run side by side, each reading query when its background work starts.
        loadTracks();
        loadPlaylists();
        loadChannels();

    }

    private void loadTracks() {
        if (trackTask != null)
            trackTask.cancel();
        trackTask = new BackgroundTask(activity) {
            ArrayList<VideoObject> results = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Up to six calls in all: one first try, then up to five retries while the result
                // stays empty; a query that really has no matches makes all six.
                results = trackRepo.searchVideos(query);
                if (results.size() > 0)
                    return;
                for (int i = 0; i < 5; i++) {
                    if (results.size() <= 0)
                        results = trackRepo.searchVideos(query);
                    else
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Results are shown even when still empty after the retries, and the flag is set
                // regardless, so an empty type never keeps the other two hidden.
                trackAdapter.setVideos(results);
                AppUtils.updateListViewHeight(trackList);
                videosLoaded = true;
                postState(1);

            }
        };
        trackTask.start();
    }

    private void loadPlaylists() {
        if (playlistTask != null)
            playlistTask.cancel();
        playlistTask = new BackgroundTask(activity) {
            ArrayList<Playlist2> results = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Same retry rule as loadTracks: at most six searches while the result list stays
                // empty.
                results = playlistRepo.searchPlaylists(query);
                if (results.size() > 0)
                    return;
                for (int i = 0; i < 5; i++) {
                    if (results.size() <= 0)
                        results = playlistRepo.searchPlaylists(query);
                    else
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                // Sets playlistsLoaded and posts state 1 whatever the result count, like the other
                // two tasks.
                playlistAdapter.setPlaylists(results);
                AppUtils.updateListViewHeight(playlistList);
                playlistsLoaded = true;
                postState(1);
            }
        };
        playlistTask.start();
    }

    private void loadChannels() {
        if (channelTask != null)
            channelTask.cancel();
        channelTask = new BackgroundTask(activity) {
            ArrayList<ChannelObject> results = new ArrayList<>();

            @Override
            protected void doInBackground() {
                // Same retry rule again, with at most six channel searches.
                results = channelRepo.searchChannels(query);
                if (results.size() > 0)
                    return;
                for (int i = 0; i < 5; i++) {
                    if (results.size() <= 0)
                        results = channelRepo.searchChannels(query);
                    else
                        break;
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                channelAdapter.setChannels(results);
                AppUtils.updateListViewHeight(channelList);
                channelsLoaded = true;
                postState(1);

            }
        };
        channelTask.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Clears the field and hides the keyboard without running search, so the results
            // already shown stay on screen.
            case R.id.img_clear_text_search:
                if (suggestionRunnable != null) {
                    suggestionRunnable.cancel(true);
                    suggestionRunnable = null;
                }
                searchInput.setText("");
                searchInput.clearFocus();
                clearButton.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                break;
            // Each see-all link opens the full list for one result type with the current query.
            case R.id.txt_seeall_tracks:
                openAllTracks();
                break;
            case R.id.txt_seeall_playlists:
                openAllPlaylists();
                break;
            case R.id.txt_seeall_channels:
                openAllChannels();
                break;
            default:
                break;
        }
    }

    private void openAllChannels() {
        Intent intent = new Intent(activity, ChannelActivity.class);
        // The current query goes under "keyword"; the same key is used for tracks and playlists.
        intent.putExtra("keyword", query);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void openAllPlaylists() {
        Intent intent = new Intent(activity, PlaylistActivity.class);
        intent.putExtra("keyword", query);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void openAllTracks() {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("keyword", query);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }


    private void updateColors() {
        // The search bar takes its colour from AppUtils, while the drop-down background uses the
        // theme colour stored in prefs.
        searchView.setBackgroundColor(AppUtils.getThemeColor(activity));
        ColorDrawable color = new ColorDrawable(prefs.getThemeColor());
        searchInput.setDropDownBackgroundDrawable(color);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.music.ytfor.INTENT_CHANGE_COLOR_STYLE");
        filter.addAction("action.music.ytfor.INTENT_CURRENT_TRACK_PLAYING");
        AppUtils.registerAppReceiver(activity, receiver, filter);
    }

    /**
     * Fetches suggestions for one keyword on its own thread; cancel only sets a flag that is read
     * after the network call returns, so the request itself is not interrupted.
     */
    class SuggestionRunnable implements Runnable {
        private String keyword;
        private boolean cancelled = false;

        public SuggestionRunnable(String keyword) {
            this.keyword = keyword;
        }

        public void cancel(boolean cancel) {
            this.cancelled = cancel;

        }

        @Override
        public void run() {
            // Blocking request made on this worker thread, using the key from ApiKeyProvider.
            List<String> list = YouTubeService.getSuggestions(keyword, ApiKeyProvider.getApiKey(activity));
            if (!this.cancelled) {
                // Written on this thread, and read by showSuggestions through the handler.
                suggestions = list;
                postState(0);
            }
        }


    }

    /**
     * Inflates item_popup_windows rows and keeps each row's TextView in a holder stored in the
     * row's tag, so findViewById runs once per inflated row and recycled rows reuse it.
     */
    public class SuggestionAdapter extends ArrayAdapter<String> {
        Context context;
        int layoutRes;
        private List<String> items;

        public SuggestionAdapter(Context context, int layoutRes, List<String> items) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            SuggestionHolder holder;

            if (row == null) {
                holder = new SuggestionHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_popup_windows, null);
                holder.title = row.findViewById(R.id.tv_suggestion);
                row.setTag(holder);
            } else {
                holder = (SuggestionHolder) row.getTag();
            }

            String item = items.get(position);
            holder.title.setText(item);


            return row;

        }

        class SuggestionHolder {
            TextView title;
        }

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // One listener serves all three lists; the ListView's id decides which adapter's data the
        // position indexes.
        switch (parent.getId()) {
            case R.id.listview_track:
                // Plays from the track adapter's own list, starting at the tapped position.
                AppUtils.playVideo(activity, trackAdapter.getVideos(), position);
                break;
            case R.id.listview_playlist:
                openPlaylist(playlistAdapter.getPlaylists().get(position));
                break;
            case R.id.listview_channel:
                openChannel(channelAdapter.getChannels().get(position));
                break;
            default:
                break;
        }

    }

    /**
     * Passes the whole ChannelObject under "channelObject" rather than just its id.
     */
    protected void openChannel(ChannelObject object) {
        Intent intent = new Intent(getActivity(), DetailChannelActivity.class);
        intent.putExtra("channelObject", object);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void openPlaylist(Playlist2 playlist) {
        Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
        intent.putExtra("playlistId",playlist.getId());
        intent.putExtra("playlistName",playlist.getName());
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    /**
     * Destroys any earlier interstitial, then creates one with the trimmed placement id from
     * prefs; the listener shows it as soon as it loads and destroys it on error.
     */
    public void loadAd() {
        if (interstitialAd != null)
            interstitialAd.destroy();
        interstitialAd = new InterstitialAd(getActivity(), prefs.getInterstitialPlacementId().trim());
        // Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                interstitialAd.destroy();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                interstitialAd.show();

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
        interstitialAd.setAdListener(interstitialAdListener);

        interstitialAd.loadAd();

    }

    /**
     * Waits two seconds on a background task, then loads an ad only if the interstitial mode in
     * prefs is 1; an interrupted sleep is printed and the mode check still runs.
     */
    private void waitThenLoadAd() {
        new BackgroundTask(activity) {
            @Override
            protected void doInBackground() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                if (prefs.getInterstitialMode() == 1) {
                    loadAd();
                }
            }
        }.start();

    }
}
