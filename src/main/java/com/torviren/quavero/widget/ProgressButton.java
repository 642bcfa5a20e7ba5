package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that, while animating, draws a band sliding along its bottom edge; ProgressHandler moves
 * the band by offsetStep each frame and wraps it from maxOffset back to minOffset.
 */
public class ProgressButton extends Button {
    boolean animating;
    int offset;
    int offsetStep = 8;
    int minOffset;
    int maxOffset;
    long frameDelay = 30;
    final Handler animationHandler = new ProgressHandler(this);
    private final Paint bandPaint = new Paint();

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(0x80FFFFFF);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        minOffset = -w / 3;
        maxOffset = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            int height = getHeight();
            canvas.drawRect(offset, height - height / 8, offset + getWidth() / 3, height, bandPaint);
        }
    }
}
