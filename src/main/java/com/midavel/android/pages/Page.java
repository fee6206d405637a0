/*
 * A Fragment that keeps at most one PageWidget per Position in a hashtable. Adding registers a
 * widget, and show and hide change that widget's Android visibility flag. Remove hides the widget
 * first if it is on screen, then drops it. Lookups at an empty position do nothing.
 */
package com.midavel.android.pages;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class Page<T extends Fragment> extends Fragment implements IContainer {
  /**
   * Keyed by Position, so each of the four sides holds one widget at most. Hashtable rejects null
   * keys and values, so a null position or widget throws.
   */
  private Hashtable<Position, PageWidget> mWidgets = new Hashtable<Position, PageWidget>();

  @Override
  public void addWidget(Point position, PageWidget view) {
  }

  @Override
  public void addWidget(Position position, PageWidget view) {
    // put silently replaces any widget already stored at this position, and does not hide the old
    // widget.
    mWidgets.put(position, view);
  }

  @Override
  public void removeWidget(Point position) {
  }

  @Override
  public void removeWidget(Position position) {
    PageWidget widget = mWidgets.get(position);
    if (widget != null) {
      // isShown also checks ancestors, so a widget that is VISIBLE under a hidden parent keeps its
      // VISIBLE flag when removed.
      if (widget.isShown()) {
        widget.setVisibility(View.GONE);
      }
      mWidgets.remove(position);
    }
  }

  @Override
  public ArrayList<PageWidget> getWidgets() {

    // Returns a fresh list so callers cannot alter the map. Its order follows the hashtable, not
    // the declaration order of Position.
    return new ArrayList<PageWidget>(mWidgets.values());
  }

  @Override
  public void showWidget(Point position) {
  }

  @Override
  public void showWidget(Position position) {
    PageWidget widget = mWidgets.get(position);
    if (widget != null) {
      // A position with no widget is ignored, as in hideWidget and removeWidget.
      widget.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void hideWidget(Point position) {
  }

  @Override
  public void hideWidget(Position position) {
    PageWidget widget = mWidgets.get(position);
    if (widget != null) {
      widget.setVisibility(View.GONE);
    }
  }

  private void renderWidgets() {
    Enumeration<Position> keys = mWidgets.keys();
    while(keys.hasMoreElements()) {
      final Position pos = keys.nextElement();
      switch (pos) {

      }
    }
  }

  private PageWidget getVisibleWidget(Position position) {
    PageWidget widget = mWidgets.get(position);
    // Gives null both when nothing is stored and when the stored widget is INVISIBLE or GONE.
    if (widget != null && widget.getVisibility() != View.VISIBLE) {
      widget = null;
    }

    return widget;
  }


}
