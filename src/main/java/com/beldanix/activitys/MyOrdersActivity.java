/*
 * Shows the signed-in user's orders, optionally filtered by an order-state extra, in a
 * pull-to-refresh list that loads further pages as the user scrolls. onCreate calls initData,
 * which reads the state and sets the title, and then initMyOrdersData, which wires the load,
 * refresh and row-click listeners. No request is sent from onCreate itself: fetching happens
 * through onLoad, onRefresh or a later onResume, and all of them go through getMyOrders.
 * getMyOrders merges each reply into the shared models list and adapter and moves currentPage on
 * for the next load.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.autoload.PullToRefreshLayout;
import com.beldanix.autoload.PullableListView;
import com.beldanix.bll.OrdersListAdapter;
import com.beldanix.bll.UiHelper;
import com.beldanix.model.OrderModel;
import com.beldanix.model.OrdersJsonModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 描 述: 我的所有订单（订单列表）
 */
public class MyOrdersActivity extends UserBaseActivity implements PullableListView.OnLoadListener, PullToRefreshLayout.OnRefreshListener {
    private final String TAG = this.getClass().getSimpleName();
    public Context mContext = this;
    private PullableListView lvOrdersList;
    private PullToRefreshLayout prlBox;
    private List<OrderModel> models;
    private OrdersListAdapter mAdapter;
    public String userToken = "";
    /**
     * Page that the next onLoad asks for. A successful reply sets it to the page just fetched,
     * then to one more when the page came back full. With PAGE_SIZE1 = 10, a first page of 10
     * orders leaves it at 2, while a first page of 7 leaves it at 1 and turns auto-load off.
     */
    private int currentPage = 1;
    private TextView tvNoOrderTip;
    /**
     * Sent unchanged as the orderState request parameter, so the server does the filtering.
     */
    private int orderState = 0; //订单的状态 -1：已取消 1：待付款 2：待收货

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myorders);
        initData();
    }

    protected void initData() {
        // Defaults to 0 when the extra is absent; any value other than -1, 1 or 2 keeps the
        // generic title set just below.
        orderState = getIntent().getIntExtra("orderState", 0); //-1:已取消  1：待付款  2：待收货

        lvOrdersList = (PullableListView) findViewById(R.id.lvOrdersList);
        prlBox = ((PullToRefreshLayout) findViewById(R.id.prlBox));
        tvNoOrderTip = (TextView) findViewById(R.id.tvNoOrderTip);
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        final ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);
        String title = "我的订单";
        Log.e(TAG, "sdfdsf当前的orderState：" + orderState);
        switch (orderState) {
            case -1:
                title = "已取消的订单";
                break;
            case 1:
                title = "待支付的订单";
                break;
            case 2:
                title = "待收货的订单";
                break;
        }
        ((TextView) findViewById(R.id.title)).setText(title);
        // The back button is the only one handled; the right-hand button was hidden above.
        ibtnLeftBack.setOnClickListener(btnClickListener);

        initMyOrdersData();
    }

    /**
     * 按钮点击事件
     */
    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_left_btn:
                    //返回
                    finish();
                    break;
            }
        }
    };
    /**
     * Counts resumes so that the first onResume, which directly follows onCreate, is skipped.
     * Every later return to this screen, for example from the order detail screen, reloads page 1.
     */
    int resumeCount = 0;

    @Override
    public void onResume() {
        super.onResume();
        if (resumeCount > 0) {
            onRefresh(prlBox); //重新刷新界面
        }
        resumeCount++;
    }

    protected void initMyOrdersData() {
        // Starts empty; the adapter is not created here but on the first successful reply in
        // getMyOrders.
        models = new ArrayList<OrderModel>();
        userToken = getUserToken(); //获取用户票据

        //下拉刷新 和 上拉加载更多事件定义
        lvOrdersList.setOnLoadListener(this);
        prlBox.setOnRefreshListener(this);

        // 绑定列表的点击事件
        lvOrdersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row can only be tapped once rows are shown, and rows appear only after
                // getMyOrders has set mAdapter, so it is not null here.
                OrderModel orderModel = (OrderModel) mAdapter.getItem(position);
                final Intent intent = new Intent();
                Log.e(TAG, "当前的 orderNo是： " + orderModel.getOrderNo());
                intent.putExtra("orderNo", orderModel.getOrderNo());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(mContext, MyOrderDetailActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onLoad(PullableListView pullableListView) {
        Log.e(TAG, "这里是初始化加载。。。。currentPage" + currentPage);
        // currentPage was already advanced by the previous successful reply, so each scroll load
        // asks for the next page.
        getMyOrders(currentPage, pullableListView);
    }

    /**
     * 下拉刷新获取数据
     */
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // Waits 1000 ms on the UI thread and then restarts from page 1. refreshFinish runs as soon
        // as the request is sent, not when its reply arrives.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG, "开始刷新了。。。。");
                currentPage = 1;
                getMyOrders(currentPage, lvOrdersList);
                // 告诉控件刷新完毕
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);
    }


    /**
     * 获取所有我的所有定单数据
     * OrdersJsonModel
     */
    public void getMyOrders(final int pageIndex, final PullableListView pullableListView) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";

        final RequestParams requestParams = new RequestParams();
        // The page size is also what the check below compares with to decide whether another page
        // exists.
        requestParams.add("pagesize", String.valueOf(AppConfig.PAGE_SIZE1));//一页显示多少条
        requestParams.add("page", pageIndex + ""); //查询的页数
        // The token is read again on every call rather than taken from the userToken field.
        requestParams.add("token", getUserToken()); //用户票据号
        requestParams.add("orderState", orderState + ""); //订单状态
        requestParams.add("action", "GetAllUserOrders");
        //开始请求远程数据
        client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Ends the loading indicator before parsing, so it stops even when parsing below
                // throws.
                pullableListView.finishLoading();
                try {
                    String objStr = new String(responseBody);
                    currentPage = pageIndex; //更新当前页数
                    if (AppConfig.IS_DEBUG) {
                        Log.w(TAG, urlString + " 33：" + objStr + " currentPage：" + currentPage);
                    }
                    OrdersJsonModel model = (OrdersJsonModel) JSONUtil.JSONToObj(objStr, OrdersJsonModel.class);
                    // Any empty or error reply stops auto-loading. Only an empty first page shows the
                    // no-order tip and hides the list; a later one keeps the orders already shown.
                    if (objStr.contains("error_response") || model == null || model.getRoot().size() <= 0) {
                        pullableListView.setLoadmoreVisible(false); //关闭加载更多按钮
                        pullableListView.enableAutoLoad(false); //禁止自动加载
                        if (pageIndex == 1) {
                            tvNoOrderTip.setVisibility(View.VISIBLE);
                            lvOrdersList.setVisibility(View.INVISIBLE);
                        }
                    } else {

                        // 第一页时重置列表, and show the list in place of an earlier no-order tip
                        if (currentPage == 1) {
                            tvNoOrderTip.setVisibility(View.GONE);
                            lvOrdersList.setVisibility(View.VISIBLE);
                            // On page 1 both models and the adapter's items are emptied; each new
                            // order is then added to both in the loop below.
                            models = new ArrayList<OrderModel>();
                            if (mAdapter != null) {
                                mAdapter.clearAllItems();
                            }
                            // 打开自动加载
                            pullableListView.enableAutoLoad(true);
                        }
                        for (int k = 0; k < model.getRoot().size(); k++) {
                            // Duplicate checks use OrderModel's equals, so an order returned again
                            // on a later page, for example after rows shift on the server, is not
                            // added twice.
                            if (!models.contains(model.getRoot().get(k))) {
                                models.add(model.getRoot().get(k));
                                if (mAdapter != null) {
                                    mAdapter.addItem(model.getRoot().get(k));
                                }
                            }
                        }
                        // A page shorter than the page size is taken as the last one. With a page
                        // size of 10, a reply of 3 orders stops further loads.
                        if (model.getRoot().size() < AppConfig.PAGE_SIZE1) {
                            // 不显示加载中
                            pullableListView.setLoadmoreVisible(false);
                            // 禁止自动加载
                            pullableListView.enableAutoLoad(false);
                        } else {
                            currentPage = pageIndex + 1;//重新更新当前的页数
                        }
                    }

                    // The adapter is created on the first successful reply, even an empty one, and
                    // is given the models list; later replies only notify it.
                    if (mAdapter == null) {
                        mAdapter = new OrdersListAdapter(mContext, models);
                        lvOrdersList.setAdapter(mAdapter);
                    } else {
                        mAdapter.notifyDataSetChanged(); // 通知listView刷新
                    }

                } catch (Exception ex) {
                    // Any parse or UI error is only printed, so the list keeps what it already
                    // showed.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pullableListView.finishLoading();
                // Showing the failure to the user is left to UiHelper.
                UiHelper.baseOnFailure(mContext, responseBody);
            }
        });
    }
}
