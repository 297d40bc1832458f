/*
 * Runs a subclass's performWork on this background thread; cancelWork before run skips it.
 * Afterwards, unless cancelled or the context is null, it sends value 1 to a Handler. That Handler
 * is created with the object, so it uses the constructing thread's Looper, which must exist, and
 * onWorkFinished runs on that thread.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class CallbackThread extends Thread {

	public CallbackThread(Context context) {
		this.context = context;
		cancelled = false;
	}

	public void sendMessageToHandler(int value) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("message1", value);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	protected void onWorkFinished() {
	}

	@Override
	public void run() {
		super.run();
		if (cancelled) {
			return;
		}

		performWork();

		// A cancel that arrives while performWork runs does not stop it here; it only suppresses
		// the finished callback.
		if (!cancelled && this.context != null) {
			this.sendMessageToHandler(1);
		}
	}

	/**
	 * subclass needs to implement this to perform task it wants to run in a
	 * background thread
	 */
	protected abstract void performWork();

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int value = msg.getData().getInt("message1");
			if (value == 1) {
				onWorkFinished();
			}
		}
	};

	/**
	 * cancel the current work
	 */
	public void cancelWork() {
		cancelled = true;
		interrupt();
	}

	private boolean cancelled = false;

	private Context context;
}
