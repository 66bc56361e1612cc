/*
 * Draws a vertical picker of five visible rows whose middle row holds the selected item, and turns
 * touches into a pixel scroll offset. Drags change the offset directly. A fling or the final snap
 * is a single timer task, and a new task always cancels the old one. When the wheel comes to rest,
 * onScrollFinished turns the offset into the current item and tells the scroll listener. In cyclic
 * mode indexes wrap around the adapter's count; otherwise drags are clamped so the first or last
 * item can reach the middle row but no further.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.melrara.wifimaster.Native.Activity.View.Wheel.adapter.WheelAdapter;
import com.melrara.wifimaster.Native.Activity.View.Wheel.listener.FlingListener;
import com.melrara.wifimaster.Native.Activity.View.Wheel.listener.ScrollListener;
import com.melrara.wifimaster.Native.Activity.View.Wheel.model.LabelProvider;
import com.melrara.wifimaster.Native.Activity.View.Wheel.timer.FlingTask;
import com.melrara.wifimaster.Native.Activity.View.Wheel.timer.ScrollHandler;
import com.melrara.wifimaster.Native.Activity.View.Wheel.timer.SmoothScrollTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A vertical wheel of items with the selected one in the middle. The scroll offset is in pixels:
 * item i sits at i * itemHeight - offset from the top, so the middle item is
 * offset / itemHeight + offsetItems. A drag moves the offset, a fling runs a FlingTask and every
 * scroll ends with a SmoothScrollTask that snaps to the nearest item; both tasks run on a timer
 * and report through the ScrollHandler.
 */
public class WheelView extends View {

    /** how a scroll ended, so the wheel snaps to the nearest item */
    public enum Action {
        FLING, DRAG
    }

    /**
     * Rows above and below the middle one; the view is 2 * 2 + 1 = 5 items tall.
     */
    private static final int OFFSET_ITEMS = 2;

    private final ScrollHandler handler = new ScrollHandler(this);
    private final GestureDetector gestureDetector;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * 40dp in pixels, for example 80 on a display of density 2.
     */
    private final int itemHeight;

    private WheelAdapter adapter;
    private ScrollListener scrollListener;
    private boolean cyclic = true;
    /**
     * Read only by setAdapter, so setInitialPosition must be called before setAdapter to take
     * effect.
     */
    private int initialPosition;
    private int currentItem;
    private int scrollOffset;
    /**
     * The y of the previous touch event, so each move adds only the distance since the last one.
     */
    private float lastY;
    /**
     * Created by the first schedule and reused; it is a daemon timer, so its thread does not keep
     * the process alive.
     */
    private Timer timer;
    /**
     * The one running fling or snap task; scheduling a new one cancels it first.
     */
    private TimerTask task;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new FlingListener(this));
        gestureDetector.setIsLongpressEnabled(false);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17, getResources().getDisplayMetrics()));
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xffdddddd);
        linePaint.setStrokeWidth(2);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // Places the wheel on initialPosition, clamped to the new adapter's count, and cancels any
        // running scroll.
        setCurrentItem(initialPosition);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }

    /** moves to the item without telling the scroll listener */
    public void setCurrentItem(int index) {
        stopScrolling();
        int count = getItemCount();
        // Example: with 10 items, index 12 becomes 9 and -3 becomes 0; with no adapter the index
        // is 0.
        currentItem = count == 0 ? 0 : Math.max(0, Math.min(index, count - 1));
        // Puts the item in the middle row: item 5 with 40px items gives offset (5 - 2) * 40 = 120,
        // so its top is 5 * 40 - 120 = 80, the top of the middle row.
        scrollOffset = (currentItem - OFFSET_ITEMS) * itemHeight;
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public int getOffsetItems() {
        return OFFSET_ITEMS;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    /**
     * Returns the ScrollHandler made with this view instead of the window's handler, even before
     * the view is attached.
     */
    @Override
    public ScrollHandler getHandler() {
        return handler;
    }

    public void fling(float velocityY) {
        schedule(new FlingTask(this, velocityY));
    }

    public void stopScrolling() {
        // Only the task is cancelled; the timer thread is kept for the next scroll.
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** a fling or a drag ended: snap to the nearest item */
    public void setState(Action action) {
        // Rounds to the nearest whole item: offset 130 with 40px items rounds 3.25 down to 3, so
        // the target is 120 and the snap moves -10.
        int target = Math.round((float) scrollOffset / itemHeight) * itemHeight;
        schedule(new SmoothScrollTask(this, target - scrollOffset));
    }

    /** the wheel came to rest: the middle item is the current one, and a new one is reported */
    public void onScrollFinished() {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        // The item in the middle row: offset 120 with 40px items gives 3 + 2 = 5.
        int index = Math.round((float) scrollOffset / itemHeight) + OFFSET_ITEMS;
        // Cyclic mode wraps in both directions, so -1 with 10 items gives (-1 % 10 + 10) % 10 = 9;
        // otherwise the index is clamped to the list.
        index = cyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
        // An unchanged item is not reported again, so the listener hears only real changes.
        if (index != currentItem) {
            currentItem = index;
            if (scrollListener != null) {
                scrollListener.onScrolled(index);
            }
        }
        // Redraws even when the item stays the same.
        invalidate();
    }

    private void schedule(TimerTask newTask) {
        stopScrolling();
        if (timer == null) {
            timer = new Timer(true);
        }
        task = newTask;
        // The first run is immediate, then one every 10 ms until the task is cancelled.
        timer.schedule(task, 0, 10);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer thread ends with the view, and a new one is made if the view scrolls again
        // after it is reattached.
        stopScrolling();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An event the detector handles skips the drag handling below, so such an up event
        // schedules no snap here.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touching a moving wheel stops the fling or snap at its current offset.
                stopScrolling();
                lastY = event.getY();
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up, to a smaller y, raises the offset and brings later items
                // up.
                scrollOffset += (int) (lastY - event.getY());
                lastY = event.getY();
                if (!cyclic) {
                    int top = -OFFSET_ITEMS * itemHeight;
                    // These limits put item 0 or the last item in the middle row: with 10 items of
                    // 40px they are -80 and 280. With no items, bottom falls below top and the
                    // offset is held at top.
                    int bottom = (getItemCount() - 1 - OFFSET_ITEMS) * itemHeight;
                    scrollOffset = Math.max(top, Math.min(scrollOffset, bottom));
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the drag with a snap to the nearest item.
                setState(Action.DRAG);
                break;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always five items, whatever the parent allows; only the width follows the
        // measure spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                itemHeight * (OFFSET_ITEMS * 2 + 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemCount();
        float middleTop = OFFSET_ITEMS * itemHeight;
        // The two lines frame the middle row and are drawn even when there are no items.
        canvas.drawLine(0, middleTop, getWidth(), middleTop, linePaint);
        canvas.drawLine(0, middleTop + itemHeight, getWidth(), middleTop + itemHeight, linePaint);
        if (count == 0) {
            return;
        }
        // floor keeps negative offsets right: -50 with 40px items gives -2, where a plain cast
        // would give -1.
        int first = (int) Math.floor((float) scrollOffset / itemHeight);
        // Six rows, from first to first + 5, so a partly scrolled sixth item is drawn too.
        for (int i = first; i <= first + OFFSET_ITEMS * 2 + 1; i++) {
            int index = cyclic ? (i % count + count) % count : i;
            // In non-cyclic mode a row outside the list stays empty.
            if (index < 0 || index >= count) {
                continue;
            }
            float top = i * itemHeight - scrollOffset;
            // The row within half an item of the middle row gets the first colour, and the rest
            // get the second.
            boolean middle = Math.abs(top - middleTop) < itemHeight / 2f;
            textPaint.setColor(middle ? 0xff222222 : 0xffaaaaaa);
            Object item = adapter.getItem(index);
            // Items that implement LabelProvider show their label; others show String.valueOf,
            // which gives "null" for a null item.
            String label = item instanceof LabelProvider ? ((LabelProvider) item).getLabel() : String.valueOf(item);
            // ascent is negative, so this centres the text in the row: ascent -16 and descent 4 in
            // a 40px row put the baseline 26 below the row top.
            float baseline = top + (itemHeight - textPaint.ascent() - textPaint.descent()) / 2;
            canvas.drawText(label, getWidth() / 2f, baseline, textPaint);
        }
    }
}
