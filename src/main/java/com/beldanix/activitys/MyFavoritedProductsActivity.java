/*
 * Shows the signed-in user's favourited products as a paged list with pull-to-refresh and
 * load-more at the bottom. Load gestures, refreshes and every resume after the first all go
 * through getMyFavoriteProducts. It posts the page number, page size and token to the store
 * service and merges the returned products into the shared models list behind a single adapter.
 * currentPage holds the next page to request: a page with items advances it and page 1 resets the
 * list, while an empty page removes the load listener. An empty first page replaces the list with
 * a "no favourites" tip.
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
import com.beldanix.bll.UiHelper;
import com.beldanix.customAdapter.ProductListAdapter;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.ProductModel;
import com.beldanix.model.ProductsJsonModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MyFavoritedProductsActivity extends UserBaseActivity implements PullableListView.OnLoadListener,
        PullToRefreshLayout.OnRefreshListener {

    private final String TAG = this.getClass().getSimpleName();
    public Context mContext = this;
    public String userToken = "";

    private PullableListView lvOrdersList;
    private PullToRefreshLayout prlBox;
    private ProductListAdapter mAdapter;

    /**
     * Created in initFavoritesData; the adapter is built over this same list.
     */
    private List<ProductModel> models;// 收藏的产品集合
    /**
     * Page to request on the next load. A successful response sets it to the requested page and
     * adds one when that page has items.
     */
    private int currentPage = 1;// 当前页码

    private TextView tvNoOrderTip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the orders layout, which supplies lvOrdersList, prlBox and tvNoOrderTip.
        setContentView(R.layout.activity_myorders);
        initData();
    }

    protected void initData() {
        lvOrdersList = (PullableListView) findViewById(R.id.lvOrdersList);
        prlBox = (PullToRefreshLayout) findViewById(R.id.prlBox);
        tvNoOrderTip = (TextView) findViewById(R.id.tvNoOrderTip);
        // 隐藏右侧按钮
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("我的收藏");
        ibtnLeftBack.setOnClickListener(btnClickListener);

        // initFavoritesData only wires listeners and sends no request itself.
        initFavoritesData();
    }

    View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.id_left_btn:
                    MyFavoritedProductsActivity.this.finish();
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The first resume, right after onCreate, does not refresh. Later ones, such as returning
        // from product detail, reload from page 1.
        if (resumeCount > 0) {
            onRefresh(prlBox);
        }
        resumeCount++;
    }

    /**
     * Counts onResume calls. It is a field, so it is 0 before onResume first runs even though it
     * is declared below its use.
     */
    int resumeCount = 0;

    /**
     * 初始化收藏列表
     */
    protected void initFavoritesData() {

        models = new ArrayList<ProductModel>();
        userToken = getUserToken();
        lvOrdersList.setOnLoadListener(this);
        prlBox.setOnRefreshListener(this);

        // 设置listview按钮的单击事件：
        lvOrdersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyFavoritedProductsActivity.this, ProductDetailActivity.class);
                // Passes the adapter's item at the tapped position as the "product_model" extra.
                // This class defines no onActivityResult, so request code 10 is not handled here.
                intent.putExtra("product_model", mAdapter.getItem(position));
                startActivityForResult(intent, 10);
            }
        });

    }

    @Override
    public void onLoad(PullableListView pullableListView) {
        // Loads whatever page currentPage points at, so each load after a non-empty response moves
        // one page forward.
        getMyFavoriteProducts(currentPage, pullableListView);
    }


    /**
     * 刷新事件
     */
    @Override
    public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
        // 延迟1秒后从第一页重新加载

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e(TAG, "开始刷新了。。。。");
                currentPage = 1;
                getMyFavoriteProducts(currentPage, lvOrdersList);
                pullToRefreshLayout.refreshFinish(0);
            }
        }.sendEmptyMessageDelayed(0, 1000);

    }

    /**
     * 获取我的收藏
     *
     * @param indexPage
     * @param pullableListView
     */
    protected void getMyFavoriteProducts(final int indexPage, final PullableListView pullableListView) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
        RequestParams requestParams = new RequestParams();
        requestParams.add("pagesize", String.valueOf(AppConfig.PAGE_SIZE1));
        requestParams.add("page", indexPage + "");
        requestParams.add("token", getUserToken());
        requestParams.add("action", "GetFavoritedProducts");
        Log.e(TAG, indexPage + " pageIndex：" + "urlString：" + urlString);
        client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String objStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.w(TAG, urlString + "：" + objStr);
                    }
                    // Because currentPage is set from the requested page first, a non-empty
                    // response leaves it at indexPage + 1. For example, page 3 with items makes
                    // the next load ask for page 4.
                    currentPage = indexPage;
                    ProductsJsonModel jsonModel = (ProductsJsonModel) JSONUtil.JSONToObj(objStr, ProductsJsonModel.class);
                    // A body that contains "error_response", that JSONUtil turns into null, or
                    // that has an empty root all go to the no-more-data branch.
                    if (!objStr.contains("error_response") && jsonModel != null && jsonModel.getRoot().size() > 0) {
                        currentPage++;
                        // Page 1 clears the models and drops the adapter, so a fresh adapter is
                        // built over the reloaded list, attaches the load listener again and
                        // shows the list in place of an earlier empty tip.
                        if (indexPage == 1) {// 第一次加载数据
                            models.clear();
                            pullableListView.setOnLoadListener(MyFavoritedProductsActivity.this);
                            tvNoOrderTip.setVisibility(View.GONE);
                            lvOrdersList.setVisibility(View.VISIBLE);
                            if (mAdapter != null) {
                                mAdapter = null;
                            }
                        }

                        for (int k = 0; k < jsonModel.getRoot().size(); k++) {
                            // List.contains compares with ProductModel's equals, so products
                            // already in the list are skipped when pages overlap.
                            if (!models.contains(jsonModel.getRoot().get(k))) {
                                models.add(jsonModel.getRoot().get(k));
                                // After a page 1 reload mAdapter is null, so only models grows
                                // here, and the new adapter built below takes the whole list.
                                if (mAdapter != null) {
                                    mAdapter.addItem(jsonModel.getRoot().get(k));
                                }
                            }
                        }

                        // models is always set by initFavoritesData, so in practice only the null
                        // adapter decides whether a new one is built.
                        if (mAdapter == null && models != null) {
                            mAdapter = new ProductListAdapter(mContext, models);
                            lvOrdersList.setAdapter(mAdapter);
                        }

                        // Fewer than the page size of 6, sent as "pagesize" above, marks the last
                        // page.
                        if (jsonModel.getRoot().size() < AppConfig.PAGE_SIZE1) {
                            Log.e(TAG, "model.getRoot().size()<AppConfig.PAGE_SIZE1 已经表示没有数据了。");
                            // 没有更多数据了
                            gonePullBottom(pullableListView);
                        }
                    } else {
                        // currentPage equals indexPage here, so the tip appears only when the
                        // first page comes back without items; later empty pages only stop
                        // loading.
                        if (currentPage == 1)// 没有更多数据了
                        {
                            tvNoOrderTip.setVisibility(View.VISIBLE);
                            tvNoOrderTip.setText("您还没有收藏任何产品");
                            lvOrdersList.setVisibility(View.GONE);
                        }
                        gonePullBottom(pullableListView);
                    }
                    // When an exception is caught, this call is skipped and the catch only removes
                    // the load listener.
                    pullableListView.finishLoading();
                } catch (Exception ex) {
                    gonePullBottom(pullableListView);
                    ex.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // currentPage is left unchanged on failure, so the next load asks for the same
                // page again.
                pullableListView.finishLoading();
                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, responseBody);
                Log.e(TAG, "getMyFavoriteProducts onFailure：" + errorModel.getMsg());
            }

        });

    }

    /**
     * Once the load listener is removed, no more pages load until a first page with items comes
     * back again.
     */
    protected void gonePullBottom(PullableListView pullableListView) {
        pullableListView.setOnLoadListener(null);
        pullableListView.setLoadmoreVisible(false);
    }
}
