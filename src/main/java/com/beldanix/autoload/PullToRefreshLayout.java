package com.beldanix.autoload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical layout around a {@link Pullable} child. A header text sits above the visible area
 * (negative top padding); dragging the child down while {@link Pullable#canPullDown()} scrolls it
 * into view, and releasing once it shows in full calls {@link OnRefreshListener#onRefresh} until
 * {@link #refreshFinish(int)}.
 */
public class PullToRefreshLayout extends LinearLayout {

    /**
     * 下拉刷新的回调
     */
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);
    }

    /** Header height in dp; the header must be pulled out further than this to refresh. */
    private static final int HEADER_HEIGHT_DP = 60;
    /** The header moves one pixel for every this many pixels dragged. */
    private static final float OFFSET_RADIO = 2f;

    private final TextView headerView;
    private final int headerHeight;
    private final int touchSlop;
    private OnRefreshListener onRefreshListener;
    private boolean refreshing = false;
    private boolean dragging = false;
    private float lastMotionY;
    /** How far the header is pulled out, in pixels. */
    private float pullDistance;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText("下拉刷新");
        // Children from XML are added after this one, so the header stays first.
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * 刷新结束，收起头部
     *
     * @param result 0 表示刷新成功，其他表示失败
     */
    public void refreshFinish(int result) {
        refreshing = false;
        headerView.setText(result == 0 ? "刷新成功" : "刷新失败");
        scrollTo(0, 0);
    }

    private boolean canPullDown() {
        if (refreshing || onRefreshListener == null) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Pullable) {
                return ((Pullable) child).canPullDown();
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && event.getY() - lastMotionY > touchSlop && canPullDown()) {
                    dragging = true;
                    pullDistance = 0;
                    lastMotionY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    /**
     * Gets the drags taken from the child by {@link #onInterceptTouchEvent}, or all of a gesture
     * whose down event no child took.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - lastMotionY;
                lastMotionY = event.getY();
                if (!dragging && deltaY > 0 && canPullDown()) {
                    dragging = true;
                    pullDistance = 0;
                }
                if (dragging) {
                    pullDistance = Math.max(0, pullDistance + deltaY / OFFSET_RADIO);
                    scrollTo(0, -(int) pullDistance);
                    headerView.setText(pullDistance > headerHeight ? "释放立即刷新" : "下拉刷新");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (pullDistance > headerHeight) {
                        refreshing = true;
                        headerView.setText("正在刷新...");
                        scrollTo(0, -headerHeight);
                        onRefreshListener.onRefresh(this);
                    } else {
                        scrollTo(0, 0);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }
}
