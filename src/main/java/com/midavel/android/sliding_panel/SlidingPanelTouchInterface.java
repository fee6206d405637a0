package com.midavel.android.sliding_panel;

/**
 * Callbacks arrive in the order down, zero or more moves, then up or cancel.
 */
public interface SlidingPanelTouchInterface {
	public void onTouchDown();
	public void onTouchUpOrCancel();
	/**
	 * 
	 * @param deltaY A non-negative value means scrolling down, a negative one means scrolling up.
	 */
	public void onTouchMove(int deltaY);
}
