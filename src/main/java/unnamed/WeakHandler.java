package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly so pending messages do not keep it reachable. getReference returns null
 * once the target has been collected.
 */
public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> ref;

	public WeakHandler(T c) {
		ref = new WeakReference<T>(c);
	}

	public T getReference() {
		return ref.get();
	}
}
