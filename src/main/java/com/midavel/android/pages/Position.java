/*
 * The four sides of a page where a widget can sit.
 */
package com.midavel.android.pages;

public enum Position {
  LEFT,
  TOP,
  RIGHT,
  BOTTOM
}
