package com.beldanix.pullRefreshViewX;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. With scroll loading on, a loading footer is the list's last row, and
 * showing it (while more data exists and nothing is loading) starts loading the next page through
 * {@link OnRefreshListener#onPullUpToRefresh}.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

    private final LoadingLayout loadMoreLayout;
    private boolean scrollLoadEnabled = false;

    /**
     * Loads the next page when the last data row (or the footer after it) is shown. Posted rather
     * than run from onScroll, so the listener never changes the list during a layout pass.
     */
    private final Runnable loadMoreCheck = new Runnable() {
        @Override
        public void run() {
            ListView listView = getRefreshableView();
            Adapter adapter = listView.getAdapter();
            // Only once the list has rows of its own: the first page is requested by the screen.
            int footers = listView.getFooterViewsCount();
            boolean hasRows = adapter != null && adapter.getCount() > listView.getHeaderViewsCount() + footers;
            if (scrollLoadEnabled && hasMoreData() && hasRows && getOnRefreshListener() != null
                    && loadMoreLayout.getState() != ILoadingLayout.State.REFRESHING
                    && listView.getLastVisiblePosition() >= adapter.getCount() - 1 - footers) {
                loadMoreLayout.setState(ILoadingLayout.State.REFRESHING);
                getOnRefreshListener().onPullUpToRefresh(PullToRefreshListView.this);
            }
        }
    };

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMoreLayout = new LoadingLayout(context, false);
        loadMoreLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                loadMoreLayout.getContentSize()));
        getRefreshableView().setOnScrollListener(this);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context);
    }

    /**
     * 滑动到底部时是否自动加载更多；打开时在列表底部加上加载布局
     */
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        if (this.scrollLoadEnabled == scrollLoadEnabled) {
            return;
        }
        this.scrollLoadEnabled = scrollLoadEnabled;
        if (scrollLoadEnabled) {
            getRefreshableView().addFooterView(loadMoreLayout, null, false);
        } else {
            getRefreshableView().removeFooterView(loadMoreLayout);
        }
    }

    @Override
    public void setHasMoreData(boolean hasMoreData) {
        super.setHasMoreData(hasMoreData);
        if (!hasMoreData) {
            loadMoreLayout.setState(ILoadingLayout.State.NO_MORE_DATA);
        } else if (loadMoreLayout.getState() == ILoadingLayout.State.NO_MORE_DATA) {
            loadMoreLayout.setState(ILoadingLayout.State.RESET);
        }
    }

    @Override
    public void onPullUpRefreshComplete() {
        super.onPullUpRefreshComplete();
        if (loadMoreLayout.getState() == ILoadingLayout.State.REFRESHING) {
            loadMoreLayout.setState(ILoadingLayout.State.RESET);
        }
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0) {
            return true;
        }
        View last = listView.getChildAt(listView.getChildCount() - 1);
        return listView.getLastVisiblePosition() == listView.getCount() - 1
                && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            postLoadMoreCheck();
        }
    }

    /**
     * Also runs after every layout of the list, so a programmatic scroll (setSelection) or a page
     * too short to fill the list loads the next page as well.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        postLoadMoreCheck();
    }

    private void postLoadMoreCheck() {
        removeCallbacks(loadMoreCheck);
        post(loadMoreCheck);
    }
}
