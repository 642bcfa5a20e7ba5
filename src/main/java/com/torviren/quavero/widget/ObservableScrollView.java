/*
 * ScrollView that calls a registered OnCompleteCallback each time its scroll position changes,
 * passing no position; without a callback it acts as a plain ScrollView.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

	private OnCompleteCallback callbacks;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (callbacks != null) {
			callbacks.onComplete();
		}
	}

	/**
	 * Widens the method from protected to public so callers outside the view can read the scroll
	 * range.
	 */
	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	public void setCallbacks(OnCompleteCallback callbacks) {
		this.callbacks = callbacks;
	}
}
