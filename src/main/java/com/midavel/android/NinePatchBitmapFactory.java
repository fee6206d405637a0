/*
 * Builds nine-patch drawables from a plain bitmap and four padding values, with no nine-patch
 * resource needed. Both public methods build the same chunk from the bitmap's size and differ only
 * in the framework object they wrap its serialized bytes in. The chunk has one horizontal and one
 * vertical divider pair and nine color entries.
 */
package com.midavel.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.util.Arrays;

public class NinePatchBitmapFactory
{
	private static final int NO_COLOR            = 0x00000001;
	private static final int TRANSPARENT_COLOR   = 0x00000000;

	public static NinePatchDrawable createNinePatchDrawable(
		final Resources res, final Bitmap bitmap,
		final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom, final String srcName)
	{
		final NinePatchChunk chunk = createNinePatchChunk(bitmap.getWidth(), bitmap.getHeight(), paddingLeft, paddingTop, paddingRight, paddingBottom);
		return new NinePatchDrawable(res, bitmap, chunk.serialize(), new Rect(), srcName);
	}

	public static NinePatch createNinePatch(
		final Resources res, final Bitmap bitmap,
		final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom, final String srcName)
	{
		final NinePatchChunk chunk = createNinePatchChunk(bitmap.getWidth(), bitmap.getHeight(), paddingLeft, paddingTop, paddingRight, paddingBottom);	
		return new NinePatch(bitmap, chunk.serialize(), srcName);
	}
	
	private static NinePatchChunk createNinePatchChunk(
		final int width, final int height,
		final int paddingLeft, final int paddingTop, final int paddingRight, final int paddingBottom)
	{
		final NinePatchChunk chunk = new NinePatchChunk();
        // Each divider pair stores its two paddings as given: x is the left or top value, y is the
        // right or bottom value.
        final Point[] horizontalDividers = {new Point(paddingLeft, paddingRight)};
		final Point[] verticalDividers = {new Point(paddingTop, paddingBottom)}; 
		// The content padding is the distance from each edge to the stretch region. For example,
		// width 100 with left 10 and right 20 gives 10 on the left and 80 on the right.
		final Rect padding = new Rect(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom); 
		
		// All nine color entries are set to NO_COLOR.
		final int[]colors = new int[9];
		Arrays.fill(colors, NO_COLOR);
		
		chunk.setHorizontalDividers(horizontalDividers);
		chunk.setVerticalDividers(verticalDividers);
		chunk.setPadding(padding);
		chunk.setColors(colors);

		return chunk;
	}
	
}
