/*
 * Shows the details of one order and lets the user cancel it or go on to payment. InitVew reads
 * the order number from the launching intent and binds the views, and onCreate loads the order
 * only when that number is non-empty. The load response fills the address, phone, prices and
 * product list, stores the numeric order id, and sets the status title and button visibility from
 * the order state. cancelOrder posts that stored id, so it only proceeds after a successful load.
 * The pay button hands the order number to WXPayEntryActivity, and either a successful cancel or
 * the pay hand-off finishes this screen.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.UiHelper;
import com.beldanix.control.NoScrollListView;
import com.beldanix.customAdapter.ProductItemsAdapter;
import com.beldanix.model.CartProductModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.Order2JsonModel;
import com.beldanix.model.Order2Model;
import com.beldanix.model.OrderProductModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.FormatUtil;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.NetUtils;
import com.beldanix.wxapi.WXPayEntryActivity;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderDetailActivity extends UserBaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Holds the ordered products; each load fills it with a fresh ProductItemsAdapter.
     */
    private NoScrollListView lvCart = null;

    ProductItemsAdapter itemsAdapter;

    private TextView txtUserName;
    private TextView txtAddress;
    private TextView tvOrderStatus;
    private TextView tvProductsPayPrice;
    private TextView tvProductsPrice;
    private TextView txtMobilePhone;
    private TextView tvOrderNo;
    private TextView tvOrderStatusTitle;

    private Button btnGoPay;
    private Button btnCancelOrder;

    /**
     * Order number from the "orderNo" intent extra; it is used for the detail request and passed
     * on to payment.
     */
    private String orderNo;
    private Context mContext = this;
    /**
     * Server-side order id, 0 until a detail response sets it; cancelOrder rejects any value below
     * 1.
     */
    private int orderId = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_myorder_detail);

        BaseInitView();

        InitVew();

        // InitVew must run first because it reads orderNo from the intent; a missing or empty
        // extra means no request, and the fields keep their layout defaults.
        if(!StringUtils.isEmpty(orderNo)){
            getUserOrderDetail(orderNo);
        }

    }

    private void InitVew() {

        Intent intent = this.getIntent();
        if (intent != null) {
            orderNo = intent.getStringExtra("orderNo");
        }


        txtUserName = (TextView) findViewById(R.id.nameEt);
        txtAddress = (TextView) findViewById(R.id.streetEt);
        tvOrderStatus = (TextView) findViewById(R.id.tvOrderStatus);
        tvProductsPayPrice = (TextView) findViewById(R.id.tvProductsPayPrice);
        tvProductsPrice = (TextView) findViewById(R.id.tvProductsPrice);
        txtMobilePhone = (TextView) findViewById(R.id.mobileEt);
        tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);
        btnGoPay = (Button) findViewById(R.id.btnGoPay);
        tvOrderStatusTitle = (TextView) findViewById(R.id.tvOrderStatusTitle);

        lvCart = (NoScrollListView) findViewById(R.id.lvCart);

        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("订单详情");

        btnCancelOrder = (Button) findViewById(R.id.btnCancelOrder);
        btnCancelOrder.setOnClickListener(this);
        ibtnLeftBack.setOnClickListener(this);
        btnGoPay.setOnClickListener(this);

    }



    /**
     * Posts orderNo, token and action as form fields to StoreService and renders the first order
     * in the reply. Unlike the other requests, the action travels in the body rather than the
     * query string, and no loading indicator is shown.
     */
    protected void getUserOrderDetail(String orderNo) {

        AsyncHttpClient client = new AsyncHttpClient();

        String urlString = AppConfig.API_SERVER + "StoreService.ashx";

        RequestParams requestParams = new RequestParams();
        requestParams.add("orderNo", orderNo);
        requestParams.add("token", getUserToken());
        requestParams.add("action", "GetUserOrderByNo");

        client.post(urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                try {

                    String objStr = new String(bytes);

                    if (AppConfig.IS_DEBUG) {
                        // urlString is read from inside the anonymous handler, so it must stay
                        // effectively final.
                        Log.w(TAG, urlString + "：" + objStr);
                    }

                    // The body is parsed before the error check, so an error body also passes
                    // through JSONToObj first.
                    Order2JsonModel model = (Order2JsonModel) JSONUtil.JSONToObj(objStr, Order2JsonModel.class);
                    // Any occurrence of "error_response" anywhere in the body shows the server's
                    // message. A null model or an empty root is ignored silently.
                    if (!objStr.contains("error_response")) {
                        if (model == null || model.getRoot().size() <= 0) {
                            return;
                        }

                        Order2Model order2Model = model.getRoot().get(0);

                        // Commas are stripped from the destination before the street address is
                        // appended, so a destination "A,B,C" with address "D" displays as "ABCD".
                        txtAddress.setText(order2Model.getDestination().replaceAll(",", "") + order2Model.getReceiveAddress());
                        txtMobilePhone.setText(order2Model.getMobilePhone());
                        txtUserName.setText(order2Model.getReceiveName());
                        tvProductsPayPrice.setText("￥" + order2Model.getTotalPrice());
                        // Both price fields show the same total.
                        tvProductsPrice.setText("￥" + order2Model.getTotalPrice());

                        // Stored for cancelOrder, which needs the numeric id rather than the order
                        // number.
                        orderId = order2Model.getOrderId();

                        if(order2Model.getOrderState()<3){
                            btnCancelOrder.setVisibility(View.VISIBLE);
                        }

                        tvOrderNo.setText("订单号：" + order2Model.getOrderNo());
                        // Every branch sets the cancel button's visibility, so the switch decides
                        // its final state. State 1 shows pay and cancel, states 2 and 3 show only
                        // cancel, state 4 hides both, and any other value hides cancel and leaves
                        // the pay button as it was.
                        switch (order2Model.getOrderState()){
                            case 1:
                                btnGoPay.setVisibility(View.VISIBLE);
                                btnCancelOrder.setVisibility(View.VISIBLE);
                                tvOrderStatusTitle.setText("等待支付中");
                                break;
                            case 2:
                            case 3:
                                btnGoPay.setVisibility(View.GONE);
                                btnCancelOrder.setVisibility(View.VISIBLE);
                                tvOrderStatusTitle.setText("待收货");
                                break;
                            case 4:
                                btnGoPay.setVisibility(View.GONE);
                                btnCancelOrder.setVisibility(View.GONE);
                                tvOrderStatusTitle.setText("已取消");
                                break;
                            default:
                                btnCancelOrder.setVisibility(View.GONE);
                                tvOrderStatusTitle.setText("已完成");
                                break;
                        }



                        // Each OrderProductModel is copied into a CartProductModel, taking its
                        // price, name, small image URL and count, so the cart adapter can render
                        // it. The adapter is attached only when the list has items.
                        itemsAdapter = new ProductItemsAdapter(mContext);
                        List<OrderProductModel> listModels = order2Model.getOrderProducts();
                        if (listModels != null && listModels.size() > 0) {

                            for (int i = 0; i < listModels.size(); i++) {
                                CartProductModel cartProductModel = new CartProductModel();

                                cartProductModel.setPrice(listModels.get(i).getPrice());
                                cartProductModel.setProductName(listModels.get(i).getProductName());
                                cartProductModel.setImageUrl(listModels.get(i).getImgUrlS());
                                cartProductModel.setNumber(listModels.get(i).getCount());

                                itemsAdapter.addItem(cartProductModel);
                            }

                            lvCart.setAdapter(itemsAdapter);
                        }

                        tvOrderStatus.setText("您的订单 " + FormatUtil.getOrderState(order2Model.getOrderState()));
                    } else {
                        DialogHelper.Alert(mContext, UiHelper.convertObject(bytes).getMsg());
                    }


                } catch (Exception ex) {
                    // Parsing errors and missing fields are logged and reported.
                    DialogHelper.Alert(mContext, "返回数据格式错误");
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, bytes);
                // The failure is only logged; the user sees no alert from this request.
                Log.e(TAG, "getMyOrders onFailure：" + errorModel.getMsg());
            }
        });
    }

    /**
     * 取消订单
     */
    private void cancelOrder() {

        // orderId is still 0 if the detail load failed or has not yet returned, so this check
        // blocks cancelling before a load has succeeded.
        if(orderId<1){
            DialogHelper.Alert(mContext, "抱歉，没有订单号");
            return;
        }

        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }

        // Loading is shown only after both guards pass, and both callbacks close it.
        showLoading();

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams requestParams = new RequestParams();
        // The id is sent as a decimal string.
        requestParams.add("orderId",orderId+"");
        requestParams.add("token",getUserToken());

        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=CancelUserOder";
        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                try {
                    String resStr = new String(bytes);

                    if(AppConfig.IS_DEBUG){
                        Log.e(TAG, " suc:" + resStr);
                    }

                    // Same shape check as the other requests: the key must begin at index 2, right
                    // after the opening brace and quote.
                    if (resStr.indexOf("root") == 2) {

                        JSONObject jobj = new JSONObject(resStr);

                        JSONArray array = jobj.getJSONArray("root");

                        String res = array.getJSONObject(0).getString("message");

                        // Only an exact "OK" message counts as a successful cancel, after which
                        // the screen finishes.
                        if (res.equals("OK")) {
                            DialogHelper.Alert(getApplicationContext(), "您的订单已成功取消！");
                            finish();

                        } else {
                            DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                        }

                    } else if (resStr.indexOf("error_response") == 2) {
                        ErrorModel errorModel = UiHelper.convertObject(bytes);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }
                } catch (JSONException ex) {
                    DialogHelper.Alert(mContext, "返回数据格式错误");
                    ex.printStackTrace();
                }

                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                closeLoading();

                // bytes can be null when a failure has no body, so the log falls back to an empty
                // string.
                String temp = bytes == null ? "" : new String(bytes);

                Log.e(TAG, "当前订单的值："+temp);

                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, bytes);
                // Only an error with a positive code is alerted; other failures show nothing
                // beyond the log line.
                if (errorModel != null && errorModel.getCode() > 0) {
                    DialogHelper.Alert(mContext, errorModel.getMsg());
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.id_left_btn:
                finish();
                break;
            case R.id.btnCancelOrder:
                cancelOrder();
                break;
            case R.id.btnGoPay:

                // Payment opens only for a non-empty order number longer than 8 characters; a
                // 9-character number passes, while an 8-character one does nothing.
                if (!StringUtils.isEmpty(orderNo) && orderNo.length()>8) {

                   intent = new Intent(this, WXPayEntryActivity.class);
                   intent.putExtra("orderNo",orderNo);
                   startActivity(intent);

                   // This screen closes once payment starts, so going back from payment does not
                   // return to this detail view.
                   finish();
               }
                break;

            default:
                break;
        }

    }
}
