/*
 * Shows a dialog with four wheels for picking a start and end time of day as hour and minute
 * strings, and reports the picked values to an OnTimeSelectedListener on confirm. onCreate builds
 * zero-padded hour and minute lists and binds them to the wheels. showWithTime shows the dialog,
 * parses a range string into the four string fields and scrolls each wheel to the matching entry.
 * Those fields are shared by parsing, wheel selection and the confirm handler, and keep their last
 * values between showings.
 */
package com.melrara.wifimaster.Native.Activity.View.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melrara.wifimaster.Native.Activity.View.Wheel.WheelView;
import com.melrara.wifimaster.Native.Activity.View.Wheel.adapter.WheelAdapter;
import com.melrara.wifimaster.R;

public class BusinessTimeDialog extends Dialog implements View.OnClickListener {


    private WheelView startHourWheel;
    private WheelView startMinuteWheel;
    private WheelView endHourWheel;
    private WheelView endMinuteWheel;

    private WheelStringAdapter startHourAdapter;
    private WheelStringAdapter startMinuteAdapter;
    private WheelStringAdapter endHourAdapter;
    private WheelStringAdapter endMinuteAdapter;

    /**
     * These start empty, so if the text fails to parse on a first showing, no wheel entry matches
     * and every wheel falls back to index 0. After that they hold the last parsed or confirmed
     * values.
     */
    private String startHour = "";
    private String startMinute = "";
    private String endHour = "";
    private String endMinute = "";

    private OnTimeSelectedListener listener;

    /**
     * Filled in onCreate and shared by the start and end adapters of the same kind, so both wheels
     * of a kind show identical entries.
     */
    private String[] hourItems = new String[24];
    private String[] minuteItems = new String[60];

    public BusinessTimeDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_business_time);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        startHourWheel = (WheelView) findViewById(R.id.startTimeHour);
        startHourWheel.setCyclic(false);
        startHourWheel.setInitialPosition(0);
        startMinuteWheel = (WheelView) findViewById(R.id.startTimeMinute);
        startMinuteWheel.setCyclic(false);
        startMinuteWheel.setInitialPosition(0);
        endHourWheel = (WheelView) findViewById(R.id.endTimeHour);
        endHourWheel.setCyclic(false);
        endHourWheel.setInitialPosition(0);
        endMinuteWheel = (WheelView) findViewById(R.id.endTimeMinute);
        endMinuteWheel.setCyclic(false);
        endMinuteWheel.setInitialPosition(0);
        fillHours();
        fillMinutes();
        startHourAdapter = new WheelStringAdapter(getContext(), hourItems);
        startMinuteAdapter = new WheelStringAdapter(getContext(), minuteItems);
        endHourAdapter = new WheelStringAdapter(getContext(), hourItems);
        endMinuteAdapter = new WheelStringAdapter(getContext(), minuteItems);
        startHourWheel.setAdapter(startHourAdapter);
        startMinuteWheel.setAdapter(startMinuteAdapter);
        endHourWheel.setAdapter(endHourAdapter);
        endMinuteWheel.setAdapter(endMinuteAdapter);
    }

    /**
     * Writes two-digit labels, so index 7 holds "07" and index 15 holds "15". selectWheelValue
     * relies on this exact text when it matches parsed values.
     */
    private void fillHours() {
        for (int i = 0; i < 24; i++) {
            if (i < 10) {
                hourItems[i] = "0" + i;
            } else {
                hourItems[i] = String.valueOf(i);
            }
        }
    }

    /**
     * Uses the same padding for 0 to 59, so each index equals its minute number.
     */
    private void fillMinutes() {
        for (int i = 0; i < 60; i++) {
            if (i < 10) {
                minuteItems[i] = "0" + i;
            } else {
                minuteItems[i] = String.valueOf(i);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.cancel) {
            dismiss();
        } else if (i == R.id.confirm) {
            // The dialog is dismissed before the wheels are read. The values come from the
            // adapters by current index, so they are always the padded labels rather than the text
            // given to showWithTime.
            dismiss();
            startHour = startHourAdapter.getItemText(startHourWheel.getCurrentItem());
            startMinute = startMinuteAdapter.getItemText(startMinuteWheel.getCurrentItem());
            endHour = endHourAdapter.getItemText(endHourWheel.getCurrentItem());
            endMinute = endMinuteAdapter.getItemText(endMinuteWheel.getCurrentItem());
            if (listener != null) {
                listener.onTimeSelected(
                        startHour, startMinute, endHour, endMinute);
            }
        }
    }

    public void showWithTime(String time) {
        if (isShowing()) {
            return;
        }
        // show() must come first: the dialog's onCreate, which creates the wheels and adapters,
        // runs on the first show, and selectWheelValue needs them to exist.
        super.show();
        parseTime(time);
        selectWheelValue(startHour, startHourWheel);
        selectWheelValue(startMinute, startMinuteWheel);
        selectWheelValue(endHour, endHourWheel);
        selectWheelValue(endMinute, endMinuteWheel);
    }

    // Expects a range such as "HH:mm-HH:mm"
    private void parseTime(String time) {
        // A side is taken only when it splits into exactly two parts on ':'; otherwise that side
        // keeps its previous values. For "09:30-18:00" the fields become "09", "30", "18", "00".
        // For "08:00-" the split gives a single part, because Java drops trailing empty strings,
        // so nothing changes.
        if (!TextUtils.isEmpty(time) && time.contains("-") && time.contains(":")) {
            final String[] roughSegs = time.split("-");
            final String[] startSegs;
            final String[] endSegs;
            if (roughSegs.length != 2) return;
            startSegs = roughSegs[0] != null ? roughSegs[0].split(":") : null;
            endSegs = roughSegs[1] != null ? roughSegs[1].split(":") : null;
            if (startSegs.length == 2) {
                startHour = startSegs[0];
                startMinute = startSegs[1];
            }
            if (endSegs.length == 2) {
                endHour = endSegs[0];
                endMinute = endSegs[1];
            }
        }
    }

    /**
     * Searches the items in order for one whose text equals value. With no match, including
     * unpadded text such as "9" against "09", the wheel is set to index 0.
     */
    private void selectWheelValue(String value, WheelView wheel) {
        int selected = 0;
        final WheelAdapter adapter = wheel.getAdapter();
        int itemCount = wheel.getAdapter().getItemCount();
        for (int i = 0; i < itemCount; i++) {
            Object item = adapter.getItem(i);
            if (TextUtils.equals(value, (CharSequence) item)) {
                selected = i;
                break;
            }
        }
        wheel.setCurrentItem(selected);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable e) {
        }
    }

    public void setOnTimeSelectedListener(
            OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(String startHour, String startMinute, String endHour, String endMinute);
    }


    /**
     * Exposes a fixed string array to a WheelView. getItem returns the same String as getItemText,
     * which selectWheelValue casts to CharSequence, and a null array reports zero items.
     */
    private static class WheelStringAdapter implements WheelAdapter {

        @Override
        public Object getItem(int index) {
            return getItemText(index);
        }

        private Context context;
        private String[] items;

        public WheelStringAdapter(Context context, String[] items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items != null ? items.length : 0;
        }

        public String getItemText(int index) {
            return items != null ? items[index] : null;
        }
    }
}
