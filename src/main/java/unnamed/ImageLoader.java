package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageLoader.with(context).load(url).placeholder(res).error(res).into(view): shows the
 * placeholder, downloads off the main thread, then shows the image or the error image.
 */
public class ImageLoader {

	private static final ExecutorService executor = Executors.newFixedThreadPool(4);
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The latest URL asked for each view (main thread only), so a recycled row keeps only its own image. */
	private static final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	private String url;
	private int placeholderRes;
	private int errorRes;

	public static ImageLoader with(Context context) {
		return new ImageLoader();
	}

	public ImageLoader load(String url) {
		this.url = url;
		return this;
	}

	public ImageLoader placeholder(int drawableRes) {
		this.placeholderRes = drawableRes;
		return this;
	}

	public ImageLoader error(int drawableRes) {
		this.errorRes = drawableRes;
		return this;
	}

	public void into(final ImageView view) {
		final String requested = url;
		requests.put(view, requested);
		if (placeholderRes != 0) {
			view.setImageResource(placeholderRes);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadThumbnail(requested);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (requests.get(view) != requested) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else if (errorRes != 0) {
							view.setImageResource(errorRes);
						}
					}
				});
			}
		});
	}

	/** Downloads and decodes an image on the calling thread; null on failure. */
	public static Bitmap loadThumbnail(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
