/*
 * Builds the expression string as keys arrive, evaluates it with exp4j after translating the
 * display symbols, and writes expression, live result, final result and history to the display.
 * mIsResult marks that the expression holds the last result. While it is set, the next operator
 * continues from that result, anything else starts afresh, and equal does nothing. The angle mode
 * lives in mIsRadian and is read by the trig functions at evaluation time. It reaches preferences
 * only when saveRadianState is called.
 */
package com.lenovo.calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

import java.math.BigDecimal;
import java.math.MathContext;

/** Keeps the expression being edited, evaluates it with exp4j and shows it through the display. */
public class Logic {
	private static final String PREFERENCES = "calculator";
	private static final String KEY_RADIAN = "radian";
	private static final String KEY_EXPRESSION = "expression";
	private static final String KEY_IS_RESULT = "isResult";
	/** Keys that continue from a shown result instead of starting a new expression. */
	private static final String OPERATORS = "+−×÷^²⁻¹!%";

	private final Context mContext;
	private final History mHistory;
	private final CalculatorDisplay mDisplay;
	private final Button mEqualButton;
	private final String mErrorString;
	private String mExpression = "";
	private boolean mIsResult;
	private boolean mIsRadian;

	public Logic(Context context, History history, CalculatorDisplay display, Button equalButton) {
		mContext = context;
		mHistory = history;
		mDisplay = display;
		mEqualButton = equalButton;
		mErrorString = context.getString(R.string.error);
		// The angle mode starts from the saved preference, or degrees when none is saved.
		mIsRadian = preferences().getBoolean(KEY_RADIAN, false);
	}

	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	void insert(String text) {
		// Example: after "0.1+0.2=" shows 0.3, "+" continues to "0.3+", while "4" starts a new
		// "4". After an error, even an operator starts afresh.
		if (mIsResult && (!OPERATORS.contains(text) || mExpression.equals(mErrorString))) {
			mExpression = "";
		}
		mIsResult = false;
		mExpression += text;
	}

	void onDelete() {
		mIsResult = false;
		if (!mExpression.isEmpty()) {
			mExpression = mExpression.substring(0, mExpression.length() - 1);
		}
	}

	/** Evaluates the expression, enters it into the history and shows the result. */
	void onEnter() {
		// An empty expression, or a second equal on a shown result, adds nothing to the history.
		if (mExpression.isEmpty() || mIsResult) {
			return;
		}
		String result = evaluate(mExpression);
		if (result == null) {
			// A failed evaluation is entered and shown as the error text.
			result = mErrorString;
		}
		mHistory.enter(mExpression, result);
		mDisplay.setHistoryText(mHistory.getFormattedHistory());
		mDisplay.setEditorText(result);
		mEqualButton.announceForAccessibility(result);
		// The shown result becomes the expression, so insert can continue from it.
		mExpression = result;
		mIsResult = true;
	}

	/** Shows the expression with its live result, when it has one. */
	void showTempResult() {
		// An expression of only digits and dots, e.g. "12", would just repeat itself, so it gets
		// no live result. A failed evaluation also leaves the expression shown alone.
		String result = mIsResult || mExpression.matches("[\\d.]*") ? null : evaluate(mExpression);
		mDisplay.setEditorText(mExpression, result == null ? "" : result);
	}

	public void onClear() {
		cleared();
		mDisplay.setEditorText("");
		mDisplay.setHistoryText(mHistory.getFormattedHistory());
	}

	public void cleared() {
		mExpression = "";
		mIsResult = false;
	}

	public void updateHistory() {
		mHistory.update(mExpression);
	}

	/** True means radians. */
	public boolean getTriFuncMod() {
		return mIsRadian;
	}

	public void swTriFuncMod() {
		mIsRadian = !mIsRadian;
	}

	public void saveRadianState() {
		preferences().edit().putBoolean(KEY_RADIAN, mIsRadian).apply();
	}

	public void saveInstanceState(Bundle outState) {
		outState.putString(KEY_EXPRESSION, mExpression);
		outState.putBoolean(KEY_IS_RESULT, mIsResult);
	}

	public void restoreInstanceState(Bundle savedInstanceState) {
		mExpression = savedInstanceState.getString(KEY_EXPRESSION, "");
		mIsResult = savedInstanceState.getBoolean(KEY_IS_RESULT);
		// Redraws the restored expression with its live result.
		showTempResult();
	}

	/** The formatted value of the expression, or null where it has none. */
	String evaluate(String expression) {
		// Parentheses that the function keys opened and that are still open close at the end.
		for (int open = expression.replaceAll("[^(]", "").length() - expression.replaceAll("[^)]", "").length(); open > 0; open--) {
			expression += ")";
		}
		// Maps display symbols to exp4j syntax. "lg(" becomes log10 and "ln(" becomes log, "²"
		// becomes ^2 and "⁻¹" becomes ^(-1), so "0⁻¹" evaluates 0^(-1).
		String exp4j = expression.replace('−', '-').replace('×', '*').replace('÷', '/').replace("√", "sqrt")
				.replace("lg(", "log10(").replace("ln(", "log(").replace("²", "^2").replace("⁻¹", "^(-1)");
		try {
			double value = new ExpressionBuilder(exp4j)
					.operator(new Operator("!", 1, true, Operator.PRECEDENCE_POWER + 1) {
						@Override
						public double apply(double... args) {
							// Negative and fractional arguments throw, and the catch below turns
							// that into null, so "3.5!" has no value.
							if (args[0] < 0 || args[0] != Math.rint(args[0])) {
								throw new IllegalArgumentException("factorial of " + args[0]);
							}
							double result = 1;
							for (int i = 2; i <= args[0]; i++) {
								result *= i;
							}
							return result;
						}
					}, new Operator("%", 1, true, Operator.PRECEDENCE_POWER + 1) {
						@Override
						public double apply(double... args) {
							// e.g. "50%" gives 0.5.
							return args[0] / 100;
						}
					})
					.functions(trigFunction("sin"), trigFunction("cos"), trigFunction("tan"))
					.build().evaluate();
			// Infinite or NaN values, e.g. from "0⁻¹" or "√(−1)", give null just like parse
			// errors.
			if (Double.isNaN(value) || Double.isInfinite(value)) {
				return null;
			}
			// Rounding to 12 significant digits hides binary error: 0.1+0.2 = 0.30000000000000004
			// becomes 0.3.
			BigDecimal decimal = new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros();
			// Numbers with more than 12 integer digits or more than 15 decimals switch to
			// scientific form. For example, 20! gives 2.43290200818E+18: precision 12 and scale -7
			// make 19 integer digits.
			return decimal.precision() - decimal.scale() > 12 || decimal.scale() > 15 ? decimal.toString() : decimal.toPlainString();
		} catch (RuntimeException e) {
			// Parse errors such as "3+" or "(", and the factorial's rejections, all end here.
			return null;
		}
	}

	/** sin, cos or tan in the current angle mode, rounded so that sin(180) gives 0. */
	private Function trigFunction(final String name) {
		return new Function(name) {
			@Override
			public double apply(double... args) {
				// mIsRadian is read on every call, so a mode switch affects the next evaluation
				// without rebuilding anything.
				double angle = mIsRadian ? args[0] : Math.toRadians(args[0]);
				double value = name.equals("sin") ? Math.sin(angle) : name.equals("cos") ? Math.cos(angle) : Math.tan(angle);
				// Rounding to 12 decimals turns sin(180°), about 1.2e-16, into 0, and sin(90 rad)
				// = 0.8939966636005579 into 0.893996663601.
				return Math.rint(value * 1e12) / 1e12;
			}
		};
	}
}
