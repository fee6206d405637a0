/*
 * Draws one character centred in a translucent black rounded box, used as the enlarged popup for
 * the letter touched on the side bar. Its box and text size come from its layout params, so it
 * must already have them when drawn.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;

public class TableLetter extends View {
    private float mDensity = AppActivity.instance.displayInfo.getScaleFactor();
    /**
     * Shown until setLetter supplies another character; the caller must invalidate the view to
     * redraw it.
     */
    private char mLetter = '0';
    public TableLetter(Context context)
    {
        super(context);
        // Only this constructor sets a black background.
        this.setBackgroundColor(Color.BLACK);
    }

    public TableLetter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TableLetter(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Paint indexbarPaint = new Paint();
        indexbarPaint.setColor(Color.BLACK);
        indexbarPaint.setAlpha(57);
        indexbarPaint.setAntiAlias(true);
        RectF letterRect = new RectF(0, 0, getLayoutParams().width, getLayoutParams().height);
        canvas.drawRoundRect(letterRect, 5*mDensity, 5*mDensity, indexbarPaint);
        Paint paint = new Paint() ;
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setShadowLayer(3,0,0,Color.argb(64,0,0,0));
        // The text size comes from a helper that fits the character to the layout width.
        paint.setTextSize(Utils.getSizeFitText(String.valueOf(mLetter), getLayoutParams().width));
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline sits at four fifths of the measured height; for example, a height of 100
        // puts it at 80.
        canvas.drawText(String.valueOf(mLetter),getMeasuredWidth()/2,getMeasuredHeight()-(getMeasuredHeight()/5), paint);
        paint.setColor(Color.GRAY);
        super.onDraw(canvas);
    }

    public void setLetter(char c){
        mLetter = c;
    }
}
