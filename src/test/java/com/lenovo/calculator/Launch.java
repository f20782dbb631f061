/*
 * Provides the launch helper the tests use, and a test that starts the app once, prints the editor
 * text and which keypad is visible, and renders the window into target/screenshot.png. Native
 * graphics mode makes the Canvas draw real pixels into the bitmap.
 */
package com.lenovo.calculator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app under Robolectric, prints its screen and saves a screenshot: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	/** Builds the manifest's launcher activity with the launcher intent (plus flags) and lets it lay out. */
	@SuppressWarnings("unchecked")
	static ActivityController<Calculator> start(int flags) throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName()).addFlags(flags);
		// resolveActivity returns null when the manifest declares no launcher for this package,
		// and the next line then throws.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(context, launcher.activityInfo.name);
		// Unchecked: the launcher class is taken to be Calculator.
		Class<Calculator> activity = (Class<Calculator>) Class.forName(launcher.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible. The idle after it runs the
		// layout work they posted.
		ActivityController<Calculator> controller = Robolectric.buildActivity(activity, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void start() throws Exception {
		Calculator calculator = start(0).get();
		System.out.println("Editor: \"" + ((TextView) calculator.findViewById(R.id.edit_display)).getText() + "\"");
		// A shown portrait keypad is reported as basic; anything else is reported as scientific.
		System.out.println("Keypad shown: " + (calculator.findViewById(R.id.keypad_port).isShown() ? "basic" : "scientific"));
		View screen = calculator.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which is only known after setup and
		// idle.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
