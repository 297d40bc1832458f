/*
 * Downloads one video at a time to an .mp4 named after its id in a MusicForYT folder on external
 * storage. It reports start, progress, success and status through broadcasts, and marks the video
 * cached in VideoRepository. getInstance hands out a shared thread, and startDownload sets the
 * current video, starting the thread only if it was never started. run loops while downloading is
 * set, and a pass stops at the next chunk once the current video changes or the flag clears,
 * deleting the partial file. When run ends, the shared instance is dropped, so the next
 * getInstance builds a fresh thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.music.foryt3.object.VideoObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoDownloader extends Thread {
	/**
	 * Cleared at the end of run, because a finished thread cannot be started again.
	 */
	private static VideoDownloader instance;
	private boolean downloading = false;
	private VideoObject currentVideo;
	private Context context;
	private VideoRepository videoStore;
	AppPreferences preferences;
	/**
	 * Path of the file being written; it is set before the transfer and used for the success
	 * record and for deletion on failure.
	 */
	public String localPath = "";

	public VideoDownloader(Context ctx) {
		context = ctx;
		videoStore = new VideoRepository(context);
		preferences = new AppPreferences(ctx);
	}

	public static VideoDownloader getInstance(Context ctx) {
		if (instance == null) {
			instance = new VideoDownloader(ctx);

		}
		return instance;
	}

	public void run() {
		super.run();
		while (downloading && currentVideo != null) {
			downloadVideo(currentVideo);
		}
		instance = null;
	}

	private void downloadVideo(VideoObject video) {

		// At least one of the HD or SD URLs must be non-empty; AppUtils.getVideoUrl supplies the
		// address actually downloaded.
		if (!video.getHdUrl().equals("") || !video.getSdUrl().equals("")) {
			if (downloadToFile(video, AppUtils.getVideoUrl(video))) {
				// On success, a cached flag of 1 marks the video as cached, with its local file path.
				currentVideo.setCached(1);
				currentVideo.setLocalPath(localPath);
				videoStore.updateCache(currentVideo);
				Intent intent = new Intent("action.music.ytfor.download.video.success");
				intent.putExtra("youtubeId", currentVideo.getId());
				intent.putExtra("urlLocal", localPath);
				context.sendBroadcast(intent);

				downloading = false;
				Intent messageIntent = new Intent("action.music.ytfor.show.message");
				messageIntent.putExtra("show", "Cached");
				messageIntent.putExtra("name", currentVideo.getTitle());
				context.sendBroadcast(messageIntent);
			} else if (video.getId().equals(currentVideo.getId())) {
				// a download aborted for another video goes on with that one
				downloading = false;
			}
		}
	}

	private boolean downloadToFile(VideoObject video, String url) {

		try {

			// Checked before connecting, so a download already switched or stopped opens no
			// connection.
			if (!downloading || !video.getId().equals(currentVideo.getId())) {
				return false;
			}

			AppUtils.prepareNetwork();
			URL downloadUrl = new URL(url);

			URLConnection connection;

			connection = downloadUrl.openConnection();

			connection.connect();

			int fileLength = connection.getContentLength();

			InputStream input = new BufferedInputStream(downloadUrl.openStream(), 8192);

			String fileName = video.getId();
			File localFile = new File(Environment.getExternalStorageDirectory().getPath() + "/MusicForYT" + "/"
					+ fileName + ".mp4");
			localFile.getParentFile().mkdirs();
			localPath = localFile.getAbsolutePath();
			OutputStream output = new FileOutputStream(localFile.getAbsolutePath());

			byte data[] = new byte[1024];

			long total = 0;
			int count;

			// This is the next whole percent to report. For a 2,000,000-byte file, 20,000 bytes
			// give percent 1, which is sent, and the threshold moves to 2. A read that jumps to 5
			// sends 5 but moves the threshold only to 3, so the following reads send again until
			// it catches up.
			int percentComplete = 1;

			while ((count = input.read(data)) != -1) {

				// Checked on every chunk: a cleared flag or a switched video deletes the partial
				// file and reports failure.
				if (!downloading || !video.getId().equals(currentVideo.getId())) {
					AppUtils.deleteFile(localPath);
					output.flush();
					output.close();
					return false;
				}

				total += count;
				int percent = (int) (total * 100 / fileLength);
				if (percent >= percentComplete) {
					percentComplete++;
					Intent intent = new Intent("action.music.ytfor.update.seekbar");
					intent.putExtra("percen", percent);
					context.sendBroadcast(intent);
				}
				output.write(data, 0, count);

			}

			output.flush();
			output.close();
			input.close();
			return true;
		} catch (Exception e) {
			// Any exception deletes whatever localPath names and returns false; downloadVideo then
			// stops only if this video is still current.
			AppUtils.deleteFile(localPath);
			e.printStackTrace();

		}

		return false;
	}

	/**
	 * Clearing this ends the current transfer at its next chunk, and then run.
	 */
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}

	public void startDownload(VideoObject video) {

		currentVideo = video;
		this.downloading = true;

		// Only a thread never started is started. A running thread picks up the new currentVideo
		// through the loop in run.
		if (getState() == State.NEW) {
			Intent intent = new Intent("action.music.ytfor.show.message");
			intent.putExtra("show", "Start caching");
			intent.putExtra("name", video.getTitle());
			context.sendBroadcast(intent);
			start();
		}

	}
}
