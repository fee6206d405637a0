/*
 * An abstract GridView base for the widgets a Page places by position. Its three constructors pass
 * straight through to GridView, for creation in code and for inflation from layout XML.
 */
package com.midavel.android.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public abstract class PageWidget extends GridView {
  private WidgetAdapter mAdapter = new WidgetAdapter();

  public PageWidget(Context context) {
    super(context);
  }

  /**
   * Used when inflating from layout XML, where attrs carries the XML attributes.
   */
  public PageWidget(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public PageWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void addItem(View item) {

  }

  public void removeItem() {

  }
}
