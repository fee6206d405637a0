package com.midavel.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A view background that fills its bounds with an image in one of the configured ways; a colour,
 * or a drawable without an image, fills the bounds as it is.
 */
public class BackgroundDrawable extends Drawable {

    public enum FillMode {
        /** the image scaled to the bounds, whatever its proportions */
        STRETCH,
        /** the image tiled from the top left corner at the screen's density */
        REPEAT,
        /** the image scaled to cover the bounds with its proportions kept, centred, the rest cut */
        FIT_WITH_CROP
    }

    private final Drawable source;
    private final FillMode fillMode;
    private final Bitmap bitmap;
    private final float densityScale;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public BackgroundDrawable(Resources resources, Drawable source, FillMode fillMode) {
        this.source = source;
        this.fillMode = fillMode;
        // Only a BitmapDrawable yields a bitmap. Anything else, colours included, is drawn by the
        // source itself in draw.
        this.bitmap = source instanceof BitmapDrawable ? ((BitmapDrawable) source).getBitmap() : null;
        int bitmapDensity = bitmap != null ? bitmap.getDensity() : Bitmap.DENSITY_NONE;
        // Screen dpi over image dpi. A 160 dpi image on a 320 dpi screen tiles at 2x.
        // DENSITY_NONE, or no bitmap, gives 1.
        this.densityScale = bitmapDensity == Bitmap.DENSITY_NONE ? 1f
                : (float) resources.getDisplayMetrics().densityDpi / bitmapDensity;
        // The shader exists only for REPEAT with a bitmap. That is the only case where draw
        // reaches paint.getShader().
        if (bitmap != null && fillMode == FillMode.REPEAT)
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap == null || fillMode == FillMode.STRETCH) {
            source.setBounds(bounds);
            source.draw(canvas);
        } else if (fillMode == FillMode.REPEAT) {
            matrix.setScale(densityScale, densityScale);
            // The translation comes after the scale, so tiles start at the bounds' top-left corner
            // rather than at the canvas origin.
            matrix.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(matrix);
            canvas.drawRect(bounds, paint);
        } else {
            // The larger ratio makes the image cover both sides. A 100x50 image in 200x200 bounds
            // scales by 4 to 400x200, and the offset of -100 centres it horizontally.
            float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                    bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
            canvas.save();
            // The clip stops the overflowing part from drawing outside the bounds. restore removes
            // the clip again.
            canvas.clipRect(bounds);
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // The source gets it too, because colours and STRETCH are drawn by the source, not by the
        // paint.
        source.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        source.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // This is taken from the source even when the image is drawn through the paint.
        return source.getOpacity();
    }
}
