package com.torviren.quavero.animation;

import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.d.a.t;

public class IntTextViewAnimationController {

	private final TextView textView;

	public IntTextViewAnimationController(final TextView textView) {
		this.textView = textView;
	}

	/**
	 * Non-integer text, including empty, reads as 0.
	 */
	public int getValue() {
		try {
			return Integer.parseInt(textView.getText().toString());
		} catch (Exception e) {
			return 0;
		}
	}

	public void setValue(int value) {
		textView.setText(Integer.toString(value));
	}
	
	public void animateTo(int value) {
		// "value" names the getValue/setValue pair; renaming those means changing this string.
		t animation = t.a(this, "value", new int[] { value });
		animation.a(new DecelerateInterpolator());
		animation.a(2000L);
		animation.a();
	}
	
}
