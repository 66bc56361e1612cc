/*
 * Runs on its looper thread the view updates that the timer tasks request by message code: 1000
 * redraws the wheel, 2000 sets the FLING state and 3000 reports a finished smooth scroll; other
 * codes are ignored.
 */
package com.melrara.wifimaster.Native.Activity.View.Wheel.timer;

import android.os.Handler;
import android.os.Message;

import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;

/**
 * Scrolling handler
 */
public final class ScrollHandler extends Handler {
    private final WheelView wheelView;

    public ScrollHandler(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            // redraw
            case 1000:
                wheelView.invalidate();
                break;

            // fling ended
            case 2000:
                wheelView.setState(WheelView.Action.FLING);
                break;

            // smooth scroll ended
            case 3000:
                wheelView.onScrollFinished();
                break;
        }
    }
}
