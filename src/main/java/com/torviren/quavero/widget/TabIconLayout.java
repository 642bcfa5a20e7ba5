/*
 * LinearLayout subclass that adds no behavior: init is empty and onMeasure only calls the
 * superclass.
 */
package com.torviren.quavero.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TabIconLayout extends LinearLayout {


	public TabIconLayout(Context context) {
		super(context);
		init();
	}

	public TabIconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The annotation tells lint this constructor needs Honeycomb, the level where LinearLayout
	 * gained its three-argument constructor.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TabIconLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

	}

	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//call the normal method
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
