/*
 * Draws a horizontal bar split into consecutive sections whose share of the bar follows each
 * section's value. setSegments stores the sections, the sum of their values and the fraction of
 * the view width the bar may fill, then requests layout. onMeasure hands every section that width,
 * the measured height and the sum. onDraw draws the sections left to right by shifting the canvas
 * after each one.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class HorizontalBar extends View {

	private BarSection[] segments;
	private Paint paint;
	private float fraction;

	private float totalWeight;

	public HorizontalBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		segments = new BarSection[0];
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Three sections get random values from 0 to 499 and the bar gets a random fraction in [0,
		// 1), so the view shows content before setSegments is called from outside.
		Random r = new Random();
		BarSection[] list = {
				new BarSection(r.nextInt(500), Color.parseColor("#14b9d6")),
				new BarSection(r.nextInt(500), Color.parseColor("#ff99cc00")),
				new BarSection(r.nextInt(500), Color.LTGRAY)
			};
		setSegments(list, r.nextFloat());
	}

	public HorizontalBar(Context context) {
		this(context, null);
	}

	public HorizontalBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightSize = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		int widthSize = getDefaultSize(getSuggestedMinimumWidth(),
				widthMeasureSpec);
		setMeasuredDimension(resolveSize(widthSize, widthMeasureSpec),
				resolveSize(heightSize, heightMeasureSpec));
		// The bar uses only part of the width: a 400 px view with fraction 0.5 passes 200 px,
		// together with the height and the total, to every section.
		int barWidth = (int) (getMeasuredWidth() * fraction);
		for (BarSection arc : segments) {
			arc.layout(barWidth, getMeasuredHeight(), totalWeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Translations add up across the loop, so each section starts where the previous one's
		// scaled width ended; restore undoes the whole sum.
		canvas.save();
		for (BarSection arc : segments) {
			arc.draw(canvas, paint);
			canvas.translate(arc.getScaledWidth(), 0);
		}
		canvas.restore();
	}
	
	public void setSegments(BarSection[] sections, float fraction) {
		this.fraction = fraction;
		// Sums every value: 100, 200 and 100 give 400. An empty array leaves 0, and nothing is
		// drawn.
		float totalWeight = 0;
		for (BarSection entry : sections) {
			totalWeight += entry.value;
		}
		this.totalWeight = totalWeight;
		segments = sections;
		// The sections are laid out in onMeasure, so new ones need a layout pass before drawing.
		requestLayout();
		invalidate();
	}

}
