/*
 * Draws a seven-day step bar chart with a draggable vertical cursor and a step label for the day
 * under the cursor. Callers size it in order: setContentSize, then setSpace, which derives bar
 * width and offsets from the content size, then setData2, whose bar heights use those offsets.
 * onDraw reads the records, maxData and stepHeight left by setData2, plus marginTop as the bar
 * baseline. onTouchEvent moves mDrawOffset with the finger, maps it to selectIndex and requests a
 * redraw, so the cursor and label follow the drag.
 */
package cn.selnorex.pedometer.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.selnorex.pedometer.activity.TabSportsNewStepWeekActivity;
import cn.selnorex.pedometer.model.AllRecordData;
import cn.l28t.portronics.selnorex.pedometer.activity.R;

import java.util.List;

/**
 * 周记录
 */
public class StepRecordWeekView extends View {
    private static final String TAG = "StepRecordWeekView";


    private List<AllRecordData> mList;
    private Object[] mObj;
    private int[] mData;
    private int mContentHeight;
    private int mContentWidth;
    private int mSpace;
    private int mWidth;
    private int mHeight;
    private int leftOffset;
    private int rightOffset;
    private int topOffset;
    private int textOffsetY;
    private int lineSize;
    /**
     * Gap in pixels from the chart top to each bar's top; the largest day gets 0 and an all-zero
     * week gets the full usable height.
     */
    private int[] stepHeight = new int[7];
    private int maxData;

    private int downX, downY, moveX, moveY;

    private int distance;

    private int selectIndex;

    /**
     * Cursor x, kept in 0..rightOffset by onTouchEvent; mSaveOffset holds it at ACTION_DOWN so a
     * drag moves relative to where it started.
     */
    private int mDrawOffset;
    private int mSaveOffset;

    private int average;
    /**
     * Baseline y: bars end here and date labels sit textOffsetY below it.
     */
    private int marginTop;


    public void setMarginTop(int h) {
        marginTop = h;
    }

    public StepRecordWeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public StepRecordWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setContentSize(int mContentWidth, int mContentHeight) {
        this.mContentWidth = mContentWidth;
        this.mContentHeight = mContentHeight;
        Log.d(TAG, "==mContentWidth:" + this.mContentWidth);
        Log.d(TAG, "==mContentHeight:" + this.mContentHeight);
    }

    public void setSpace(int space) {
        mSpace = space;
        // Eight slot widths plus seven gaps fill the content width; e.g. width 800 and space 20
        // give (800-140)/8 = 82, leftOffset 41 and rightOffset 800-82-20 = 698, the furthest the
        // cursor may go.
        mWidth = (mContentWidth - 7 * mSpace) / 8;
        mHeight = mContentHeight;
        leftOffset = mWidth / 2;
        rightOffset = mContentWidth - mWidth - mSpace;
        topOffset = mHeight / 10;
        textOffsetY = (int) (14 * TabSportsNewStepWeekActivity.scale);
        lineSize = (int) (1 * TabSportsNewStepWeekActivity.scale);
        Log.d(TAG, "==mSpace:" + mSpace);
        Log.d(TAG, "==textOffsetY:" + textOffsetY);
        Log.d(TAG, "==lineSize:" + lineSize);
        Log.d(TAG, "==mWidth:" + mWidth);
        Log.d(TAG, "==mHeight:" + mHeight);
        Log.d(TAG, "==leftOffset:" + leftOffset);
        Log.d(TAG, "==rightOffset:" + rightOffset);
        Log.d(TAG, "==topOffset:" + topOffset);
    }

    /**
     * Derives maxData, average and bar gaps from a plain array; it needs at most seven entries to
     * fit stepHeight and setSpace first for mHeight, topOffset and textOffsetY, and it leaves mObj
     * as it was.
     */
    public void setData(int[] data) {
        mData = data;
        int sum = 0;
        maxData = 0;
        for (int i = 0; i < mData.length; i++) {
            if (mData[i] != 0) {
                Log.d(">>>", "==>>" + i + ":" + mData[i]);
            }
            if (mData[i] > maxData) {
                maxData = mData[i];
            }
            sum = sum + mData[i];
        }

        // Divides by seven whatever the length, so a shorter array counts the absent days as zero.
        average = sum / 7;
        float bili = 1;
        for (int j = 0; j < mData.length; j++) {
            if (maxData == 0) {
                bili = 1;
            }
            else {
                bili = (float) (maxData - mData[j]) / maxData;
            }
            // Scales the usable height by the share below the maximum; e.g. usable 242 px, max
            // 10000 and a day of 5000 give a gap of 121.
            stepHeight[j] = (int) ((mHeight - topOffset - textOffsetY) * bili);
        }

    }

    /**
     * Copies the records into mObj for onDraw and derives maxData, average and stepHeight as
     * setData does; stepHeight takes at most seven records, while onDraw reads exactly seven.
     */
    public void setData2(List<AllRecordData> mList) {
        this.mObj = new Object[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            this.mObj[i] = mList.get(i);
        }

        int sum = 0;
        maxData = 0;
        for (int i = 0; i < mObj.length; i++) {
            AllRecordData value = (AllRecordData) mObj[i];
            if (value.steps > maxData) {
                maxData = value.steps;
            }
            sum = sum + value.steps;
        }

        average = sum / 7;

        float bili = 1;
        for (int j = 0; j < mObj.length; j++) {
            AllRecordData value = (AllRecordData) mObj[j];
            if (maxData == 0) {
                bili = 1;
            }
            else {
                bili = (float) (maxData - value.steps) / maxData;
            }
            stepHeight[j] = (int) ((mHeight - topOffset - textOffsetY) * bili);
        }

    }

    /**
     * Only this constructor sets up the paint; onDraw sets the text size, colour and alignment
     * itself. Each constructor stores the context that onDraw needs for the step label.
     */
    public StepRecordWeekView(Context context) {
        super(context);
        mPaint.setTextSize(12 * TabSportsNewStepWeekActivity.scale);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextAlign(Paint.Align.CENTER);         //文字对齐方式
        mPaint.setStyle(Paint.Style.FILL);
        this.context = context;
    }


    private android.content.Context context;


    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   //画笔
    private String[] mColor = {"#A83632", "#2E68FF", "#1B7A43", "#242424", "#7C7D7E", "#B9BABB"};

    @Override
    protected void onDraw(Canvas canvas) {
        if (mObj == null || mObj.length == 0) {
            return;
        }
        // Draws exactly seven bars, so mObj must hold at least seven records.
        for (int i = 0; i < 7; i++) {
            AllRecordData value = (AllRecordData) mObj[i];
            int data = value.steps;
            int mStandard;
            // Colour bands are thirds of a scale floor: maxData 3000 uses 4000, so a day of 1200
            // (under 1333) gets the first colour, 2000 the second and 3000 the third.
            if (maxData <= 1000) {
                mStandard = 1000;
            } else if (maxData > 1000 && maxData <= 4000) {
                mStandard = 4000;
            } else {
                mStandard = maxData;
            }

            if (data <= mStandard * 0.33333334f) {
                mPaint.setColor(Color.parseColor(mColor[0]));
            } else if (data > mStandard * 0.33333334f && data <= mStandard * 0.6666667f) {
                mPaint.setColor(Color.parseColor(mColor[1]));
            } else {
                mPaint.setColor(Color.parseColor(mColor[2]));
            }

            int left = i * (mWidth + mSpace);
            int top = topOffset * 2 + stepHeight[i];
            // Zero-step days get no bar; for the others a top that falls below the baseline is
            // pulled up to marginTop - 2, keeping the bar at least 2 px tall.
            if (data > 0) {
                if (top > marginTop)
                    top = marginTop - 2;
                canvas.drawRect(left, top, left + mWidth, marginTop, mPaint);
            }
            mPaint.setColor(Color.parseColor(mColor[5]));
            canvas.drawRect(mDrawOffset, 0, mDrawOffset + lineSize, marginTop, mPaint);//画当前线
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Centres the date under its bar, half a bar width from the bar's left edge.
            int textX = mWidth * i + mSpace * i + leftOffset;

            mPaint.setColor(Color.parseColor("#000000"));
            mPaint.setTextSize(10 * TabSportsNewStepWeekActivity.scale);
            canvas.drawText(value.date, textX, marginTop + textOffsetY, mPaint);
        }

        int textX = 0;
        // Days 0 to 3 put the label right of the cursor; later days right-align it, shifted
        // 2*textOffsetY further left.
        if (selectIndex < 4) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            textX = leftOffset + mDrawOffset;
        } else {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            textX = leftOffset + mDrawOffset - 2 * textOffsetY;
        }

        // onTouchEvent keeps selectIndex in 0..6, so this read stays within the seven records
        // drawn above.
        AllRecordData value = (AllRecordData) mObj[selectIndex];
        if (value.steps != 0) {
            mPaint.setColor(Color.parseColor("#000000"));
            canvas.drawText(value.steps + " " + context.getString(R.string.my_daily_steps), textX, textOffsetY * 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        System.out.println("event.getX()  " + event.getX());
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                int maxX = leftOffset + lineSize + mDrawOffset;
                downX = (int) event.getX();
                downY = (int) event.getY();
                // Saving the offset lets each move add the total drag distance to where the cursor
                // was at touch-down, instead of adding up per-event steps.
                mSaveOffset = mDrawOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = (int) event.getX();
                distance = moveX - downX;
                mDrawOffset = mSaveOffset + distance;
                System.out.println("mDrawOffset" + mDrawOffset);
                // Offsets below leftOffset snap to 0, so the cursor jumps to the left edge instead
                // of resting in the first half slot.
                if (mDrawOffset < leftOffset)
                    mDrawOffset = 0;
                if (mDrawOffset > rightOffset)
                    mDrawOffset = rightOffset;
                // Adds half a bar width and divides by the slot pitch; with pitch 102 and
                // leftOffset 41, offset 300 picks day 341/102 = 3, while rightOffset 698 gives 7,
                // capped to 6.
                selectIndex = (mDrawOffset + leftOffset) / (mWidth + mSpace);
                if (selectIndex > 6)
                    selectIndex = 6;
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                System.out.println("mDrawOffset--------------" + mDrawOffset);
                break;
        }
        super.onTouchEvent(event);
        // Returning true, including for ACTION_DOWN, is what keeps the later MOVE events coming to
        // this view.
        return true;
    }
}
