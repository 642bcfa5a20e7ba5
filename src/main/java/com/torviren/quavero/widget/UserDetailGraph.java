/*
 * Draws a pair of bars for each item of a DataSource and lets taps select a column.
 * setGraphAdapter registers a GraphDataObserver on the source, builds one RectF per item and lays
 * them out, and onSizeChanged lays them out again for each new size. onDraw scales every bar
 * against the largest value of either kind, so the tallest bar fills the space above the label
 * row. Touches go to a GestureDetector built around GraphGestureListener. selectColumnAt stores
 * the hit column in selectedIndex and selectionRect and, for a click, posts a
 * GraphItemClickRunnable holding that column's item.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torviren.quavero.R;

/**
 * Column graph of one contact's usage per period: one column per {@link GraphItem} of the
 * {@link DataSource}, with its type 1 value (startIndex) and its type 2 value (endIndex) as two
 * bars above the item's label. Tapping a column selects it and reports it to the column click
 * listener.
 */
public class UserDetailGraph extends View {

    /**
     * The period a graph shows: level 0 the last seven days by weekday, 1 a week by weekday, 2 a
     * month by week, 3 two months by month, 4 a year by two-month span, 5 six years by year.
     */
    public static class MetaData implements Parcelable {
        /**
         * Parcelable requires this static field; it supplies the instances when a MetaData is read
         * back from a Parcel.
         */
        public static final Parcelable.Creator<MetaData> CREATOR = new MetaDataCreator();
        public int level;
        public long minDate;
        public long maxDate;

        public MetaData() {
        }

        /**
         * Reads level, minDate and maxDate in the same order that writeToParcel writes them;
         * changing only one of the two orders would mix up the fields.
         */
        public MetaData(Parcel in) {
            level = in.readInt();
            minDate = in.readLong();
            maxDate = in.readLong();
        }

        public static MetaData create(int level, long minDate, long maxDate) {
            MetaData metaData = new MetaData();
            metaData.level = level;
            metaData.minDate = minDate;
            metaData.maxDate = maxDate;
            return metaData;
        }

        public static MetaData copy(MetaData other) {
            return create(other.level, other.minDate, other.maxDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(level);
            dest.writeLong(minDate);
            dest.writeLong(maxDate);
        }

        @Override
        public String toString() {
            return "level:" + level + " minDate:" + minDate + " maxDate:" + maxDate;
        }
    }

    final RectF selectionRect = new RectF();
    /**
     * -1 means no column is selected; onDraw draws the highlight only for values of 0 or more.
     */
    int selectedIndex = -1;
    OnItemSelectedListener columnClickListener;
    /**
     * Set when a click posts its runnable; while it stays true, further clicks still move the
     * highlight but post nothing.
     */
    boolean highlightPending;

    private DataSource adapter;
    private GraphDataObserver observer;
    private RectF[] columnRects = new RectF[0];
    private final GestureDetector gestureDetector;
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float labelHeight;

    public UserDetailGraph(Context context) {
        this(context, null);
    }

    public UserDetailGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GraphGestureListener(this));
        firstPaint.setColor(getResources().getColor(R.color.holo_blue_light));
        secondPaint.setColor(getResources().getColor(R.color.holo_green_light));
        selectionPaint.setColor(0x22000000);
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        // The label row is fixed at twice the 12sp text size, e.g. 72 px for a 36 px text size,
        // and the bars stop that far above the column bottom.
        labelHeight = labelPaint.getTextSize() * 2;
    }

    public void setGraphAdapter(DataSource adapter) {
        // The observer is removed from the old source before the source is replaced, so the old
        // source stops notifying this view.
        if (this.adapter != null) {
            this.adapter.unregisterObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            observer = new GraphDataObserver(this);
            adapter.registerObserver(observer);
        }
        selectionRect.set(0, 0, 0, 0);
        selectedIndex = -1;
        createColumnRects();
        layoutColumns();
        invalidate();
    }

    public void setOnGraphColumnClickListener(OnItemSelectedListener listener) {
        columnClickListener = listener;
    }

    void createColumnRects() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        columnRects = new RectF[count];
        for (int i = 0; i < count; i++) {
            columnRects[i] = new RectF();
        }
    }

    /**
     * Splits the width into equal columns, each as high as the view above the label row.
     */
    void layoutColumns() {
        if (columnRects.length == 0) {
            return;
        }
        // Column width is a float, e.g. 300 px of content over 3 items gives 100 px, with column 1
        // spanning 100 to 200. Before the first layout getWidth is 0, so the rects stay empty
        // until onSizeChanged lays them out again.
        float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) columnRects.length;
        for (int i = 0; i < columnRects.length; i++) {
            float left = getPaddingLeft() + i * width;
            columnRects[i].set(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom());
        }
    }

    /**
     * Highlights the column under x; a click also reports its item to the listener, after the
     * highlight has been drawn.
     */
    void selectColumnAt(boolean click, float x, float y) {
        for (int i = 0; i < columnRects.length; i++) {
            // The left edge is inclusive and the right exclusive, so an x on a shared boundary
            // picks only one column. y is not tested, and an x outside every column changes
            // nothing.
            if (x >= columnRects[i].left && x < columnRects[i].right) {
                selectedIndex = i;
                selectionRect.set(columnRects[i]);
                invalidate();
                if (click && !highlightPending) {
                    highlightPending = true;
                    post(new GraphItemClickRunnable(this, adapter.getItem(i)));
                }
                return;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutColumns();
        // Moves the highlight onto the selected column's new rect, so it stays on the same item
        // after a resize.
        if (selectedIndex >= 0 && selectedIndex < columnRects.length) {
            selectionRect.set(columnRects[selectedIndex]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adapter == null || columnRects.length == 0) {
            return;
        }
        if (selectedIndex >= 0) {
            canvas.drawRect(selectionRect, selectionPaint);
        }
        int max = 0;
        for (int i = 0; i < columnRects.length; i++) {
            GraphItem item = adapter.getItem(i);
            max = Math.max(max, Math.max(item.startIndex, item.endIndex));
        }
        for (int i = 0; i < columnRects.length; i++) {
            GraphItem item = adapter.getItem(i);
            RectF column = columnRects[i];
            float barWidth = column.width() * 0.3f;
            float baseline = column.bottom - labelHeight;
            float room = baseline - column.top;
            // Bar height is proportional to max: with 200 px of room and max 50, a startIndex of
            // 20 gives an 80 px bar. The max == 0 test keeps the all-zero case at height 0 instead
            // of dividing by zero.
            float first = max == 0 ? 0 : room * item.startIndex / max;
            float second = max == 0 ? 0 : room * item.endIndex / max;
            // Each bar is 30% of the column wide; the first ends at the column center and the
            // second starts there, so the pair spans 60%.
            canvas.drawRect(column.centerX() - barWidth, baseline - first, column.centerX(), baseline, firstPaint);
            canvas.drawRect(column.centerX(), baseline - second, column.centerX() + barWidth, baseline, secondPaint);
            if (item.label != null) {
                // The label baseline sits a quarter of the label row above the bottom, e.g. 18 px
                // for a 72 px row.
                canvas.drawText(item.label, column.centerX(), column.bottom - labelHeight / 4, labelPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, and its return value decides whether this view keeps
        // the gesture.
        return gestureDetector.onTouchEvent(event);
    }
}
