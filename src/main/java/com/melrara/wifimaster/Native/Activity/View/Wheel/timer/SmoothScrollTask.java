/*
 * A TimerTask that eases the WheelView's scroll offset across a given distance, moving a tenth of
 * what remains on each run and posting 1000 to redraw. It stops the scroll and posts 3000 once at
 * most one pixel remains or, in a non-cyclic wheel, when a step reaches the top or bottom limit.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.timer;

import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;

import java.util.TimerTask;

/**
 * The smooth scrolling task
 */
public final class SmoothScrollTask extends TimerTask{
	private final WheelView wheelView;
    private int totalDistance;
    /**
     * Integer.MAX_VALUE marks the first run; lastDistance then holds the distance still to go.
     */
    private int lastDistance = Integer.MAX_VALUE;
    private int currentDistance = 0;

    public SmoothScrollTask(WheelView wheelView, int totalDistance) {
        this.wheelView = wheelView;
        this.totalDistance = totalDistance;
    }

	@Override
	public final void run() {
        if (lastDistance == Integer.MAX_VALUE) {
            lastDistance = totalDistance;
        }

        final float ALPHA = 0.1f;
        // Example: 50 remaining gives steps of 5, 4, 4, 3 and so on; once a tenth truncates to 0
        // the step becomes one pixel in the remaining direction.
        currentDistance = (int) (lastDistance * ALPHA);
        if (currentDistance == 0) {
            currentDistance = lastDistance < 0 ? -1 : 1;
        }

        if (Math.abs(lastDistance) <= 1) {
            wheelView.stopScrolling();
            wheelView.getHandler().sendEmptyMessage(3000);
        } else {
            wheelView.setScrollOffset(wheelView.getScrollOffset() + currentDistance);

            if (!wheelView.isCyclic()) {
                float itemHeight = wheelView.getItemHeight();
                float topLimit = -wheelView.getOffsetItems() * itemHeight;
                float bottomLimit = (wheelView.getItemCount()
                                - 1 - wheelView.getOffsetItems()) * itemHeight;

                if (wheelView.getScrollOffset() <= topLimit
                        || wheelView.getScrollOffset() >= bottomLimit) {
                    // The step that hit the limit is undone before stopping.
                    wheelView.setScrollOffset(wheelView.getScrollOffset() - currentDistance);
                    wheelView.stopScrolling();
                    wheelView.getHandler().sendEmptyMessage(3000);
                    return;
                }
            }

            wheelView.getHandler().sendEmptyMessage(1000);
            lastDistance -= currentDistance;
        }
    }
}
