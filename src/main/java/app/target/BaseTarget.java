/*
 * Supplies the fixed-size parts of a Target, so a subclass only has to implement onResourceReady
 * and onLoadCleared. The constructor checks the size once, and that size is then handed unchanged
 * to every size callback. The load-start, failure and lifecycle hooks do nothing unless a subclass
 * overrides them.
 */
package app.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.util.Util;

public abstract class BaseTarget<T> implements Target<T> {
	public final int width;
	public final int height;

	public Request request;

	// Integer.MIN_VALUE stands for the original size
	public BaseTarget() { this(Integer.MIN_VALUE, Integer.MIN_VALUE); }

	/**
	 * Util.isValidDimensions accepts each value if it is greater than 0 or equal to
	 * Integer.MIN_VALUE, so (100, 0) throws.
	 */
	public BaseTarget(int width, int height) {
		if(Util.isValidDimensions(width, height)) {
			this.width = width;
			this.height = height;
		} else {
			throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL, but given"
					+ " width: " + width + " and height: " + height);
		}
	}

	@Override
	public final void setRequest(Request request) { this.request = request; }

	@Override
	public final Request getRequest() { return request; }

	@Override
	public final void getSize(SizeReadyCallback callback) {
		// Answers synchronously, so removeCallback never has a pending callback to cancel.
		callback.onSizeReady(width, height);
	}

	@Override
	public final void removeCallback(SizeReadyCallback cb) {}

	@Override
	public void onLoadStarted(Drawable placeholder) {}

	@Override
	public void onLoadFailed(Drawable errorDrawable) {}

	@Override
	public void onDestroy() {}

	@Override
	public void onStart() {}

	@Override
	public void onStop() {}
}
