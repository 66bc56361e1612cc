/*
 * A TimerTask that runs a fling one tick at a time: it caps the starting velocity at 2000, shifts
 * the WheelView's scroll offset by a hundredth of the velocity, slows by 20 per tick and, in a
 * non-cyclic wheel, holds the offset inside the item range. It posts 1000 to redraw and 2000 when
 * the fling ends.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.timer;

import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;

import java.util.TimerTask;

/**
 * The fling task for autoscrolling
 */
public final class FlingTask extends TimerTask {
	private final WheelView wheelView;
	private final float velocity;
    /**
     * Integer.MAX_VALUE means the task has not run yet; the first run swaps in the capped
     * velocity.
     */
    private float currentVelocity = (float) Integer.MAX_VALUE;

	public FlingTask(WheelView wheelView, float velocity) {
		this.wheelView = wheelView;
		this.velocity = velocity;
	}
	
	@Override
	public final void run()  {
		// start scrolling
        if (this.currentVelocity == (float) Integer.MAX_VALUE) {
            // adjust speed
            if (Math.abs(velocity) > 2000) {
                // Example: 3500 is capped to 2000, giving dy of 20, then 19 once the decay brings
                // it to 1980.
                this.currentVelocity = velocity > 0 ? 2000 : -2000;
            } else {
                this.currentVelocity = velocity;
            }
        }

        final float MIN_VELOCITY_THRESHOLD = 20f;
        // Starting at 2000, 99 ticks of -20 bring the speed down to 20, where the fling ends.
        if (Math.abs(currentVelocity) >= 0 && Math.abs(currentVelocity) <= MIN_VELOCITY_THRESHOLD) {
            wheelView.stopScrolling();
            wheelView.getHandler().sendEmptyMessage(2000);
        } else {
            int dy = (int) (currentVelocity / 100f);
            wheelView.setScrollOffset(wheelView.getScrollOffset() - dy);

            if (!wheelView.isCyclic()) {
                float itemHeight = wheelView.getItemHeight();
                float topLimit =
                        -wheelView.getOffsetItems() * itemHeight;
                float bottomLimit = (wheelView.getItemCount()
                                - 1 - wheelView.getOffsetItems()) * itemHeight;
                // Within a quarter item of an edge, that edge moves to offset + dy, the offset
                // before this tick, so the clamp below snaps back to it.
                if (wheelView.getScrollOffset() - itemHeight * .25 < topLimit)
                    topLimit = wheelView.getScrollOffset() + dy;
                else if (wheelView.getScrollOffset() + itemHeight * .25 > bottomLimit)
                    bottomLimit = wheelView.getScrollOffset() + dy;

                if (wheelView.getScrollOffset() <= topLimit) {
                    // 40 becomes 20 after the decay below, so the next tick ends the fling; at the
                    // bottom -40 becomes -20 likewise.
                    this.currentVelocity = 40f;
                    wheelView.setScrollOffset((int) topLimit);
                } else if (wheelView.getScrollOffset() >= bottomLimit) {
                    wheelView.setScrollOffset((int) bottomLimit);
                    this.currentVelocity = -40f;
                }
            }

            if (currentVelocity < 0) {
                currentVelocity += 20;
            } else {
                currentVelocity -= 20;
            }

            wheelView.getHandler().sendEmptyMessage(1000);
        }
	}
}
