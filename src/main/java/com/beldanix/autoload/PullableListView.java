package com.beldanix.autoload;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * ListView that can be pulled down inside a {@link PullToRefreshLayout} and loads the next page by
 * itself: whenever its last row is shown, and also while it is still empty (that is how the first
 * page loads), it calls {@link OnLoadListener#onLoad} once, then waits for {@link #finishLoading()}.
 */
public class PullableListView extends ListView implements Pullable {

    /**
     * 加载更多的回调
     */
    public interface OnLoadListener {
        void onLoad(PullableListView pullableListView);
    }

    private OnLoadListener onLoadListener;
    private boolean autoLoad = true;
    private boolean loading = false;
    /** The "正在加载..." row; hidden by hiding its content, so it takes no height. */
    private final View loadmoreView;

    /**
     * Asks for the next page when the end of the list is shown. Posted after layouts and scrolls,
     * so the listener never changes the list during a layout pass.
     */
    private final Runnable loadCheck = new Runnable() {
        @Override
        public void run() {
            // The last data row, or the footer when there is none, is shown.
            boolean atEnd = getLastVisiblePosition() >= getCount() - 1 - getFooterViewsCount();
            if (autoLoad && !loading && onLoadListener != null && atEnd) {
                loading = true;
                onLoadListener.onLoad(PullableListView.this);
            }
        }
    };

    public PullableListView(Context context) {
        this(context, null);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout footer = new LinearLayout(context);
        loadmoreView = createLoadmoreView(context);
        footer.addView(loadmoreView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                postLoadCheck();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Also called after every layout, including that of an empty list.
                postLoadCheck();
            }
        });
    }

    private static View createLoadmoreView(Context context) {
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, padding, 0, padding);
        view.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(context);
        text.setText("正在加载...");
        text.setPadding(padding, 0, 0, 0);
        view.addView(text);
        return view;
    }

    /**
     * @param onLoadListener null stops loading more pages
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
        postLoadCheck();
    }

    /**
     * 本次加载结束，之后显示到列表末尾时会再次加载
     */
    public void finishLoading() {
        loading = false;
    }

    /**
     * 显示或隐藏底部的“正在加载...”
     */
    public void setLoadmoreVisible(boolean visible) {
        loadmoreView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 是否在显示到列表末尾时自动加载（默认打开）
     */
    public void enableAutoLoad(boolean enable) {
        autoLoad = enable;
    }

    private void postLoadCheck() {
        removeCallbacks(loadCheck);
        post(loadCheck);
    }

    @Override
    public boolean canPullDown() {
        if (getCount() == 0 || getChildCount() == 0) {
            return true;
        }
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }
}
