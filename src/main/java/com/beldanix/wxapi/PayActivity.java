/*
 * Takes an order number from the launch intent, gets payment parameters for it and pays through
 * either Alipay or WeChat. In onCreate, two asynchronous requests start: a direct POST fetches the
 * Alipay signed string and order total, and NetApiUtil fetches WeChat prepay fields. Each button
 * uses its cached model, or starts a new fetch if that model is still null. Alipay runs on a
 * worker thread and hands its result to mHandler on the UI thread. WeChat results come back
 * through handleIntent into onResp. Successful payments and every onResume query the server's pay
 * status, and a status of PAYED opens MyOrdersActivity and finishes this screen.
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

/**
 * 支付页面：支持支付宝与微信支付，实现IWXAPIEventHandler，在onReq和onResp中处理微信支付的返回结果。
 */

public class PayActivity extends UserBaseActivity implements IWXAPIEventHandler {

	/**
	 * Used as the context for dialogs and for the NetApiUtil callers.
	 */
	public Context mContext = PayActivity.this;

	// -------------------------网络请求使用字段-------------------------------------
	AliPrepayModel aliModel; // 支付宝预支付信息
	/**
	 * Stays null until getWeiXinPrepayInfo succeeds, and the WeChat button checks for that.
	 */
	WxPrepayModel wxPrepayModel; // 微信预支付信息
	PayStatusModel payStatusModel; // 支付状况信息
	
	private TextView tvProductsPrice;
	/**
	 * Read from the "orderNo" intent extra in onCreate, and read again in onResume if it is still
	 * empty.
	 */
	String orderNo;
	// -------------------------网络请求使用字段-------------------------------------

	// 支付方式
	private LinearLayout btnAliPay; // 支付宝支付
	private LinearLayout btnWxPay; // 微信支付

	// IWXAPI是第三方app和微信通信的openapi接口
	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment_modes);
		// Created before initData and handleIntent because both call into it.
		wxApi = WXAPIFactory.createWXAPI(this, null);
		// 将该app注册到微信
		wxApi.registerApp("YOUR_WX_APP_ID");
		BaseInitView();
		orderNo = getIntent().getStringExtra("orderNo");
		// Both fetches return at once and fill aliModel and wxPrepayModel later. The Alipay
		// callback is posted back to the UI thread, so it runs after initData has assigned
		// tvProductsPrice.
		getAlipayPrepayInfo(orderNo); // 获得支付宝预支付信息
		getWeiXinPrepayInfo(orderNo); // 获得微信预支付信息

		initData();

		// If WeChat launched this activity with a payment response, onResp is invoked from here.
		wxApi.handleIntent(getIntent(), this);
		SysApplication.getInstance().addActivity(this);

	}

	protected void initData() {

		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText("付款");
		btnAliPay = (LinearLayout) findViewById(R.id.btnAliPay);
		btnWxPay = (LinearLayout) findViewById(R.id.btnWxPay);
		ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn); // 返回
		
		tvProductsPrice= (TextView) findViewById(R.id.tvProductsPrice);
		

		boolean isIn = wxApi.isWXAppInstalled();
		int wsapi = wxApi.getWXAppSupportAPI();
		Log.e(TAG, "微信APP：" + isIn + wsapi);

		View.OnClickListener btnClickListener = new View.OnClickListener() {

			public void onClick(View v) {

				switch (v.getId()) {

				case R.id.id_left_btn:
					finish();
					break;
				case R.id.btnAliPay:
					// If the prefetch has not arrived or failed, this tap only starts a new fetch,
					// and the user must tap again to pay.
					if (aliModel == null) {
						getAlipayPrepayInfo(orderNo);
					} else {
						aliPay(PayActivity.this);
					}

					break;
				case R.id.btnWxPay:
					if (CommonUtil.isWeixinAvilible(mContext)) {
						// 如果安装了微信
						if (wxPrepayModel == null) {
							getWeiXinPrepayInfo(orderNo);
						} else {
							weixinPay();
						}

					} else {
						DialogHelper.Alert(mContext, "您没有安装微信客户端！");
					}

					break;
				default:
					break;
				}

			}
		};
		// 提交按钮监听
		btnWxPay.setOnClickListener(btnClickListener);
		btnAliPay.setOnClickListener(btnClickListener);
		ibtnLeftBack.setOnClickListener(btnClickListener);

	}

	/**
	 * 微信客户端支付处理
	 */
	protected void weixinPay() {

		// Precondition: wxPrepayModel is non-null, which the only caller checks. Every field
		// except the fixed packageValue comes from the server response.
		PayReq req = new PayReq();
		req.appId = wxPrepayModel.getAppid();
		req.partnerId = wxPrepayModel.getPartnerid();
		req.prepayId = wxPrepayModel.getPrepayid();
		req.nonceStr = wxPrepayModel.getNoncestr();
		req.timeStamp = wxPrepayModel.getTimestamp();
		req.packageValue = "Sign=WXPay";
		req.sign = wxPrepayModel.getSign();
		// Registers again with the appId returned by the server, so that the request is sent under
		// that id.
		boolean isReg = wxApi.registerApp(req.appId);
		// The returned boolean only says whether the request was handed to WeChat; the payment
		// outcome arrives later in onResp.
		boolean sent = wxApi.sendReq(req);
		Log.e(TAG, "isReg：" + isReg + "当前的请求返回值：" + sent + "sss：" + req.sign);

	}

	/**
	 * 处理银联手机支付控件返回的支付结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null result intent is ignored, and only request code 10 is handled.
		if (data != null) {
			Log.e(TAG, "处理银联手机支付控件返回的支付结果 requestCode：" + requestCode
					+ "   resultCode：" + resultCode);

			if (requestCode == 10) {
				// Stays empty when pay_result is not one of the three known words or JSON parsing
				// fails. The dialog below then shows an empty message.
				String msg = "";
				// 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
				String payResult = data.getExtras().getString("pay_result");
				if (payResult.equalsIgnoreCase("success")) {
					if (data.hasExtra("result_data")) {
						String result = data.getExtras().getString("result_data");
						Log.e(TAG, "result："+ result );
						try {
							JSONObject resultJson = new JSONObject(result);
							// The value is discarded; if the "sign" key is missing, this throws,
							// and the catch block leaves msg empty.
							resultJson.getString("sign");
							String dataOrg = resultJson.getString("data");
							// Counts as success if "success" appears anywhere in the "data"
							// string.
							if (dataOrg.indexOf("success") > -1) {
								msg = "支付成功！";
								if (!StringUtils.isEmpty(orderNo)) {
									Log.e(TAG, "银联支付成功后的回调时的订单ID为：" + orderNo);
									getPayStatus(orderNo);
								}

							} else {
								msg = "支付失败！";
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					} else {
						msg = "支付成功！";
						if (!StringUtils.isEmpty(orderNo)) {
							Log.e(TAG, "银联支付成功后的回调时的订单ID为：" + orderNo);
							getPayStatus(orderNo);
						}
					}

				} else if (payResult.equalsIgnoreCase("fail")) {
					msg = "支付失败！";
				} else if (payResult.equalsIgnoreCase("cancel")) {
					msg = "您已取消了支付";
				}

				// Success shows a plain alert, and every other outcome shows a titled dialog with
				// a dismiss button.
				if (msg.equals("支付成功！")) {
					DialogHelper.Alert(mContext, "您已成功支付！");
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

	/**
	 * 获得微信预支付信息定为自定义匿名接口类
	 */
	public void getWeiXinPrepayInfo(String orderId) {

		// 接口的处理逻辑。
		ApiResponseInterface apiResponseInterface = new ApiResponseInterface() {
			public void onStart() {

			};

			// Failures are silently ignored, which leaves the model null so the next WeChat tap
			// fetches again.
			public void onSuccess(int statusCode, Object object) {

				if (object != null) {
					wxPrepayModel = (WxPrepayModel) object;
				}

			};

			public void onFailure(ErrorModel errorModel) {

			};
		};
		NetApiUtil netApiUtil = new NetApiUtil(this.mContext,
				apiResponseInterface);
		netApiUtil.getWeiXinPrepayInfo(orderId);
	}

	/**
	 * 获得阿里支付预支付参数,自定义！！！
	 */
	public void getAlipayPrepayInfo(String orderId) {

		AsyncHttpClient client = new AsyncHttpClient();// 此处是跟服务器交互的工具类
		// POSTs action=GetAliPaySigns with the user token and the order number.
		String urlString = AppConfig.API_SERVER + "StoreService.ashx";
		RequestParams requestParams = new RequestParams("action",
				"GetAliPaySigns");
		requestParams.add("token", getUserToken());
		requestParams.add("orderNo", orderId);

		client.post(urlString, requestParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				try {

					// Decodes with the platform default charset; an empty body leaves aliModel
					// null.
					String objStr = new String(responseBody);

					if (!StringUtils.isEmpty(objStr)) {

						if (AppConfig.IS_DEBUG) {
							Log.w(TAG, urlString + " getOrderInfo:" + objStr);
						}

						JSONObject jObj = new JSONObject(objStr);
						String signedString = jObj.getString("signedString");
						String it_b_pay = jObj.getString("it_b_pay");
						String seller_id = jObj.getString("seller_id");
						String total_fee = jObj.getString("total_fee");
						
						tvProductsPrice.setText("￥"+total_fee);
						String partner = jObj.getString("partner");

						aliModel = new AliPrepayModel();
						aliModel.setIt_b_pay(it_b_pay);
						aliModel.setSeller_id(seller_id);
						aliModel.setTotal_fee(total_fee);
						aliModel.setPartner(partner);
						aliModel.setSignedString(signedString);

						Log.w(TAG, " 000 orderStr：" + signedString);

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}

			// Request failures are ignored, and aliModel stays as it was.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

			}

		});

	}

	private static final String TAG = "PayActivity";

	/**
	 * The what code that aliPay's worker thread puts on its result message.
	 */
	private static final int SDK_PAY_FLAG = 1;

	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * 支付宝支付处理
	 * 
	 */
	public void aliPay(final Activity activity) {

		// Precondition: aliModel is non-null, which the button handler checks before calling.
		final String payInfo = aliModel.getSignedString();

		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				// Blocks until the Alipay flow ends, which is why this runs off the UI thread.
				String result = alipay.pay(payInfo, true);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// Sends the raw result string to the UI thread, where dialogs can be shown.
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created during construction on the main thread, so the handler is bound to the main looper.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();

				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					
					// The alert is informational; navigation to the orders page happens only after
					// getPayStatus reports PAYED.
					DialogHelper.Alert(mContext, "支付成功！");
					
					// 获得订单状态,根据支付状态设置UI
					Log.e(TAG, "支付宝支付成功开始回调......");
					Log.e(TAG, "支付成功后的回调时的订单ID为：" + orderNo);
					getPayStatus(orderNo);
					
				} else {
					// 判断resultStatus 为非"9000"则代表可能支付失败
					// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）					
					if (TextUtils.equals(resultStatus, "8000")) {
						DialogHelper.Alert(mContext, "支付结果确认中");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						DialogHelper.Alert(mContext, "支付失败，请稍候再试");
					}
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
			// Returning false lets the Handler's own handleMessage run too, which does nothing
			// here.
			return false;
		}
	});

	// ----------------------处理微信支付结果回调-------------------------

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// 当app处在后台时收到微信支付的msg，通过此方法处理结果
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	/**
	 * 处理微信支付的响应结果：实现微信支付结果的回调方法，实现IWXAPIEventHandler接口，并实现该接口要求复写的onReq和onResp方法。
	 * 
	 */
	@Override
	public void onResp(BaseResp resp) {

		Log.e(TAG, "微信支付完成回调：onPayFinish, errCode = " + resp.errCode);
		String result;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "支付成功";
			if (aliModel != null) {
				Log.e(TAG, "支付成功后的回调时的订单ID为：" + orderNo);
				getPayStatus(orderNo);
			}
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			break;

		// This code is matched by its literal value and gets its own message.
		case -4:
			result = "延迟";
			break;

		default:
			// Appends the raw code; for example, -1 yields "支付出现未知错误-1".
			result = "支付出现未知错误" + resp.errCode;
			break;
		}

		// Every outcome, success included, ends with a long toast.
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();

	}

	/**
	 * Asks the server for this order's status asynchronously; the result is handled only in
	 * onSuccess, and failures are ignored.
	 */
	public void getPayStatus(String orderNo) {
		ApiResponseInterface apiResponseInterface = new ApiResponseInterface() {
			public void onStart() {

			};

			public void onSuccess(int statusCode, Object object) {
				if (object != null) {
					payStatusModel = (PayStatusModel) object;
					Log.e(TAG, "支付成功以后的数据是："+payStatusModel.getStatus()+",,"+payStatusModel.getTradeStateDesc());

					// 如果是已支付，跳转到我的订单页面
					if (payStatusModel.getStatus().equals("PAYED")) {
						Intent intent = new Intent();
						intent.setClass(PayActivity.this,
								MyOrdersActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// Finishing removes this page so Back does not return to an already-paid
						// order.
						finish();
					}
				}

			};

			public void onFailure(ErrorModel errorModel) {
			};
		};
		NetApiUtil netApiUtil = new NetApiUtil(this, apiResponseInterface);
		netApiUtil.getPayStatus(orderNo);
	}

	// ----------------------处理微信支付结果回调-------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// Refills orderNo if it is empty, then checks status on every resume. This includes the
		// first resume after onCreate and returns from Alipay or WeChat, so an order already paid
		// jumps straight to MyOrdersActivity.
		if (StringUtils.isEmpty(orderNo)) {
			orderNo = getIntent().getStringExtra("orderNo");
		}
		getPayStatus(orderNo);
	}

}
