package com.lorberel.kis;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings on a view into swipe callbacks. A fling that moves farther along one axis than the
 * other, past SWIPE_DISTANCE pixels and SWIPE_VELOCITY pixels a second along it, calls the callback
 * for that direction; the callbacks do nothing unless a subclass overrides them.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	/** Subclasses that override onTouch hand their events to it themselves. */
	protected final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Taking the down event is what lets the detector see the rest of the gesture.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				boolean horizontal = Math.abs(diffX) > Math.abs(diffY);
				float distance = horizontal ? diffX : diffY;
				float velocity = horizontal ? velocityX : velocityY;
				if (Math.abs(distance) <= SWIPE_DISTANCE || Math.abs(velocity) <= SWIPE_VELOCITY) {
					return false;
				}
				if (horizontal) {
					if (distance > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
				} else if (distance > 0) {
					onSwipeBottom();
				} else {
					onSwipeTop();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}
}
