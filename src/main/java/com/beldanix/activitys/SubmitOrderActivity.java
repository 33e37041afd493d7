/*
 * Builds the confirm-order screen from the locally stored cart, and sends a single SubmitOrder
 * POST once the four receiver fields pass validation. The POST carries the token, the cart's
 * product string and those fields. The reply is sorted by which key starts the json text. An order
 * number under root leads on to WXPayEntryActivity, error code 2012 leads to LoginActivity, and
 * any other reply raises an alert. The loading dialog from BaseActivity is open only while the
 * request is in flight, and the screen finishes itself whenever it leaves for another one.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.CartDb;
import com.beldanix.bll.UiHelper;
import com.beldanix.control.NoScrollListView;
import com.beldanix.customAdapter.ProductItemsAdapter;
import com.beldanix.model.CartProductModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.FormatUtil;
import com.beldanix.utils.NetUtils;
import com.beldanix.utils.RegExpUtils;
import com.beldanix.wxapi.WXPayEntryActivity;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout: shows the cart lines and total, takes the receiver's name, phone, region and street,
 * and submits the order. On success the cart is emptied and the payment screen opens with the
 * new order number.
 */
public class SubmitOrderActivity extends UserBaseActivity implements View.OnClickListener {

    /** 调试的TAG */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * The activity itself, kept as a Context so that the anonymous response handler can hand it to
     * CartDb and DialogHelper.
     */
    private Context mContext = this;

    private NoScrollListView lvProducts;
    private ProductItemsAdapter itemsAdapter;
    private TextView tvTotalPrice;

    private EditText etReceiveName;
    private EditText etMobilePhone;
    private EditText etDestination;
    private EditText etReceiveAddress;
    private Button btnSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before BaseInitView and InitVew look up their views;
        // otherwise findViewById returns null and the listener and text calls on those views
        // throw.
        setContentView(R.layout.activity_submit_order);
        // Binds the title bar's back button to finish.
        BaseInitView();
        InitVew();
        // Runs once per creation, so the list and total show the cart as it was when the screen
        // opened.
        showCartProducts();
    }

    private void InitVew() {
        ((TextView) findViewById(R.id.title)).setText("确认订单");
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE); //此界面不需要右侧按钮，所以隐藏掉

        lvProducts = (NoScrollListView) findViewById(R.id.lvProducts);
        tvTotalPrice = (TextView) findViewById(R.id.tvTotalPrice);
        etReceiveName = (EditText) findViewById(R.id.etReceiveName);
        etMobilePhone = (EditText) findViewById(R.id.etMobilePhone);
        etDestination = (EditText) findViewById(R.id.etDestination);
        etReceiveAddress = (EditText) findViewById(R.id.etReceiveAddress);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
    }

    /**
     * 显示购物车中的商品和总价
     */
    private void showCartProducts() {
        // A fresh adapter on each call, filled in the order CartDb returns, so nothing from an
        // earlier fill is kept.
        itemsAdapter = new ProductItemsAdapter(mContext);
        List<CartProductModel> listModels = CartDb.getCartProductModelList(mContext);
        // A null or empty cart leaves the adapter empty; it is still attached, so the list shows
        // no rows.
        if (listModels != null && listModels.size() > 0) {
            for (int i = 0; i < listModels.size(); i++) {
                itemsAdapter.addItem(listModels.get(i));
            }
        }
        lvProducts.setAdapter(itemsAdapter);

        // For example, 9.5×2 + 1.0×3 shows "￥22.00".
        tvTotalPrice.setText("￥" + FormatUtil.doubleToStrFormat2(CartDb.getCartTotalPrice(mContext)));
    }

    private void submitOrder() {

        // Trimmed so that input of spaces alone counts as empty in the checks below.
        String receiveName = etReceiveName.getText().toString().trim();
        String mobilePhone = etMobilePhone.getText().toString().trim();
        String destination = etDestination.getText().toString().trim();
        String receiveAddress = etReceiveAddress.getText().toString().trim();

        // The checks run in this order, so only the first problem is reported.
        List<CartProductModel> listModels = CartDb.getCartProductModelList(mContext);
        if (listModels == null || listModels.size() < 1) {
            DialogHelper.Alert(mContext, "购物车是空的");
        } else if (StringUtils.isEmpty(receiveName)) {
            DialogHelper.Alert(mContext, "请输入收货人姓名");
        } else if (StringUtils.isEmpty(mobilePhone)) {
            DialogHelper.Alert(mContext, "请输入手机号！");
        } else if (!RegExpUtils.isMobileNO(mobilePhone)) {
            DialogHelper.Alert(mContext, "手机号格式错误！");
        } else if (StringUtils.isEmpty(destination)) {
            DialogHelper.Alert(mContext, "请输入所在地区");
        } else if (StringUtils.isEmpty(receiveAddress)) {
            DialogHelper.Alert(mContext, "请输入详细地址");
        } else if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
        } else {
            // The loading indicator opened here is closed on every path of both callbacks.
            showLoading();

            AsyncHttpClient client = new AsyncHttpClient();// http 网络访问
            RequestParams requestParams = new RequestParams();
            requestParams.add("action", "SubmitOrder");
            requestParams.add("token", getUserToken());
            // For example "12:2,15:1,": product id and count of every cart line.
            requestParams.add("products", CartDb.getOrderProductIdAndNum(mContext));
            requestParams.add("receiveName", receiveName);
            requestParams.add("mobilePhone", mobilePhone);
            requestParams.add("destination", destination);
            requestParams.add("receiveAddress", receiveAddress);

            // Final so that the callback can use it in its debug log.
            final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
            // The handler is created here on the UI thread, so the library delivers its callbacks
            // there and they may touch views and dialogs directly.
            client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String resStr = (new String(responseBody));
                        if (AppConfig.IS_DEBUG) {
                            Log.e(TAG, urlString + " suc:" + resStr);
                        }
                        // Index 2 means the key is the first key of the top-level object, as in
                        // {"root":[{"orderNo":"..."}]}.
                        if (resStr.indexOf("root") == 2) {
                            JSONObject jsResJsonObject = new JSONObject(resStr);
                            JSONArray rootArray = jsResJsonObject.getJSONArray("root");
                            // Only the first element of root is read; an empty array or a missing
                            // orderNo makes these calls throw JSONException, which the catch below
                            // turns into the format alert.
                            String orderNo = rootArray.getJSONObject(0).getString("orderNo");
                            // Closed before any alert or screen change, because the returns below
                            // skip the closeLoading at the end.
                            closeLoading();
                            // An empty order number is treated as a busy server, and the cart is
                            // kept.
                            if (StringUtils.isEmpty(orderNo)) {
                                DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                                return;
                            }
                            // The order now holds the cart lines, so the cart is emptied before
                            // the payment screen opens; leaving payment does not come back here.
                            CartDb.deleteCartAllProduct(mContext);
                            Intent intent = new Intent(SubmitOrderActivity.this, WXPayEntryActivity.class);
                            intent.putExtra("orderNo", orderNo);
                            startActivity(intent);
                            SubmitOrderActivity.this.finish();
                            return;
                        } else if (resStr.indexOf("error_response") == 2) {
                            ErrorModel errorModel = UiHelper.convertObject(responseBody);
                            closeLoading();
                            // Error code 2012 (not logged in or bad token) opens LoginActivity and
                            // closes this screen; the cart is kept.
                            if (errorModel.getCode() == 2012) {
                                startActivity(new Intent(SubmitOrderActivity.this, LoginActivity.class));
                                SubmitOrderActivity.this.finish();
                                return;
                            }
                            // Any other error code shows the server's message and keeps the screen
                            // open.
                            DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                            return;
                        }
                        // Reached when neither key comes first; the dialog is then closed at the
                        // end of the method.
                        DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                    } catch (JSONException ex) {
                        // A malformed reply, or a root reply without the expected array or key,
                        // ends here; the loading dialog is closed just below.
                        DialogHelper.Alert(mContext, "返回数据格式错误");
                        ex.printStackTrace();
                    }
                    // Reached only by the fall-through and catch paths; every path that closed the
                    // dialog earlier has already returned.
                    closeLoading();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Closed first, so the dialog goes away even if handling the body fails.
                    closeLoading();
                    // A message is shown only for a parsed error with a positive code.
                    ErrorModel errorModel = UiHelper.baseOnFailure(mContext, responseBody);
                    if (errorModel != null && errorModel.getCode() > 0) {
                        DialogHelper.Alert(mContext, errorModel.getMsg());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only btnSubmit has this activity as its listener, so other ids fall to default.
        switch (v.getId()) {
            case R.id.btnSubmit:
                submitOrder();
                break;
            default:
                break;
        }
    }
}
