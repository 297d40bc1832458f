/*
 * Shows one channel received as "channelObject": banner, avatar, name, subscriber count, a videos
 * tab, a playlists tab and a subscribe button. Subscription state lives in the subscribed and
 * subscribing flags. refreshSubscriptionState asks ContentRepository about the channel through a
 * VideoObject that carries the channel key, then redraws the button. A button press sets
 * subscribing. If the user is signed out, sign-in is shown and the flag stays set, so the refresh
 * that follows the login-success broadcast continues the subscribe, and the cancel-sign-in
 * broadcast clears it. Subscribe and unsubscribe run as background tasks; other broadcasts restyle
 * the status bar, toggle fullscreen, handle logout or close the screen.
 */
package com.music.foryt3;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.object.ChannelObject;
import com.music.foryt3.object.VideoObject;
import com.music.foryt3.utils.CustomViewPager;
import com.music.foryt3.utils.HardwareReceiver;

import java.util.ArrayList;

import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BackgroundTask;
import unnamed.BaseFragment;
import unnamed.ChannelVideoFragment;
import unnamed.ColorCompat;
import unnamed.ContentRepository;
import unnamed.ImageLoader;
import unnamed.NumberFormatter;
import unnamed.TabPagerAdapter;
import unnamed.VideoListFragment2;

public class DetailChannelActivity extends AppCompatActivity implements View.OnClickListener,HardwareReceiver.HardwareEventListener {
    private View backIcon;
    private TextView titleView;
    private View layoutInfo;
    private AppPreferences session;
    private TextView channelNameView;
    private TextView subscribedView;
    private Button subscribeButton;
    private ProgressBar progressBar;
    Context context;
    private ContentRepository subscriptionDao;
    private ChannelObject channel;
    /**
     * Serves as the request object for subscription calls: it holds the channel key, and
     * unsubscribe reads its subscription id.
     */
    private VideoObject video;
    /**
     * Titles follow the order of pages in setupTabs: videos first, then playlists.
     */
    private String[] tabTitles = new String[]{"Videos", "Playlists"};
    private CustomViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TabPagerAdapter pagerAdapter;
    private ArrayList<BaseFragment> pages;
    private VideoListFragment2 videosFragment;
    private ChannelVideoFragment playlistsFragment;
    private ImageView bannerView;
    private ImageView coverView;
    private View toolbar;
    HardwareReceiver hardwareReceiver;

    /**
     * True from a subscribe-button press until a task, a dialog's "no" or a broadcast ends the
     * action; presses are ignored while it is true.
     */
    private boolean subscribing = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.music.ytfor.remove.favorites")) {

            } else if (action.equals("action.music.ytfor.download.video.success")) {
            } else if (action.equals("action.music.ytfor.remove.file.sus")) {

            } else if ("action.music.ytfor.change.statusbar.color".equals(action)) {
                DetailChannelActivity.this.setStatusBarDark(session.isFullscreen());

            } else if ("action.music.ytfor.is.screen".equals(action)) {
                fullScreen = intent.getBooleanExtra("isScreen", false);
                applyFullScreen();

            } else if ("action.music.ytfor.change.view".equals(action)) {
            } else if ("action.music.ytfor.ACTION_NOTIFICATION_CLOSE".equals(action)) {
                DetailChannelActivity.this.finish();
            } else if (action.equals("action.music.ytfor.reload.subscription.account")) {
                // The new state comes from the extra, defaulting to not subscribed. subscribing is
                // cleared so the button accepts presses again.
                subscribed = intent.getBooleanExtra("isSubscribeKey", false);
                subscribing = false;
                updateSubscribeButton(subscribed);
            } else if (action.equals("action.music.ytfor.logout.account.success")) {
                Log.e("DetailChannelActivity", "INTENT_SIGNOUT_ACCOUNT_SUCCESS----> : ");
                // On logout the stored subscription id is emptied and subscribed is reset before
                // the state is fetched again.
                video.setSubscriptionId("");
                subscribed = false;
                refreshSubscriptionState();
            } else if (action.equals("action.music.ytfor.cancel.signin.account")) {
                // Sign-in was abandoned, so the pending subscribe press is dropped.
                subscribing = false;
            } else if (action.equals("action.music.ytfor.login.success")) {
                Log.e("DetailChannelActivity", "INTENT_SIGNIN_SUCCESS----> : ");
                // The refresh runs only if the session reports a login; with subscribing still
                // set, it goes on to subscribe.
                if(session.isLoggedIn()){
                    refreshSubscriptionState();
                }
            }

        }

    };
    public boolean paused = false;
    private boolean fullScreen = false;
    /**
     * Last known subscription state; updateSubscribeButton and refreshSubscriptionState write it.
     */
    private boolean subscribed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.detail_channel_layout);
        toolbar = findViewById(R.id.toolbar);
        layoutInfo = findViewById(R.id.layout_info);
        backIcon = findViewById(R.id.icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.title);
        context = this;
        session = new AppPreferences(this);
        // The repository is created only once per activity instance.
        if (subscriptionDao == null) subscriptionDao = new ContentRepository(this);
        // Without extras the channel stays an empty object and video stays null; with extras both
        // come from the parcelable sent by ChannelActivity.openDetail.
        channel = new ChannelObject();
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null) {
            channel = mBundle.getParcelable("channelObject");
            video = new VideoObject();
            // The channel key goes into the channel id field. loadSubscriptions uses this object,
            // and refreshSubscriptionState skips the lookup while this field is null.
            video.setChannelId(AppUtils.toChannelKey(channel.getChannelId()));
        }
        // Order matters: bindViews reads channel and video, and ends by starting the subscription
        // lookup.
        this.applyTheme();
        this.setupHardwareReceiver();
        this.bindViews();
        this.registerReceivers();
    }

    private void applyTheme() {

        toolbar.setBackgroundColor(AppUtils.getThemeColor(context));
        layoutInfo.setBackgroundColor(AppUtils.getBackgroundColor(context));

        this.setStatusBarDark(false);
    }

    protected void bindViews() {


        session = new AppPreferences(context);
        channelNameView = (TextView) findViewById(R.id.txt_channel_name);
        subscribedView = (TextView) findViewById(R.id.txt_subscribed);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        AppUtils.styleProgressBar(this, progressBar);
        this.subscribeButton = (Button) findViewById(R.id.btSubscribe);
        this.subscribeButton.setOnClickListener(this);

        this.bannerView = (ImageView) findViewById(R.id.img_channel_banner);
        this.coverView = (ImageView) findViewById(R.id.img_channel_cover);

        try {
            // The banner loads from the channel's banner URL. On load error or an exception it
            // falls back to channels4_banner.
            ImageLoader.with(context).load(channel.getBannerUrl()).error(R.drawable.channels4_banner).placeholder(R.drawable.channels4_banner).into(bannerView);
        } catch (Exception e) {
            bannerView.setImageResource(R.drawable.channels4_banner);
        }
        try {
            // The cover loads from the channel's thumbnail URL, with the default avatar as
            // fallback.
            ImageLoader.with(context).load(channel.getThumbnailUrl()).error(R.drawable.default_user_avatar).placeholder(R.drawable.default_user_avatar).into(coverView);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.default_user_avatar);
        }
        this.channelNameView.setText(channel.getTitle());
        // The subscriber count goes through NumberFormatter before it is shown.
        this.subscribedView.setText("Subscribers : " + NumberFormatter.format(channel.getSubscriberCount()));
        this.titleView.setText(channel.getTitle() + "");
        // The title must be selected for the marquee ellipsize to scroll.
        this.titleView.setSelected(true);
        this.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        this.setupTabs();
        this.refreshSubscriptionState();



    }


    private void setupTabs() {
        pages = new ArrayList<>();
        // Both fragments receive the same channel object.
        videosFragment = new VideoListFragment2(channel);
        playlistsFragment = new ChannelVideoFragment(channel);
        pages.add(videosFragment);
        pages.add(playlistsFragment);

        viewPager = (CustomViewPager) findViewById(R.id.viewPagerChannel);
        // An offscreen limit equal to the page count (2) keeps both fragments alive when the tab
        // changes.
        viewPager.setOffscreenPageLimit(pages.size());
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), pages, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(false);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tapstrip);
        tabStrip.setBackgroundColor(AppUtils.getThemeColor(context));
        tabStrip.setViewPager(viewPager);
        tabStrip.setIndicatorColor(Color.WHITE);
        tabStrip.setDividerColor(Color.WHITE);
        tabStrip.setIndicatorHeight(8);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineColor(Color.WHITE);
        tabStrip.setTextColorResource(R.color.cusom_pagesiding_text_color);
        tabStrip.setAllCaps(false);
    }

    private void setupHardwareReceiver() {
        if (hardwareReceiver == null) {
            hardwareReceiver = new HardwareReceiver(this);
            hardwareReceiver.setListener(this);
            hardwareReceiver.register();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setStatusBarDark(boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (dark) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(ColorCompat.getColor(this, R.color.black));
            } else {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(AppUtils.getStatusBarColor(context));
            }
        }
    }

    private void registerReceivers() {
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("action.music.ytfor.remove.favorites");
        filter2.addAction("action.music.ytfor.download.video.success");
        filter2.addAction("action.music.ytfor.remove.file.sus");

        filter2.addAction("action.music.ytfor.change.statusbar.color");
        filter2.addAction("action.music.ytfor.is.screen");
        filter2.addAction("action.music.ytfor.change.view");
        filter2.addAction("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");

        filter2.addAction("action.music.ytfor.reload.subscription.account");
        filter2.addAction("action.music.ytfor.login.success");
        filter2.addAction("action.music.ytfor.cancel.signin.account");

        filter2.addAction("action.music.ytfor.logout.account.success");

        AppUtils.registerAppReceiver(this, receiver, filter2);
    }


    @Override
    public void onDestroy() {
        this.unregisterReceiver(receiver);
        if (hardwareReceiver != null) {
            hardwareReceiver.unregister();
            hardwareReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        if (session.getPlayerMode() > 0) {
            Intent mIntent = new Intent("action.music.ytfor.INTENT_FLOAT_SHOW");
            mIntent.putExtra("showFloat", session.getPlayerMode());
            this.sendBroadcast(mIntent);
        } else {
            this.finish();
            this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyFullScreen();
    }

    private void applyFullScreen() {

        if (fullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    @Override
    public void onRecentAppsPressed() {

    }

    @Override
    public void onHomePressed() {
        // Only overlay mode closes this screen on a home key press.
        if (session.getOverlayMode() > 0) this.finish();

    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the subscribe button is handled; other ids fall through.
            case R.id.btSubscribe:
                // While subscribing is true, repeated presses do nothing.
                if (!subscribing) {
                    this.subscribing = true;
                    if (this.session.isLoggedIn()) {
                        subscribeOrConfirm();
                    } else {
                        // subscribing stays true here, so a later login-success broadcast finishes
                        // the press through refreshSubscriptionState, and cancel-sign-in clears
                        // it.
                        AppUtils.showSignIn(this.context);
                    }
                }
                break;
        }
    }

    private void subscribeOrConfirm() {
        // A press while not subscribed subscribes at once; a press while subscribed first asks for
        // confirmation.
        if (!subscribed) {
            this.subscribe(video);
        } else {
            this.confirmUnsubscribe(video);
        }
    }

    private void subscribe(final VideoObject target) {
        progressBar.setVisibility(View.VISIBLE);

        new BackgroundTask(this) {

            boolean success = false;

            @Override
            protected void doInBackground() {
                // The request carries the VideoObject holding the channel key.
                success = subscriptionDao.subscribe(target);

            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();

                try {

                    // Waits one second before hiding the progress bar and showing the result.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                progressBar.setVisibility(View.GONE);
                if (success) {
                    AppUtils.showToast(context, "Subscribed");
                    // On failure the button keeps its old state; in both cases subscribing is
                    // cleared below so the button accepts presses again.
                    updateSubscribeButton(true);
                } else {
                    AppUtils.showToast(context, "Subscribe failed");
                }
                subscribing = false;


            }
        }.start();
    }

    public void confirmUnsubscribe(final VideoObject target) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only "yes" or "no" closes it. "No" clears
        // subscribing; "yes" leaves it set until unsubscribe finishes.
        builder.setTitle("Notification")
                .setMessage("You want Unsubscribe this channel?")
                .setCancelable(false)
                .setPositiveButton(this.getResources().getString(R.string.text_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                unsubscribe(target);
                            }
                        })
                .setNegativeButton(this.getResources().getString(R.string.text_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                subscribing = false;
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        // In overlay mode the dialog gets the system alert window type so it can show without this
        // activity in front. This window type needs the SYSTEM_ALERT_WINDOW permission.
        if (session.getOverlayMode() > 0) {
            // The requested window type goes through AppUtils.overlayType before it is set.
            alert.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
        }
        alert.show();
    }

    private void unsubscribe(final VideoObject target) {
        progressBar.setVisibility(View.VISIBLE);
        new BackgroundTask(this) {

            boolean success = false;

            @Override
            protected void doInBackground() {
                // Unsubscribing sends the subscription id, not the channel key used by subscribe and
                // loadSubscriptions.
                success = subscriptionDao.unsubscribe(target.getSubscriptionId());
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                // On success the button shows not subscribed at once, before the broadcast comes
                // back; on failure the state is unchanged and only a toast is shown.
                if (success) {
                    AppUtils.showToast(context, "Unsubscribe");
                    updateSubscribeButton(false);

                    // This activity's own receiver also gets the broadcast and sets subscribed and
                    // subscribing to false again.
                    Intent mIntent = new Intent("action.music.ytfor.reload.subscription.account");
                    mIntent.putExtra("isSubscribeKey", false);
                    context.sendBroadcast(mIntent);
                } else {
                    AppUtils.showToast(context, "Fail. Please try again!");
                }
                subscribing = false;
            }
        }.start();
    }

    /**
     * Stores the given state, then picks the drawable. A signed-out session always shows the
     * normal drawable, even when subscribed is true.
     */
    private void updateSubscribeButton(boolean subscribed) {
        this.subscribed = subscribed;
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
        } else
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);

        if(!session.isLoggedIn()){
            subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
        }
    }

    public void refreshSubscriptionState() {
        // With no channel key nothing is fetched, and the button keeps its current look.
        if(video.getChannelId() != null){
            progressBar.setVisibility(View.VISIBLE);
            new BackgroundTask(this) {
                @Override
                protected void doInBackground() {
                // The lookup result goes straight into subscribed, and onPostExecute then redraws
                // the button.
                subscribed = subscriptionDao.loadSubscriptions(video);
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                progressBar.setVisibility(View.GONE);
                updateSubscribeButton(subscribed);
                // a subscribe click was pending (e.g. waiting for sign-in): continue it
                if (subscribing) {
                    if (!subscribed) {
                        subscribeOrConfirm();
                    } else {
                        // Already subscribed, so the pending press ends here and no unsubscribe
                        // dialog appears.
                        updateSubscribeButton(subscribed);
                        subscribing = false;
                    }
                }
            }
            }.start();
        }

    }
}
