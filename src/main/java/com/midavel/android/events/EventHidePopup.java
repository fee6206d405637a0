package com.midavel.android.events;

/**
 * Fired on the activity's event manager when the current page changes: informer popups close.
 */
public class EventHidePopup {
}
