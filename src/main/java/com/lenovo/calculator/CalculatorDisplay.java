/*
 * Switches a ViewSwitcher between its editor child and its history child, and fills both with text
 * whose result lines are styled by the style method. Horizontal flings anywhere on the display
 * call the swipe-delete listener, while touches still reach the children. Orientation and portrait
 * flags are set from outside. setHistoryText records the orientation it styled for, so
 * updateHistoryStyle restyles only after setOrientation has changed it. The landscape result size
 * comes from the application's shared Bundle and is read again on every styling.
 */
package com.lenovo.calculator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

/**
 * Shows the editor (first child) or the history (second child). Result lines are drawn in the
 * result style: grey and, in landscape, at the landscape result size.
 */
public class CalculatorDisplay extends ViewSwitcher {
	public interface OnSwipeDeleteListener {
		void onSwipeDelete();
	}

	public enum ScrollDirection {
		UP
	}

	private static final int RESULT_COLOR = 0xFF757575;

	private final GestureDetector mGestureDetector;
	private OnSwipeDeleteListener mSwipeDeleteListener;
	private int mOrientation;
	/**
	 * Starts at -1, unlike the default 0 of mOrientation, so updateHistoryStyle restyles even
	 * before setHistoryText has run once, unless setOrientation was given -1.
	 */
	private int mHistoryStyleOrientation = -1;
	private boolean mIsPortrait = true;

	public CalculatorDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Only a mostly horizontal fling counts, and only once a listener is set;
				// otherwise the fling is left unhandled.
				if (Math.abs(velocityX) > Math.abs(velocityY) && mSwipeDeleteListener != null) {
					mSwipeDeleteListener.onSwipeDelete();
					return true;
				}
				return false;
			}
		});
	}

	public void setOnSwipeDeleteListener(OnSwipeDeleteListener listener) {
		mSwipeDeleteListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The non-short-circuit | runs both calls for every event, so the detector sees each touch
		// and the children still receive it.
		return mGestureDetector.onTouchEvent(ev) | super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Sent on every size change, including the first layout, where the old size is 0.
		getContext().sendBroadcast(new Intent("com.lenovo.calculator.size_change"));
	}

	/** Shows the other child, sliding in the given direction. */
	public void switchView(ScrollDirection direction) {
		// The incoming child slides up from one full height below and the outgoing one moves up by
		// its own height, both over 300 ms. With two children, showNext alternates between editor
		// and history.
		Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
		Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
		in.setDuration(300);
		out.setDuration(300);
		setInAnimation(in);
		setOutAnimation(out);
		showNext();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setTextStyle(boolean isPortrait) {
		mIsPortrait = isPortrait;
	}

	public void setEditorText(String text) {
		setEditorText(text, "");
	}

	/** Shows the expression and, on a second line, its live result. */
	void setEditorText(String text, String result) {
		CalculatorEditText editor = (CalculatorEditText) getChildAt(0);
		// With a result, e.g. text "12+3×2" and result "18", the editor gets "12+3×2\n= 18" with
		// the second line styled. An empty result shows the text plain, with no spans.
		editor.setText(result.isEmpty() ? text : style(text + "\n= " + result));
	}

	public void setHistoryText(CharSequence text) {
		CalculatorEditText history = (CalculatorEditText) getChildAt(1);
		// Rebuilding the spans from the plain string applies the current portrait flag, dropping
		// any earlier spans.
		history.setText(style(text.toString()));
		// Puts the caret after the newest entry.
		history.setSelection(history.length());
		// Records the orientation this styling was made for, which updateHistoryStyle compares
		// against.
		mHistoryStyleOrientation = mOrientation;
	}

	/** Restyles the history when the orientation has changed since its last styling. */
	public void updateHistoryStyle() {
		if (mHistoryStyleOrientation != mOrientation) {
			updateHistoryStyleForcedly();
		}
	}

	public void updateHistoryStyleForcedly() {
		// Reads back the history's own text and restyles it with the current flags.
		setHistoryText(((CalculatorEditText) getChildAt(1)).getText());
	}

	/** Draws each line that starts with "=" in the result style. */
	private CharSequence style(String text) {
		SpannableStringBuilder styled = new SpannableStringBuilder(text);
		Bundle bundle = CalculatorApplication.getDefault().getBundle();
		// An absent textSizeScale counts as 1.
		float landSize = bundle.getFloat("result_size_land") * bundle.getFloat("textSizeScale", 1f);
		int start = 0;
		// Offsets advance by each line plus its newline. For "7÷2\n= 3.5", the first line covers 0
		// to 3, and the second starts at 4 and gets its spans over 4 to 9.
		for (String line : text.split("\n", -1)) {
			int end = start + line.length();
			if (line.startsWith("=")) {
				styled.setSpan(new ForegroundColorSpan(RESULT_COLOR), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (!mIsPortrait) {
					styled.setSpan(new AbsoluteSizeSpan((int) landSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			start = end + 1;
		}
		return styled;
	}
}
