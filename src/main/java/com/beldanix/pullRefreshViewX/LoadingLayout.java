package com.beldanix.pullRefreshViewX;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Header or footer of a {@link PullToRefreshBase}: a spinner shown only while refreshing, a hint
 * text for the current state and, on the header, the last-updated label. Its views are built in
 * code. Its parent gives it {@link #getContentSize()} as its height, a fixed size known before any
 * layout pass.
 */
class LoadingLayout extends LinearLayout implements ILoadingLayout {
    /** Content heights in dp. */
    private static final int HEADER_HEIGHT_DP = 60;
    private static final int FOOTER_HEIGHT_DP = 50;

    private final boolean header;
    private final int contentSize;
    private final ProgressBar progressBar;
    private final TextView hintView;
    private final TextView labelView;
    private State state = State.NONE;

    /**
     * @param header true for the pull-down header, false for a footer that loads more
     */
    LoadingLayout(Context context, boolean header) {
        super(context);
        this.header = header;
        float density = context.getResources().getDisplayMetrics().density;
        contentSize = (int) ((header ? HEADER_HEIGHT_DP : FOOTER_HEIGHT_DP) * density + 0.5f);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        hintView = new TextView(context);
        labelView = new TextView(context);
        labelView.setVisibility(View.GONE);
        texts.addView(hintView);
        texts.addView(labelView);
        LayoutParams textsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textsParams.leftMargin = (int) (8 * density);
        addView(texts, textsParams);

        setState(State.RESET);
    }

    /**
     * 设置最后更新时间；为空时隐藏
     */
    void setLastUpdatedLabel(CharSequence label) {
        labelView.setText(TextUtils.isEmpty(label) ? null : "最后更新：" + label);
        labelView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getContentSize() {
        return contentSize;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setState(State state) {
        this.state = state;
        boolean loading = false;
        switch (state) {
            case NONE:
            case RESET:
            case PULL_TO_REFRESH:
                hintView.setText(header ? "下拉可以刷新" : "上拉可以加载更多");
                break;
            case RELEASE_TO_REFRESH:
                hintView.setText(header ? "松开后刷新" : "松开后加载");
                break;
            case REFRESHING:
            case LOADING:
                hintView.setText("正在加载...");
                loading = true;
                break;
            case NO_MORE_DATA:
                hintView.setText("已经到底了");
                break;
        }
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void onPull(float scale) {
        // The hint text already follows the state; nothing scales with the pull distance.
    }
}
