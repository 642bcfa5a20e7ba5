package com.torviren.quavero.widget;

import android.view.View;

/**
 * Adapter that configures a pinned header view
 */
public interface PinnedHeaderAdapter {

	/**
	 * Sets up the header view for a position with the given alpha.
	 */
	void configurePinnedHeader(View header, int position, int alpha);

	/**
	 * @return The state of the pinned header for the given position.
	 */
	int getPinnedHeaderState(int pos);
}
