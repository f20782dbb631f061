/*
 * Adds to SlidingDrawer a way to toggle it, with animation, by clicking any descendant view chosen
 * by id.
 */
package com.lenovo.calculator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

public class MySlideDrawer extends SlidingDrawer {
	public MySlideDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A click on the view with this id toggles the drawer. */
	public void setHandleId(int id) {
		// The view must already be inside the drawer, or findViewById returns null.
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateToggle();
			}
		});
	}
}
