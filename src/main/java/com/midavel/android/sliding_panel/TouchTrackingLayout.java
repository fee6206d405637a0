/*
 * Watches touches on their way to its children without consuming them, and turns down, move and
 * up/cancel actions into calls on the registered SlidingPanelTouchInterface. Move events are
 * forwarded only between a down and the next up or cancel, each carrying the vertical pixel change
 * since the previous down or move. The interface must be set before any touch arrives, since every
 * handled action calls it.
 */
package com.midavel.android.sliding_panel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Class for tracking touch up and down events on sliding panel
 *
 */
public class TouchTrackingLayout extends FrameLayout implements SlidingPanel.TouchInterfaceUser {
	private boolean isDragging = false;
	private int lastY = 0;
	private SlidingPanelTouchInterface slidingPanelTouchInterface;

	public TouchTrackingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchTrackingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSlidingPanelTouchInterface(SlidingPanelTouchInterface slidingPanelTouchInterface) {
		this.slidingPanelTouchInterface = slidingPanelTouchInterface;
		if (slidingPanelTouchInterface == null) {
			throw new IllegalArgumentException("slidingPanelTouchInterface is null");
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
	    switch(event.getAction()) {
		    case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: // event could be intercepted, e.g. if there is a swipe on the WebView control
				isDragging = false;
				slidingPanelTouchInterface.onTouchUpOrCancel();
				break;
			case MotionEvent.ACTION_DOWN:
				isDragging = true;
				lastY = (int) event.getY();
				slidingPanelTouchInterface.onTouchDown();
				break;
			case MotionEvent.ACTION_MOVE:
				if (isDragging) {
					int eventY = (int) event.getY();
					// The delta is positive when the finger moves down: lastY 300 and eventY 310
					// give +10.
					slidingPanelTouchInterface.onTouchMove(eventY - lastY);
					lastY = eventY;
				}
				break;
	    }
		// the event will be propagated further
		return super.onInterceptTouchEvent(event);
	}
}
