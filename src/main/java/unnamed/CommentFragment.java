/*
 * Shows one video's details, subscribe and like controls, and a paged list of its comments, all in
 * a single ListView whose header holds the detail views. initialize builds the list and header,
 * and binding the header starts loadVideoInfo; loadComments then loads the first page, and
 * setVideo reruns both loads for a new video. Each network call runs in a BackgroundTask:
 * doInBackground calls YouTubeService or ContentRepository, and onPostExecute updates the views. A
 * tap on subscribe, like or dislike sets a pending flag that blocks repeat taps. When logged out,
 * the tap asks for sign-in instead and leaves the flag set, so the reload after a login broadcast
 * performs the queued action. A receiver reloads comments after a post and keeps subscription and
 * rating state in step with login, logout and subscription broadcasts.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CommentFragment extends BaseFragment implements View.OnClickListener{

	private LinearLayout likeLayout, dislikeLayout,moreLayout;
	private TextView nameText, channelText,subscriberCountText, viewsText, likesText,dislikesText , dateAddedText,infoText,categoryText;
	private ImageView arrowImage, thumbImage,circularAvatar;

	private ImageView likeButton, dislikeButton;

	/**
	 * loadComments and resetList replace this list with a new one rather than clearing it. Each
	 * new list reaches the adapter through setComments.
	 */
	ArrayList<YoutubeComment> comments;
	private YouTubeService youTubeService;
	private ContentRepository contentRepository;
	private AppPreferences session;

	private Button addCommentButton;
	/**
	 * The comment fetch currently running, either the first page or a later one. It is cancelled
	 * before a new fetch is started.
	 */
	BackgroundTask loadTask;

	private CommentAdapter commentAdapter;

	private ListView commentList;
	private ProgressBar commentProgress;
	private TextView emptyText;
	private Button subscribeButton;
	private ProgressBar subscribeProgress;

	private VideoObject video;
	/**
	 * Set by the scroll listener when the last row, header and footer included, is on screen. Read
	 * when scrolling stops.
	 */
	private boolean isLastItemVisible = false;
	/**
	 * Set after each page arrives and cleared at the start of loadMoreComments, so a second idle
	 * scroll cannot start another fetch while one runs.
	 */
	private boolean hasMoreComments = false;
	/**
	 * Pending flags block repeat taps on their control and mark an action to carry out after the
	 * next video info load. Each is cleared when its request finishes, and all are cleared on
	 * cancelled sign-in or on a logged-out tap.
	 */
	private boolean subscribePending = false;
	private boolean likePending = false;
	private boolean dislikePending = false;
	/**
	 * SimpleDateFormat is not thread-safe. Both formats are used only from onPostExecute() in
	 * bindVideoInfo().
	 */
	private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd/MM/yyy");
	/**
	 * Last known subscription state of the video's channel. It is written by loadVideoInfo,
	 * updateSubscribeState and the receiver.
	 */
	private boolean subscribed = false;

	private View headerView;
	private View footerView;
	/**
	 * Tracks whether footerView is attached. This lets addFooter and removeFooter be called
	 * repeatedly without adding the footer twice or removing it when absent.
	 */
	private boolean footerAdded = false;

	/**
	 * Whether the description and extra info are shown. The arrow tap flips it.
	 */
	public boolean isExpanded = false;

	/**
	 * Order matters here. comments must exist before setupList hands it to the CommentAdapter.
	 * setupList also binds the header views and starts loadVideoInfo, and that must happen before
	 * loadComments uses commentProgress.
	 */
	public void initialize(View contentView){
		contentRepository = new ContentRepository(activity);
		youTubeService = new YouTubeService(activity);
		session = new AppPreferences(activity);
		comments = new ArrayList<>();
		setupList(contentView);
		loadComments();
	}

	@Override
	protected void initViews(View v) {
		initialize(v);
		registerReceivers();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_comment;
	}

	/**
	 * With a null video nothing reloads and the old views stay. Both loads touch the progress
	 * bars, so this expects initViews to have run.
	 */
	public void setVideo(VideoObject data){
		video = data;

		if(video!=null){
			loadVideoInfo();
			loadComments();
		}
	}

	private void bindViews(View contentView) {
		likeLayout = (LinearLayout) contentView.findViewById(R.id.layoutLike);
		dislikeLayout = (LinearLayout) contentView.findViewById(R.id.layoutDislike);
		moreLayout = (LinearLayout) contentView.findViewById(R.id.layoutMore);

		nameText = (TextView) contentView.findViewById(R.id.tvNameVideo);
		viewsText = (TextView) contentView.findViewById(R.id.tvViews);
		likesText = (TextView) contentView.findViewById(R.id.tvLikes);
		dislikesText = (TextView) contentView.findViewById(R.id.tvDislikes);
		channelText = (TextView) contentView.findViewById(R.id.tvChannel);
		subscriberCountText = (TextView) contentView.findViewById(R.id.tvSubscribed);
		infoText = (TextView) contentView.findViewById(R.id.tvInfomation);
		categoryText = (TextView) contentView.findViewById(R.id.tvCategory);
		dateAddedText = (TextView) contentView.findViewById(R.id.tvDateAdded);

		arrowImage = (ImageView) contentView.findViewById(R.id.imgArrow);
		arrowImage.setOnClickListener(this);
		// The description and extra layout start hidden to match isExpanded being false.
		infoText.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);

		likeButton = (ImageView) contentView.findViewById(R.id.btLike);
		dislikeButton = (ImageView) contentView.findViewById(R.id.btDislike);

		thumbImage = (ImageView) contentView.findViewById(R.id.imgThumb);
		circularAvatar =  (ImageView) contentView.findViewById(R.id.circularImageView);

		subscribeProgress  = (ProgressBar) contentView.findViewById(R.id.progressBarBtnSubscriber);
		AppUtils.styleProgressBar(activity, subscribeProgress);

		subscribeButton = (Button) contentView.findViewById(R.id.btSubscribe);
		subscribeButton.setOnClickListener(this);

		dislikeLayout.setOnClickListener(this);
		likeLayout.setOnClickListener(this);

		// Runs only once the header views are found, because loadVideoInfo shows subscribeProgress
		// straight away.
		loadVideoInfo();
	}

	public void loadVideoInfo(){
		// Skipped when there is no video or its id has three characters or fewer. loadComments
		// uses the same check.
		if(video!=null && video.getId().length()>3){
			Log.e("CommentFragment","getVideoInfomation----> : "+video.getTitle());
			subscribeProgress.setVisibility(View.VISIBLE);

			new BackgroundTask(activity){

				@Override
				protected void doInBackground() {
					// The result of fillVideoInfo replaces the field, so bindVideoInfo and the
					// queued actions below read the filled object. Subscription and rating are
					// fetched only when logged in; otherwise subscribed is forced to false.
					video = youTubeService.fillVideoInfo(activity, video);
					if(session.isLoggedIn()){
						subscribed = contentRepository.loadSubscriptions(video);
						contentRepository.loadRating(video);
					}else{
						subscribed =false;
					}
				}

				@Override
				protected void onPostExecute() {
					super.onPostExecute();
					// Nothing is bound or performed when fillVideoInfo returned null.
					if(video!=null){
						bindVideoInfo();
						subscribeProgress.setVisibility(View.GONE);
						updateSubscribeState(subscribed);

						// do queued up subscribe/like/dislike
						if(subscribePending && session.isLoggedIn()){
							// not subscribed -> subscribe
							if(!subscribed) onSubscribeClick();
							else{
								// Already subscribed: the queued tap is dropped rather than
								// opening the unsubscribe dialog. A tap made while logged out
								// therefore never unsubscribes.
								updateSubscribeState(subscribed);
								subscribePending = false;
							}
						}

						if(likePending && session.isLoggedIn()){
							// A queued like is sent only if the fetched rating is not already
							// like. Otherwise the flag is cleared and the buttons show the current
							// rating. getStatus must be non-null here.
							if(!video.getStatus().equals("like"))
								like(video);
							else{
								updateLikeState(video.getStatus());
								likePending = false;
							}
						}

						// The same rule applies to a queued dislike against a fetched dislike
						// rating.
						if(dislikePending && session.isLoggedIn()){
							if(!video.getStatus().equals("dislike"))
								dislike(video);
							else{
								updateLikeState(video.getStatus());
								dislikePending = false;
							}
						}
					}
				}
			}.start();
		}
	}

	private void bindVideoInfo(){
		// Binding is skipped for an empty id. Each "" + value concatenation shows a null field as
		// the text null. Empty thumbnail URLs leave the image views as they were.
		if(!TextUtils.isEmpty(video.getId())){
			String thumbUrl = video.getThumbnailUrl();
			if(!TextUtils.isEmpty(thumbUrl)){
				ImageLoader.with(activity).load(thumbUrl).placeholder(R.drawable.item_video_img_thumb).error(R.drawable.item_video_img_thumb).into(thumbImage);
			}

			String channelThumb = video.getChannelThumbnailUrl();
			if (!TextUtils.isEmpty(channelThumb)) {
				ImageLoader.with(activity).load(channelThumb).placeholder(R.drawable.default_user_avatar).error(R.drawable.default_user_avatar).into(circularAvatar);
			}

			nameText.setText(""+video.getTitle());

			viewsText.setText("Views : "+NumberFormatter.format(video.getViewCount()));
			likesText.setText(""+NumberFormatter.format(video.getLikeCount()));
			dislikesText.setText(""+NumberFormatter.format(video.getDislikeCount()));

			channelText.setText(""+video.getChannelTitle());
			subscriberCountText.setText(NumberFormatter.format(video.getSubscriberCount())+" subscribers");

			updateLikeState(video.getStatus());

			// informations
			infoText.setText(""+video.getDescription());
			categoryText.setText(""+video.getCategory());

			String dateAdded = null;
			try {
				// getPublishedAt() is parsed as a yyyy-MM-dd string. If it does not parse, dateAdded
				// stays null and the label reads "null".
				Date date = isoDateFormat.parse(video.getPublishedAt());
				dateAdded = displayDateFormat.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dateAddedText.setText(""+dateAdded);

		}
	}

	/**
	 * Status values other than none, like and dislike leave both buttons unchanged. A null status
	 * throws NullPointerException.
	 */
	private void updateLikeState(String status) {
		if(status.equals("none")){
			likeButton.setSelected(false);
			dislikeButton.setSelected(false);
		}else if(status.equals("like")){
			likeButton.setSelected(true);
			dislikeButton.setSelected(false);
		}else if(status.equals("dislike")){
			likeButton.setSelected(false);
			dislikeButton.setSelected(true);
		}
	}

	/**
	 * Subscribes when not subscribed. When already subscribed, it asks for confirmation first and
	 * unsubscribes only on yes.
	 */
	private void onSubscribeClick() {
		Log.e("CommentFragment","clickButton----> : "+subscribed);
		if (!subscribed){
			subscribe(video);
		}else {
			confirmUnsubscribe(video);
		}
	}

	/**
	 * Stores the state and picks the button drawable. When logged out, the normal drawable is
	 * shown whatever the state.
	 */
	private void updateSubscribeState(boolean subscribed) {
		this.subscribed = subscribed;
		if(subscribed){
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_ok);
		}else{
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}

		if(!session.isLoggedIn()){
			subscribeButton.setBackgroundResource(R.drawable.selector_ic_subscribe_normal);
		}
	}


	/**
	 * On success the state flips and a reload broadcast carries true. On failure the state is left
	 * as it was. In both cases subscribePending is cleared and the progress is hidden, so the
	 * button accepts taps again.
	 */
	private void subscribe(final VideoObject video) {
		subscribeProgress.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				// The one-second sleep that follows delays onPostExecute(), and with it the end of the
				// progress display, on both outcomes.
				success = contentRepository.subscribe(video);
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if (success){
					AppUtils.showToast(activity,"Subscribed");
					updateSubscribeState(true);
					Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
					// The extra carries the new state. This fragment's own receiver
					// also handles it and clears subscribePending.
					intent.putExtra("isSubscribeKey",true);
					activity.sendBroadcast(intent);
				}else{
					AppUtils.showToast(activity,"Subscribe failed");
				}
				subscribePending = false;
				subscribeProgress.setVisibility(View.GONE);
			}
		}.start();
	}

	/**
	 * setCancelable(false) means the dialog closes only through a button, and both buttons end
	 * with subscribePending cleared. Yes clears it in unsubscribe's onPostExecute, and no clears
	 * it directly.
	 */
	public void confirmUnsubscribe(final VideoObject video){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				activity, R.style.AppCompatAlertDialogStyle);
		alertDialogBuilder.setTitle("Notification").setMessage(
				"You want Unsubscribe this channel?").setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								unsubscribe(video);
							}
						}).setNegativeButton(getResources().getString(R.string.text_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						subscribePending = false;
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// In overlay mode TYPE_SYSTEM_ALERT (TYPE_APPLICATION_OVERLAY from Android O on) draws the
		// dialog as a system overlay. It needs the overlay permission for show() to succeed.
		if (session.getOverlayMode() > 0)
			alertDialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		alertDialog.show();
	}

	/**
	 * Mirrors subscribe: on success the state becomes false and the reload broadcast carries
	 * false.
	 */
	private void unsubscribe(final VideoObject video) {
		subscribeProgress.setVisibility(View.VISIBLE);
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				// Unsubscribes by video.getSubscriptionId(). The logout handler blanks that id.
				success = contentRepository.unsubscribe(video.getSubscriptionId());
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if (success) {
					AppUtils.showToast(activity, "Unsubscribe");
					updateSubscribeState(false);
					Intent intent = new Intent("action.music.ytfor.reload.subscription.account");
					intent.putExtra("isSubscribeKey",false);
					activity.sendBroadcast(intent);
				} else {
					AppUtils.showToast(activity, "Fail. Please try again!");
				}
				subscribePending = false;
				subscribeProgress.setVisibility(View.GONE);
			}
		}.start();
	}

	/**
	 * There is no progress indicator. likePending alone blocks repeat taps until onPostExecute
	 * clears it, whether the request succeeded or failed.
	 */
	private void like(final VideoObject video) {
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = contentRepository.likeVideo(video);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if(success) {
					refreshCounts();
				}
				likePending = false;
			}
		}.start();
	}

	private void dislike(final VideoObject video) {
		new BackgroundTask(activity) {
			boolean success = false;

			@Override
			protected void doInBackground() {
				success = contentRepository.dislikeVideo(video);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if(success) {
					refreshCounts();
				}
				dislikePending = false;
			}
		}.start();
	}

	/**
	 * Reads the counts and status back from video. New values appear only if the repository call
	 * updated that object.
	 */
	private void refreshCounts() {
		likesText.setText(""+NumberFormatter.format(video.getLikeCount()));
		dislikesText.setText(""+NumberFormatter.format(video.getDislikeCount()));
		updateLikeState(video.getStatus());
	}


	/**
	 * addHeader runs before the adapter is attached, so the header with all the video detail views
	 * is part of the list from the first bind. The adapter is built here but attached later, in
	 * resetList.
	 */
	private void setupList(View v) {
		commentList = (ListView) v.findViewById(R.id.lvComment);
		addHeader();
		commentProgress = (ProgressBar) v.findViewById(R.id.progressBarComment);
		AppUtils.styleProgressBar(activity, commentProgress);
		commentAdapter = new CommentAdapter(activity, comments);
		emptyText=(TextView)v.findViewById(R.id.txt_nodata);
		emptyText.setText("");
		commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Example: first 10, 5 visible and 15 total gives 15 == 15, so the bottom has been
				// reached. totalItemCount counts header and footer rows too.
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				if (lastVisibleItem == totalItemCount) {
					isLastItemVisible = true;
				} else {
					isLastItemVisible = false;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fetches only when scrolling has stopped at the bottom and no fetch is running.
				if (isLastItemVisible && (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)) {
					if (hasMoreComments) {
						loadMoreComments();
					}
				}
			}
		});
	}

	/**
	 * The footer is added before setAdapter and removed after it. A footer present when setAdapter
	 * runs makes ListView wrap the adapter, so footers can be added and removed later, which older
	 * platform versions require.
	 */
	private void resetList() {
		emptyText.setText("");
		addFooter();
		comments = new ArrayList<YoutubeComment>();
		if (commentAdapter != null) {
			commentAdapter.setComments(comments);
			commentList.setAdapter(commentAdapter);
		}
		removeFooter();
	}

	/**
	 * Starts over: clears the list, cancels any running fetch and loads the first page. The
	 * receiver also calls this after a comment is posted.
	 */
	public void loadComments() {
		comments = new ArrayList<YoutubeComment>();
		if (video != null && video.getId().length()>3) {
			commentProgress.setVisibility(View.VISIBLE);
			if (loadTask != null) {
				loadTask.cancel();
			}
			resetList();

			loadTask = new BackgroundTask(activity) {
				@Override protected void doInBackground() {
					comments = youTubeService.getVideoComments(video.getId(), ApiKeyProvider.getApiKey(activity));
				}
				@Override protected void onPostExecute() {
					super.onPostExecute();

					commentAdapter.setComments(comments);
					// Paging is enabled after every first page, even an empty one.
					// loadMoreComments decides whether a further fetch happens.
					hasMoreComments = true;
					commentProgress.setVisibility(View.GONE);

					if (comments.size() > 0) {
						emptyText.setText("");
					}else {
						emptyText.setText("No result");
					}
					// Example: 24 or more comments attach the loading footer, while 23 or fewer
					// leave it off.
					if (comments.size() >= 25 - 1) {
						addFooter();
					}
				}
			};
			loadTask.start();
		}
	}

	/**
	 * hasMoreComments is cleared first so that only one fetch runs, and onPostExecute sets it
	 * again. If the adapter holds fewer than 24 comments, the footer is removed and the flag stays
	 * false, which ends paging.
	 */
	public void loadMoreComments() {
		hasMoreComments = false;
		if (youTubeService != null) {
			if ((25 - 1) > commentAdapter.getCount()) {
				removeFooter();
			} else {
				if (loadTask != null) {
					loadTask.cancel();
				}

				loadTask = new BackgroundTask(activity) {
					private ArrayList<YoutubeComment> loaded = new ArrayList<YoutubeComment>();

					@Override
					protected void doInBackground() {
						// nextVideoComments takes no video id, so the page it returns depends on
						// state held in youTubeService.
						loaded = youTubeService.nextVideoComments();
					}

					@Override
					protected void onPostExecute() {
						super.onPostExecute();
						commentAdapter.addComments(loaded);
						hasMoreComments = true;
						// Example: 10 loaded is fewer than 25, so the footer is removed. A page of
						// 25 or more keeps it.
						if (25 > loaded.size()) {
							removeFooter();
						}
					}
				};
				loadTask.start();
			}
		}
	}

	/**
	 * The header layout holds the video detail views, so bindViews runs on it rather than on the
	 * fragment layout.
	 */
	public void addHeader(){
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.header_add_comment, null, false);
		commentList.addHeaderView(headerView);
		addCommentButton = (Button) headerView.findViewById(R.id.btAddComment);
		addCommentButton.setOnClickListener(this);
		bindViews(headerView);
	}

	@SuppressLint("InflateParams")
	public void addFooter() {
		if (!footerAdded) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			footerView = inflater.inflate(R.layout.layout_footer, null, false);
			commentList.addFooterView(footerView);
			footerAdded = true;
		}
	}

	public void removeFooter() {
		if (footerAdded) {
			commentList.removeFooterView(footerView);
			footerAdded = false;
		}
	}

	/**
	 * On success the add-comment broadcast reaches this fragment's receiver, which reloads the
	 * comments so the new one appears.
	 */
	private void postComment(final String commentText) {
		emptyText.setText("");
		AppUtils.showToast(activity, "Waiting, Your comments is being post");
		new BackgroundTask(activity) {
			boolean posted = false;

			@Override
			protected void doInBackground() {
				posted = contentRepository.postComment(video.getId(), commentText);
			}

			@Override
			protected void onPostExecute() {
				super.onPostExecute();
				if (posted) {
					activity.sendBroadcast(new Intent("action.music.ytfor.add.comment.success"));
					AppUtils.showToast(activity, "Add comment successed");
				} else {
					AppUtils.showToast(activity, "Add comment failed");
				}
			}
		}.start();
	}

	/**
	 * Forces the keyboard open before the dialog is built, and Cancel hides it again. Add posts
	 * the trimmed text, which can be empty.
	 */
	private void showCommentDialog() {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm!=null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
		builder.setTitle("Write comment");

		final EditText input = new EditText(activity);
		input.requestFocus();
		input.setTextColor(Color.BLACK);
		input.setPadding(50, 50, 50, 30);
		builder.setView(input);

		builder.setPositiveButton("Add",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String commentText = input.getText().toString().trim();
				postComment(commentText);
			}
		});
		builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		AlertDialog dialog = builder.create();
		// On phones the dialog is centred and offset by 200 pixels in y. SOFT_INPUT_ADJUST_RESIZE
		// lets it resize when the keyboard shows.
		if (!AppUtils.isTablet(activity)){
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.y = -200;
		}
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (session.getOverlayMode() > 0)
			dialog.getWindow().setType(AppUtils.overlayType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (!session.isLoggedIn()) {
			subscribePending = false;
			likePending = false;
			dislikePending= false;
		}
		switch (v.getId()) {

			case R.id.btSubscribe:
				// The flag is set before the login check, so a logged-out tap stays queued and
				// loadVideoInfo performs it after login. Repeat taps are ignored while the flag is
				// set.
				if (!subscribePending) {
					subscribePending = true;
					if (session.isLoggedIn()) {
						onSubscribeClick();
					} else {
						AppUtils.showSignIn(activity);
					}
				}
				break;
				// Adding a comment is not queued. A logged-out tap only asks for sign-in.
				case R.id.btAddComment:
					if (session.isLoggedIn()) {
						showCommentDialog();
					} else {
						AppUtils.showSignIn(activity);
					}
				break;
			case R.id.imgArrow:
				toggleExpanded();
				break;
			case R.id.layoutLike:
				if (!likePending) {
					likePending = true;
					if (session.isLoggedIn()) {
						like(video);
					} else {
						AppUtils.showSignIn(activity);
					}
				}
				break;
			case R.id.layoutDislike:
				if (!dislikePending) {
					dislikePending = true;
					if (session.isLoggedIn()) {
						dislike(video);
					} else {
						AppUtils.showSignIn(activity);
					}
				}
					break;
		}
	}


	/**
	 * Shows or hides the description and extra layout together, and keeps the arrow selected while
	 * they show.
	 */
	private void toggleExpanded() {
		if (!isExpanded) {
			infoText.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.VISIBLE);
			isExpanded = true;
			arrowImage.setSelected(true);
		} else {
			infoText.setVisibility(View.GONE);
			moreLayout.setVisibility(View.GONE);
			isExpanded = false;
			arrowImage.setSelected(false);
		}
	}

	public void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.music.ytfor.add.comment.success");
		filter.addAction("action.music.ytfor.reload.subscription.account");
		filter.addAction("action.music.ytfor.logout.account.success");
		filter.addAction("action.music.ytfor.login.success");
		filter.addAction("action.music.ytfor.cancel.signin.account");

		AppUtils.registerAppReceiver(activity, receiver, filter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("action.music.ytfor.add.comment.success")) {
				loadComments();
			}else if (action.equals("action.music.ytfor.reload.subscription.account")) {
				// A missing extra counts as not subscribed. This branch also handles this
				// fragment's own subscribe and unsubscribe broadcasts.
				subscribed = intent.getBooleanExtra("isSubscribeKey",false);
				subscribePending=false;
				updateSubscribeState(subscribed);
			}else if (action.equals("action.music.ytfor.logout.account.success")) {
				// Logout blanks the subscription id and rating, then reloads the info without the
				// login-only fields. video must be set here.
				video.setSubscriptionId("");
				subscribed = false;
				video.setStatus("none");
				loadVideoInfo();
			}else if (action.equals("action.music.ytfor.cancel.signin.account")) {
				subscribePending = false;
				likePending = false;
				dislikePending = false;
			}else if (action.equals("action.music.ytfor.login.success")) {
				// Reloads only if the session reports a login. When it does, any queued actions
				// run after the reload.
				if (session.isLoggedIn()){
					loadVideoInfo();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(receiver);
	}
}
