/*
 * Dialog preference that lets the user pick a whole number from 1 to 28 and stores it as an int.
 * The picker is built when the dialog view is created, filled with the current value when it is
 * bound, and read back when the dialog closes with the positive button.
 */
package com.torviren.quavero.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import android.widget.NumberPicker;

public class NumberPreference extends DialogPreference {

	private int value = 1;
	private NumberPicker picker = null;

	public NumberPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPositiveButtonText("Set");
		setNegativeButtonText("Cancel");
	}

	@Override
	protected View onCreateDialogView() {
		picker = new NumberPicker(getContext());
		picker.setMaxValue(28);
		picker.setMinValue(1);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Relies on onCreateDialogView having created the picker first; the value comes from
		// onSetInitialValue or a previous close.
		picker.setValue(value);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			this.value = picker.getValue();
			// The number is persisted only when the change listener accepts it.
			if (callChangeListener(value)) {
				persistInt(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 1);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the persisted int is read, falling back to the default attribute or,
		// without one, to 1; otherwise the default attribute value is used directly.
		this.value = restore ? (defaultValue == null) ? getPersistedInt(1) : getPersistedInt((Integer) defaultValue) : (Integer) defaultValue;
	}
}
