package com.elbebex.dm.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.elbebex.dm.R;
import com.elbebex.dm.ui.DownloadAdapter;

/**
 * The component of {@link RelativeLayout} which represent a downloadable item
 */
public class CompItem extends RelativeLayout {

    /**
     * The width of checkmark area on the left part of the view.
     * <p>
     * Touch events from the general view are propagated normally, but any touch
     * events inside
     * a CHECKMARK_AREA from left end of a view are interpreted as a
     * check/uncheck toggle event.
     */
    private static float CHECKMARK_AREA = -1;

    /** The flag which indicate there's down event in the check mark area */
    private boolean mIsInDownEvent = false;

    /** The association item check box */
    private CheckBox mCheckBox;

    /** The download identifier of the item */
    private long mDownloadId;

    /** The item selection listener */
    private DownloadAdapter.ItemSelectListener mListener;

    public CompItem(Context context) {
        super(context);
        initialize();
    }

    public CompItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CompItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Lazy initialization
     */
    private void initialize() {
        // The field is static, so only the first instance reads the resource; -1 marks it unread.
        if (CHECKMARK_AREA == -1) {
            CHECKMARK_AREA = getResources().getDimensionPixelSize(
                    R.dimen.load_checkmark_area);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must hold dm_cb_item; toggling uses it without a null check.
        mCheckBox = (CheckBox) findViewById(R.id.dm_cb_item);
    }

    /**
     * Set the download identifier of current item
     * 
     * @param downloadId
     */
    public void setDownloadId(long downloadId) {
        this.mDownloadId = downloadId;
    }

    /**
     * Set the item selection listener
     * 
     * @param listener
     */
    public void setSelectListener(DownloadAdapter.ItemSelectListener listener) {
        this.mListener = listener;
    }

    /**
     * Intercept only part of touch events from checkmark area
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the strip is claimed; returning true keeps the rest of the
                // gesture here.
                if (event.getX() < CHECKMARK_AREA) {
                    mIsInDownEvent = true;
                    retValue = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsInDownEvent = false;
                break;

            case MotionEvent.ACTION_UP:
                // Toggles only when both down and up fall inside the strip, so dragging out before
                // release does nothing.
                if (mIsInDownEvent && (event.getX() < CHECKMARK_AREA)) {
                    toggleCheckMark();
                    retValue = true;
                }
                mIsInDownEvent = false;
                break;

            default:
                break;
        }

        if (retValue) {
            // Consumed events skip super, so the layout's own click handling never sees them.
            postInvalidate();
        } else {
            retValue = super.onTouchEvent(event);
        }

        return retValue;
    }

    /**
     * Toggle the check mark and notify the listener;
     */
    private void toggleCheckMark() {
        this.mCheckBox.toggle();

        if (null != mListener) {
            // The listener gets the state after the toggle.
            mListener.onItemSelectionChanged(mDownloadId, mCheckBox.isChecked());
        }
    }
}
