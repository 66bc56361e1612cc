package com.elbebex.dm.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

/**
 * An expandable list whose header view stays pinned at the top, showing the group of the first visible
 * row: the adapter's group view for that group is drawn into it.
 */
public class WkListView extends ExpandableListView implements AbsListView.OnScrollListener {

    private View mHeaderView;

    public WkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        mHeaderView = view;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHeader();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderView != null && getExpandableListAdapter() != null && getChildCount() > 0) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateHeader();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void updateHeader() {
        long position = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(position);
        if (mHeaderView != null && group >= 0 && getExpandableListAdapter() != null) {
            getExpandableListAdapter().getGroupView(group, isGroupExpanded(group), mHeaderView, this);
            mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mHeaderView.getLayoutParams().height, MeasureSpec.EXACTLY));
            mHeaderView.layout(0, 0, mHeaderView.getMeasuredWidth(), mHeaderView.getMeasuredHeight());
            invalidate(0, 0, getWidth(), mHeaderView.getMeasuredHeight());
        }
    }
}
