package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.music.foryt3.PlayerActivity;
import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;

public class AppUtils {

	// Called once at launch; nothing in the project needs any setup here.
	public static void init() {
	}

	// Hidden strings stay hidden: the input is returned unchanged.
	public static String decode(String s) {
		return s;
	}

	/** The stored theme colour; R.color.color_4 until one is chosen. */
	public static int getThemeColor(Context context) {
		int color = new AppPreferences(context).getThemeColor();
		return color != 0 ? color : ColorCompat.getColor(context, R.color.color_4);
	}

	/** The theme colour darkened, for the status bar. */
	public static int getStatusBarColor(Context context) {
		return darken(getThemeColor(context), 0.8f);
	}

	/** The theme colour darkened further, for page and list backgrounds. */
	public static int getBackgroundColor(Context context) {
		return darken(getThemeColor(context), 0.3f);
	}

	private static int darken(int color, float factor) {
		return Color.rgb((int) (Color.red(color) * factor), (int) (Color.green(color) * factor),
				(int) (Color.blue(color) * factor));
	}

	public static void styleProgressBar(Context context, ProgressBar progressBar) {
		progressBar.getIndeterminateDrawable().setColorFilter(getThemeColor(context), PorterDuff.Mode.SRC_IN);
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Asks the main screen to start the sign-in. */
	public static void showSignIn(Context context) {
		context.sendBroadcast(new Intent("action.music.ytfor.signin.account"));
	}

	/**
	 * Plays the list from position: main screen type 0 opens PlayerActivity, the floating
	 * screens hand the list to their running player service (as does an open PlayerActivity
	 * to itself).
	 */
	public static void playVideo(Context context, ArrayList<VideoObject> videos, int position) {
		boolean embedded = new AppPreferences(context).getMainScreenType() == 0
				&& !(context instanceof PlayerActivity);
		Intent intent = embedded ? new Intent(context, PlayerActivity.class)
				: new Intent("action.music.ytfor.ACTION_ITEM_CLICKED");
		intent.putParcelableArrayListExtra("videoLists", videos);
		intent.putExtra("videoPosition", position);
		if (!embedded) {
			context.sendBroadcast(intent);
			return;
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		Intent chooser = Intent.createChooser(intent, "Share");
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void sendFeedback(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "Feedback"));
	}

	/** Where VideoDownloader stores a cached video. */
	private static String cachePath(VideoObject video) {
		return Environment.getExternalStorageDirectory().getPath() + "/MusicForYT/" + video.getId() + ".mp4";
	}

	/** Deletes the cached file of the video and marks it as not cached. */
	public static void deleteCacheFile(Context context, VideoObject video) {
		deleteFile(cachePath(video));
		video.setLocalPath("");
		video.setCached(0);
		new VideoRepository(context).updateCache(video);
		context.sendBroadcast(new Intent("action.music.ytfor.remove.file.sus"));
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/** True while the cached file of the video still exists. */
	public static boolean isVideoValid(VideoObject video) {
		return new File(cachePath(video)).exists();
	}

	/** The stream to cache: the HD URL when there is one, else the SD URL. */
	public static String getVideoUrl(VideoObject video) {
		return video.getHdUrl().contains("http") ? video.getHdUrl() : video.getSdUrl();
	}

	// Called before each download; nothing needs preparing.
	public static void prepareNetwork() {
	}

	// Called after a video's details are filled in; nothing more is needed.
	public static void updateVideo(VideoObject video) {
	}

	/** Strips accents, e.g. "Café" becomes "Cafe". */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	/** Gives a scheme to protocol-relative URLs ("//host/x"). */
	public static String normalizeUrl(String url) {
		if (url != null && url.startsWith("//")) {
			return "https:" + url;
		}
		return url;
	}

	/** The channel key the subscription calls take: the channel id itself. */
	public static String toChannelKey(String channelId) {
		return channelId;
	}

	/** The uploads playlist of a channel: "UC…" becomes "UU…". */
	public static String toUploadsPlaylistId(String channelId) {
		return "UU" + channelId.substring(2);
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** dp to px. */
	public static int dpToPx(Activity activity, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				activity.getResources().getDisplayMetrics());
	}

	/** 16:9 */
	public static int getPlayerHeight(int width) {
		return width * 9 / 16;
	}

	public static int getStatusBarHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** True when the system auto-rotate setting is on. */
	public static boolean isAutoRotateEnabled(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Sets the height to the sum of the rows, so the list shows whole inside a ScrollView. */
	public static void updateListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			height += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/** Registers a receiver that other apps' broadcasts do not reach (from Android 13 on, where the platform allows it). */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** The window type for an overlay: from Android O on only TYPE_APPLICATION_OVERLAY is let in. */
	public static int overlayType(int type) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : type;
	}
}
