/*
 * Shows a bar chart on a card that grows out of a screen rectangle given by the launching
 * activity, and shrinks back into that rectangle when closed. createIntent packs the rectangle,
 * the chart data and a graph type into the intent, and onCreate reads them back. Once the backdrop
 * has been laid out, a GraphRefreshRunnable runs. positionCard turns the screen rectangle into
 * backdrop coordinates, places the card there and plays the grow animation. The activity itself is
 * the target of the "width" and "x" animations. finish() plays the reverse animation, and
 * finishImmediately does the real close.
 */
package com.torviren.quavero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.view.ViewHelper;
import com.torviren.quavero.util.LayoutUtils;
import com.torviren.quavero.widget.DoubleBarChart;
import com.torviren.quavero.widget.DoubleBarChart.ParcelableBars;

/**
 * Two-phase card animation: sourceBounds holds the start rectangle in screen coordinates, and
 * targetBounds holds the same rectangle relative to the backdrop.
 */
public class DoubleGraphSelectionActivity extends Activity {
    private View backdrop;
    private View card;
    private FrameLayout.LayoutParams cardLayoutParams;
    /**
     * Screen-coordinate rectangle from Intent.getSourceBounds(). positionCard and the animations
     * read it, so the launching intent must set it, as createIntent does.
     */
    private Rect sourceBounds;
    /**
     * Created in onCreate and filled by positionCard. Both animations use its left and top values
     * as the collapsed position.
     */
    private Rect targetBounds;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.targetBounds = new Rect();
        setContentView(R.layout.activity_double_graph_selection);
        Intent intent = getIntent();
        // Chart data and legends come only from the intent, so an intent not built by createIntent
        // leaves these values unset.
        this.sourceBounds = intent.getSourceBounds();
        this.backdrop = findViewById(R.id.backdrop);
        this.card = findViewById(R.id.card);
        DoubleBarChart doubleBarChart = (DoubleBarChart) findViewById(R.id.dayNightChart);
        doubleBarChart.setFinalSizeImpacterWeight((float) 1);
        Bundle extras = intent.getExtras();
        // Type 1 relabels the legends as received/sent and formats peak values with
        // SmsValueFormatter. Any other value keeps the layout's default legend text and formatter.
        switch (extras.getInt("typeOfGraph")) {
            case 1:
                ((TextView) findViewById(R.id.incomingLegend)).setText(R.string.received);
                ((TextView) findViewById(R.id.outgoingLegend)).setText(R.string.sent);
                doubleBarChart.setPeakValueFormatter(new SmsValueFormatter(this));
                break;
            default:
                break;
        }
        doubleBarChart.setBarsParcelableData((DoubleBarChart.ParcelableBars) extras.getParcelable("bars"));
        // Positioning needs the backdrop's real screen location and width, so it waits until the
        // backdrop has been laid out.
        LayoutUtils.whenLaidOut(this.backdrop, new GraphRefreshRunnable(this));
    }

    /**
     * Must run after layout, because getLocationOnScreen and getWidth return meaningful values
     * only then. For example, a source rectangle with left 40 and top 500, over a backdrop at
     * screen (0, 75), gives a target with left 40 and top 425, the same width and height, and the
     * card's y is set to 425.
     */
    final void positionCard() {
        int[] screenLocation = new int[2];
        this.backdrop.getLocationOnScreen(screenLocation);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.sourceBounds.width(), this.sourceBounds.height());
        this.targetBounds.left = this.sourceBounds.left - screenLocation[0];
        this.targetBounds.top = this.sourceBounds.top - screenLocation[1];
        this.targetBounds.right = this.targetBounds.left + this.sourceBounds.width();
        this.targetBounds.bottom = this.targetBounds.top + this.sourceBounds.height();
        layoutParams.setMargins(this.targetBounds.left, 0, this.targetBounds.right, this.targetBounds.bottom);
        // The card gets a copy of these params, so setWidth changes only the copy.
        // cardLayoutParams.width therefore keeps the original width, which animateOut shrinks back
        // to.
        this.cardLayoutParams = layoutParams;
        this.card.setLayoutParams(new android.widget.FrameLayout.LayoutParams(layoutParams));
        ViewHelper.setY(this.card, this.targetBounds.top);
        animateIn(null);
    }

    /**
     * Changing LayoutParams.width alone does not re-measure the view, so each width step asks for
     * a new layout pass.
     */
    public void request(View view) {
        this.card.requestLayout();
    }

    /** Setter of the animated "width" property: the card's width. */
    public void setWidth(int width) {
        this.card.getLayoutParams().width = width;
        request(this.card);
    }

    /** Setter of the animated "x" property: the card's horizontal position. */
    public void setX(float x) {
        ViewHelper.setX(this.card, x);
    }

    /**
     * Closing through finish() always plays animateOut first. GraphAnimatorListener is passed so
     * the animation end can be handled.
     */
    public void finish() {
        exitScreen();
    }

    private void exitScreen() {
        animateOut(new GraphAnimatorListener(this));
    }

    /**
     * Calls super.finish() to skip the animated override. A 0, 0 transition stops the system exit
     * animation from running on top of the custom one.
     */
    final void finishImmediately() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Order is backdrop fade-in (300 ms), then vertical slide to y 0, then widening to the
     * backdrop width while x moves to 0. For example, with top 300, card width 400 and backdrop
     * width 1000, the distances are 300 and 600, so the slide takes 166 ms and the widening 333
     * ms. The listener argument is not attached.
     */
    private void animateIn(AnimatorListenerAdapter animatorListener) {
        // The 500 ms are shared between the vertical and the horizontal movement by distance
        int verticalDistance = Math.abs(this.targetBounds.top + 0);
        int horizontalDistance = Math.abs(this.card.getLayoutParams().width - this.backdrop.getWidth());
        int totalDistance = verticalDistance + horizontalDistance;
        PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", new float[]{this.card.getY(), 0.0f});
        ObjectAnimator yAnimator = ObjectAnimator.ofPropertyValuesHolder(this.card, new PropertyValuesHolder[]{yHolder}).setDuration((long) ((float) verticalDistance / totalDistance * 500.0f));
        yAnimator.setInterpolator(new DecelerateInterpolator());
        PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", new float[]{(float) this.targetBounds.left, 0.0f});
        PropertyValuesHolder widthHolder = PropertyValuesHolder.ofInt("width", new int[]{this.card.getLayoutParams().width, this.backdrop.getWidth()});
        ObjectAnimator sizeAnimator = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{widthHolder, xHolder}).setDuration((long) ((float) horizontalDistance / totalDistance * 500.0f));
        sizeAnimator.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this.backdrop, "alpha", new float[]{0.0f, 1.0f}).setDuration(300L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(alphaAnimator, yAnimator, sizeAnimator);
        animatorSet.start();
    }

    /**
     * Runs the steps of animateIn in reverse: shrink to the stored original width and left
     * position, then slide down to targetBounds.top, then fade the backdrop out from its current
     * alpha. Durations are split by distance the same way.
     */
    private void animateOut(AnimatorListenerAdapter animatorListener) {
        int verticalDistance = Math.abs(this.targetBounds.top + 0);
        int horizontalDistance = Math.abs(this.card.getLayoutParams().width - this.backdrop.getWidth());
        int totalDistance = verticalDistance + horizontalDistance;
        PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat("y", new float[]{0.0f, (float) this.targetBounds.top});
        ObjectAnimator yAnimator = ObjectAnimator.ofPropertyValuesHolder(this.card, new PropertyValuesHolder[]{yHolder}).setDuration((long) ((float) verticalDistance / totalDistance * 500.0f));
        yAnimator.setInterpolator(new DecelerateInterpolator());
        PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat("x", new float[]{0.0f, (float) this.targetBounds.left});
        PropertyValuesHolder widthHolder = PropertyValuesHolder.ofInt("width", new int[]{this.backdrop.getWidth(), this.cardLayoutParams.width});
        ObjectAnimator sizeAnimator = ObjectAnimator.ofPropertyValuesHolder(this, new PropertyValuesHolder[]{widthHolder, xHolder}).setDuration((long) ((float) horizontalDistance / totalDistance * 500.0f));
        sizeAnimator.setInterpolator(new DecelerateInterpolator());
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this.backdrop, "alpha", new float[]{0.0f}).setDuration(300L);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(sizeAnimator, yAnimator, alphaAnimator);
        // A listener is attached only when one is given, so a null argument still plays the
        // animation.
        if (animatorListener != null) {
            animatorSet.addListener(animatorListener);
        }
        animatorSet.start();
    }

    /**
     * The rectangle is usually the chart's on-screen bounds in the caller, and it becomes the
     * card's starting and ending rectangle. typeOfGraph 1 selects the SMS labels.
     */
    public static Intent createIntent(Context context, Rect rect, DoubleBarChart.ParcelableBars parcelableBars, int typeOfGraph) {
        Intent intent = new Intent(context, DoubleGraphSelectionActivity.class);
        intent.setSourceBounds(rect);
        intent.putExtra("bars", parcelableBars);
        intent.putExtra("typeOfGraph", typeOfGraph);
        return intent;
    }
}
