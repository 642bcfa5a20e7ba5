/*
 * Draws a two-part stacked bar chart: bars grow up from a center line, and a rotated copy of the
 * same bars, shifted by bottomShiftBy slots, grows down below a row of x-axis labels. setBars
 * copies and fades the bars, finds the peak and builds the reversed list, then asks for layout.
 * onMeasure turns those values into pixel sizes for every bar and builds the six band shapes.
 * onDraw paints the upper half, the bracket labels, the rotated lower half and the axis labels, in
 * that order. ParcelableBars and the Bar and Section types carry the data that setBars needs, so a
 * chart can be rebuilt from a Parcel.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Chart that draws bars above a center axis and a shifted copy of them mirrored below it,
 * with day and night bands and labels.
 */
public class DoubleBarChart extends View {

    public DoubleBarChart(Context context) {
        this(context, null);
    }

    public DoubleBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @see #setFinalSizeImpacterWeight(float)
     */
    private float finalSizeImpacterWeight;
    /**
     * Bars for upper part.
     */
    private List<Bar> bars = new ArrayList<Bar>();
    /**
     * Used for the upper bars; Section.draw sets its color for each section, so only its
     * anti-alias flag matters.
     */
    private Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bars for lower part
     */
    private List<Bar> reversedBars = new ArrayList<Bar>();
    /**
     * Plays the same role as barPaint for the rotated lower half.
     */
    private Paint reversedBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * Draws the x-axis labels, the bracket texts, the peak labels and all the bracket and peak
     * lines. Bar.drawLabel changes its text alignment while drawing.
     */
    private TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints the DAY and NIGHT titles
     */
    private TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width in pixels of one bar slot. It is set in onMeasure as view width divided by the number
     * of bars.
     */
    private float barWidth;
    /**
     * Pixel height of the tallest bar: half the view height minus contentHeight and half a label
     * line.
     */
    private float axisOffset;
    /**
     * Largest Bar.total seen by setBars. onMeasure divides axisOffset by it to get the scale for
     * every bar.
     */
    private float maxTotal;
    /**
     * Y of the line that the upper bars stand on; the x-axis label row sits just below it.
     */
    private float centerY;

    /**
     * Fill for centerNightPath, the middle part of the lower band.
     */
    private int nightBandColor = Color.parseColor("#80CCCCCC");
    /**
     * Fill for leftDayPath and rightDayPath, the outer parts of the upper band.
     */
    private int dayShadeColor = Color.parseColor("#40CCCCCC");
    /**
     * Fill for centerDayPath, the middle part of the upper band.
     */
    private int dayBandColor = Color.parseColor("#ffeecb");
    /**
     * Fill for leftNightPath and rightNightPath, the outer parts of the lower band.
     */
    private int nightShadeColor = Color.parseColor("#fff6e5");

    private List<String> xAxisLabels;
    /**
     * Copies of the bars taken before setBars fades colors or sets peak labels;
     * getBarsParcelableData writes these out, so a restore replays setBars on unfaded data.
     */
    private List<Bar> barCopies;
    /**
     * Base spacing step in pixels (2dp), used for tick lengths and gaps around the brackets.
     */
    private float unit = dpToPx(2);
    /**
     * Used as the default width in onMeasure; the height is then derived from the width.
     */
    private int defaultHeight = (int)dpToPx(100);

    /**
     * Number of slots the lower half is rotated by: reversedBars begins at this index of the bars
     * and wraps around.
     */
    private int bottomShiftBy;
    /**
     * Vertical space held back above the upper bars and below the lower bars for the bracket texts
     * and titles.
     */
    private float contentHeight;

    private Paint.FontMetrics titleFontMetrics;
    private float labelLineHeight;

    private Paint.FontMetrics labelFontMetrics;
    /**
     * lineFrom and lineTo are slot indices that bound the highlighted range, used for fading in
     * setBars and for the bracket width in drawDayLabels and drawNightLabels.
     */
    private int lineFrom;
    private int lineTo;
    // value formatter to convert bar peak value to desired string
    private ValueFormatter peakValueFormatter;

    /**
     * Shared by all six band paths; onDraw sets its color before each drawPath.
     */
    private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    /**
     * The three day paths are built in onMeasure in a frame whose origin is at centerY. They span
     * x from 0 to the full width and use negative y, so they rise above the axis.
     */
    private Path leftDayPath;
    private Path centerDayPath;
    private Path rightDayPath;
    /**
     * The night paths are built with negative x because onDraw rotates the canvas 180 degrees
     * before drawing them. After the rotation they cover the width from left to right and hang
     * downward below the label row.
     */
    private Path leftNightPath;
    private Path centerNightPath;
    private Path rightNightPath;

    public DoubleBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        titlePaint.setTextSize(spToPx(12));
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setColor(Color.GRAY);
        titlePaint.setFakeBoldText(true);
        
        // contentHeight adds up one title line, two label lines and 3 units: the room kept for the
        // bracket texts and titles outside the bars.
        contentHeight = titlePaint.getFontSpacing();
        titleFontMetrics = titlePaint.getFontMetrics();
        
        labelPaint.setTextSize(spToPx(8));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.GRAY);
        labelLineHeight = labelPaint.getFontSpacing();
        contentHeight += labelLineHeight;
        contentHeight += unit * 3;
        contentHeight += labelLineHeight;
        labelFontMetrics = labelPaint.getFontMetrics();

        leftDayPath = new Path();
        centerDayPath = new Path();
        rightDayPath = new Path();

        leftNightPath = new Path();
        centerNightPath = new Path();
        rightNightPath = new Path();
        // Layout editor preview: 24 bars with two random sections each and hour labels from 12
        // through 11, twice. The lower half is shifted by 12 slots, the range is slots 6 to 19,
        // and the weight is 1 so the bars show at full size. The formatter is set before setBars
        // because setBars only assigns peak labels when a formatter exists.
        if (isInEditMode()) {
            setPeakValueFormatter(new ChartLabelFormatter(this));
            List<Bar> demoBars = new ArrayList<Bar>();
            Random random = new Random();
            List<String> labels = new ArrayList<String>();
            for (int i = 0; i < 24; i++) {
                Bar bar = new Bar();
                List<Bar.Section> sections = new ArrayList<Bar.Section>();
                sections.add(new Bar.Section(random.nextInt(300), 0xff33b5e5));
                sections.add(new Bar.Section(random.nextInt(300), 0xff99cc00));
                if(i%12==0){
                    labels.add("12");
                    bar.setSections(sections);
                    demoBars.add(bar);
                }else{
                    bar.setSections(sections);
                    demoBars.add(bar);
                    labels.add(""+(i%12));
                }
                
            }
            setBars(demoBars, 12, labels, 6, 19);
            setFinalSizeImpacterWeight(1);
        }
    }
    
    private float dpToPx(int dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    
    private float spToPx(int sp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Sets the object that is responsible to convert the bar peak value to
     * string which is desired to be drawn. Not calling this will ignore
     * peak value.
     */
    public void setPeakValueFormatter(ValueFormatter peakValueFormatter) {
        this.peakValueFormatter = peakValueFormatter;
    }

    /**
     * bottomShiftBy, labels and line range are the values last passed to setBars, and the bars are
     * the unfaded, unlabeled copies.
     */
    public ParcelableBars getBarsParcelableData() {
        return new ParcelableBars(bottomShiftBy, xAxisLabels, lineFrom, lineTo, barCopies);
    }

    public void setBarsParcelableData(ParcelableBars parcelableBars) {
        setBars(parcelableBars.bars, parcelableBars.bottomShiftBy, parcelableBars.xAxisLabels, parcelableBars.lineFrom, parcelableBars.lineTo);
    }

    /**
     * Performs caching, modification, and association operation on bars
     */
    public void setBars(List<Bar> bars, int bottomShiftBy, List<String> xAxisLabels, int lineFrom, int lineTo) {
        this.xAxisLabels = xAxisLabels;
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        this.bottomShiftBy = bottomShiftBy;

        if (bars != null) {
            // Snapshot taken before fading; it becomes the barCopies field that
            // getBarsParcelableData returns.
            barCopies = new ArrayList<Bar>();
            for (Bar copy : bars) {
                if (copy != null) {
                    barCopies.add(new Bar(copy));
                } else {
                    barCopies.add(null);
                }
            }

            this.bars = bars;
            
            // This local list hides the field of the same name. It holds the copies that get the
            // opposite fading and are rotated into the lower half.
            List<Bar> barCopies = new ArrayList<Bar>(bars.size());
            // Float.MIN_VALUE is the smallest positive float, so with all totals at 0 or below,
            // maxTotal stays at that value and no bar matches it for a peak label.
            float maxTotal = Float.MIN_VALUE;
            for (Bar bar : bars) {
                if (bar != null) {
                    barCopies.add(new Bar(bar));
                    float total = bar.total;
                    if (maxTotal < total) {
                        maxTotal = total;
                    }
                } else {
                    barCopies.add(null);
                }
            }
            this.maxTotal = maxTotal;

            // fade the copies inside the line range and the original bars outside it
            for (int i = 0; i < bars.size(); i++) {
                // Alpha 80 out of 255 fades a section. With lineFrom 6 and lineTo 19, copies 6 to
                // 17 are faded in the lower half, and every other upper original is faded. So the
                // upper half stands out inside the range and the lower half stands out outside it.
                if (i >= lineFrom && i < lineTo - 1) {
                    Bar copy = barCopies.get(i);
                    if (copy != null && copy.sections != null) {
                        for (Bar.Section section : copy.sections) {
                            if (section != null) {
                                section.color = Color.argb(80, Color.red(section.color), Color.green(section.color), Color.blue(section.color));
                            } 
                        }
                    }
                } else {
                    Bar bar = bars.get(i);
                    if (bar != null && bar.sections != null) {
                        for (Bar.Section section : bar.sections) {
                            if (section != null) {
                                section.color = Color.argb(80, Color.red(section.color), Color.green(section.color), Color.blue(section.color));
                            } 
                        }
                    }
                }
            }

            ValueFormatter peakValueFormatter = this.peakValueFormatter;
            if (peakValueFormatter != null) {
                for (int i = 0; i < bars.size(); i++) {
                    Bar bar = bars.get(i);
                    // Every bar whose total equals maxTotal gets a label, and so does its copy,
                    // but onDraw only draws the first labeled bar in each half.
                    if (bar != null && bar.total == this.maxTotal) {
                        bar.setLabel(peakValueFormatter);
                        barCopies.get(i).setLabel(peakValueFormatter);
                    }
                }
            }

            // Rotates the copies left by bottomShiftBy. With 24 bars and a shift of 12,
            // reversedBars holds copies 12 to 23 and then 0 to 11. subList throws if bottomShiftBy
            // is negative or greater than the number of bars.
            List<Bar> head = barCopies.subList(0, bottomShiftBy);
            List<Bar> tail = barCopies.subList(bottomShiftBy, barCopies.size());
            List<Bar> reversedBars = new ArrayList<Bar>(barCopies.size());
            reversedBars.addAll(tail);
            reversedBars.addAll(head);

            this.reversedBars = reversedBars;
            // Bar sizes depend on the measured size, so a new layout pass is needed to run
            // Bar.layout on the new lists.
            requestLayout();
        }
    }

    /**
     * Values between 0 and 1 shrink each section toward its horizontal center and its baseline,
     * and move the peak line and label to match. A redraw is enough, since layout does not depend
     * on this value.
     */
    public void setFinalSizeImpacterWeight(float finalSizeImpacterWeight) {
        this.finalSizeImpacterWeight = finalSizeImpacterWeight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width falls back to 100dp, and the height to 65% of the resolved width; for example,
        // a width of 400px gives a default height of 260px.
        int widthSize = resolveSize(defaultHeight, widthMeasureSpec);
        int heightSize = resolveSize((int)(widthSize * 0.65f), heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);

        float barWidth = getMeasuredWidth() / (float)bars.size();
        this.barWidth = barWidth;
        // For example, a height of 260, a contentHeight of 60 and a label line of 12 give 260/2 -
        // 60 - 6 = 64px for the tallest bar.
        float axisOffset = getMeasuredHeight() / 2f - contentHeight - labelLineHeight / 2;
        this.axisOffset = axisOffset;
        // Both halves use one scale, so a bar of total maxTotal reaches exactly axisOffset in each
        // half.
        float scale = axisOffset / maxTotal;
        for (Bar bar : bars) {
            if (bar != null) {
                bar.layout(barWidth, scale);
            }
        }
        for (Bar bar : reversedBars) {
            if (bar != null) {
                bar.layout(barWidth, scale);
            }
        }
        // Upper bars stand on the line half a label line above the middle, and the lower half
        // begins one label line below that, which leaves the x-axis label row between them.
        centerY = getMeasuredHeight() / 2f - labelLineHeight / 2;
        
        // The band is split into eighths of the width. The outer paths run from 3/4 of axisOffset
        // at the edges down to 1/4. The center path climbs from 1/4 at 2/8 of the width to 3/4 at
        // the middle, then falls back to 1/4 at 6/8.
        float dayWidth = getMeasuredWidth()/8f;
        float defaultDayHeight = -axisOffset/4;
        float actualDayHeight = -axisOffset*3/4f;
        
        leftDayPath.reset();
        leftDayPath.moveTo(0, 0);
        leftDayPath.lineTo(0, actualDayHeight);
        leftDayPath.cubicTo(dayWidth, actualDayHeight, dayWidth, defaultDayHeight, dayWidth*2, defaultDayHeight);
        leftDayPath.lineTo(dayWidth*2, 0);
        leftDayPath.close();
        
        centerDayPath.reset();
        centerDayPath.moveTo(dayWidth*2, 0);
        centerDayPath.lineTo(dayWidth*2, defaultDayHeight);
        centerDayPath.cubicTo(dayWidth*3, defaultDayHeight, dayWidth*3, actualDayHeight, dayWidth*4, actualDayHeight);
        centerDayPath.cubicTo(dayWidth*5, actualDayHeight, dayWidth*5, defaultDayHeight, dayWidth*6, defaultDayHeight);
        centerDayPath.lineTo(dayWidth*6,0);
        centerDayPath.close();

        rightDayPath.reset();
        rightDayPath.moveTo(dayWidth*6, 0);
        rightDayPath.lineTo(dayWidth*6, defaultDayHeight);
        rightDayPath.cubicTo(dayWidth*7, defaultDayHeight, dayWidth*7, actualDayHeight, dayWidth*8, actualDayHeight);
        rightDayPath.lineTo(dayWidth*8,0);
        rightDayPath.close();
        
        
        // These are mirror images of the day paths across x = 0. Once drawn under the 180-degree
        // rotation, they land on the same screen columns as the day shapes, flipped below the
        // axis.
        leftNightPath.reset();
        leftNightPath.moveTo(0, 0);
        leftNightPath.lineTo(0, actualDayHeight);
        leftNightPath.cubicTo(-dayWidth, actualDayHeight, -dayWidth, defaultDayHeight, -dayWidth*2, defaultDayHeight);
        leftNightPath.lineTo(-dayWidth*2, 0);
        leftNightPath.close();
        
        centerNightPath.reset();
        centerNightPath.moveTo(-dayWidth*2, 0);
        centerNightPath.lineTo(-dayWidth*2, defaultDayHeight);
        centerNightPath.cubicTo(-dayWidth*3, defaultDayHeight, -dayWidth*3, actualDayHeight, -dayWidth*4, actualDayHeight);
        centerNightPath.cubicTo(-dayWidth*5, actualDayHeight, -dayWidth*5, defaultDayHeight, -dayWidth*6, defaultDayHeight);
        centerNightPath.lineTo(-dayWidth*6,0);
        centerNightPath.close();

        rightNightPath.reset();
        rightNightPath.moveTo(-dayWidth*6, 0);
        rightNightPath.lineTo(-dayWidth*6, defaultDayHeight);
        rightNightPath.cubicTo(-dayWidth*7, defaultDayHeight, -dayWidth*7, actualDayHeight, -dayWidth*8, actualDayHeight);
        rightNightPath.lineTo(-dayWidth*8,0);
        rightNightPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // only the first bar carrying a peak label gets it drawn
        boolean peakValueRendered;
        List<Bar> bars = this.bars;
        float finalSizeImpacterWeight = this.finalSizeImpacterWeight;
        float barWidth = this.barWidth;
        float halfBarWidth = barWidth / 2f;

        canvas.save();
        // From here on y = 0 is the upper baseline, and every bar, band and peak line uses
        // negative y to go upward.
        canvas.translate(0, centerY);
        
        shapePaint.setColor(dayShadeColor);
        canvas.drawPath(leftDayPath, shapePaint);
        canvas.drawPath(rightDayPath, shapePaint);
        shapePaint.setColor(dayBandColor);
        canvas.drawPath(centerDayPath, shapePaint);
        
        peakValueRendered = false;
        TextPaint labelPaint = this.labelPaint;
        int size = bars.size();
        for (int i = 0; i < size; i++) {
            Bar bar = bars.get(i);
            if (bar != null) {
                // The canvas has been moved one barWidth per loop step, so bar i draws in slot i,
                // starting at x = i * barWidth.
                bar.draw(canvas, barPaint, finalSizeImpacterWeight);
                // The peak line is one label line long at height axisOffset * weight. A first
                // bar's text is left-aligned at its slot start, a last bar's is right-aligned at
                // the view's right edge, and any other bar's is centered over its slot, so the
                // text stays inside the view.
                if (!peakValueRendered && peakValueFormatter != null && !TextUtils.isEmpty(bar.label)) {
                    canvas.save();
                    float startX;
                    float stopX;
                    boolean first = false;
                    boolean last = false;
                    if (i == 0) {
                        // 2*barWidth - halfBarWidth
                        stopX = 2 * barWidth - halfBarWidth;
                        startX = -halfBarWidth;
                        first = true;
                    }else if(i == size-1){
                        //barWidth + halfBarWidth
                        canvas.translate(barWidth, 0); 
                        stopX = halfBarWidth;
                        startX = -barWidth*2+halfBarWidth;
                        last = true;
                    }else{
                        canvas.translate(halfBarWidth, 0); 
                        stopX = barWidth;
                        startX = -barWidth;
                    }
                    float y = -axisOffset * finalSizeImpacterWeight;
                    canvas.drawLine(startX, y, stopX, y, labelPaint);
                    canvas.save();
                    // Lifts the baseline by the label descent above the peak line, scaled by the
                    // weight along with the line.
                    canvas.translate(0, (-axisOffset - labelFontMetrics.descent)*finalSizeImpacterWeight);
                    bar.drawLabel(canvas, labelPaint, last, first);
                    canvas.restore();

                    canvas.restore();
                    peakValueRendered = true;
                }
            }
            // This translate runs for null bars as well, so a null entry leaves an empty slot and
            // does not shift the bars after it.
            canvas.translate(barWidth, 0);
        }
        canvas.restore();
        drawDayLabels(canvas);
        drawNightLabels(canvas);
        canvas.save();
        // The lower origin sits one label line under centerY, and the rotation makes negative x
        // run right on screen and negative y run down.
        canvas.translate(0, centerY + labelLineHeight);

        canvas.rotate(180);
        shapePaint.setColor(nightShadeColor);
        canvas.drawPath(leftNightPath, shapePaint);
        canvas.drawPath(rightNightPath, shapePaint);
        shapePaint.setColor(nightBandColor);
        canvas.drawPath(centerNightPath, shapePaint);
        
        peakValueRendered = false;
        List<Bar> reversedBars = this.reversedBars;
        for (int i = 0; i < size; i++) {
            Bar bar = reversedBars.get(i);
            // The step happens before drawing, so in the rotated frame bar i occupies x from
            // -(i+1)*barWidth to -i*barWidth. That matches screen slot i, because the rotation
            // mirrors it around the left edge.
            canvas.translate(-barWidth, 0);
            if (bar != null) {
                bar.draw(canvas, reversedBarPaint, finalSizeImpacterWeight);
                if (!peakValueRendered && peakValueFormatter != null && !TextUtils.isEmpty(bar.label)) {
                    canvas.save();
                    float startX;
                    float stopX;
                    boolean first = false;
                    boolean last = false;
                    if (i == 0) {
                        canvas.translate(barWidth, 0);
                        stopX = -barWidth * 2;
                        startX = barWidth;
                        first = true;
                    }else if(i == size-1){
                        stopX = 0;
                        startX = barWidth*2;
                        last = true;
                    }else{
                        canvas.translate(halfBarWidth, 0); 
                        stopX = barWidth;
                        startX = -barWidth;
                    }
                    float y = -axisOffset * finalSizeImpacterWeight;
                    
                    canvas.drawLine(startX, y, stopX, y, labelPaint);
                    canvas.save();
                    // Places the label below the peak line on screen. The inner rotate turns the
                    // text back upright, and the first/last alignment flags keep the text inside
                    // the view as in the upper half.
                    canvas.translate(0, (-axisOffset + labelLineHeight + labelFontMetrics.ascent)*finalSizeImpacterWeight - labelLineHeight);
                    canvas.rotate(180);
                    bar.drawLabel(canvas, labelPaint, last, first);
                    canvas.restore();
                    canvas.restore();
                    peakValueRendered = true;
                }
            }
        }
        canvas.restore();
        canvas.save();
        // Baseline for the x-axis label row: it sits one label line below centerY and is raised by
        // the descent, so the text fits between the two halves. Each label is centered in its
        // slot.
        canvas.translate(halfBarWidth, centerY + labelLineHeight - labelFontMetrics.descent);
        List<String> labels = xAxisLabels;
        // This reset is needed because Bar.drawLabel may have left labelPaint right- or
        // left-aligned.
        labelPaint.setTextAlign(Paint.Align.CENTER);
        if (labels != null) {
            for (String label : labels) {
                canvas.drawText(label, 0, 0, labelPaint);
                canvas.translate(barWidth, 0);
            }
        }
        canvas.restore();
    }
    
    /**
     * The bracket sits 8 units above the tallest upper bar and runs from slot lineFrom to slot
     * lineTo. It has 3-unit ticks at each end and a 2-unit tick in the middle, with fixed texts
     * over the ends and the middle and the title above the middle text. The texts don't depend on
     * the slot indices.
     */
    private void drawDayLabels(Canvas canvas){
        float verticalLineHeight = unit*3;
        canvas.save();
        canvas.translate(lineFrom*barWidth, centerY - axisOffset - unit * 8);
        canvas.drawText("6 am", 0 , -labelFontMetrics.bottom, labelPaint);
        float width = (lineTo-lineFrom)*barWidth;
        canvas.drawLine(0, 0, width, 0, labelPaint);
        canvas.drawLine(0, 0, 0, verticalLineHeight, labelPaint);
        canvas.translate(width/2,0);
        canvas.drawLine(0, 0, 0, unit*2, labelPaint);
        canvas.drawText("noon", 0 , -labelFontMetrics.bottom, labelPaint);
        // Stacks the title over the middle text: the text's bottom, then its top, then the title's
        // bottom are used to find the title baseline.
        canvas.drawText("DAY", 0, -labelFontMetrics.bottom + labelFontMetrics.top - titleFontMetrics.bottom, titlePaint);
        canvas.translate(width/2,0);
        canvas.drawLine(0, 0, 0, verticalLineHeight, labelPaint);
        canvas.drawText("6 pm", 0 , -labelFontMetrics.bottom, labelPaint);
        canvas.restore();
    }

    /**
     * Mirror image of drawDayLabels below the lower bars. Ticks point up toward the bars and texts
     * hang below the line, using -top as their baseline offset.
     */
    private void drawNightLabels(Canvas canvas){
        float verticalLineHeight = unit*3;
        canvas.save();
        canvas.translate(lineFrom*barWidth, centerY + labelLineHeight + axisOffset + unit * 8);
        canvas.drawText("6 pm", 0 , -labelFontMetrics.top, labelPaint);
        float width = (lineTo-lineFrom)*barWidth;
        canvas.drawLine(0, 0, width, 0, labelPaint);
        canvas.drawLine(0, 0, 0, -verticalLineHeight, labelPaint);
        canvas.translate(width/2,0);
        canvas.drawLine(0, 0, 0, -unit*2, labelPaint);
        canvas.drawText("midnight", 0 , -labelFontMetrics.top, labelPaint);
        canvas.drawText("NIGHT", 0, -titleFontMetrics.top + labelFontMetrics.bottom - labelFontMetrics.top, titlePaint);
        canvas.translate(width/2,0);
        canvas.drawLine(0, 0, 0, -verticalLineHeight, labelPaint);
        canvas.drawText("6 am", 0 , -labelFontMetrics.top, labelPaint);
        canvas.restore();
    }

    /**
     * 
     * @return weight that scales the drawn size of the bars and the peak labels' position.
     */
    public float getFinalSizeImpacterWeight() {
        return finalSizeImpacterWeight;
    }

    /**
     * Carries the five setBars arguments through a Parcel. The constructor that reads a Parcel
     * must read fields in the same order writeToParcel writes them: shift, labels, lineFrom,
     * lineTo, bars.
     */
    public static class ParcelableBars implements Parcelable {

        @Override
        public String toString() {
            return "ParcelableBars [bottomShiftBy=" + bottomShiftBy + ", xAxisLabels=" + xAxisLabels + ", lineFrom=" + lineFrom + ", lineTo=" + lineTo + ", bars=" + bars
                    + "]";
        }
        
        /**
         * The Creator type is defined outside this file, so how it builds instances is not visible
         * here.
         */
        public static final Parcelable.Creator<ParcelableBars> CREATOR = new ParcelableBarsCreator();

        int bottomShiftBy;
        List<String> xAxisLabels;
        int lineFrom;
        int lineTo;
        List<Bar> bars;

        public ParcelableBars(int bottomShiftBy, List<String> xAxisLabels, int lineFrom, int lineTo, List<Bar> bars) {
            super();
            this.bottomShiftBy = bottomShiftBy;
            this.xAxisLabels = xAxisLabels;
            this.lineFrom = lineFrom;
            this.lineTo = lineTo;
            this.bars = bars;
        }

        protected ParcelableBars(Parcel in) {
            bottomShiftBy = in.readInt();
            xAxisLabels = new ArrayList<String>();
            in.readList(xAxisLabels, null);
            lineFrom = in.readInt();
            lineTo = in.readInt();
            bars = new ArrayList<Bar>();
            in.readList(bars, Bar.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(bottomShiftBy);
            dest.writeList(xAxisLabels);
            dest.writeInt(lineFrom);
            dest.writeInt(lineTo);
            dest.writeList(bars);
        }
    }

    /**
     * One stacked bar made of Sections. total is the sum of section values; layout turns it into
     * pixel sizes and draw stacks the sections upward from y = 0.
     */
    public static class Bar implements Parcelable {
        public static final Parcelable.Creator<Bar> CREATOR = new BarCreator();

        /**
         * The peak text set by setLabel. It is not written to a Parcel, so restored bars get it
         * again from setBars.
         */
        String label;
        List<Section> sections;
        float total;

        /**
         * barOffset is set to 20% of the slot width, which centers a section that is 60% of the
         * slot wide.
         */
        private float barOffset;
        private float barWidth;

        /**
         * Only sections and total come back from a Parcel. The layout fields stay at 0 until
         * onMeasure calls layout again.
         */
        protected Bar(Parcel in) {
            sections = new ArrayList<Section>();
            in.readList(sections, Section.class.getClassLoader());
            total = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(sections);
            dest.writeFloat(total);
        }

        public Bar() {
        }

        /**
         * Copies total and barWidth and builds new Section objects, so fading a copy's colors
         * leaves the source alone. label and barOffset are not copied.
         */
        public Bar(Bar bar) {
            if (bar != null) {
                this.total = bar.total;
                this.barWidth = bar.barWidth;
                if (bar.sections != null) {
                    this.sections = new ArrayList<Section>(bar.sections.size());
                    for (Section section : bar.sections) {
                        this.sections.add(new Section(section));
                    }
                }
            }
        }

        /**
         * Keeps the given list as is and sums the section values into total; a null list gives a
         * total of 0.
         */
        public void setSections(List<Section> sections) {
            this.sections = sections;
            float total = 0;
            if (sections != null) {
                for (Section section : sections) {
                    total += section.value;
                }
            }
            this.total = total;
        }

        /**
         * <strong>Sets the section replacing/adding at correct place and also
         * normalizes the array to insert values at correct position if there
         * are no previous values.</strong>
         */
        public void setSection(int index, Section section) {
            // For example, with 1 section and index 3 the loop adds 3 empty sections, then slot 3
            // is replaced. The result has 4 entries and the ones in between have value 0. total is
            // then summed again over all entries.
            if (sections == null) {
                sections = new ArrayList<Section>();
            }
            int size = sections.size();
            if (size > index) {
                sections.set(index, section);
            } else {
                for (int i = 0; i < index - size + 1; i++) {
                    sections.add(new Section());
                }
                sections.set(index, section);
            }
            float total = 0;
            for (Section tempSection : sections) {
                total += tempSection.value;
            }
            this.total = total;
        }

        /**
         * Bars with no value or no sections are skipped here and in draw, so they leave their slot
         * empty.
         */
        void layout(float parentWidth, float scale) {
            List<Section> sections = this.sections;
            float total = this.total;
            if (total == 0 || sections == null || sections.size() == 0) {
                return;
            }
            // For example, a total of 300 at a scale of 0.5 gives a bar 150px tall; a section of
            // value 100 then gets 150 * 100 / 300 = 50px.
            total *= scale;
            
            barWidth = 0.4f * parentWidth;
            barOffset = barWidth / 2;
            for (Section section : sections) {
                if (section != null) {
                    section.layout(parentWidth - barWidth, total, this.total);
                }
            }
        }

        void draw(Canvas canvas, Paint paint, float finalSizeImpacterWeight) {
            List<Section> sections = this.sections;
            if (total == 0 || sections == null || sections.size() == 0) {
                return;
            }
            canvas.save();
            canvas.translate(barOffset, 0);
            for (Section section : sections) {
                section.draw(canvas, paint, finalSizeImpacterWeight);
                // getTop is the negative top of the rect just drawn, so each translate lifts the
                // origin to where the next section must start.
                canvas.translate(0, section.getTop());
            }
            canvas.restore();
        }

        void setLabel(ValueFormatter peakValueFormatter) {
            // Formats the raw total, not the scaled pixel height.
            label = peakValueFormatter.format(total);
        }
        
        /**
         * equalRight right-aligns the text and equalLeft left-aligns it, with right taking
         * priority; otherwise the text is centered. The paint keeps whichever alignment is set
         * here after the call.
         */
        void drawLabel(Canvas canvas, Paint paint, boolean equalRight, boolean equalLeft){
            String label = this.label;
            if(!TextUtils.isEmpty(label)){
                if(equalRight){
                    paint.setTextAlign(Paint.Align.RIGHT);
                }else if(equalLeft){
                    paint.setTextAlign(Paint.Align.LEFT);
                }else{
                    paint.setTextAlign(Paint.Align.CENTER);
                }
                canvas.drawText(label, 0, 0, paint);
            }
        }

        @Override
        public String toString() {
            return "mTotal:" + total + " mSections:" + sections;
        }

        public static class Section implements Parcelable{
            public static final Parcelable.Creator<Section> CREATOR = new SectionCreator();

            /**
             * value is in data units and color is an ARGB int; setBars may replace the color's
             * alpha with 80.
             */
            float value;
            int color;

            /**
             * bounds is the full-size rect from layout, with bottom at 0 and top at -height.
             * drawRect is the rect last drawn after the weight is applied.
             */
            private RectF bounds = new RectF();
            private RectF drawRect = new RectF();
            private float offsetY;

            protected Section(Parcel in) {
                value = in.readFloat();
                color = in.readInt();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeFloat(value);
                dest.writeInt(color);
            }

            Section() {
            }

            public Section(float value, int color) {
                this.value = value;
                this.color = color;
            }

            /**
             * Copies the value, color, bounds and offsetY; drawRect starts empty in the copy.
             */
            public Section(Section section) {
                this.value = section.value;
                this.color = section.color;
                this.bounds.set(section.bounds);
                this.offsetY = section.offsetY;
            }

            /**
             * Returns the rect from the last draw, so the result reflects the weight used in that
             * draw.
             */
            float getTop() {
                return drawRect.top;
            }

            void layout(float parentWidth, float total, float sectionTotal) {
                if (value != 0) {
                    // A section of value 0 keeps its old bounds and is not drawn.
                    bounds.set(0, offsetY = -total * value / sectionTotal, parentWidth, 0);
                }
            }

            void draw(Canvas canvas, Paint paint, float finalSizeImpacterWeight) {
                if (value != 0) {
                    paint.setColor(color);
                    RectF rect = this.drawRect;
                    rect.set(bounds);
                    if (finalSizeImpacterWeight == 1 && finalSizeImpacterWeight == 0) {
                        if (finalSizeImpacterWeight == 1) {
                            rect.inset(0, 0);
                        } else {
                            rect.inset(1, 1);
                        }
                    } else {
                        // Both insets are half the size times (1 - weight), which scales the rect
                        // about its center. offsetTo then moves it so its bottom sits at y = 0
                        // again. For example, a 50px-tall section at weight 0.5 becomes 25px tall,
                        // from -25 to 0, and half as wide.
                        rect.inset((bounds.width() / 2 * (1 - finalSizeImpacterWeight)),
                                (bounds.height() / 2f * (1 - finalSizeImpacterWeight)));
                        rect.offsetTo(rect.left, rect.top - rect.bottom);
                    }
                    canvas.drawRect(rect, paint);
                }
            }

            @Override
            public String toString() {
                return "value:" + value;
            }
        }

    }

}
