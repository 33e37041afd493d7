/*
 * Ends every pull-to-refresh after 1000 ms by posting an empty message to a Handler, which then
 * calls refreshFinish(0) on the layout; no data is loaded.
 */
package com.beldanix.autoload;

import android.os.Handler;
import android.os.Message;

public class MyCarsRefreshListener implements PullToRefreshLayout.OnRefreshListener {

    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // 延迟一秒后结束刷新
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);

    }


}
