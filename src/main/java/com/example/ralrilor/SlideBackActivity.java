/*
 * Closes the screen on a rightward swipe, which a gesture detector sees before the child views do.
 */
package com.example.ralrilor;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * An Activity that a swipe to the right closes.
 */
public class SlideBackActivity extends Activity
{
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
		{
			// Example: down at x=50, fling ends at x=300 with 40 px of vertical drift; 250 > 200
			// and 40 < 100, so the screen closes.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// Mostly horizontal and long enough: closes the screen.
				if (e1 != null && e2.getX() - e1.getX() > 200 && Math.abs(e2.getY() - e1.getY()) < 100)
				{
					finish();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// When the detector reports an event handled, super is skipped and the child views never
		// get it.
		return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
	}
}
