/*
 * Turns button clicks, the long press and hardware key presses into calls on Logic, then asks
 * Logic to redraw the expression with its live result. Keyboard characters map to the same symbols
 * the on-screen keys enter, so both paths build identical expressions. setHandler must be called
 * before any event arrives, since every path uses the Logic handler.
 */
package com.lenovo.calculator;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/** Sends the keys, the delete key's long press and a keyboard's keys to Logic. */
public class EventListener implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener {
	/** A keyboard character at an index of KEYS enters the key text at that index of SYMBOLS. */
	private static final String KEYS = "0123456789.+-*/()^!%";
	private static final String SYMBOLS = "0123456789.+−×÷()^!%";

	private final Calculator mCalculator;
	private Logic mHandler;

	public EventListener(Calculator calculator) {
		mCalculator = calculator;
	}

	public void setHandler(Logic handler) {
		mHandler = handler;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.del:
		case R.id.del_land:
			mHandler.onDelete();
			break;
		case R.id.equal:
		case R.id.equal_land:
			mHandler.onEnter();
			// Returns without a live-result refresh, because onEnter has already shown the result.
			return;
		case R.id.rotate:
		case R.id.rotate_land:
			// Asks for the orientation opposite to the one stored in the shared Bundle. The
			// expression is untouched, so no refresh follows.
			int orientation = CalculatorApplication.getDefault().getBundle().getInt("orientation");
			mCalculator.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			return;
		default:
			// A key enters its tag where the layout gives one, else its label.
			Object tag = view.getTag();
			mHandler.insert(tag != null ? tag.toString() : ((Button) view).getText().toString());
		}
		calculatorTempResult();
	}

	@Override
	public boolean onLongClick(View view) {
		// Clears the expression, whichever view this listener is attached to.
		mHandler.onClear();
		return true;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			// Only key-down events act; all others pass on unhandled.
			return false;
		}
		// Example: '*' sits at index 13 of KEYS, so it inserts "×" from SYMBOLS. A key with no
		// printable character yields 0, which is not in KEYS.
		int index = KEYS.indexOf(event.getUnicodeChar());
		if (index >= 0) {
			mHandler.insert(SYMBOLS.substring(index, index + 1));
		} else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_EQUALS) {
			mHandler.onEnter();
			// Enter and equals skip the live-result refresh, like the on-screen equal key.
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_DEL) {
			mHandler.onDelete();
		} else {
			return false;
		}
		calculatorTempResult();
		return true;
	}

	public void calculatorTempResult() {
		mHandler.showTempResult();
	}
}
