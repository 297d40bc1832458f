package unnamed;

import android.content.Context;

/**
 * CallbackThread under the names the screens use: doInBackground() runs on the worker thread,
 * then onPostExecute() on the thread that built the task (build it on the main thread), unless
 * cancel() came first. Like any Thread, a task starts once.
 */
public class BackgroundTask extends CallbackThread {

	private volatile boolean cancelled = false;

	public BackgroundTask(Context context) {
		super(context);
	}

	protected void doInBackground() {
	}

	protected void onPostExecute() {
	}

	@Override
	protected void performWork() {
		doInBackground();
	}

	@Override
	public void onWorkFinished() {
		// A cancel after the work ended but before this message ran still suppresses the hook.
		if (!cancelled) {
			onPostExecute();
		}
	}

	public void cancel() {
		cancelled = true;
		cancelWork();
	}
}
