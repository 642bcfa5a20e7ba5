/*
 * A vertical header that inflates its own layout and, after each measure, records how far it may
 * scroll. That distance is its measured height minus the height of the top contacts header.
 */
package com.torviren.quavero.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.torviren.quavero.R;

public class SummaryHeader extends LinearLayout {

    /**
     * Stays at Integer.MIN_VALUE until the first measure has run.
     */
    private int allowedVerticalScrollLength = Integer.MIN_VALUE;

    public SummaryHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.summary_header, this, true);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int usedContentHeight = findViewById(R.id.topContactsHeader).getMeasuredHeight();
        int headerHeight = getMeasuredHeight();

        // Example: a 600px header whose contacts row measures 150px allows 450px of scrolling.
        allowedVerticalScrollLength = headerHeight - usedContentHeight;
    }

    public int getAllowedVerticalScrollLength() {
        return allowedVerticalScrollLength;
    }
}
