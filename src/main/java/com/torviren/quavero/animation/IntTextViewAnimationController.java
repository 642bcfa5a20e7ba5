/*
 * Animates the integer shown in a TextView by exposing it to ObjectAnimator as a "value" property.
 */
package com.torviren.quavero.animation;

import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

public class IntTextViewAnimationController {

	private final TextView textView;

	public IntTextViewAnimationController(final TextView textView) {
		this.textView = textView;
	}

	public int getValue() {
		try {
			// Empty or non-numeric text, such as "1,000", reads as 0, so animateTo then counts
			// from 0.
			return Integer.parseInt(textView.getText().toString());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setValue(int value) {
		textView.setText(Integer.toString(value));
	}
	
	public void animateTo(int value) {
		// Over 2 seconds the text is rewritten with each intermediate integer, starting from
		// getValue.
		ObjectAnimator animation = ObjectAnimator.ofInt(this, "value", new int[] { value });
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setDuration(2000L);
		animation.start();
	}
	
}
