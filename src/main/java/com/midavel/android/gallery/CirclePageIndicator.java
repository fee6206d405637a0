/*
 * Keeps the selected page in currentPage, updates it through onPageSelected and redraws on each
 * change. The dot count is read from the pager's adapter at every draw, so with no pager or no
 * adapter nothing is drawn. Call setViewPager before expecting dots. The two-argument form also
 * moves the pager and marks the dot at once.
 */
package com.midavel.android.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page, the current page's dot filled. It listens to the
 * pager's page changes itself.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The dot radius is 4 dp in pixels, so at density 2 it is 8 px.
		radius = 4 * context.getResources().getDisplayMetrics().density;
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		// The pager holds a single listener through this setter, so any listener set earlier is
		// replaced.
		viewPager.setOnPageChangeListener(this);
		invalidate();
	}

	public void setViewPager(ViewPager pager, int initialPosition) {
		setViewPager(pager);
		pager.setCurrentItem(initialPosition);
		onPageSelected(initialPosition);
	}

	private int getPageCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is two dot diameters plus the padding. The width is taken from the spec as
		// given, whatever its mode.
		setMeasuredDimension(width, (int) (4 * radius) + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		float step = 3 * radius;
		// This centres the row. For example, with 3 pages, radius 8 and width 300, the step is 24
		// and the first dot sits at (300-48)/2=126, the last at 174.
		float x = (getWidth() - (count - 1) * step) / 2;
		// This is the vertical centre of the two-diameter band below the top padding.
		float y = getPaddingTop() + 2 * radius;
		for (int i = 0; i < count; i++, x += step) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.DKGRAY);
			canvas.drawCircle(x, y, radius, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
