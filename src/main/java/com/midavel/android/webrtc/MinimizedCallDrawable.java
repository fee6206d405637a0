/*
 * Draws a floating minimized-call badge: an avatar cropped to a circle with a grey and a white
 * ring, and a translucent pill-shaped frame straddling its lower edge that holds a video icon plus
 * either an arrow or a text. The constructor renders the avatar once into a square bitmap of the
 * configured size, loads both icons and lays everything out. updatePosition recomputes every
 * destination rectangle from a centre point, and draw only reads them. One Paint is shared by all
 * drawing steps, so each step sets the style, colour and alpha it needs before it draws.
 */
package com.midavel.android.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.midavel.android.R;

public class MinimizedCallDrawable extends Drawable {
    private static final float BOTTOM_FRAME_ALPHA_MULTIPLIER = 0.9f;
    /**
     * Multiplying 255 by 0.9 gives 229.5, and the int casts at each use turn it into 229.
     */
    private static final float BOTTOM_FRAME_ALPHA = 255 * BOTTOM_FRAME_ALPHA_MULTIPLIER;
    private static final int MAX_ALPHA = 255;

    private final int avatarSize;
    private final Rect avatarDstRect = new Rect();
    private final Point position = new Point();

    private final RectF bottomFrameRect = new RectF();
    private State state = State.ARROW;
    private String text = "";
    private final Rect textBounds = new Rect();
    private final Rect videoIconSrcRect = new Rect();
    private final Rect videoIconDstRect = new Rect();
    private final RectF bottomFrameFreeSpace = new RectF();
    private final Rect arrowSrcRect = new Rect();
    private final Rect arrowDstRect = new Rect();
    private ArrowDirection arrowDirection = ArrowDirection.LEFT;

    private final Paint paint = new Paint();
    private final Path clippingPath = new Path();
    private final Rect resizedAvatarRect;
    /**
     * A square avatarSize bitmap that setAvatar draws into through resizedAvatarCanvas, so draw
     * never has to scale the caller's bitmap.
     */
    private final Bitmap resizedAvatar;
    private final Canvas resizedAvatarCanvas;
    private final float density;
    private final Bitmap rightwardsArrow;
    private final Bitmap videoIcon;

    public MinimizedCallDrawable(Context context, Bitmap avatar) {
        // getDimension returns pixels as a float, and the cast truncates any fraction.
        avatarSize = (int) context.getResources().getDimension(R.dimen.callMinimizedIconSize);

        resizedAvatarRect = new Rect(0, 0, avatarSize, avatarSize);
        resizedAvatar = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        resizedAvatarCanvas = new Canvas(resizedAvatar);
        setAvatar(avatar);

        density = context.getResources().getDisplayMetrics().density;
        videoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.call_minimized_icon);
        rightwardsArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.call_arrow_rightwards);

        videoIconSrcRect.set(0, 0, videoIcon.getWidth(), videoIcon.getHeight());
        arrowSrcRect.set(0, 0, rightwardsArrow.getWidth(), rightwardsArrow.getHeight());

        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        // Starts centred at (avatarSize, avatarSize). With an avatarSize of 100, avatarDstRect is
        // (50, 50, 150, 150).
        updatePosition(avatarSize, avatarSize);
    }

    public void setAvatar(Bitmap avatar) {
        // Centre-crops to a square before scaling. A 200x100 avatar gives a side of 100 and a
        // source rect of (50, 0, 150, 100), which is then scaled to avatarSize x avatarSize.
        int leastIconSideSize = Math.min(avatar.getWidth(), avatar.getHeight());
        Rect avatarSrcRect = new Rect();
        avatarSrcRect.left = (avatar.getWidth() - leastIconSideSize) / 2;
        avatarSrcRect.right = avatarSrcRect.left + leastIconSideSize;
        avatarSrcRect.top = (avatar.getHeight() - leastIconSideSize) / 2;
        avatarSrcRect.bottom = avatarSrcRect.top + leastIconSideSize;

        resizedAvatarCanvas.drawBitmap(avatar, avatarSrcRect, resizedAvatarRect, paint);
    }

    public void setArrowDirection(ArrowDirection arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    public boolean touchHits(float x, float y) {
        // The hit box spans the avatar's width and runs from the avatar's top down to the bottom
        // of the frame, which hangs below the avatar. Edges are exclusive.
        return avatarDstRect.left < x && x < avatarDstRect.right && avatarDstRect.top < y && y < bottomFrameRect.bottom;
    }

    public void updatePosition(float x, float y) {
        position.set((int) x, (int) y);

        avatarDstRect.left = position.x - avatarSize / 2;
        avatarDstRect.right = avatarDstRect.left + avatarSize;
        avatarDstRect.top = position.y - avatarSize / 2;
        avatarDstRect.bottom = avatarDstRect.top + avatarSize;

        // Example with avatarSize 100 centred at (200, 300): the avatar is (150, 250, 250, 350),
        // the frame is 83 wide and 30 high, and the x offset is 8.5. That puts the frame at
        // (158.5, 335, 241.5, 365), half of it below the avatar.
        float bottomFrameWidth = avatarDstRect.width() * 0.83f;
        float bottomFrameHeight =  avatarDstRect.height() * 0.3f;

        float bottomFrameXOffset = (avatarDstRect.width() - bottomFrameWidth) / 2;
        bottomFrameRect.left = avatarDstRect.left + bottomFrameXOffset;
        bottomFrameRect.right = avatarDstRect.right - bottomFrameXOffset;
        bottomFrameRect.top = avatarDstRect.bottom - bottomFrameHeight / 2;
        bottomFrameRect.bottom = bottomFrameRect.top + bottomFrameHeight;

        // Continuing the example, the icon is 24 high with a padding of 3, so its top is (int) 338
        // and its left is (int) 161.5, which is 161. Its width keeps the bitmap's aspect ratio.
        float videoIconPaddings = (bottomFrameHeight - 0.8f * bottomFrameHeight) / 2;
        float videoIconHeight = 0.8f * bottomFrameHeight;
        float videoIconWidth = (videoIconHeight * videoIcon.getWidth()) / videoIcon.getHeight();
        videoIconDstRect.left = (int)(bottomFrameRect.left + videoIconPaddings);
        videoIconDstRect.right = (int)(videoIconDstRect.left + videoIconWidth);
        videoIconDstRect.top = (int)(bottomFrameRect.top + videoIconPaddings);
        videoIconDstRect.bottom = (int)(videoIconDstRect.top + videoIconHeight);

        // The space left of the frame after the icon and one padding on each side, at the icon's
        // height. The arrow and the text are both placed in it.
        bottomFrameFreeSpace.set(videoIconDstRect.right + videoIconPaddings,
                videoIconDstRect.top,
                bottomFrameRect.right - videoIconPaddings,
                videoIconDstRect.bottom);

        // The arrow is scaled to the icon's height, keeps its aspect ratio and is centred
        // horizontally in the free space.
        float arrowWidth = (videoIconHeight * rightwardsArrow.getWidth()) / rightwardsArrow.getHeight();
        arrowDstRect.top = (int)bottomFrameFreeSpace.top;
        arrowDstRect.bottom = (int)bottomFrameFreeSpace.bottom;
        arrowDstRect.left = (int)(bottomFrameFreeSpace.centerX() - arrowWidth / 2);
        arrowDstRect.right = (int)(arrowDstRect.left + arrowWidth);

        invalidateSelf();
    }

    public void showArrow() {
        state = State.ARROW;
        invalidateSelf();
    }

    public void showText(String text){
        state = State.TEXT;
        this.text = text;
        // The text size is 80% of the free-space height. A height of 24 gives 19.2, which the cast
        // makes 19.
        paint.setTextSize((int)(bottomFrameFreeSpace.height() * 0.8));
        // The measured bounds are used by drawText to centre the text vertically.
        paint.getTextBounds(text, 0, text.length(), textBounds);

        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawAvatar(canvas);
        drawBottomFrame(canvas);
    }

    private void drawAvatar(Canvas canvas) {
        paint.setAlpha(MAX_ALPHA);
        clippingPath.reset();
        clippingPath.addCircle(avatarDstRect.centerX(), avatarDstRect.centerY(), avatarSize / 2,
                Path.Direction.CW);
        // Clipping to the circle makes the square bitmap appear round. The restore removes the
        // clip before the rings are drawn.
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipPath(clippingPath);
        canvas.drawBitmap(resizedAvatar, avatarDstRect.centerX() - avatarSize /2, avatarDstRect.centerY() - avatarSize /2, null);
        canvas.restore();

        paint.setStrokeWidth(1.0f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        // The grey ring sits 2 pixels outside the white ring, which follows the avatar's edge.
        // Both radii use integer division of avatarSize.
        canvas.drawCircle(avatarDstRect.centerX(), avatarDstRect.centerY(), avatarSize / 2 + 2, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(avatarDstRect.centerX(), avatarDstRect.centerY(), avatarSize / 2, paint);
    }

    private void drawBottomFrame(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // setColor also replaces the alpha with the colour's own, so the alpha must be set after
        // it.
        paint.setAlpha((int)BOTTOM_FRAME_ALPHA);
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(bottomFrameRect,
                bottomFrameRect.height() / 2,
                bottomFrameRect.height() / 2,
                paint);

        paint.setStrokeWidth(1.0f * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setAlpha((int)BOTTOM_FRAME_ALPHA);
        canvas.drawRoundRect(bottomFrameRect,
                bottomFrameRect.height() / 2,
                bottomFrameRect.height() / 2,
                paint);

        // The icon is drawn with the shared paint, which still carries alpha 229, so it is as
        // translucent as the frame.
        canvas.drawBitmap(videoIcon, videoIconSrcRect, videoIconDstRect, paint);

        switch (state){
            case ARROW: {drawArrow(canvas); break;}
            case TEXT: {drawText(canvas); break;}
        }
    }

    private void drawArrow(Canvas canvas){
        paint.setAlpha((int)BOTTOM_FRAME_ALPHA);
        // The arrow image points right. For LEFT it is mirrored about its own left edge and then
        // shifted by its width, so it flips in place. With left 190 and width 20, x 190 maps to
        // 210 and 210 maps to 190.
        if(arrowDirection == ArrowDirection.LEFT) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(arrowDstRect.width(), 0);
            canvas.scale(-1.0f, 1, arrowDstRect.left, arrowDstRect.top);
        }
        canvas.drawBitmap(rightwardsArrow, arrowSrcRect, arrowDstRect, paint);
        if(arrowDirection == ArrowDirection.LEFT) {
            canvas.restore();
        }
    }

    private void drawText(Canvas canvas){
        paint.setColor(Color.BLACK);
        paint.setAlpha((int)BOTTOM_FRAME_ALPHA);
        paint.setStrokeWidth(1.0f * density);
        paint.setStyle(Paint.Style.FILL);

        float textX = bottomFrameFreeSpace.centerX();
        // Puts the baseline half of the spare height above the bottom. A free height of 24 and a
        // text height of 14 give bottom minus 5.
        float textY = bottomFrameFreeSpace.bottom - (bottomFrameFreeSpace.height() - textBounds.height()) / 2;
        canvas.drawText(text, textX, textY, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the circle and frame are never
        // painted and the frame is partly transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public enum ArrowDirection{LEFT, RIGHT}

    public enum State{ARROW, TEXT}
}
