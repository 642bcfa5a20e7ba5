/*
 * ListView that draws a separate header view fixed at its top, above the rows. The adapter must
 * implement PinnedHeaderAdapter, which reports for a position whether the header is hidden, shown
 * or pushed up, and fills the header with content and an alpha. Measure and layout size the header
 * and place it at the top. configureHeaderView sets its offset and visibility, and dispatchDraw
 * paints it after the rows.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	private View pinnedHeader;
	private int pinnedHeaderWidth;
	private int pinnedHeaderHeight;
	private boolean pinnedHeaderVisible;
	private PinnedHeaderAdapter pinnedAdapter;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;

		// Disable vertical fading when the pinned header is present
		if (pinnedHeader != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Any adapter that does not implement PinnedHeaderAdapter makes this cast throw
		// ClassCastException.
		pinnedAdapter = (PinnedHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (pinnedHeader != null) {
			// The header gets the same specs as the list, so it can be as wide as the list itself.
			measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
			pinnedHeaderWidth = pinnedHeader.getMeasuredWidth();
			pinnedHeaderHeight = pinnedHeader.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (pinnedHeader != null) {
			pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
			// Each layout pass syncs the header again with the first visible row.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		if (pinnedHeader == null) {
			return;
		}
		int state = pinnedAdapter.getPinnedHeaderState(position);
		int alpha;
		// 0: header gone, 1: header visible, 2: header pushed up by the next section
		switch (state) {
		case 0: {
			pinnedHeaderVisible = false;
			break;
		}

		case 1: {
			alpha = 255;
			pinnedAdapter.configurePinnedHeader(pinnedHeader, position, alpha);
			// Laying the header out again only when its top moved avoids needless layout calls
			// while scrolling.
			if (pinnedHeader.getTop() != 0) {
				pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);
			}
			pinnedHeaderVisible = true;
			break;
		}

		case 2: {
			alpha = 255;
			View firstView = getChildAt(0);
			int bottom = firstView.getBottom();
			firstView.getHeight();
			int headerHeight = pinnedHeader.getHeight();
			int y;
			// Example: headerHeight 40 and a first row ending at 30 give y = -10 and alpha 255 *
			// 30 / 40 = 191, so the header slides up and fades as that row leaves.
			if (bottom < headerHeight) {
				// alpha = 255 * (y + headerHeight) / headerHeight
				// alpha = 255 * (bottom - headerHeight + headerHeight) /
				// headerHeight
				// alpha = 255 * bottom / headerHeight
				y = (bottom - headerHeight);
				alpha = 255 * (y + headerHeight) / headerHeight;
			} else {
				y = 0;
				alpha = 255;
			}
			pinnedAdapter.configurePinnedHeader(pinnedHeader, position, alpha);
			if (pinnedHeader.getTop() != y) {
				pinnedHeader.layout(0, y, pinnedHeaderWidth, pinnedHeaderHeight
						+ y);
			}
			pinnedHeaderVisible = true;
			break;
		}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedHeaderVisible) {
			// The header is not a real child, so it is drawn by hand after the rows, which puts it
			// on top of them.
			drawChild(canvas, pinnedHeader, getDrawingTime());
		}
	}
}
