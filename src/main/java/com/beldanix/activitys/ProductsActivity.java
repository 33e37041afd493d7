/*
 * Shows a paged list of products that match a search keyword passed in the starting intent.
 * onCreate builds the page-1 URL, and initData wires the views and fetches that page. Every fetch
 * goes through getdata, which hands the response to getshowdata. getshowdata parses it, replaces
 * or extends productModels, moves page and url on to the next page, and updates the list's load
 * state. Pull-down restarts at page 1, loading more reuses the url that has already moved on, and
 * tapping a row opens ProductDetailActivity with that product.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.customAdapter.ProductListAdapter;
import com.beldanix.model.ProductModel;
import com.beldanix.model.ProductsJsonModel;
import com.beldanix.model.WebModel;
import com.beldanix.pullRefreshViewX.PullToRefreshBase;
import com.beldanix.pullRefreshViewX.PullToRefreshListView;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.CommonUtil;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.LogUtils;
import com.beldanix.utils.XutilsGetData;

import java.util.ArrayList;
import java.util.List;

 public class ProductsActivity extends UserBaseActivity {

        private final String TAG = getClass().getSimpleName();
        /**
         * This activity, used as the context for network calls, the adapter, dialogs and intents.
         */
        public Context mContext = this;
        private PullToRefreshListView prlProductList;
        private ProductListAdapter productListAdapter;

        /**
         * Holds the URL of the next page to request. It is set from page in onCreate and on
         * pull-down, and getshowdata moves it forward after each parsed response.
         */
        private String url = null;
        /**
         * Page number used to build url. It starts at 1 and goes up by one only when a response
         * parses with a non-null root.
         */
        private int page = 1;
        private TextView tvNoDataTip;
        String keywords;

        /**
         * Only the left title button is handled, and it closes the screen; other ids do nothing.
         */
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.id_left_btn:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };
        private XutilsGetData xutilsGetData = new XutilsGetData();
        /**
         * The same list object is given to the adapter, so clearing or appending here changes what
         * the list shows once setProductModels runs.
         */
        private List<ProductModel> productModels = new ArrayList<ProductModel>();
        /**
         * Set true only when the latest response parsed with a root; it drives setHasMoreData and
         * the end-of-list handling.
         */
        boolean hasMoreData = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_products);
            // The "keywords" intent extra feeds both the request URL and the title text.
            keywords = getIntent().getStringExtra("keywords");
            //搜索关键字
            url = geturl(keywords, page);
            initData();

        }

        /**
         * Builds the search URL for one page, with the keywords percent-encoded. For example, page 3
         * ends with "&page=3&pageSize=6&action=SearchProductsByKeyword".
         */
        private String geturl(String keywords, int page) {
            return AppConfig.API_SERVER + "StoreService.ashx?keywords=" + Uri.encode(keywords) + "&sort=1" + "&page=" + page + "&pageSize=" + AppConfig.PAGE_SIZE1 + "&action=SearchProductsByKeyword";
        }

        protected void initData() {
            tvNoDataTip = (TextView) findViewById(R.id.tvNoDataTip);
            findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
            ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);
            String title = "搜索" + "\"" + keywords + "\"" + "的结果";
            ((TextView) findViewById(R.id.title)).setText(title);
            ibtnLeftBack.setOnClickListener(btnClickListener);
            prlProductList = (PullToRefreshListView) findViewById(R.id.prlProductList);
            // The first page is requested with refresh true, so any old rows are cleared before
            // results are added.
            getdata(url, true);
            // Loading more pages is left to scroll loading, with pull-up loading turned off.
            prlProductList.setPullLoadEnabled(false);
            prlProductList.setScrollLoadEnabled(true);
            prlProductList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pull-down starts again from page 1; the parse then moves url on to page 2.
                    page = 1;
                    url = geturl(keywords, page);
                    getdata(url, true);
                    prlProductList.setLastUpdatedLabel(CommonUtil.getStringDate());
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Uses url as the last successful parse left it, already pointing at the
                    // following page; refresh false appends instead of clearing.
                    getdata(url, false);
                }
            });
            prlProductList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    goToProductDetail(position);
                }
            });
        }

        /**
         * 获取网络数据，刷新时本地数据清0
         */
        public void getdata(final String url, final boolean refresh) {
            // With a network, results arrive through the callback. Without one, a stored response
            // for the same URL is used instead; when none exists, only the refresh indicators are
            // completed.
            try {
                Log.e(TAG, "此时的请求url为：" + url);
                if (CommonUtil.isNetWork(mContext)) {
                    xutilsGetData.xUtilsHttp(mContext, url,
                            new XutilsGetData.CallBackHttp() {
                                @Override
                                public void handleData(String data) {
                                    LogUtils.e("data==", data + "");
                                    getshowdata(data, refresh);
                                }
                            }, true);
                } else {
                    String data = xutilsGetData.getData(mContext, url, null);
                    if (data != null) {
                        getshowdata(data, refresh);
                    } else {
                        prlProductList.onPullDownRefreshComplete();
                        prlProductList.onPullUpRefreshComplete();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Turns one response into list state. For example, on page 1 with refresh true and a root
         * holding six products, the list is cleared, six rows are added, page becomes 2 and url
         * asks for page 2. If parsing fails or root is null, nothing is added and page stays the
         * same, so the next load repeats the same url.
         */
        private void getshowdata(String data, boolean refresh) {

            if (refresh) {
                productModels.clear();//清空数据
            }
            // Reset before parsing, so a response without a root counts as the end of the results.
            hasMoreData = false;
            ProductsJsonModel productsJsonModel = (ProductsJsonModel) JSONUtil.JSONToObj(data, ProductsJsonModel.class);
            if (productsJsonModel != null && productsJsonModel.getRoot() != null) {
                productModels.addAll(productsJsonModel.getRoot());
                page++;
                hasMoreData = true;
                url = geturl(keywords, page);
                Log.w(TAG, "本次刷新获取的数据：ProductsJsonModel" + productsJsonModel.getRoot().size());
            }
            // The adapter is created once, on the first response; later responses only pass the
            // list through setProductModels.
            if (productListAdapter == null) {
                productListAdapter = new ProductListAdapter(mContext, productModels);
                prlProductList.getRefreshableView().setAdapter(productListAdapter);
            }
            prlProductList.setHasMoreData(hasMoreData);
            // With no more data, both pull gestures are switched off. The bottom-reached alert
            // shows only when page is above 1, that is, after at least one page has parsed since
            // page was last set to 1.
            if (hasMoreData == false) {
                if (page > 1) {
                    DialogHelper.Alert(mContext, "已经到底了");
                }
                hasMoreData = false;
                prlProductList.setPullRefreshEnabled(false);
                prlProductList.setPullLoadEnabled(false);
            }

            //如果第一次取网络数据获得的就是0条，那么界面显示没有数据
            if (page == 1 && (productModels == null || productModels.size() < 1)) {
                tvNoDataTip.setVisibility(View.VISIBLE);
                tvNoDataTip.setText("抱歉，没有搜索到商品");
                prlProductList.setVisibility(View.GONE);
            }
            productListAdapter.setProductModels(productModels);
            // Both refresh indicators are completed, whichever gesture started the request.
            prlProductList.onPullDownRefreshComplete();
            prlProductList.onPullUpRefreshComplete();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Runs each time the activity stops; getdata keeps using this same xutilsGetData
            // instance afterwards.
            xutilsGetData.XutilsClose();
        }


        /**
         * The tapped position is used directly as an index into productModels, so it must match
         * the adapter's row order.
         */
        private void goToProductDetail(int position) {
            WebModel webModel = new WebModel();
            Log.e(TAG, "productModels.size()：" + productModels.size() + " || position：" + position);
            webModel.setTitle(productModels.get(position).getProductName());
            String url = AppConfig.WEB_SERVER + "ProductInfo.aspx?Pid=" + productModels.get(position).getId();
            webModel.setUrl(url);
            Intent intent = new Intent(mContext, ProductDetailActivity.class);
            // The detail screen receives the selected ProductModel under the "product_model"
            // extra.
            intent.putExtra("product_model", productModels.get(position));
            startActivity(intent);
        }
    }
