package com.torviren.quavero.util;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Hides the attached toolbar while the attached list scrolls down and shows it again when the
 * list scrolls up (the auto-hiding "HSHLayout" of FrameActivity).
 */
public class ListLayoutHelper implements AbsListView.OnScrollListener {
    private final int touchSlop;
    private View toolbar;
    private int lastFirstItem;
    private int lastTop;
    private boolean shown = true;

    public ListLayoutHelper(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void register(AbsListView listView) {
        listView.setOnScrollListener(this);
    }

    /**
     * The view to hide and show, usually the toolbar.
     */
    public void register(View toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Shows the view again and forgets the scroll position, e.g. when the list is left.
     */
    public void reset() {
        setToolbarShown(true);
        lastFirstItem = 0;
        lastTop = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        int top = first == null ? 0 : first.getTop();
        if (firstVisibleItem > lastFirstItem || (firstVisibleItem == lastFirstItem && top < lastTop - touchSlop)) {
            setToolbarShown(firstVisibleItem == 0 && top >= 0);
        } else if (firstVisibleItem < lastFirstItem || top > lastTop + touchSlop) {
            setToolbarShown(true);
        } else {
            return;
        }
        lastFirstItem = firstVisibleItem;
        lastTop = top;
    }

    private void setToolbarShown(boolean show) {
        if (toolbar == null || show == shown) {
            return;
        }
        shown = show;
        toolbar.animate().translationY(show ? 0 : -toolbar.getHeight());
    }
}
