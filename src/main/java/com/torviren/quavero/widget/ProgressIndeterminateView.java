/*
 * Draws a grid of rows by columns rectangles, each filled with a color picked at random from a
 * four-entry palette on every draw, so each redraw shows a new pattern. Grid size comes from
 * styled attributes, cell size from the measured size, and cell rectangles from computeCellRect.
 * Attaching to a window posts a ProgressRunnable after 100 ms on the view's Handler. Detaching
 * sets the detached flag and drops everything still queued there.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.torviren.quavero.Styleable;

import java.util.Random;

public class ProgressIndeterminateView extends View {
    public static final int COLOR_OPAQUE = (Color.parseColor("#406989"));
    public static final int COLOR_FAINT = (Color.parseColor("#55406989"));
    public static final int COLOR_MEDIUM = (Color.parseColor("#AA406989"));
    /**
     * Maps indexes 0 to 3 to colors. Entry 0 is the int 0, which is fully transparent, so such
     * cells leave the background visible.
     */
    private static final SparseIntArray PALETTE = new SparseIntArray();

    static {
        PALETTE.put(0, 0);
        PALETTE.put(1, COLOR_FAINT);
        PALETTE.put(2, COLOR_MEDIUM);
        PALETTE.put(3, COLOR_OPAQUE);
    }

    private float cellWidth;
    private float cellHeight;
    private int columns;
    private int rows;
    private Paint paint;
    private Random random = new Random(System.currentTimeMillis());
    boolean detached;
    Handler handler;
    private Rect cellRect = new Rect();

    public ProgressIndeterminateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.Progress);
        rows = a.getInt(0, 1);
        columns = a.getInt(1, 1);
        // Clamping to at least 1 keeps the divisions in onMeasure from dividing by zero.
        if (rows < 1) rows = 1;
        if (columns < 1) columns = 1;
        a.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // A Handler made without a Looper posts to the thread that builds the view.
        handler = new Handler();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    private void computeCellRect(int row, int col, Rect rect) {
        // Row 1, column 2 with 33 by 20 px cells gives (66, 20, 99, 40).
        rect.set((int) (col * cellWidth), (int) (row * cellHeight),
                (int) (col * cellWidth + cellWidth), (int) (row * cellHeight + cellHeight));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The division is done on ints before the float assignment: 100 px over 3 columns gives
        // 33, so the cells cover 99 px and leave 1 px empty.
        cellWidth = getMeasuredWidth() / columns;
        cellHeight = getMeasuredHeight() / rows;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCells(canvas, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        detached = false;
        handler.postDelayed(new ProgressRunnable(this), 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        // A null token removes every callback and message queued on this handler, so no posted
        // runnable runs after detaching.
        handler.removeCallbacksAndMessages(null);
    }

    private void drawCells(Canvas canvas, Paint paint) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                drawCell(canvas, paint, row, col);
            }
        }
    }

    private void drawCell(Canvas canvas, Paint paint, int row, int col) {
        // nextInt(4) returns 0 to 3, which covers every palette entry; cellRect is reused, so
        // drawing allocates no rectangles.
        paint.setColor(PALETTE.get(random.nextInt(4)));
        computeCellRect(row, col, cellRect);
        canvas.drawRect(cellRect, paint);
    }
}
