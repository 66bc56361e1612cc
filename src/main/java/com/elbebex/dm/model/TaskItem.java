package com.elbebex.dm.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.elbebex.dm.R;
import com.elbebex.dm.ui.DownloadAdapter;

/**
 * Same touch handling as CompItem: the left strip toggles the check box, the rest goes to
 * RelativeLayout.
 */
public class TaskItem extends RelativeLayout {

    /**
     * The width of checkmark area on the left part of the view.
     * <p>
     * Touch events from the general view are propagated normally, but any touch events inside
     * a CHECKMARK_AREA from left end of a view are interpreted as a check/uncheck toggle event.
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

    public TaskItem(Context context) {
        super(context);
        initialize();
    }

    public TaskItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TaskItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Lazy initialization
     */
    private void initialize() {
        // Static and shared by every instance; only the first one constructed reads the resource,
        // and -1 means unread.
        if (CHECKMARK_AREA == -1) {
            CHECKMARK_AREA = getResources().getDimensionPixelSize(R.dimen.load_checkmark_area);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // toggleCheckMark uses this box without a null check, so the layout must contain
        // dm_cb_item.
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
                // Claiming the down event makes the later events of the gesture arrive here.
                if (event.getX() < CHECKMARK_AREA) {
                    this.mIsInDownEvent = true;
                    retValue = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                this.mIsInDownEvent = false;
                break;
            case MotionEvent.ACTION_UP:
                // Needs both the down and the up inside the strip; a release outside it does
                // nothing.
                if (mIsInDownEvent && (event.getX() < CHECKMARK_AREA)) {
                    toggleCheckMark();
                    retValue = true;
                }
                this.mIsInDownEvent = false;
                break;
            default:
                break;
        }
        if (retValue) {
            postInvalidate();
        } else {
            // Only unconsumed events reach RelativeLayout's handling.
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
            // Reports the check state as it is after the toggle.
            mListener.onItemSelectionChanged(mDownloadId, mCheckBox.isChecked());
        }
    }
}
