/*
 * An EditText that never opens the soft keyboard on focus and cannot take focus, so it only shows
 * what callers set.
 */
package com.lenovo.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Shows text without raising the soft keyboard; the display takes the keys instead. */
public class CalculatorEditText extends EditText {
	public CalculatorEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
		setFocusable(false);
	}
}
