/*
 * Drives the calculator activity under Robolectric through its real views. Keys are clicked by id,
 * display text is read back, configuration changes swap qualifiers, and restarts destroy and
 * relaunch the activity so saved state must survive. Each test launches through Launch.start, so
 * the manifest's launcher activity is what runs. Accessibility events are collected from the
 * shadow AccessibilityManager to check what is announced. The expected strings spell out the rules
 * of Logic and CalculatorDisplay: a live result on a second line starting "= ", equal replacing
 * the expression with its result, and history lines in pairs.
 */
package com.lenovo.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	/** The portrait key that enters each character of KEY_TEXT. */
	private static final String KEY_TEXT = "0123456789.+−×÷=";
	/**
	 * Holds at each index the key for the character at that index of KEY_TEXT, so type("7÷2=")
	 * clicks seven, divide, two and equal. A character outside KEY_TEXT gives index -1 and throws.
	 */
	private static final int[] KEY_IDS = {R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4,
			R.id.digit5, R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9, R.id.dot, R.id.plus, R.id.minus,
			R.id.mul, R.id.div, R.id.equal};

	private ActivityController<Calculator> mController;
	private Calculator mCalculator;

	@Before
	public void start() throws Exception {
		startApp(0);
	}

	private void startApp(int flags) throws ClassNotFoundException {
		mController = Launch.start(flags);
		mCalculator = mController.get();
	}

	/** Pauses and destroys the activity, which saves, then starts the app again. */
	private void restart() throws ClassNotFoundException {
		mController.pause().stop().destroy();
		startApp(0);
	}

	private void idle() {
		// Advances the main looper by one simulated second so queued and delayed tasks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void type(String keys) {
		for (char key : keys.toCharArray()) {
			click(KEY_IDS[KEY_TEXT.indexOf(key)]);
		}
	}

	private void click(int... ids) {
		for (int id : ids) {
			mCalculator.findViewById(id).performClick();
		}
	}

	private String text(int id) {
		return ((TextView) mCalculator.findViewById(id)).getText().toString();
	}

	private void turn(String qualifier) {
		RuntimeEnvironment.setQualifiers(qualifier);
		// Changing qualifiers alone does not reach the activity. The configuration change delivers
		// them, and idle lets the follow-up work run.
		mController.configurationChange(mCalculator.getResources().getConfiguration());
		idle();
	}

	private ShadowAccessibilityManager accessibility() {
		return shadowOf((AccessibilityManager) mCalculator.getSystemService(Context.ACCESSIBILITY_SERVICE));
	}

	private List<String> spoken() {
		List<String> texts = new ArrayList<String>();
		for (AccessibilityEvent event : accessibility().getSentAccessibilityEvents()) {
			// Each event's text list prints as "[text]", which is why expectations wrap strings in
			// brackets.
			texts.add(event.getText().toString());
		}
		return texts;
	}

	@Test
	public void opensOnTheBasicKeypadWithAnEmptyEditor() {
		assertEquals(View.VISIBLE, mCalculator.findViewById(R.id.keypad_port).getVisibility());
		assertEquals(View.GONE, mCalculator.findViewById(R.id.keypad_land).getVisibility());
		assertEquals("", text(R.id.edit_display));
		assertTrue(((MySlideDrawer) mCalculator.findViewById(R.id.slidingDrawer)).isOpened());
	}

	@Test
	public void keysShowTheExpressionAndItsLiveResult() {
		type("12+3×2");
		// × binds tighter than +, so the live result is 12+6.
		assertEquals("12+3×2\n= 18", text(R.id.edit_display));
	}

	@Test
	public void equalEvaluatesIntoTheHistoryAndShowsErrors() {
		type("=");
		// Equal on an empty expression enters nothing.
		assertEquals("", text(R.id.history_display));
		type("7÷2=");
		assertEquals("3.5", text(R.id.edit_display));
		assertEquals("7÷2\n= 3.5", text(R.id.history_display));
		// After the 3.5 result, "5" starts a new expression. Dividing by zero has no finite value,
		// so the error text is shown.
		type("5÷0=");
		assertEquals(mCalculator.getString(R.string.error), text(R.id.edit_display));
		// A digit after the error starts afresh, and "3+" fails to parse.
		type("3+=");
		assertEquals(mCalculator.getString(R.string.error), text(R.id.edit_display));
	}

	@Test
	public void deleteKeyLongPressAndSwipeDelete() {
		type("123");
		click(R.id.del);
		assertEquals("12", text(R.id.edit_display));
		View display = mCalculator.findViewById(R.id.display);
		long now = SystemClock.uptimeMillis();
		// A 230-pixel rightward move in 40 ms, with almost no vertical drift, is a horizontal
		// fling, which deletes one more character.
		display.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 50, 0));
		display.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 120, 52, 0));
		display.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 250, 54, 0));
		assertEquals("1", text(R.id.edit_display));
		// The long press on the delete key clears what is left.
		mCalculator.findViewById(R.id.del_land).performLongClick();
		assertEquals("", text(R.id.edit_display));
	}

	@Test
	public void scientificKeysEvaluateInLandscape() {
		turn("+land");
		int[][] keys = {
				{R.id.leftParen_land, R.id.digit2_land, R.id.plus_land, R.id.digit1_land, R.id.rightParen_land, R.id.mul_land, R.id.digit2_land},
				{R.id.sin, R.id.digit3_land, R.id.digit0_land}, {R.id.cos, R.id.digit6_land, R.id.digit0_land},
				{R.id.tan, R.id.digit4_land, R.id.digit5_land}, {R.id.digit5_land, R.id.digit0_land, R.id.percent},
				{R.id.ln, R.id.e}, {R.id.lg, R.id.digit1_land, R.id.digit0_land, R.id.digit0_land},
				{R.id.digit4_land, R.id.divd}, {R.id.digit3_land, R.id.square}, {R.id.sqrt, R.id.digit9_land},
				{R.id.exp, R.id.digit0_land}, {R.id.digit2_land, R.id.power, R.id.digit1_land, R.id.digit0_land},
				{R.id.digit5_land, R.id.factorial}, {R.id.abs, R.id.minus_land, R.id.digit8_land, R.id.dot_land, R.id.digit5_land},
				{R.id.digit2_land, R.id.pi, R.id.div_land, R.id.pi}};
		// Each row of keys is followed by equal, and the editor must then show the value at the
		// same index. Angles are in degrees, so sin 30 and cos 60 give 0.5 after the 12-decimal
		// rounding.
		String[] results = {"6", "0.5", "0.5", "1", "0.5", "1", "2", "0.25", "9", "3", "1", "1024", "120", "8.5", "2"};
		for (int i = 0; i < keys.length; i++) {
			// Entering "0" with equal, then typing "0" and deleting it, leaves an empty expression
			// that is not a result, so each row starts clean.
			click(R.id.digit0_land, R.id.equal_land, R.id.digit0_land, R.id.del_land);
			click(keys[i]);
			click(R.id.equal_land);
			assertEquals("keys " + i, results[i], text(R.id.edit_display));
		}
	}

	@Test
	public void angleModeTogglesLabelIconAndTrigonometryAndIsKept() throws Exception {
		turn("+land");
		Button mode = (Button) mCalculator.findViewById(R.id.changmod);
		assertEquals(mCalculator.getString(R.string.radian_mod), mode.getText().toString());
		assertEquals(R.drawable.deg, shadowOf(((TextView) mCalculator.findViewById(R.id.edit_display)).getCompoundDrawables()[0]).getCreatedFromResId());
		click(R.id.sin, R.id.digit9_land, R.id.digit0_land);
		// The open parenthesis is closed only for evaluation, so the editor still shows "sin(90";
		// in degrees its value is 1.
		assertEquals("sin(90\n= 1", text(R.id.edit_display));
		// Enabled before the switch so that the mode announcement is recorded.
		accessibility().setEnabled(true);
		mode.performClick();
		assertEquals(mCalculator.getString(R.string.angle_mod), mode.getText().toString());
		assertEquals(R.drawable.rad, shadowOf(((TextView) mCalculator.findViewById(R.id.edit_display)).getCompoundDrawables()[0]).getCreatedFromResId());
		// The live result is redrawn in radians without another key press.
		assertEquals("sin(90\n= 0.893996663601", text(R.id.edit_display));
		assertTrue(spoken().contains("[" + mCalculator.getString(R.string.change_radian_mod) + "]"));
		// After a restart the label still shows the radian mode chosen before.
		restart();
		turn("+land");
		assertEquals(mCalculator.getString(R.string.angle_mod), ((Button) mCalculator.findViewById(R.id.changmod)).getText().toString());
	}

	@Test
	public void rotateKeyRequestsTheOtherPanelAndRotationSwitchesPanels() {
		click(R.id.rotate);
		// The stored orientation is not landscape at start, so rotate asks for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mCalculator.getRequestedOrientation());
		turn("+land");
		assertEquals(View.VISIBLE, mCalculator.findViewById(R.id.keypad_land).getVisibility());
		assertEquals(View.GONE, mCalculator.findViewById(R.id.keypad_port).getVisibility());
		assertEquals(View.VISIBLE, mCalculator.findViewById(R.id.changmod).getVisibility());
		click(R.id.rotate_land);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mCalculator.getRequestedOrientation());
		turn("+port");
		assertEquals(View.VISIBLE, mCalculator.findViewById(R.id.keypad_port).getVisibility());
		// Portrait shows no mode icon beside the editor.
		assertNull(((TextView) mCalculator.findViewById(R.id.edit_display)).getCompoundDrawables()[0]);
	}

	@Test
	public void drawerSwitchesBetweenHistoryAndEditor() {
		accessibility().setEnabled(true);
		CalculatorDisplay display = (CalculatorDisplay) mCalculator.findViewById(R.id.display);
		// The drawer handle switches the display between editor and history; idle lets the switch
		// finish.
		click(R.id.slidingDrawerButton);
		idle();
		assertEquals(R.id.history_display, display.getCurrentView().getId());
		click(R.id.slidingDrawerButton);
		idle();
		assertEquals(R.id.edit_display, display.getCurrentView().getId());
		assertTrue(spoken().containsAll(List.of("[" + mCalculator.getString(R.string.pull_down) + "]",
				"[" + mCalculator.getString(R.string.pack_up) + "]", "[Simple calculator]")));
	}

	@Test
	public void historySurvivesARestartAndClearHistoryEmptiesIt() throws Exception {
		// With no history yet, the menu is not prepared.
		assertFalse(mCalculator.onPrepareOptionsMenu(shadowOf(mCalculator).getOptionsMenu()));
		// After "1+1=" shows 2, the digit "2" starts a new expression, so the second entry is 2×3.
		type("1+1=2×3=");
		restart();
		assertEquals("1+1\n= 2\n2×3\n= 6", text(R.id.history_display));
		assertTrue(mCalculator.onPrepareOptionsMenu(shadowOf(mCalculator).getOptionsMenu()));
		// Menu item 1 clears both the history and the editor.
		shadowOf(mCalculator).clickMenuItem(1);
		assertEquals("", text(R.id.history_display));
		assertEquals("", text(R.id.edit_display));
		// Pausing saves, so a new Persist reads the cleared file.
		mController.pause();
		assertEquals("", new Persist(mCalculator).getHistory().getFormattedHistory());
		assertFalse(mCalculator.onPrepareOptionsMenu(shadowOf(mCalculator).getOptionsMenu()));
	}

	@Test
	public void keyboardTypesEvaluatesAndDeletes() {
		// Keys 1, +, 2, 3 and delete leave "1+2". Only the key-down events act; the ups are
		// ignored.
		int[] codes = {KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DEL};
		for (int code : codes) {
			mCalculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			mCalculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		assertEquals("1+2\n= 3", text(R.id.edit_display));
		// Enter is handled on key-down alone.
		mCalculator.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("3", text(R.id.edit_display));
	}

	@Test
	public void sizeChangeSetsHeightsAndTheResultStyleFollowsOrientation() {
		View all = mCalculator.findViewById(R.id.LayoutAll);
		// Drawer heights are fractions of the root layout's inner height, truncated to int: 69% in
		// portrait and 63% in landscape.
		int height = all.getHeight() - all.getPaddingTop() - all.getPaddingBottom();
		int drawer = mCalculator.findViewById(R.id.slidingDrawer).getHeight();
		assertEquals((int) (height * 0.69f), drawer);
		// The editor takes the remaining height, less the display's top padding.
		assertEquals(height - drawer - mCalculator.findViewById(R.id.display).getPaddingTop(),
				mCalculator.findViewById(R.id.edit_display).getHeight());
		type("1+2");
		Spanned portrait = (Spanned) ((TextView) mCalculator.findViewById(R.id.edit_display)).getText();
		// In portrait, result lines get colour only and no size span.
		assertEquals(0, portrait.getSpans(0, portrait.length(), AbsoluteSizeSpan.class).length);
		turn("+land");
		assertEquals((int) ((all.getHeight() - all.getPaddingTop() - all.getPaddingBottom()) * 0.63f),
				mCalculator.findViewById(R.id.slidingDrawer).getHeight());
		Spanned landscape = (Spanned) ((TextView) mCalculator.findViewById(R.id.edit_display)).getText();
		Bundle bundle = CalculatorApplication.getDefault().getBundle();
		// In landscape, the result line is sized to result_size_land times textSizeScale from the
		// shared Bundle.
		assertEquals((int) (bundle.getFloat("result_size_land") * bundle.getFloat("textSizeScale")),
				landscape.getSpans(0, landscape.length(), AbsoluteSizeSpan.class)[0].getSize());
	}

	@Test
	public void localeChangeReplacesTheErrorTextAndKeysDriveTheNewLogic() throws Exception {
		type("5÷0=");
		mController.pause();
		// The error entry saved on pause is reloaded with its error text replaced.
		Persist persist = new Persist(mCalculator);
		persist.reload(mCalculator.getString(R.string.error), "Erreur");
		assertEquals("5÷0\n= Erreur", persist.getHistory().getFormattedHistory());
		mController.resume();
		turn("+land");
		type("1+1=");
		click(R.id.changmod);
		// Switching to French and announcing the locale change is expected to replace the logic.
		// The keys that follow must reach the new logic, which keeps the radian mode chosen
		// before.
		turn("+fr");
		mCalculator.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		idle();
		click(R.id.sin, R.id.digit9_land, R.id.digit0_land);
		assertEquals("sin(90\n= 0.893996663601", text(R.id.edit_display));
		// The leading "=" enters sin(90) into the history before 2×3 is typed.
		type("=2×3=");
		mController.pause();
		// The saved history must end with the three entries made across the locale change.
		assertTrue(new Persist(mCalculator).getHistory().getFormattedHistory().endsWith("1+1\n= 2\nsin(90\n= 0.893996663601\n2×3\n= 6"));
	}

	@Test
	public void tabletWindowCoversPartOfThePortraitDisplay() throws Exception {
		// With the device property overridden, the window is expected to take 86% of the screen
		// width and 70% of its height.
		ShadowSystemProperties.override("ro.lenovo.device", "Lenovo_TABLET");
		startApp(0);
		DisplayMetrics metrics = new DisplayMetrics();
		mCalculator.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams attributes = mCalculator.getWindow().getAttributes();
		assertEquals((int) (metrics.widthPixels * 0.86f), attributes.width);
		assertEquals((int) (metrics.heightPixels * 0.70f), attributes.height);
	}

	@Test
	public void multiWindowStartDisablesTheRotateKeys() throws Exception {
		// Launching with this flag is expected to disable both rotate keys and to set
		// ismultiwindow in the shared Bundle.
		startApp(0x80000000);
		assertFalse(mCalculator.findViewById(R.id.rotate).isEnabled());
		assertFalse(mCalculator.findViewById(R.id.rotate_land).isEnabled());
		assertTrue(CalculatorApplication.getDefault().getBundle().getBoolean("ismultiwindow"));
	}

	@Test
	public void instanceStateKeepsTheExpression() {
		type("1+2");
		Bundle state = new Bundle();
		// The saved state goes to a freshly built activity, whose Logic redraws "1+2" with its
		// live result.
		mController.saveInstanceState(state);
		Calculator restored = Robolectric.buildActivity(Calculator.class).create(state).get();
		assertEquals("1+2\n= 3", ((TextView) restored.findViewById(R.id.edit_display)).getText().toString());
	}

	@Test
	public void evaluationRules() {
		// 0.1+0.2 prints as 0.3 after rounding. "+" then continues from that result, while "4"
		// starts anew.
		type("0.1+0.2=");
		assertEquals("0.3", text(R.id.edit_display));
		type("+1=");
		assertEquals("1.3", text(R.id.edit_display));
		type("4");
		assertEquals("4", text(R.id.edit_display));
		type("+");
		assertEquals("4+", text(R.id.edit_display));
		// A separate Logic exercises evaluate directly. It starts in degree mode here, so sin(180)
		// rounds to 0.
		Logic logic = new Logic(mCalculator, new History(), (CalculatorDisplay) mCalculator.findViewById(R.id.display),
				(Button) mCalculator.findViewById(R.id.equal));
		assertEquals("0", logic.evaluate("sin(180)"));
		logic.swTriFuncMod();
		// In radians, cos(π) gives -1.
		assertEquals("-1", logic.evaluate("cos(π)"));
		assertEquals("0.5", logic.evaluate("50%"));
		// 20! has more than 12 integer digits, so it prints in scientific form.
		assertEquals("2.43290200818E+18", logic.evaluate("20!"));
		assertNull(logic.evaluate("3.5!"));
		// "(" is closed to "()", which still fails to parse. The root of -1 and 0 to the power -1
		// have no finite value.
		assertNull(logic.evaluate("("));
		assertNull(logic.evaluate("√(−1)"));
		assertNull(logic.evaluate("0⁻¹"));
	}
}
