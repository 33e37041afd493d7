/*
 * Shows one product's web page, taken from a serialized ProductModel extra, in a WebView with
 * back, cart, favorite, share and add-to-cart controls. onCreate reads the model and its URL,
 * records the product for today in the local read_date table via initDate, then calls initview.
 * initview wires the controls, loads the page through getdata and asks the server whether the
 * product is already a favorite. Both favorite calls post the product id and the stored user
 * token, then set the favorite icon from the first message in the reply's root array. Adding to
 * the cart writes to the local CartDb and re-reads the count shown on the badge.
 */
package com.beldanix.activitys;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.CartDb;
import com.beldanix.bll.UiHelper;
import com.beldanix.control.CustomProgressDialog;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.ProductModel;
import com.beldanix.settingUtils.ShareUtils;
import com.beldanix.settingUtils.ZiTiScale;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DateTime;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.MySqlOpenHelper;
import com.beldanix.utils.NetUtils;
import com.beldanix.utils.ShareDataUtils;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描 述: 产品详情
 */
public class ProductDetailActivity extends AppCompatActivity {
    private ProductModel productModel;
    private TextView title, cartnumber;
    ImageButton fenxiang;
    private ImageView ivFavorite;
    private View llFavorite;
    private String TAG = "ProductDetailActivity";
    private Context mContext = this;
    private int only = 0;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        final Intent intent = getIntent();
        // The extra must be present, because its URL is read on the next line.
        productModel = (ProductModel) intent.getSerializableExtra("product_model");//得到的是产品model
        only = intent.getIntExtra("only", 0);
        url = productModel.getProductUrl();
        // initDate stores the url field, so the field has to be set first; initview must come
        // before ZiTiScale because it assigns webView.
        initDate();
        initview();
        ZiTiScale.zitiStyle(this, webView);
    }

    /**
     * Set in onCreate and used by initDate, getdata and the share button.
     */
    String url;

    private void initview() {
        ivFavorite = (ImageView) findViewById(R.id.ivFavorite);
        final String xinwentitle = productModel.getProductName();
        final ImageButton imageback = (ImageButton) findViewById(R.id.id_left_btn);
        final LinearLayout cart = (LinearLayout) findViewById(R.id.cart);
        llFavorite = findViewById(R.id.llFavorite);
        title = (TextView) findViewById(R.id.title);
        title.setText("产品介绍");

        webView = (WebView) findViewById(R.id.wvShow);
        WebSettings webSettings = webView.getSettings();
        // getdata runs later and changes some of these settings. After 335-337 and 396/402,
        // built-in zoom controls end up on, zoom support off and the on-screen zoom buttons
        // hidden.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setBuiltInZoomControls(false);//不显示缩放按钮
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setDisplayZoomControls(false);//设置缩放按钮消失
        cartnumber = (TextView) findViewById(R.id.cartnumber);
        // The badge shows the total held in the local cart database, not a count fetched from the
        // server.
        cartnumber.setText(CartDb.getCartAllNum(mContext) + "");

        fenxiang = (ImageButton) findViewById(R.id.id_right_btn);
        getdata(url);
        //返回
        imageback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProductDetailActivity.this.finish();
            }
        });
        //购物车
        cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductDetailActivity.this, MainActivity.class);
                intent.putExtra("selectedTabsId", 2);
                startActivity(intent);
                // Passes tab id 2 to MainActivity and closes this screen, so going back does not
                // return to the product.
                finish();
            }
        });
        //加入收藏
        llFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                favoriteProduct();

            }
        });
        //分享
        fenxiang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the product name together with the same URL that was loaded into the
                // WebView.
                ShareUtils.shareContent(ProductDetailActivity.this, xinwentitle, url);
            }
        });
        btnAddCart = (Button) findViewById(R.id.addtocart);
        btnAddCart.setOnClickListener(listenerAddCart);
        // Returning true consumes the long press, so the WebView's own long-press handling such as
        // text selection does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // Runs last, after ivFavorite has been found, because the reply may change its image.
        productIsFavorited();

    }

    WebSettings settings;
    Dialog progress;

    public void getdata(String url) {
        Log.e(TAG, "当前的url：" + url);
        settings = webView.getSettings();
        settings.setDomStorageEnabled(true); //开启DOM
        settings.setJavaScriptEnabled(true);
        settings.setBlockNetworkImage(false);
        settings.setSupportZoom(false);//缩放
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setLoadWithOverviewMode(true); //把所有内容放到WebView组件等宽的一列中
        settings.setLoadsImagesAutomatically(true); //支持自动加载图片
        settings.setNeedInitialFocus(true);//当webview调用requestFocus时为webview设置节点
        //支持缩放
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setAppCacheEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        progress = new CustomProgressDialog(this, null, 0).createLoadingDialog(this);
        progress.show();//显示
        // The progress dialog is dismissed by onPageFinished in the client set just below, or by
        // onDestroy when the screen closes first.
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {

            @Override//在当前 WebView 中打开链接
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.dismiss();
            }

        });
    }

    Button btnAddCart;

    /**
     * 加入购物车
     */
    View.OnClickListener listenerAddCart = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each tap adds one unit; the badge is then re-read from the database rather than
            // incremented.
            CartDb.putProductToCart(getApplicationContext(), productModel, 1);
            //更新数量
            cartnumber.setText(CartDb.getCartAllNum(mContext) + "");
        }
    };

    /**
     * Records that this product was viewed today. It reads all of today's rows and inserts one
     * only if no row already has this product name. A second view of the same product on the same
     * day therefore adds nothing, and the first view of a new day inserts at once through the else
     * branch.
     */
    public void initDate() {
        final String xinwentitle = productModel.getProductName();
        String date = DateTime.getDate();
        MySqlOpenHelper mySqlOpenHelper = new MySqlOpenHelper(this);
        SQLiteDatabase writableDatabase = mySqlOpenHelper.getWritableDatabase();
        // Only rows whose date column equals today's date string are read, and the matching is
        // done on titles below.
        Cursor cursor = writableDatabase.query("read_date", null, "date =?", new String[]{date}, null, null, null, null);
        if (cursor.getCount() > 0) {
            ArrayList<String> biaoti = new ArrayList<>();
            while (cursor.moveToNext()) {
                biaoti.add(cursor.getString(cursor.getColumnIndex("title")));
            }
            if (!biaoti.contains(xinwentitle)) {
                ContentValues values = new ContentValues();
                values.put("date", "" + date);
                values.put("url", "" + url);
                values.put("title", "" + xinwentitle);
                values.put("num", 2);
                writableDatabase.insert("read_date", null, values);
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("date", "" + date);
            values.put("url", "" + url);
            values.put("title", "" + xinwentitle);
            values.put("num", "2");
            writableDatabase.insert("read_date", null, values);
        }
        // A new helper and database handle are opened on each call and closed here.
        cursor.close();
        writableDatabase.close();
    }

    /**
     * 获取用户票据
     */
    public String getUserToken() {
        // Read from shared preferences on every call, so a login done on another screen is seen
        // the next time this runs.
        return ShareDataUtils.getSharedStringData(getApplicationContext(), "Os3J2PuS4WCQQlvqj");
    }

    /**
     * 用户票据为空（未登录）时返回 true
     */
    public boolean isNotLoggedIn() {
        // A token that is null or empty counts as not logged in.
        return StringUtils.isEmpty(getUserToken());
    }

    /**
     * 收藏该产品
     */
    private void favoriteProduct() {
        // With no product model the tap does nothing.
        if (productModel != null) {
            if (!NetUtils.isConnected(mContext)) {
                DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            } else if (isNotLoggedIn()) { //没有登录，则跳到登录
                final Intent intent = new Intent(this, LoginActivity.class);
                // After logging in, the user has to tap again; the favorite request is not sent
                // for them.
                startActivity(intent);
            } else {//已登录
                //开始请求数据
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams requestParams = new RequestParams();
                requestParams.add("productId", productModel.getId() + ""); //产品编号
                requestParams.add("token", getUserToken()); //token 票据信息
                // The action goes in the query string while the product id and token go in the
                // post body.
                final String urlString = AppConfig.API_SERVER + "UserService.ashx?action=FavoriteProduct"; //提交到远程
                //开始提交请求
                client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String resStr = new String(responseBody);
                            if (AppConfig.IS_DEBUG)
                                Log.e(TAG, " suc:" + resStr);
                            // Accepts only replies whose root key begins right after the opening
                            // brace and quote. For example, {"root":[{"message":"favorited"}]}
                            // gives index 2, while any leading space shifts it and the reply is
                            // ignored.
                            if (resStr.indexOf("root") == 2) {
                                JSONObject root = new JSONObject(resStr);
                                JSONArray jr = root.getJSONArray("root");
                                // Only the first element's message is read; any message other than
                                // the two below leaves the icon unchanged.
                                String res = jr.getJSONObject(0).getString("message");
                                if (res.equals("favorited")) {
                                    ivFavorite.setImageResource(R.drawable.i_cusser_on);
                                    DialogHelper.Alert(mContext, "您已成功收藏了此产品");
                                } else if (res.equals("noFavorited")) {
                                    ivFavorite.setImageResource(R.drawable.i_cusser_off);
                                    DialogHelper.Alert(mContext, "您已取消了此产品的收藏");
                                }

                            } else if (resStr.indexOf("error_response") == 2) { //存在error_response节点，则是错误信息
                                //需要重新登录
                                final Intent intent = new Intent(ProductDetailActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            DialogHelper.Alert(mContext, "返回数据格式错误");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The body is null when no reply came, e.g. on a timeout or a lost connection.
                        String temp = responseBody == null ? null : new String(responseBody);
                        ErrorModel errorModel = UiHelper.baseOnFailure(mContext, responseBody);
                        // An alert is shown only when UiHelper returns an error whose code is
                        // above zero.
                        if (errorModel != null && errorModel.getCode() > 0) {
                            DialogHelper.Alert(mContext, errorModel.getMsg());
                        }
                    }
                });
            }
        }
    }

    /**
     * 判断产品是否已收藏
     */
    private void productIsFavorited() {
        // When the user is not logged in no request is made, and the icon keeps its layout
        // default.
        if (productModel != null) {
            if (!NetUtils.isConnected(mContext)) {
                DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            } else if (!isNotLoggedIn()) { //已登录才需要判断
                //开始请求数据
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams requestParams = new RequestParams();
                requestParams.add("productId", productModel.getId() + ""); //产品编号
                requestParams.add("token", getUserToken()); //token 票据信息
                final String urlString = AppConfig.API_SERVER + "UserService.ashx?action=ProductIsFavorited"; //提交到远程
                //开始提交请求
                client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String resStr = new String(responseBody);
                            if (AppConfig.IS_DEBUG)
                                Log.e(TAG, " suc:" + resStr);
                            if (resStr.indexOf("root") == 2) {
                                JSONObject root = new JSONObject(resStr);
                                JSONArray jr = root.getJSONArray("root");
                                String res = jr.getJSONObject(0).getString("message");
                                // Only "OK" changes the icon; any other message leaves it as it
                                // is.
                                if (res.equals("OK")) {
                                    ivFavorite.setImageResource(R.drawable.i_cusser_on);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The body is null when no reply came, e.g. on a timeout or a lost connection.
                        String temp = responseBody == null ? null : new String(responseBody);
                        Log.e(TAG, "当前返回值：" + temp);
                    }
                });
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // progress is null only if getdata never ran.
        if (progress != null) {
            progress.dismiss();
        }
    }
}
