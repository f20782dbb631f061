/*
 * Keeps the running Application in a static field when it is created, so getDefault returns null
 * until onCreate has run, and hands out one shared Bundle.
 */
package com.lenovo.calculator;

import android.app.Application;
import android.os.Bundle;

/** Holds one Bundle of values that the whole app shares. */
public class CalculatorApplication extends Application {
	private static CalculatorApplication sDefault;
	private final Bundle mBundle = new Bundle();

	@Override
	public void onCreate() {
		super.onCreate();
		sDefault = this;
	}

	public static CalculatorApplication getDefault() {
		return sDefault;
	}

	public Bundle getBundle() {
		return mBundle;
	}
}
