/*
 * Declares the callbacks an image-load target receives (load start, failure, a delivered resource
 * and clearing), plus reporting its size and storing its Request. Start, stop and destroy events
 * come from the inherited LifecycleListener.
 */
package app.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.transition.Transition;

public interface Target<R> extends LifecycleListener {
	public void onLoadStarted(Drawable placeholder);

	public void onLoadFailed(Drawable errorDrawable);

	public void onResourceReady(R resource, Transition<? super R> transition);

	public void onLoadCleared(Drawable placeholder);

	public void getSize(SizeReadyCallback cb);

	public void removeCallback(SizeReadyCallback cb);

	public void setRequest(Request request);

	public Request getRequest();
}
