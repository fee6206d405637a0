/*
 * Holds the stretch dividers, content padding and color hints of a nine-patch and converts them to
 * and from the byte layout the framework's nine-patch classes take. Both directions use the same
 * layout in native byte order. A flag byte comes first, then three count bytes, two skipped ints,
 * four padding ints, one skipped int, the divider x/y pairs, and finally the colors. The divider
 * arrays and colors must be set before serialize is called.
 */
package com.midavel.android;

import android.graphics.Point;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NinePatchChunk
{
	private Rect padding = new Rect();

	private Point[] horizontalDividers;
	private Point[] verticalDividers;

	private int[] colors;

	public static NinePatchChunk deserialize(final byte[] data)
	{
		final ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());

		final NinePatchChunk chunk = new NinePatchChunk();

		// The first byte must be 0, the value serialize writes; anything else is rejected.
		if (byteBuffer.get() != 0)
			throw new RuntimeException("trying to deserialize NinePatchChunk object that is not in serialized form");

		// Counts are stored as numbers of ints, two per divider point; for example, one Point is
		// stored as 2.
		final byte horizontalDividerCount = byteBuffer.get();
		final byte verticalDividerCount   = byteBuffer.get();
		final byte colorCount             = byteBuffer.get();

		// Only the divider counts are checked; the color count is used as read.
		checkDivCount(horizontalDividerCount);
		checkDivCount(verticalDividerCount);

		byteBuffer.getInt(); // skip
		byteBuffer.getInt(); // skip

		final Rect paddings = new Rect();
		// Padding is stored in the order left, right, top, bottom, not in Rect's constructor
		// order.
		paddings.left   = byteBuffer.getInt();
		paddings.right  = byteBuffer.getInt();
		paddings.top    = byteBuffer.getInt();
		paddings.bottom = byteBuffer.getInt();

		chunk.setPadding(paddings);

		byteBuffer.getInt(); // skip

		// Halving turns the stored int count back into points; for example, 2 gives one Point.
		chunk.horizontalDividers = new Point[horizontalDividerCount / 2];
		readPoints(chunk.getHorizontalDividers(), byteBuffer);

		chunk.verticalDividers = new Point[verticalDividerCount / 2];
		readPoints(chunk.getVerticalDividers(),   byteBuffer);

		chunk.colors = new int[colorCount];
		readInts(chunk.getColors(), byteBuffer);

		return chunk;
    }

	public byte[] serialize()
	{
		// The 32 fixed bytes are the four header bytes plus seven ints. One horizontal divider,
		// one vertical divider and nine colors give 32 + 16 + 36 = 84 bytes.
		final int serializedSize = 32 + 8 * (getHorizontalDividers().length + getVerticalDividers().length) + 4 * getColors().length;
		final ByteBuffer buffer = ByteBuffer.allocate(serializedSize).order(ByteOrder.nativeOrder());

		buffer.put((byte)0); // wasSerialized = false

		buffer.put((byte)(horizontalDividers.length * 2));
		buffer.put((byte)(verticalDividers.length    * 2));
		buffer.put((byte)colors.length);

		buffer.putInt(0); // skip
		buffer.putInt(0); // skip

		buffer.putInt(padding.left);
		buffer.putInt(padding.right);
		buffer.putInt(padding.top);
		buffer.putInt(padding.bottom);

		buffer.putInt(0); // skip

		// Horizontal points come before vertical ones, the same order deserialize reads them in.
		writePoints(horizontalDividers, buffer);
		writePoints(verticalDividers,   buffer);

		writeInts(colors, buffer);

		return buffer.array();
    }

	///////////////////////////////////////////////////////////////////////////
	private static void readInts(final int[] ints, final ByteBuffer buffer)
	{
		final int n = ints.length;
        for (int i = 0; i < n; i++)
            ints[i] = buffer.getInt();
	}
	private static void readPoints(final Point[] points, final ByteBuffer buffer)
	{
		final int n = points.length;
        for (int i = 0; i < n; i++)
		{
            points[i] = new Point();
	        // Each point uses eight bytes, x first and then y.
	        points[i].x = buffer.getInt();
	        points[i].y = buffer.getInt();
        }
	}
	private static void writeInts(final int[] ints, final ByteBuffer buffer)
	{
		final int n = ints.length;
        for (int i = 0; i < n; i++)
		{
            buffer.putInt(ints[i]);
        }
	}
	private static void writePoints(final Point[] data, final ByteBuffer buffer)
	{
		for (final Point point : data)
		{
			buffer.putInt(point.x);
			buffer.putInt(point.y);
        }
	}
	private static void checkDivCount(final int length) 
	{
        // Rejects zero and odd counts; for example, 3 would leave half a point, so it throws.
        if (length == 0 || (length & 0x01) != 0)
            throw new RuntimeException("invalid nine-patch: " + length);
    }	

	///////////////////////////////////////////////////////////////////////////

	public Rect getPadding()
	{
		return padding;
	}
	public void setPadding(Rect padding)
	{
		this.padding = padding;
	}
	public Point[] getHorizontalDividers()
	{
		return horizontalDividers;
	}
	public void setHorizontalDividers(Point[] horizontalDividers)
	{
		this.horizontalDividers = horizontalDividers;
	}
	public Point[] getVerticalDividers()
	{
		return verticalDividers;
	}
	public void setVerticalDividers(Point[] verticalDividers)
	{
		this.verticalDividers = verticalDividers;
	}
	public int[] getColors()
	{
		return colors;
	}
	public void setColors(int[] colors)
	{
		this.colors = colors;
	}
}
