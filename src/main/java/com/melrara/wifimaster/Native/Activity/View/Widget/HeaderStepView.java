/*
 * Shows a three-step progress header: it inflates view_header_step into itself and, from the step
 * attribute read once at construction, styles each of the three markers as pending, current or
 * done.
 */
package com.melrara.wifimaster.Native.Activity.View.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrara.wifimaster.R;

public class HeaderStepView extends FrameLayout {
    public HeaderStepView(Context context) {
        super(context);
        // Without attributes step stays 0, which the branching below treats like the last step.
        init(context, null);
    }

    public HeaderStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HeaderStepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_header_step, this);

        TextView step1Sign = (TextView) findViewById(R.id.step1Sign);
        TextView step2Sign = (TextView) findViewById(R.id.step2Sign);
        TextView step3Sign = (TextView) findViewById(R.id.step3Sign);

        int step = 0;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeaderStepView);
            try {
                // If the attribute is absent, step stays 0.
                step = ta.getInt(R.styleable.HeaderStepView_step, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Releases the TypedArray for reuse once the value is read.
            ta.recycle();
        }

        // Negative means no step reached: all three markers are pending.
        if (step < 0) {
            setStepState(step1Sign, 0);
            setStepState(step2Sign, 0);
            setStepState(step3Sign, 0);
        } else if (step == 1) {
            setStepState(step1Sign, 1);
            setStepState(step2Sign, 0);
            setStepState(step3Sign, 0);
        } else if (step == 2) {
            setStepState(step1Sign, 2);
            setStepState(step2Sign, 1);
            setStepState(step3Sign, 0);
        } else {
            setStepState(step1Sign, 2);
            setStepState(step2Sign, 2);
            setStepState(step3Sign, 1);
        }
    }

    /**
     * State 1 is current (blue circle, white number), 2 is done and any other value is pending
     * (white circle with black border, dark text).
     */
    private void setStepState(TextView textView, int state) {
        if (state == 1) {
            textView.setBackgroundResource(R.drawable.bg_blue_circle);
            textView.setTextColor(Color.WHITE);
        } else if (state == 2) {
            textView.setBackgroundResource(R.drawable.icon_merchant_authentication_checked);
            // Transparent text hides the number so only the checked icon shows.
            textView.setTextColor(Color.TRANSPARENT);
        } else {
            textView.setBackgroundResource(R.drawable.bg_white_circle_black_border);
            textView.setTextColor(0xFF222333);
        }
    }
}
