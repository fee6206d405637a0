package com.midavel.android.pages;

/**
 * Only the type of PageWidget's unused adapter field.
 */
public class WidgetAdapter {
}
