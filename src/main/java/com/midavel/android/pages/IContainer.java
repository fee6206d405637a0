/*
 * Interface for placing, removing, listing, showing and hiding page widgets, with each operation
 * offered keyed either by a Position or by a Point.
 */
package com.midavel.android.pages;

import android.graphics.Point;

import java.util.ArrayList;

public interface IContainer {
  public void addWidget(final Position position, final PageWidget view);
  public void addWidget(final Point point, final PageWidget view);
  public void removeWidget(final Position position);
  public void removeWidget(final Point point);
  public ArrayList<PageWidget> getWidgets();
  public void showWidget(final Position position);
  public void showWidget(final Point point);
  public void hideWidget(final Position position);
  public void hideWidget(final Point point);
}
