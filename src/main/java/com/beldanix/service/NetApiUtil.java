/*
 * Wraps the store server's StoreService.ashx endpoints. Each request method builds its own
 * AsyncHttpClient and sends a GET or POST whose action parameter picks the operation, then returns
 * at once. Every result goes to the one ApiResponseInterface given to the constructor: onStart as
 * the request begins; on success the body is decoded, logged when AppConfig.IS_DEBUG is set,
 * parsed by JSONUtil into a model and passed to onSuccess with the status code; on failure
 * baseOnFailure turns the body into an ErrorModel. A caller that starts several requests on one
 * instance must tell them apart by the model type it receives.
 */
package com.beldanix.service;

import android.content.Context;
import android.util.Log;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.model.AdvImgsJsonModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.PayStatusModel;
import com.beldanix.model.ProductClassesJsonModel;
import com.beldanix.model.ProductsJsonModel;
import com.beldanix.model.WxPrepayModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.ShareDataUtils;
import com.beldanix.utils.XutilsGetData;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetApiUtil {
    private Context context;
    /**
     * Receives the callbacks of every request started from this instance; it is set only in the
     * constructor and used without a null check, so a null listener makes the first callback
     * throw.
     */
    private ApiResponseInterface apiResponseInterface;
    private String TAG = "NetApiUtil";


    /**
     * Keeps the context, used for the token lookup and for saving the category data, plus the
     * listener; no request starts until one of the get methods is called.
     */
    public NetApiUtil(Context context, ApiResponseInterface apiResponseInterface) {
        this.context = context;
        this.apiResponseInterface = apiResponseInterface;
    }


    /**
     * 获取来自[门店]的广告图片列表相关信息
     */
    public void getAdvImgsJsonModel() {
        // A new client per call means nothing is shared between requests; the method returns
        // before any response, and the handler below delivers the result later.
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx?action=GetAdvImgs";
        // Plain GET with the action already in the query string, so no RequestParams are needed.
        client.get(urlString,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Decodes with the platform default charset; a null body throws here
                            // and is caught below.
                            String objStr = new String(responseBody);
                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " AdvImgsJsonModel:" + objStr);
                            AdvImgsJsonModel model = (AdvImgsJsonModel) JSONUtil.JSONToObj(objStr, AdvImgsJsonModel.class);
                            // If decoding or parsing throws, the exception is only printed and the
                            // listener gets neither onSuccess nor onFailure for this request.
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // baseOnFailure returns null when the body is missing or not in the
                        // expected shape, and that null is passed to the listener unchanged.
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }



    /**
     * 获取支付状态
     */
    public void getPayStatus(String orderNo) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
        RequestParams requestParams = new RequestParams();
        requestParams.add("action", "GetPayStatus");
        requestParams.add("orderNo", orderNo);
        // The saved token goes with the order number in the POST form body.
        requestParams.add("token", getUserToken());

        client.post(urlString,requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String objStr = new String(responseBody);
                            // An empty body returns here without any callback, so the listener
                            // sees onStart but no completion for this request.
                            if (StringUtils.isEmpty(objStr)) return;
                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " getPayStatus:" + objStr);
                            // If parsing throws, the catch below only prints it and the listener
                            // gets no completion callback.
                            PayStatusModel model = (PayStatusModel) JSONUtil.JSONToObj(objStr, PayStatusModel.class);
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }



    /**
     * 获取已保存的用户token
     *
     * @return token
     */
    public String getUserToken() {
        // Reads the token saved under this fixed key through ShareDataUtils; code that stores the
        // token must use the same key, or this returns whatever ShareDataUtils gives for an absent
        // entry.
        return ShareDataUtils.getSharedStringData(context, "Os3J2PuS4WCQQlvqj");
    }

    /**
     * 商品分类
     */
    public void getProductClassesJsonModel() {
        AsyncHttpClient client = new AsyncHttpClient();
        // GET with the action in the query string, like getAdvImgsJsonModel.
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx?action=GetAllProductsClass";
        client.get(urlString,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String objStr = new String(responseBody);

                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " getProductClassesJsonModel:" + objStr);

                            //保存共用数据
                            XutilsGetData xutilsGetData = new XutilsGetData();
                            // The raw body is saved under the request URL before parsing, so the
                            // copy is written even if parsing then fails; if saving throws,
                            // parsing and onSuccess are skipped.
                            xutilsGetData.saveData(context, urlString, objStr);

                            ProductClassesJsonModel model = (ProductClassesJsonModel) JSONUtil.JSONToObj(objStr, ProductClassesJsonModel.class);
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }

    /**
     * 所有商品数据
     */
    public void getProductsJsonModel(int productClass, int sort, int page) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
        RequestParams requestParams = new RequestParams();
        // Parameters are sent as decimal strings; for example productClass 3, sort 0, page 2
        // becomes action=GetAllProducts&productClass=3&sort=0&page=2 plus pageSize.
        requestParams.add("action", "GetAllProducts");
        requestParams.add("productClass", String.valueOf(productClass));
        requestParams.add("sort", String.valueOf(sort));
        requestParams.add("page", String.valueOf(page));
        // Page size always comes from AppConfig.PAGE_SIZE1, so callers cannot set it per request.
        requestParams.add("pageSize", String.valueOf(AppConfig.PAGE_SIZE1));
        // For a GET, the client appends these params to the URL as a query string.
        client.get(urlString,  requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String objStr = new String(responseBody);
                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " ProductsJsonModel:" + objStr);
                            // A parse error is only printed, so the listener receives onStart but
                            // no completion callback.
                            ProductsJsonModel model = (ProductsJsonModel) JSONUtil.JSONToObj(objStr, ProductsJsonModel.class);
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }



    /**
     * 通过商品Id,获取商品详细信息
     */
    public void getProductJsonModel(int productId) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
        RequestParams params = new RequestParams();
        params.add("action", "GetProductById");
        params.add("productId", String.valueOf(productId));


        client.get(urlString, params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String objStr = new String(responseBody);
                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " ProductsJsonModel:" + objStr);
                            // The single-product reply is parsed with the same list wrapper as
                            // getProductsJsonModel, so the listener gets a ProductsJsonModel here
                            // too and cannot tell the two requests apart by type.
                            ProductsJsonModel model = (ProductsJsonModel) JSONUtil.JSONToObj(objStr, ProductsJsonModel.class);
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }



    /**
     * 获取微信支付的签名包
     */
    public void getWeiXinPrepayInfo(String orderId) {
        AsyncHttpClient client = new AsyncHttpClient();
        final String urlString = AppConfig.API_SERVER + "StoreService.ashx";
        // The RequestParams key-value constructor seeds the action, and the orderId argument is
        // then sent under the name orderNo, as in getPayStatus.
        RequestParams requestParams = new RequestParams("action", "GetWeiXinPaySigns");
        requestParams.add("token", getUserToken());
        requestParams.add("orderNo", orderId);

        client.post(urlString, requestParams,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        apiResponseInterface.onStart();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String objStr = new String(responseBody);
                            // Like getPayStatus, an empty body ends the request with no completion
                            // callback.
                            if (StringUtils.isEmpty(objStr)) return;
                            if (AppConfig.IS_DEBUG)
                                Log.i(TAG, urlString + " 获取微信支付的签名包：getWeiXinPrepayInfo:" + objStr);
                            // The prepay reply is handed over as a WxPrepayModel; a parse error is
                            // only printed.
                            WxPrepayModel model = (WxPrepayModel) JSONUtil.JSONToObj(objStr, WxPrepayModel.class);
                            apiResponseInterface.onSuccess(statusCode, model);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        ErrorModel errorModel = baseOnFailure(responseBody);
                        apiResponseInterface.onFailure(errorModel);
                    }
                });
    }


    /**
     * Builds an ErrorModel from a failure body that is a JSON object with an integer code and a
     * string msg, either at the top level or in the first element of an error_response array. A
     * null body, non-JSON text, or a missing code or msg is printed and gives null rather than a
     * partly filled model, so every caller and listener must allow for null.
     */
    protected ErrorModel baseOnFailure(byte[] responseBody) {
        ErrorModel errorModel = new ErrorModel();
        try {
            String resStr = new String(responseBody);
            // Failure bodies are always logged at error level, while success bodies are logged
            // only when AppConfig.IS_DEBUG is set.
            Log.e(TAG, "baseOnFailure resStr：" + resStr);

            JSONObject jObj = new JSONObject(resStr);
            // 错误信息包装在 error_response 数组中时，取其第一项
            if (resStr.indexOf("error_response") == 2) {
                jObj = jObj.getJSONArray("error_response").getJSONObject(0);
            }

            // org.json getInt also accepts a numeric string such as "15"; a missing key or
            // non-numeric value throws and ends in the catch.
            int errorCode = jObj.getInt("code");
            String message = jObj.getString("msg");
            errorModel.setCode(errorCode);
            errorModel.setMsg(message);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorModel = null;
        }

        return errorModel;
    }
}
