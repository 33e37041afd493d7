/*
 * Runs a payment screen for the order number passed in the launching intent, offering an Alipay
 * path and a WeChat path, and also serves as the WeChat SDK's callback activity. On creation it
 * registers the WeChat API, fetches Alipay signing data over HTTP (which also fills the price
 * label), wires the buttons, and hands the intent to the SDK so any response in it reaches onResp.
 * The Alipay path runs PayTask on a worker thread and posts its result string to mHandler. The
 * WeChat path fetches a prepay model through NetApiUtil and sends a PayReq. Success from either
 * path, a success result for request code 10, and every onResume call getPayStatus, which opens
 * the orders list and finishes once the server reports PAYED.
 */
package com.beldanix.wxapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.trinea.android.common.util.StringUtils;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.beldanix.R;
import com.beldanix.activitys.MyOrdersActivity;
import com.beldanix.activitys.UserBaseActivity;
import com.beldanix.bll.SysApplication;
import com.beldanix.model.AliPrepayModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.PayStatusModel;
import com.beldanix.model.WxPrepayModel;
import com.beldanix.pay.alipay.PayResult;
import com.beldanix.service.ApiResponseInterface;
import com.beldanix.service.NetApiUtil;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.CommonUtil;
import com.beldanix.utils.DialogHelper;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity extends UserBaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";
	/**
	 * Created and registered in onCreate before initData or handleIntent use it, so that order in
	 * onCreate must be kept.
	 */
	private IWXAPI wxApi;

	private LinearLayout btnAliPay, btnWxPay;
	/**
	 * Null until the GetAliPaySigns response parses; the Alipay button uses it to choose between
	 * fetching again and paying, and onResp checks it before querying status.
	 */
	AliPrepayModel aliModel;
	/**
	 * Set by the WeChat prepay callback just before weixinPay reads every field from it.
	 */
	WxPrepayModel wxPrepayModel;
	PayStatusModel payStatusModel;
	private TextView tvProductsPrice;
	/**
	 * The activity itself, so anonymous listeners can pass a context to dialogs and NetApiUtil.
	 */
	public Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_modes);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		wxApi.registerApp("YOUR_WX_APP_ID");
		BaseInitView();
		// Must be read before the Alipay request, which sends it as the orderNo parameter; a
		// missing extra gives null.
		orderNo = getIntent().getStringExtra("orderNo");
		// The request is asynchronous, so aliModel is still null while initData wires the buttons,
		// and a tap before the response arrives starts another fetch instead of paying.
		getAlipayPrepayInfo(orderNo);
		initData();
		// When WeChat launches this activity with a response intent, the SDK dispatches it to
		// onResp or onReq.
		wxApi.handleIntent(getIntent(), this);
		SysApplication.getInstance().addActivity(this);
	}

	String orderNo;

	protected void initData() {
		((TextView) findViewById(R.id.title)).setText("付款");
		btnAliPay = (LinearLayout) findViewById(R.id.btnAliPay);
		btnWxPay = (LinearLayout) findViewById(R.id.btnWxPay);
		ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);
		tvProductsPrice = (TextView) findViewById(R.id.tvProductsPrice);
		findViewById(R.id.id_right_btn).setVisibility(View.GONE);

		// These values are only logged; the install check that gates payment is the CommonUtil
		// call in the click handler.
		boolean isIn = wxApi.isWXAppInstalled();
		int wsapi = wxApi.getWXAppSupportAPI();
		Log.e(TAG, "微信APP：" + isIn + wsapi);
		View.OnClickListener btnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.id_left_btn:
					finish();
					break;
				case R.id.btnAliPay:
					// The Alipay path takes two steps when the prefetch has not finished or
					// failed: this tap only requests the signing data again, and the user must tap
					// once more after aliModel is set.
					if (aliModel == null) {
						getAlipayPrepayInfo(orderNo);
					} else {
						aliPay(WXPayEntryActivity.this);
					}
					break;
				case R.id.btnWxPay:
					// Prepay data is fetched fresh on each tap; the payment request itself is sent
					// from the fetch's success callback.
					if (CommonUtil.isWeixinAvilible(mContext)) {
						getWeiXinPrepayInfo(orderNo);
					} else {
						DialogHelper.Alert(mContext, "您没有安装微信客户端！");
					}

					break;

				default:
					break;
				}

			}
		};
		btnWxPay.setOnClickListener(btnClickListener);
		btnAliPay.setOnClickListener(btnClickListener);
		ibtnLeftBack.setOnClickListener(btnClickListener);
	}

	protected void weixinPay() {
		PayReq req = new PayReq();
		req.appId = wxPrepayModel.getAppid();
		req.partnerId = wxPrepayModel.getPartnerid();
		req.prepayId = wxPrepayModel.getPrepayid();
		req.nonceStr = wxPrepayModel.getNoncestr();
		req.timeStamp = wxPrepayModel.getTimestamp();
		req.packageValue = wxPrepayModel.getPackageValue();
		// Only the signature is lowercased; the other fields are copied as returned.
		req.sign = wxPrepayModel.getSign().toLowerCase();
		req.extData = "app data";
		// Registers again with the appId the server returned, so the request goes out under that
		// id.
		wxApi.registerApp(req.appId);
		// Only tells whether the SDK dispatched the request; the payment outcome arrives later
		// through onResp.
		boolean sent = wxApi.sendReq(req);
		Log.e(TAG, "当前的请求返回值：" + sent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no data intent is ignored entirely.
		if (data != null) {
			Log.e(TAG, "处理银联手机支付控件返回的支付结果 requestCode："
					+ requestCode + "   resultCode：" + resultCode);
			// Only request code 10 is handled; pay_result is compared case-insensitively with
			// success, fail and cancel, and any other value leaves msg empty.
			if (requestCode == 10) {
				String msg = "";
				// 支付控件返回字符串:success、fail、cancel分别代表支付成功，支付失败，支付取消
				String payResult = data.getExtras().getString("pay_result");
				if (payResult.equalsIgnoreCase("success")) {
					if (data.hasExtra("result_data")) {// 结果result_data为成功时，去商户后台查询一下再更新一下页面
						String result = data.getExtras().getString("result_data");

						Log.e(TAG, "result：" + result);
						try {
							JSONObject resultJson = new JSONObject(result);
							// Only checks that a sign key exists: a missing key throws
							// JSONException, skipping to the catch with msg still empty.
							resultJson.getString("sign");
							if (resultJson.getString("data").indexOf("success") > -1) {
								msg = "支付成功！";
								if(!StringUtils.isEmpty(orderNo)){
			    					Log.e(TAG, "银联支付成功后的回调时的订单ID为："+orderNo);
			    					getPayStatus(orderNo);
			    				}
							} else {
								msg = "支付失败！";
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// 结果result_data为成功时，去商户后台查询一下再更新一下页面
						msg = "支付成功！";
						if(!StringUtils.isEmpty(orderNo)){
	    					Log.e(TAG, "银联支付成功后的回调时的订单ID为："+orderNo);
	    					getPayStatus(orderNo);
	    				}
					}
				} else if (payResult.equalsIgnoreCase("fail")) {
					msg = "支付失败！";
				} else if (payResult.equalsIgnoreCase("cancel")) {
					msg = "您已取消了支付";
				}

				// Only the exact success text gets the simple alert; fail, cancel and an empty
				// message all use the titled dialog.
				if (msg.equals("支付成功！")) {
					DialogHelper.Alert(mContext, "您已成功支付！");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							this);
					builder.setTitle("支付结果通知");
					builder.setMessage(msg);

					builder.setInverseBackgroundForced(true);
					builder.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		}
	}

	/******************************************************************************************************************
	 * 获取微信预支付信息
	 * 
	 * 
	 * **************************************************************************
	 * ****************************************************
	 */
	public void getWeiXinPrepayInfo(String orderId) {
		ApiResponseInterface apiResponseInterface = new ApiResponseInterface() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Object object) {
				// A null result and any failure leave the screen unchanged and send no payment
				// request.
				if (object != null) {
					// Cast to WxPrepayModel, so an object of another type throws
					// ClassCastException here.
					wxPrepayModel = (WxPrepayModel) object;
					weixinPay();
				}
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
			}
		};
		NetApiUtil netApiUtil = new NetApiUtil(mContext, apiResponseInterface);
		netApiUtil.getWeiXinPrepayInfo(orderId);
	}

	/******************************************************************************************************************
	 * 获取支付宝预支付信息
	 * 
	 * 
	 * **************************************************************************
	 * ****************************************************
	 */

	public void getAlipayPrepayInfo(String orderId) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Posts action=GetAliPaySigns, the user token and orderNo to StoreService.ashx under
		// AppConfig.API_SERVER.
		final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
		RequestParams requestParams = new RequestParams("action",
				"GetAliPaySigns");
		requestParams.add("token", getUserToken());
		requestParams.add("orderNo", orderId);
		client.post(urlString, requestParams,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String objStr = new String(responseBody);
							if (!StringUtils.isEmpty(objStr)) {
								if (AppConfig.IS_DEBUG)
									Log.w(TAG,
											urlString + " getOrderInfo:"
													+ objStr);
								// Any missing key makes getString throw, and the catch leaves
								// aliModel null so the button keeps fetching. The price is set
								// before partner is read, so a response without partner still
								// updates the label.
								JSONObject jObj = new JSONObject(objStr);
								String signedString = jObj
										.getString("signedString");
								String it_b_pay = jObj.getString("it_b_pay");
								String seller_id = jObj.getString("seller_id");
								String total_fee = jObj.getString("total_fee");
								// For example, total_fee "12.50" shows as "￥12.50".
								tvProductsPrice.setText("￥"+total_fee);
								String partner = jObj.getString("partner");
								aliModel = new AliPrepayModel();
								aliModel.setIt_b_pay(it_b_pay);
								aliModel.setSeller_id(seller_id);
								aliModel.setTotal_fee(total_fee);
								aliModel.setPartner(partner);
								aliModel.setSignedString(signedString);
								Log.w(TAG, " 000 orderStr："
										+ signedString);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
					}
				});
	}

	/******************************************************************************************************************
	 * 支付宝支付功能
	 * 
	 * 
	 * **************************************************************************
	 * ****************************************************
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	public void aliPay(final Activity activity) {
		// Read on the calling thread; the click handler calls this only when aliModel is non-null.
		final String payInfo = aliModel.getSignedString();
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(activity);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// mHandler is created during activity construction on the main thread, so
				// handleMessage runs there and can show dialogs.
				mHandler.sendMessage(msg);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 处理支付宝返回值的处理Handler
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					DialogHelper.Alert(mContext, "支付成功！");
					Log.e(TAG, "支付宝支付成功开始回调......");
					Log.e(TAG, "支付成功后的回调时的订单ID为："+orderNo);
					getPayStatus(orderNo);
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// "8000"代表支付结果还在等待确认
					DialogHelper.Alert(mContext, "支付结果确认中");

				} else {
					// 其他值就判断为支付失败
					DialogHelper.Alert(mContext, "支付失败，请稍候再试");

				}
				break;
			}
			case SDK_CHECK_FLAG: {
				DialogHelper.Alert(mContext, "检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
			// Returning false lets Handler fall through to its own handleMessage, which is not
			// overridden.
			return false;
		}
	});

	/******************************************************************************************************************
	 * 微信支付功能
	 * 
	 * 
	 * **************************************************************************
	 * ****************************************************
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls, such as onResume's orderNo fallback, see this
		// intent before the SDK parses it.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		Log.e(TAG, "微信支付完成回调：onPayFinish, errCode = " + resp.errCode);
		String result;
		// On ERR_OK the status query runs only when Alipay signing data has loaded. -4 and user
		// cancel get their own text, and any other code is appended, so -1 shows "支付出现未知错误-1".
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "支付成功";
			if(aliModel!=null){
				Log.e(TAG, "支付成功后的回调时的订单ID为："+orderNo);
				getPayStatus(orderNo);
			}
			break;
		case -4:
			result = "延迟";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			break;
		default:
			result = "支付出现未知错误" + resp.errCode;
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	public void getPayStatus(String orderNo) {
		ApiResponseInterface apiResponseInterface = new ApiResponseInterface() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Object object) {
				if (object != null) {
					payStatusModel = (PayStatusModel) object;
					Log.e(TAG, "支付成功以后的数据是："+payStatusModel.getStatus()+",,"+payStatusModel.getTradeStateDesc());
					// Only the exact status PAYED leaves this screen; any other status keeps the
					// user here.
					if(payStatusModel.getStatus().equals("PAYED")){
						Intent intent = new Intent();
						intent.setClass(WXPayEntryActivity.this,
								MyOrdersActivity.class);
						// finish runs after starting the orders list, so Back does not return to
						// this payment screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						finish();
					}
				}
			}

			@Override
			public void onFailure(ErrorModel errorModel) {
			}
		};
		NetApiUtil netApiUtil = new NetApiUtil(this, apiResponseInterface);
		netApiUtil.getPayStatus(orderNo);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG,"执行了 onResume 检查状态。 ");
		// onResume also runs after onCreate and after returning from a payment app, so the status
		// check fires each time. orderNo is refilled from the current intent only when empty.
		if(StringUtils.isEmpty(orderNo)){
			orderNo = getIntent().getStringExtra("orderNo");
		}
		getPayStatus(orderNo);
	}

}
