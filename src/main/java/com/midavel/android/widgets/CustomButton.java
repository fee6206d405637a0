/*
 * Draws a button by hand instead of through a platform background. It has either a square style
 * with an optional edge separator and a translucent pressed overlay, or a background drawable
 * inset by a margin, followed by an optional icon and a text label centred together.
 * updateContentBounds computes the icon bounds and the text baseline point from the view size; it
 * runs from the constructor, setIcon, setBg and onSizeChanged, and onDraw only paints with its
 * results. onTouchEvent tracks a pushed flag that onDraw uses to darken the background, overlay
 * and text through one shared colour filter.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.Button;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.buttons.ButtonSetting;
import com.midavel.android.utils.AndroidCompatibility;

public class CustomButton extends Button {

    private String text = "";
    private ButtonSetting.Position position = ButtonSetting.Position.RIGHT;

    private boolean isSquare = false;

    private Drawable background = null;
    private Drawable icon = null;

    private boolean pushed = false;

    /**
     * Read once from the app config at construction, like the margins below, so later config
     * changes do not reach an existing button.
     */
    private final boolean drawSeparator ;
    private final int separatorColor;

    private Paint textPaint = new Paint();
    private Paint linePaint = new Paint();
    private Paint backgroundPaint = new Paint();

    private final int backgroundMargin;
    /**
     * Always at least backgroundMargin, because the content margin is added on top of it and
     * negative dimensions are clamped to 0.
     */
    private final int contentMargin;
    private final int textLeftMargin;

    private final Rect textBounds = new Rect();
    private final Point textPosition = new Point();

    /**
     * LightingColorFilter multiplies each colour channel by 0x88/0xFF and adds almost nothing,
     * which darkens whatever it is applied to.
     */
    private final static ColorFilter DARKEN_COLOR_FILTER = new LightingColorFilter( 0xff888888, 0x000001 );

    public CustomButton(Context context, Boolean isSquare, ButtonSetting.Position position, String text) {
        super(context);
        this.isSquare = isSquare;
        this.position = position;
        this.text = text;

        drawSeparator = AppActivity.instance.getAppConfig().buttons.useButtonSeparator;
        separatorColor = AppActivity.instance.getAppConfig().buttons.squareButtonSeparatorColor;
        backgroundMargin = Math.max( 0, (int) AppActivity.instance.getResources().getDimension( R.dimen.customButtonBackgroundMargin ) );
        contentMargin = backgroundMargin + Math.max( 0, (int) AppActivity.instance.getResources().getDimension( R.dimen.customButtonContentMargin ) );
        textLeftMargin = (int) AppActivity.instance.getResources().getDimension( R.dimen.customButtonTextLeftMargin );

        // The platform background is cleared because onDraw paints its own.
        AndroidCompatibility.setViewBackground( this, null );

        setTextColor( AppActivity.instance.getAppConfig().buttons.textColor );

        textPaint.setTextAlign( Paint.Align.LEFT );
        textPaint.setShadowLayer( 3, 0, 0, Color.argb( 64, 0, 0, 0 ) );
        textPaint.setStrokeWidth( 1 );
        textPaint.setTypeface( Typeface.create( "Helvetica", Typeface.NORMAL) );
        textPaint.setAntiAlias( true );

        updateContentBounds();
    }

    @Override
    public void setTextColor( int color ) {
        this.textPaint.setColor( color );

        invalidate();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // Only DOWN sets pushed, and only UP, CANCEL, OUTSIDE and HOVER_EXIT clear it; moves leave
        // it unchanged, and a redraw is requested only when the flag flips.
        boolean currentlyPushed = pushed;

        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                currentlyPushed = true;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_HOVER_EXIT:
                currentlyPushed = false;
                break;

            default:
                break;
        }

        if ( currentlyPushed != pushed ) {
            pushed = currentlyPushed;
            invalidate();
        }

        // super still handles the event so click handling keeps working, yet true is returned for
        // every action so this view keeps receiving the gesture.
        super.onTouchEvent( event );

        return true;
    }

    @Override
    public void onDraw( Canvas iCanvas ) {
        super.onDraw( iCanvas );

        setBackgroundColor( Color.TRANSPARENT );

        if ( isSquare ) {
            if ( drawSeparator ) {
                // Draw separator line
                linePaint.setColor( separatorColor );
                linePaint.setStrokeWidth( 2 );
                // A RIGHT-side button gets its separator on its left edge, and every other
                // position gets it on its right edge.
                if ( position == ButtonSetting.Position.RIGHT ) {
                    iCanvas.drawLine( 0, 0, 0, getHeight(), linePaint );
                } else {
                    iCanvas.drawLine( getWidth(), 0, getWidth(), getHeight(), linePaint );
                }
            }

            backgroundPaint.setColor( Color.TRANSPARENT );

            if ( pushed ) {
                backgroundPaint.setColor( ( Color.parseColor( getContext().getString( R.string.btn_square_push_color ) ) ) );
                // Alpha 100 of 255 keeps the pressed overlay translucent; when the button is not
                // pushed the paint stays fully transparent, so drawRect shows nothing.
                backgroundPaint.setAlpha( 100 );
                backgroundPaint.setFilterBitmap( true );
                backgroundPaint.setColorFilter( DARKEN_COLOR_FILTER );
            } else {
                backgroundPaint.setColorFilter( null );
            }

            iCanvas.drawRect( 0, 0, getWidth(), getHeight(), backgroundPaint );
        } else {
            if ( background != null ) {
                // The filter is set on every draw, so releasing the button removes the darkening.
                background.setColorFilter( pushed ? DARKEN_COLOR_FILTER : null );
                background.draw( iCanvas );
            }
        }

        // Icon and text are painted after the background so they sit on top of it.
        if ( icon != null ) {
            icon.draw( iCanvas );
        }

        if ( text != null && text.length() > 0 ) {
            if ( pushed ){
                textPaint.setFilterBitmap( true );
                textPaint.setColorFilter( DARKEN_COLOR_FILTER );
            } else {
                textPaint.setColorFilter( null );
            }
            iCanvas.drawText( text, textPosition.x, textPosition.y, textPaint );
        }
    }

    public void setIcon( Drawable icon ) {
        this.icon = icon;

        if ( icon != null ) {
            this.icon = this.icon.getConstantState().newDrawable( getContext().getResources() );
        }

        updateContentBounds();
    }

    @Override
    public void onSizeChanged( int w, int h, int oldw, int oldh ) {
        this.updateContentBounds();
    }

    private void updateContentBounds(){
        // Before the first layout the size is 0, so nothing is computed; onSizeChanged repeats the
        // work once a real size exists.
        if (getWidth() == 0 || getHeight() == 0 ||  (icon == null && text == null))
            return;

        int contentWidth = 0;
        int contentHeight = 0;
        int iconWidth = 0;
        int iconHeight = 0;
        float aspectRatio;

        int maxContentWidth = getWidth() - 2*contentMargin;
        int maxContentHeight = getHeight() - 2*contentMargin;

        if (icon != null){
            // The icon starts from the largest square that fits the inner area. Its width then
            // follows the intrinsic aspect ratio, capped by the inner width, and its height is
            // re-derived from that width. Example: a 200x60 view with a 10 px content margin gives
            // a 180x40 area, and a 32x32 icon becomes 40x40.
            contentHeight = Math.min( maxContentHeight, maxContentWidth );
            iconHeight = contentHeight;
            aspectRatio = (float)icon.getIntrinsicWidth() / icon.getIntrinsicHeight();
            iconWidth = Math.min( (int)(contentHeight * aspectRatio), maxContentWidth );
            iconHeight = (int)(iconWidth / aspectRatio);
            contentWidth += iconWidth;
        }

        if (text != null && !text.isEmpty())
        {
            int textSize = 15;

            // Text size is 15 times the display's scale factor, and the measured bounds decide how
            // much width the label adds.
            textPaint.setTextSize( textSize * AppActivity.instance.displayInfo.getScaleFactor() );
            textPaint.getTextBounds( text, 0, text.length(),textBounds );

            contentWidth += textLeftMargin + textBounds.width();
        }

        // Centres the icon-plus-text block but never starts it inside the content margin.
        // Continuing the example with an 8 px text margin and 60 px of text, contentWidth is 108
        // and the block starts at x = 46.
        int contentLeftX = Math.max( (getWidth() - contentWidth)/2, contentMargin );

        if (icon != null){
            int iconRightX = contentLeftX + iconWidth;
            int iconTopY = (getHeight() - iconHeight)/2;
            int iconBottomY = iconTopY + iconHeight;
            icon.setBounds( contentLeftX, iconTopY, iconRightX, iconBottomY );
            // The text then starts after the icon plus textLeftMargin: 46 + 40 + 8 = 94 in the
            // example.
            contentLeftX += textLeftMargin + iconWidth;
        }

        if (text != null && !text.isEmpty()) {
            // Gives a baseline that roughly centres the text vertically: (60 + 14 - 5) / 2 = 34
            // for a 14 px high label in the example.
            int textY = (getHeight() + textBounds.height() - contentMargin/2)/2;
            textPosition.set( contentLeftX, textY );
        }

        if (background != null){
            int maxBackgroundWidth = getWidth() - 2*backgroundMargin;
            int maxBackgroundHeight = getHeight() - 2*backgroundMargin;
            background.setBounds( backgroundMargin, backgroundMargin, backgroundMargin + maxBackgroundWidth, backgroundMargin + maxBackgroundHeight );
        }
    }

    public void setBg( Drawable drawable ) {
        // newDrawable gives this button its own Drawable instance, so the bounds set on it belong
        // to this button alone.
        background = drawable.getConstantState().newDrawable( getContext().getResources() );

        updateContentBounds();

        // Overrides the bounds from updateContentBounds with ones taken from the layout params.
        // This applies even before layout, when that method returns early, and requires layout
        // params to be set already.
        background.setBounds( backgroundMargin, backgroundMargin, backgroundMargin + getBackgroundWidth(), backgroundMargin + getBackgroundHeight() );
    }

    private int getBackgroundWidth(){
        return Math.max( 0, getLayoutParams().width - 2 * backgroundMargin );
    }

    private int getBackgroundHeight(){
        return Math.max( 0, getLayoutParams().height - 2 * backgroundMargin );
    }

    private int getIconAreaWidth(){
        return Math.max( 0, getLayoutParams().width - 2 * contentMargin );
    }

    private int getIconAreaHeight(){
        return Math.max( 0, getLayoutParams().height - 2 * contentMargin );
    }
}
