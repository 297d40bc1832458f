/*
 * Handler base holding its target weakly; getReference returns null once the target is collected.
 */
package unnamed;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakHandler<T> extends Handler {
	private WeakReference<T> ref;

	public WeakHandler(T target) {
		ref = new WeakReference<T>(target);
	}

	public T getReference() {
		return ref.get();
	}
}
