package com.beldanix.pullRefreshViewX;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical layout of a header, the refreshable view and a footer. The header and footer sit
 * outside the visible area (negative top and bottom padding) and are uncovered by scrolling this
 * layout while the user drags the refreshable view past its top (pull down) or its bottom (pull
 * up). Dragging further than the header or footer is tall and releasing starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * 下拉刷新和上拉加载的回调
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The layout moves one pixel for every this many pixels dragged. */
    private static final float OFFSET_RADIO = 2f;

    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final T refreshableView;
    private final int touchSlop;
    private OnRefreshListener<T> refreshListener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = false;
    private boolean hasMoreData = true;
    private float lastMotionY;
    /** 1 while the header is dragged, -1 while the footer is dragged, otherwise 0. */
    private int dragging;
    /** How far the dragged header or footer is out, in pixels. */
    private float pullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        refreshableView = createRefreshableView(context);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, headerLayout.getContentSize()));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, footerLayout.getContentSize()));
        setPadding(getPaddingLeft(), -headerLayout.getContentSize(),
                getPaddingRight(), -footerLayout.getContentSize());
    }

    /**
     * Creates the view placed between the header and the footer. Called from the constructor,
     * before the subclass's own fields are initialised.
     */
    protected abstract T createRefreshableView(Context context);

    /** Whether the refreshable view shows its very top, so a pull down may start. */
    protected abstract boolean isReadyForPullDown();

    /** Whether the refreshable view shows its very bottom, so a pull up may start. */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        this.pullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        this.pullLoadEnabled = pullLoadEnabled;
    }

    /**
     * false shows "已经到底了" in the footer and stops pull-up loading until set back to true.
     */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
        if (!hasMoreData) {
            footerLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
        } else if (footerLayout.getState() == ILoadingLayout.State.NO_MORE_DATA) {
            footerLayout.setState(ILoadingLayout.State.RESET);
        }
    }

    public void setLastUpdatedLabel(CharSequence label) {
        headerLayout.setLastUpdatedLabel(label);
    }

    /**
     * 下拉刷新完成：收起头部
     */
    public void onPullDownRefreshComplete() {
        if (headerLayout.getState() == ILoadingLayout.State.REFRESHING) {
            headerLayout.setState(ILoadingLayout.State.RESET);
            scrollTo(0, 0);
        }
    }

    /**
     * 上拉加载完成：收起底部
     */
    public void onPullUpRefreshComplete() {
        if (footerLayout.getState() == ILoadingLayout.State.REFRESHING) {
            footerLayout.setState(ILoadingLayout.State.RESET);
            scrollTo(0, 0);
        }
    }

    protected OnRefreshListener<T> getOnRefreshListener() {
        return refreshListener;
    }

    protected boolean hasMoreData() {
        return hasMoreData;
    }

    private boolean canPullDown() {
        return pullRefreshEnabled && refreshListener != null
                && headerLayout.getState() != ILoadingLayout.State.REFRESHING && isReadyForPullDown();
    }

    private boolean canPullUp() {
        return pullLoadEnabled && hasMoreData && refreshListener != null
                && footerLayout.getState() != ILoadingLayout.State.REFRESHING && isReadyForPullUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = event.getY();
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - lastMotionY;
                if (dragging == 0 && Math.abs(deltaY) > touchSlop) {
                    dragging = deltaY > 0 && canPullDown() ? 1 : deltaY < 0 && canPullUp() ? -1 : 0;
                    pullDistance = 0;
                    lastMotionY = event.getY();
                }
                break;
            default:
                break;
        }
        return dragging != 0;
    }

    /**
     * Gets the drags the refreshable view passed on (after {@link #onInterceptTouchEvent}), or all
     * of a gesture whose down event no child took.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionY = event.getY();
                dragging = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = event.getY() - lastMotionY;
                lastMotionY = event.getY();
                if (dragging == 0) {
                    dragging = deltaY > 0 && canPullDown() ? 1 : deltaY < 0 && canPullUp() ? -1 : 0;
                    pullDistance = 0;
                }
                if (dragging != 0) {
                    pull(dragging * deltaY / OFFSET_RADIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging != 0) {
                    release();
                }
                dragging = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /** Pulls the header (or footer) further out by offset pixels, or back in if negative. */
    private void pull(float offset) {
        LoadingLayout layout = dragging > 0 ? headerLayout : footerLayout;
        pullDistance = Math.max(0, pullDistance + offset);
        scrollTo(0, -dragging * (int) pullDistance);
        layout.onPull(pullDistance / layout.getContentSize());
        layout.setState(pullDistance > layout.getContentSize()
                ? ILoadingLayout.State.RELEASE_TO_REFRESH : ILoadingLayout.State.PULL_TO_REFRESH);
    }

    private void release() {
        LoadingLayout layout = dragging > 0 ? headerLayout : footerLayout;
        if (layout.getState() != ILoadingLayout.State.RELEASE_TO_REFRESH) {
            layout.setState(ILoadingLayout.State.RESET);
            scrollTo(0, 0);
        } else if (dragging > 0) {
            startRefreshing();
        } else {
            startLoading();
        }
    }

    private void startRefreshing() {
        headerLayout.setState(ILoadingLayout.State.REFRESHING);
        scrollTo(0, -headerLayout.getContentSize());
        refreshListener.onPullDownToRefresh(this);
    }

    private void startLoading() {
        footerLayout.setState(ILoadingLayout.State.REFRESHING);
        scrollTo(0, footerLayout.getContentSize());
        refreshListener.onPullUpToRefresh(this);
    }
}
