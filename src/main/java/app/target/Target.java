package app.target;

import android.graphics.drawable.Drawable;

import app.lifecycle.LifecycleListener;
import app.request.Request;
import app.transition.ResourceTransition;

/**
 * A target receives the stages of one load: started with a placeholder, then ready or failed, and
 * later cleared with a placeholder.
 */
public interface Target<R> extends LifecycleListener {
	public void onLoadStarted(Drawable placeholder);

	public void onLoadFailed(Drawable errorDrawable);

	public void onResourceReady(R resource, ResourceTransition<? super R> transition);

	public void onLoadCleared(Drawable placeholder);

	public void getSize(SizeReadyCallback cb);

	public void removeCallback(SizeReadyCallback cb);

	public void setRequest(Request request);

	public Request getRequest();
}
