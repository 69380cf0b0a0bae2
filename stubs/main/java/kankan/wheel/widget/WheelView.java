/*
 * Stand-in for kankan.wheel.widget.WheelView of the android-wheel widget library, which no registry
 * here serves: a vertical picker that shows a few items around the current one, scrolls by drag,
 * fling or setCurrentItem(index, true), settles on an item and tells its scroll listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Wheel picker. Item i is centred when the scroll position is i * itemHeight; whenever the wheel
 * stops it is brought to the nearest item, which becomes the current item.
 */
public class WheelView extends View {

    private static final int FRAME_MS = 16;
    private static final int SETTLE_MS = 200;

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final int itemHeight;

    private ArrayWheelAdapter<?> adapter;
    private int visibleItems = 5;
    private int currentItem;
    /** Scroll position in pixels. */
    private float scrollPos;
    private boolean scrolling;

    /** One animation step of a fling or settle; the last one settles the wheel. */
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                moveTo(scroller.getCurrY());
            }
            if (scroller.isFinished()) {
                settle();
            } else {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, metrics));
        textPaint.setTextAlign(Paint.Align.CENTER);
        itemHeight = Math.round(textPaint.getTextSize() * 2);
        linePaint.setColor(0xFF48B947);
        linePaint.setStrokeWidth(Math.max(1, metrics.density));
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                startScrolling();
                moveTo(scrollPos + distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScrolling();
                scroller.fling(0, Math.round(scrollPos), 0, Math.round(-velocityY), 0, 0, 0, maxScrollPos());
                animateScroll();
                return true;
            }
        });
        // a slow drag must not turn into a long press, which would swallow the rest of the drag
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * The library's WheelView accepts any WheelViewAdapter; this stub takes only
     * ArrayWheelAdapter.
     */
    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        setCurrentItem(currentItem);
        requestLayout();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Jumps to item index (clamped to the items) without telling the scroll listeners. */
    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Goes to item index (clamped to the items); animated, it scrolls there like a fling. */
    public void setCurrentItem(int index, boolean animated) {
        // Without items the stub keeps the index for a later setViewAdapter; the library's
        // WheelView returns without changing the current item.
        if (itemsCount() == 0) {
            currentItem = Math.max(0, index); // kept until setViewAdapter
            return;
        }
        // Out-of-range indexes are clamped to the first or last item here; the library's
        // non-cyclic WheelView ignores them and keeps its current item.
        int target = Math.max(0, Math.min(index, itemsCount() - 1));
        if (animated) {
            scroller.forceFinished(true);
            startScrolling();
            scroller.startScroll(0, Math.round(scrollPos), 0, target * itemHeight - Math.round(scrollPos), SETTLE_MS);
            animateScroll();
        } else {
            handler.removeCallbacks(frame);
            scroller.forceFinished(true);
            scrolling = false;
            moveTo(target * itemHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (itemsCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handler.removeCallbacks(frame);
            scroller.forceFinished(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float textWidth = 0;
        for (int i = 0; i < itemsCount(); i++) {
            textWidth = Math.max(textWidth, textPaint.measureText(String.valueOf(adapter.getItemText(i))));
        }
        int width = Math.round(textWidth) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float half = itemHeight / 2f;
        canvas.drawLine(0, centerY - half, getWidth(), centerY - half, linePaint);
        canvas.drawLine(0, centerY + half, getWidth(), centerY + half, linePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        int reach = Math.round(centerY) / itemHeight + 1;
        int middle = Math.round(scrollPos / itemHeight);
        for (int i = Math.max(0, middle - reach); i <= Math.min(itemsCount() - 1, middle + reach); i++) {
            textPaint.setColor(i == currentItem ? 0xFF333333 : 0xFFAAAAAA);
            canvas.drawText(String.valueOf(adapter.getItemText(i)), centerX,
                    centerY + i * itemHeight - scrollPos + baseline, textPaint);
        }
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int maxScrollPos() {
        return Math.max(0, itemsCount() - 1) * itemHeight;
    }

    private void moveTo(float pos) {
        scrollPos = Math.max(0, Math.min(pos, maxScrollPos()));
        currentItem = Math.round(scrollPos / itemHeight);
        invalidate();
    }

    private void animateScroll() {
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingStarted(this);
            }
        }
    }

    /** Brings the wheel onto the nearest item, then tells the listeners it has finished. */
    private void settle() {
        int offset = currentItem * itemHeight - Math.round(scrollPos);
        if (offset != 0) {
            scroller.startScroll(0, Math.round(scrollPos), 0, offset, SETTLE_MS);
            animateScroll();
        } else if (scrolling) {
            scrollPos = currentItem * itemHeight;
            scrolling = false;
            for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
                listener.onScrollingFinished(this);
            }
        }
    }
}
