/*
 * Renders a 4x1 bitmap through BackgroundDrawable in each fill mode onto an 8x4 bitmap, using
 * native graphics so that real pixels are produced. The test then reads back row 2 to see how each
 * mode covers the bounds.
 */
package com.midavel.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundDrawableTest {

    /** Draws a 4x1 image (red, green, green, blue) as the background of an 8x4 view; row 2 of it. */
    private static int[] row(BackgroundDrawable.FillMode mode) {
        Bitmap image = Bitmap.createBitmap(new int[] { Color.RED, Color.GREEN, Color.GREEN, Color.BLUE }, 4, 1, Bitmap.Config.ARGB_8888);
        // DENSITY_NONE keeps the image 4x1, with no rescaling for screen density.
        image.setDensity(Bitmap.DENSITY_NONE);
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        BackgroundDrawable background = new BackgroundDrawable(resources, new BitmapDrawable(resources, image), mode);
        Bitmap view = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, 8, 4);
        background.draw(new Canvas(view));
        int[] pixels = new int[8];
        // Reads 8 pixels from y = 2 with a stride of 8, which is one full row.
        view.getPixels(pixels, 0, 8, 0, 2, 8, 1);
        return pixels;
    }

    @Test
    public void eachFillModeCoversTheBoundsItsOwnWay() {
        int[] stretched = row(BackgroundDrawable.FillMode.STRETCH);
        // Stretching maps 4 pixels onto 8, two columns per source pixel: x0 is red, x4 is source
        // pixel 2 (green), and x7 is blue.
        assertEquals(Color.RED, stretched[0]);
        assertEquals(Color.GREEN, stretched[4]);
        assertEquals(Color.BLUE, stretched[7]);

        int[] tiled = row(BackgroundDrawable.FillMode.REPEAT);
        // Tiling starts a second copy at x4, so x4 is red again and x7 is blue.
        assertEquals(Color.RED, tiled[0]);
        assertEquals(Color.RED, tiled[4]);
        assertEquals(Color.BLUE, tiled[7]);

        // scaled 4 times to cover the height, centred: only the green middle shows
        int[] cropped = row(BackgroundDrawable.FillMode.FIT_WITH_CROP);
        assertEquals(Color.GREEN, cropped[2]);
        assertEquals(Color.GREEN, cropped[5]);
        for (int pixel : cropped)
            assertTrue(Color.red(pixel) < 0x80 && Color.blue(pixel) < 0x80);
    }
}
