/*
 * Draws a vertical strip of index letters beside a ListView and scrolls that list to the touched
 * letter's section. setListView supplies both the list and the adapter, which serves as the
 * SectionIndexer for scrolling and as the source of the letters that onDraw fetches with
 * getIndexData. onDraw also sets the per-letter row height that onTouchEvent uses to map a touch
 * to a letter, so touches are mapped using the last drawn layout. setListView and setLetter must
 * be called before touches arrive: onTouchEvent reads the adapter and the TableLetter popup
 * without a null check.
 */
package com.midavel.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.midavel.android.AppActivity;
import com.midavel.android.adapters.ListAdapter;

public class SideBar extends View
{
    private TableLetter mLetter;
    private char[] mIndexLetters;

    private ListView mList;
    /**
     * Letters found in this string are painted white; all other letters are painted dark gray.
     */
    private String mCyrillicAlphabet = "АБВГДЕЁЖЗИКЛМНОПРСТУХФЦЧЩШЭЮЯЫ";
    private SectionIndexer mSectionIndexer = null;
    private Rect mCurrentRect;
    private float mDensity = AppActivity.instance.displayInfo.getScaleFactor();
    private char mCurrentPosition;
    private Boolean mFingerisDown = false;

    /**
     * Row height in pixels per letter, recomputed on each draw; 30 applies only until the first
     * draw.
     */
    private int m_nItemHeight = 30;
    private int mHeight;

    public SideBar(Context context)
    {
        super(context);
        init();
    }

    public SideBar(Context context, AttributeSet attrib)
    {
        super(context, attrib);
        init();
    }

    public SideBar(Context context, AttributeSet attrib, int defStyle)
    {
        super(context, attrib, defStyle);
        init();
    }

    private void init()
    {
        mIndexLetters = new char[0];
    }

    public void setListView(ListView list, ListAdapter listAdapter)
    {
        mList = list;
        mSectionIndexer = listAdapter;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // While the adapter is loading or has no letters, the touch is not consumed.
        if(!((ListAdapter)mSectionIndexer).isLoading() && mIndexLetters.length != 0){
            int y = (int) event.getY();
            // For example, a touch at y=95 with 20-pixel rows gives idx 4; values past either end
            // are clamped to the first or last letter.
            int idx = y / m_nItemHeight;
            if (idx >= mIndexLetters.length) {
                idx = mIndexLetters.length - 1;
            } else if (idx < 0)
                idx = 0;
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (mSectionIndexer == null) {
                    mSectionIndexer = (SectionIndexer) mList.getAdapter();
                }
                // The letter char widens to an int section value; a result of -1 means the adapter
                // has no position for it, so the list is left where it is.
                int position = mSectionIndexer.getPositionForSection(mIndexLetters[idx]);
                if (position == -1) {
                    return true;
                }
                // Moving within the same letter's row skips re-selecting the list and redrawing
                // the popup.
                if (mCurrentPosition == mIndexLetters[idx] && event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;
                mCurrentPosition = mIndexLetters[idx];
                mFingerisDown = true;
                mList.setSelection(position);
                mLetter.setLetter(mIndexLetters[idx]);
                mLetter.setVisibility(View.VISIBLE);
                mLetter.invalidate();
                return true;
            }
            // Lifting the finger hides the popup letter.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                mLetter.setVisibility(View.GONE);
                mFingerisDown = false;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ListAdapter adapter = (ListAdapter) mSectionIndexer;
        // Letters are refreshed from the adapter on every draw, which replaces any array passed to
        // setIndexLetters.
        if (adapter!= null)
            mIndexLetters = adapter.getIndexData();
        if(mIndexLetters.length != 0){
            Paint indexbarPaint = new Paint();
            indexbarPaint.setColor(Color.BLACK);
            indexbarPaint.setAlpha(86);
            indexbarPaint.setAntiAlias(true);
            RectF letterRect = new RectF(5, 5, canvas.getWidth() - 5, canvas.getHeight() - 5);
            canvas.drawRoundRect(letterRect, 7 * mDensity, 7 * mDensity, indexbarPaint);

            Paint paint=new Paint() ;
            canvas.setDensity((int) mDensity);
            paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            Boolean skip = false;
            int cutCount = 0;
            paint.setShadowLayer(3,0,0,Color.argb(64,0,0,0));
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            // Twenty pixels of the height are reserved; for example, a height of 620 with 30
            // letters gives 20-pixel rows.
            if (mIndexLetters.length > 0)
                m_nItemHeight = (canvas.getHeight() - 20) / mIndexLetters.length;
            paint.setTextSize(18);
            // Rows of 25 pixels or less shrink the text to 5 below the row height, so 20-pixel
            // rows use size 15.
            if (m_nItemHeight <= 25)
                paint.setTextSize(m_nItemHeight - 5);
            // When rows would be 10 pixels or less, rows are fixed at 20 pixels and cutCount is
            // how many fit. For example, a height of 320 with 40 letters gives 7-pixel rows, then
            // cutCount = 300/20 = 15.
            if (m_nItemHeight <= 10) {
                skip = true;
                paint.setTextSize(15);
                cutCount = ((canvas.getHeight() - 20) / 20);
                m_nItemHeight = 20;
            }
            float widthCenter = getMeasuredWidth() /2;
            for(int i=0;i<mIndexLetters.length;i++)
            {
                paint.setColor(Color.WHITE);
                if (mCyrillicAlphabet.contains(String.valueOf(mIndexLetters[i]).toUpperCase()) == false)
                    paint.setColor(Color.DKGRAY);
                // In that cramped case, letters from cutCount onward are drawn as a blank near the
                // top instead of their glyph.
                if (i >= cutCount && skip)
                    canvas.drawText(" ",widthCenter,4, paint);
                else {
                    if (i == 0)
                        canvas.drawText(String.valueOf(mIndexLetters[i]), widthCenter,  m_nItemHeight + 5 + (m_nItemHeight * i), paint);
                    else
                        canvas.drawText(String.valueOf(mIndexLetters[i]), widthCenter, m_nItemHeight + 5  + (m_nItemHeight * i), paint);
                }
            }
        }

    }

    public void setLetter(TableLetter letter){
        mLetter = letter;
    }

    public void setIndexLetters(char[] indexLetters){
        mIndexLetters = indexLetters;
    }
}
