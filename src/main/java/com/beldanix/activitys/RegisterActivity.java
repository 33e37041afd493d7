/*
 * Registers a new account from a mobile number and a password typed twice. onClick reads the
 * fields and calls join, which checks the input in a fixed order, shows the loading dialog and
 * posts the data to the UserJoin endpoint. The response callback either stores the returned token
 * and moves to LoginActivity, or shows the server's error message. Every response path and the
 * failure callback close the loading dialog. showLoading and closeLoading share the dialog field,
 * which is rebuilt after each close.
 */
package com.beldanix.activitys;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.UiHelper;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.TokenModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.NetUtils;
import com.beldanix.utils.RegExpUtils;
import com.beldanix.utils.ShareDataUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册界面activity
 *
 */
public class RegisterActivity extends AppCompatActivity implements
        View.OnClickListener {
    private  final String TAG = getClass().getSimpleName();

    /**
     * This activity, used as the context for the request, preferences, the dialog and the login
     * intent.
     */
    public Context mContext = this;
    private EditText txtUserName;
    private EditText txtPassword;
    private EditText txtPassword2;
    private Button btnSubJoin;
    private ImageButton iv_back;

    private EditText txtAuthCode;
    private Button btnGetVCode;
    /**
     * Loading dialog shared by showLoading and closeLoading; it is null whenever no dialog is
     * open.
     */
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        initView();
    }

    private void initView() {
        txtUserName = (EditText) findViewById(R.id.regist_mobile_et);
        txtPassword = (EditText) findViewById(R.id.regist_password_et);
        txtPassword2 = (EditText) findViewById(R.id.confirm_password_et);
        btnSubJoin = (Button) findViewById(R.id.regist_btn);
        iv_back = (ImageButton) findViewById(R.id.iv_back);
        btnSubJoin.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back://返回按钮
                finish();
                break;
            case R.id.regist_btn://注册
                String mobile = txtUserName.getText().toString();
                String pwd = txtPassword.getText().toString();
                String pwd2 = txtPassword2.getText().toString();
                // The verification code is always sent as an empty string from this call.
                join(mobile,pwd,pwd2,"");
                break;
            default:
                break;
        }
    }

    /**
     * 注册
     */
    private void join(String mobile,String password,String password2, String authCode) {

         // Checks run in this order and stop at the first failure with an alert, before any dialog
         // or request: empty number, number format, empty password, empty confirmation, mismatch,
         // then no network connection.
         if (StringUtils.isEmpty(mobile)) {
            DialogHelper.Alert(getApplicationContext(), "请输入手机号！");
            return;
        } else if (!RegExpUtils.isMobileNO(mobile)) {
            DialogHelper.Alert(getApplicationContext(), "手机号格式错误！");
            return;
        } else if (StringUtils.isEmpty(password)) {
            DialogHelper.Alert(getApplicationContext(), "请输入密码！");
            return;
        } else if (StringUtils.isEmpty(password2)) {
            DialogHelper.Alert(getApplicationContext(), "请再次输入密码！");
            return;
        } else if (!password.equals(password2)) {
            DialogHelper.Alert(getApplicationContext(), "两次密码输入不一致，请重新输入！");
            return;
        } else if (!NetUtils.isConnected(mContext)) {
             DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
             return;
        }
        // The dialog is shown only after every check passes, so an early return never leaves it
        // open.
        showLoading();
        //用户注册接口
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        String urlString = AppConfig.API_SERVER+ "UserService.ashx?action=UserJoin";
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobilePhone", mobile);
        requestParams.put("pwd", password);
        requestParams.put("code", authCode);
        requestParams.put("clientId", "a");
        asyncHttpClient.post(mContext, urlString,requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
                try {
                    String resStr = new String(responseBody);
                    // The body's type is judged by where a key name starts. For {"root":[...]},
                    // root begins at index 2, after the opening brace and quote, and the same
                    // holds for {"error_response":...}. A body of any other shape matches neither
                    // branch and shows no message.
                    int location = resStr.indexOf("root");
                    int error_location = resStr.indexOf("error_response");

                    if (location == 2) {
                        JSONObject object = new JSONObject(resStr);
                        // The first entry of the root array is parsed as a TokenModel.
                        String resJson = object.getJSONArray("root").getString(0);

                        Log.e(TAG, "  getJSONArray ：" + resJson);
                        TokenModel tokenModel = (TokenModel) JSONUtil.JSONToObj(resJson, TokenModel.class);
                        // The token is saved in shared preferences under a fixed key.
                        ShareDataUtils.setSharedStringData(mContext, "Os3J2PuS4WCQQlvqj", tokenModel.getToken());
                        DialogHelper.Alert(mContext,"恭喜您，注册成功");
                        Intent intent = new Intent();
                        intent.setClass(mContext, LoginActivity.class);
                        // CLEAR_TOP removes any activities above an existing LoginActivity in the
                        // task. This screen is then finished, so back does not return to
                        // registration.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else if(error_location == 2){
                        //返回的是错误的信息
                        ErrorModel errorModel = UiHelper.convertObject(responseBody);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed after the try/catch, so the dialog closes even when parsing throws.
                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On a network or HTTP failure, a generic alert is shown and then the dialog is
                // closed.
                error.printStackTrace();
                DialogHelper.Alert(mContext, "出错了");
                closeLoading();
            }
        });
    }

    /**
     * 创建加载等待对话框
     */
    private Dialog createLoadingDialog(Context context, String msg) {
        // Builds the loading dialog: it starts the animation on the image, sets msg as the tip
        // text, and makes the inner dialog_view layout the content, filling the dialog.
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.cl_dialog_loading, null);//得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字

        // 加载动画
        Animation loadingAnimation  = AnimationUtils.loadAnimation(context, R.anim.loading1);
        loadingImage.startAnimation(loadingAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog

        // Not cancelable, so the back key cannot dismiss it while a request runs; only
        // closeLoading does.
        loadingDialog.setCancelable(false);// 是否可以按“返回键”消失
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局

        return loadingDialog;
    }
    /**
     * 显示loading等待页面
     */
    public  void showLoading() {
        // Reuses an open dialog instead of stacking a second one.
        if (dialog == null) {
            dialog = createLoadingDialog(mContext, "正在加载中....");
        }
        dialog.show();
    }

    /**
     * 关闭loading等待页面
     */
    public  void closeLoading() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so the next showLoading builds a fresh dialog; a second closeLoading call
            // does nothing.
            dialog = null;
        }
    }
}
