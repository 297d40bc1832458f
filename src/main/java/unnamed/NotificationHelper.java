/*
 * Posts and cancels one ongoing notification for the playing video. It shows the video title, or
 * the oops message, with the thumbnail as large icon. Tapping it opens the main screen chosen in
 * preferences, and a close control sends a broadcast. showNotification loads the thumbnail on a
 * new thread, then under the object's lock builds a custom RemoteViews layout on Jelly Bean and
 * up, or a plain compat one below. A request counter, raised by every show and cancel, lets only
 * the latest request post. cancelNotification takes the same lock, so a cancel cannot land between
 * a show's check and its notify.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.music.foryt3.MainActivityFloating;
import com.music.foryt3.MainActivityFloatingWebview;
import com.music.foryt3.R;
import com.music.foryt3.object.VideoObject;

public class NotificationHelper {
	public static boolean notificationActive = false;
	private Context context;
	/**
	 * Every notify and cancel uses this one id, so each new notification replaces the previous
	 * one.
	 */
	private static int notificationId = 1;
	private NotificationManager notificationManager;
	/**
	 * Starts as the launcher icon and is overwritten by each show thread with the loaded
	 * thumbnail, or the launcher icon again.
	 */
	private Bitmap largeIcon;
	/** Counts the shows and cancels asked for, so that only the latest one takes effect. */
	private volatile int requests;

	public NotificationHelper(Context ctx) {
		// Keeps the application context rather than the passed one, which outlives any single
		// screen.
		context = ctx.getApplicationContext();

		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
	}

	public void showNotification(final VideoObject video, final boolean oops) {
		notificationActive = true;
		// The ticket is taken before the thread starts. For example, show gets ticket 1 and a
		// second show gets ticket 2. If thread 1 finishes last, it sees requests at 2 and posts
		// nothing.
		final int request = ++requests;

		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null thumbnail falls back to the launcher icon.
				largeIcon = ImageLoader.loadThumbnail(video.getThumbnailUrl());
				if (largeIcon == null)
					largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				synchronized (NotificationHelper.this) {
					// A show that a newer show or a cancel overtook while the thumbnail loaded posts nothing.
					if (request != requests)
						return;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						showCustomNotification(video, largeIcon, oops);
					} else {
						showCompatNotification(video, largeIcon, oops);
					}
				}
			}
		}).start();
	}

	/**
	 * With oops, the ticker and title are the oops string resource instead of the video title. The
	 * tap intent is a launcher MAIN intent for mainScreen, with request code 100 and
	 * FLAG_UPDATE_CURRENT. FLAG_ONGOING_EVENT keeps the user from swiping it away.
	 */
	public void showCompatNotification(final VideoObject video, Bitmap bmp, boolean oops) {
		String ticker = "";
		if (oops) {
			String pat = context.getResources().getString(R.string.oops_message);
			ticker = pat;
		} else
			ticker = video.getTitle();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder = builder.setSmallIcon(R.drawable.icon_x24)
				.setTicker(ticker)
				.setContentTitle(ticker)
				.setLargeIcon(bmp)
				.setPriority(Notification.PRIORITY_MAX);

		Intent resultIntent = new Intent(context, mainScreen());
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 100, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent closeIntent = new Intent("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
		PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 1, closeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The close action has an empty label, so only its icon identifies it.
		builder.addAction(R.drawable.abc_ic_clear_mtrl_alpha, "", closePendingIntent);

		builder.setContentIntent(resultPendingIntent);
		Notification notification = builder.build();

		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId, notification);
	}

	@SuppressLint("NewApi")
	public void showCustomNotification(final VideoObject video, Bitmap bmp, boolean oops) {
		String ticker = "";
		if (oops) {
			String pat = context.getResources().getString(R.string.oops_message);
			ticker = pat;
		} else
			ticker = video.getTitle();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder = builder.setSmallIcon(R.drawable.icon_x24)
				.setTicker(ticker)
				.setLargeIcon(bmp)
				.setContentTitle(ticker)
				.setAutoCancel(false)
				.setPriority(Notification.PRIORITY_MAX);

		Intent resultIntent = new Intent(context, mainScreen());
		resultIntent.setAction(Intent.ACTION_MAIN);
		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 100, resultIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Intent closeIntent = new Intent("action.music.ytfor.ACTION_NOTIFICATION_CLOSE");
		PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 1, closeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
		// Without a bitmap, the layout keeps its own image in imageView1.
		if (bmp != null) {
			remoteViews.setImageViewBitmap(R.id.imageView1, bmp);
		}

		remoteViews.setTextViewText(R.id.tvTitle, (ticker));

		remoteViews.setOnClickPendingIntent(R.id.btnClose, closePendingIntent);

		builder.setContentIntent(resultPendingIntent);
		Notification notification = builder.build();
		// Assigned after build, so it overrides the standard content view the builder produced.
		notification.contentView = remoteViews;

		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(notificationId, notification);

	}

	/** The main screen that plays in this floating player: type 1's, else the WebView one's. */
	private Class<?> mainScreen() {
		return new AppPreferences(context).getMainScreenType() == 1 ? MainActivityFloating.class : MainActivityFloatingWebview.class;
	}

	/**
	 * Raising the counter under the lock makes any show still loading its thumbnail post nothing
	 * afterwards.
	 */
	public synchronized void cancelNotification() {
		requests++;
		notificationManager.cancel(notificationId);
	}

}
