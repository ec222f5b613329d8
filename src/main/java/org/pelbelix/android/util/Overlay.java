package org.pelbelix.android.util;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Base Overlay class
 */
public abstract class Overlay {
	/**
	 * Handle touch events
	 */
	public abstract boolean onTouchEvent(MotionEvent event);

	/**
	 * Perform overlay draws
	 */
	public abstract void onDraws(Canvas canvas);
}
