/*
 * Signs a user in with two chained requests. login checks the fields and posts UserLogin; a root
 * response yields a token that is passed to getUserInfo. getUserInfo posts UserInfo and, on a root
 * response, stores the token, nickname and mobile phone in shared preferences, then finishes. One
 * loading dialog spans both requests: login opens it and whichever step ends the chain closes it.
 * Other buttons open registration or password recovery, or finish the screen.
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

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.UiHelper;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.TokenModel;
import com.beldanix.model.UserInfoJsonModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.NetUtils;
import com.beldanix.utils.ShareDataUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @Description: 登录页面
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds this activity so the anonymous response handlers can reach a Context for dialogs and
     * requests.
     */
    public Context mContext = this;
    private EditText txtUserName, txtPassword;
    private Button btnForgetPwd;
    private Button btnSubLogin;
    private Button btnQuickJoin;
    private ImageButton iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initView();
    }

    /**
     * Must follow setContentView. The activity itself is the click listener for all four buttons.
     */
    private void initView() {

        iv_back = (ImageButton) findViewById(R.id.iv_back);
        btnForgetPwd = (Button) findViewById(R.id.forgetPwdBtn);
        txtUserName = (EditText) findViewById(R.id.login_name_et);
        txtPassword = (EditText) findViewById(R.id.login_password_et);
        btnSubLogin = (Button) findViewById(R.id.login_btn);
        btnQuickJoin = (Button) findViewById(R.id.btn_register);
        btnForgetPwd.setOnClickListener(this);
        btnSubLogin.setOnClickListener(this);
        btnQuickJoin.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.login_btn:
                // The fields are read only when the login button is pressed.
                String username = txtUserName.getText().toString();
                String password = txtPassword.getText().toString();
                // The username is checked before the password, so only the first missing field is
                // reported.
                if (username.isEmpty()) {
                    DialogHelper.Alert(mContext, "请输入用户名！");
                    return;
                }
                if (password.isEmpty()) {
                    DialogHelper.Alert(mContext, "请输入密码！");
                    return;
                }
                // The third argument is a fixed string sent as clientId exactly as written.
                login(username, password, "nnn");
                break;

            // Login stays open beneath registration, so back returns here.
            case R.id.btn_register:
                Intent intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                break;

            // The password-recovery screen's back and login buttons both finish it, returning
            // here.
            case R.id.forgetPwdBtn:
                Intent forIntent = new Intent(this, FindPasswordActivity.class);
                startActivity(forIntent);
                break;

            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * @param userName
     * @param password
     * @param clientId 客户端id
     * @description 登录
     * @return void
     */
    private void login(String userName, String password, String clientId) {
        // Silent guard that repeats the onClick checks.
        if (userName.isEmpty() || password.isEmpty()) {
            return;
        }

        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }
        // On the token path below this dialog is not closed here. getUserInfo closes it.
        showLoading();
        //网络请求
        AsyncHttpClient client = new AsyncHttpClient();
        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=UserLogin";
        // Sent as form fields mobilePhone, pwd and clientId.
        RequestParams requestParams = new RequestParams();
        requestParams.put("mobilePhone", userName);
        requestParams.put("pwd", password);
        requestParams.put("clientId", clientId);

        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.e(TAG, "login suc:" + resStr);
                    }
                    // Matches only a body that starts {"root": with no leading whitespace, since
                    // the key must sit at index 2. A body with neither key only closes the dialog.
                    if (resStr.indexOf("root") == 2) {
                        JSONObject jsonObject = new JSONObject(resStr);
                        // getString(0) gives the first root entry as JSON text, which JSONUtil
                        // then maps to a TokenModel.
                        String resJson = jsonObject.getJSONArray("root").getString(0);

                        TokenModel model = (TokenModel) JSONUtil.JSONToObj(resJson, TokenModel.class);
                        // A null token makes getUserInfo throw on isEmpty. The exception comes
                        // back into this try, which shows the format alert and closes the dialog.
                        getUserInfo(model.getToken());
                    } else if (resStr.indexOf("error_response") == 2) {
                        //将json转为数据模型
                        ErrorModel errorModel = UiHelper.convertObject(responseBody);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                        closeLoading();
                    } else {
                        closeLoading();
                    }
                } catch (Exception ex) {
                    DialogHelper.Alert(getApplicationContext(), "返回数据格式错误");
                    ex.printStackTrace();
                    closeLoading();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // The body is not parsed on failure; every error status shows the same
                // default_error text.
                String errorStr = getResources().getString(R.string.default_error);
                DialogHelper.Alert(mContext, errorStr);
                closeLoading();
            }
        });
    }

    /**
     * @param token
     * @description 获取用户信息
     * @return void
     */
    private void getUserInfo(final String token) {
        // token is final because the anonymous handler below reads it. Returning early closes
        // the dialog that login opened.
        if (token.isEmpty()) {
            closeLoading();
            return;
        }

        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            closeLoading();
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=UserInfo";
        RequestParams requestParams = new RequestParams();
        // The token is the only parameter.
        requestParams.put("token", token);

        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String resStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.e(TAG, "getUserInfo suc:" + resStr);
                    }
                    if (resStr.indexOf("root") == 2) {
                        // Unlike the login step, the whole body is mapped here, and its first root
                        // entry supplies the nickname and phone.
                        UserInfoJsonModel model = (UserInfoJsonModel) JSONUtil.JSONToObj(resStr, UserInfoJsonModel.class);

                        // Saves the token, then the first entry's nickname and mobile phone, under
                        // fixed keys used exactly as written, before the success alert.
                        ShareDataUtils.setSharedStringData(mContext, "Os3J2PuS4WCQQlvqj", token);
                        ShareDataUtils.setSharedStringData(mContext, "W4wM5YavQ6Xd0hZz", model.getRoot().get(0).getNickName());
                        ShareDataUtils.setSharedStringData(mContext, "k1NLZLX4onEnhy8a", model.getRoot().get(0).getMobilePhone());
                        DialogHelper.Alert(getApplicationContext(), "登录成功");
                        finish();
                    } else if (resStr.indexOf("error_response") == 2) {
                        //将json转为数据模型
                        ErrorModel errorModel = UiHelper.convertObject(responseBody);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }
                } catch (Exception ex) {
                    DialogHelper.Alert(getApplicationContext(), "返回数据格式错误");
                    ex.printStackTrace();
                }

                // Closes the dialog that login opened, on every success path of this final step.
                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                // Same generic default_error alert as login, whatever the status.
                String errorStr = getResources().getString(R.string.default_error);
                DialogHelper.Alert(mContext, errorStr);
                closeLoading();
            }
        });
    }

    //----------------------------loading-------------------------
// 折线旋转等待动画
    Dialog dialog;

    /**
     * Builds the same non-cancelable spinning dialog as the password-recovery screen, with the
     * given text under the animation.
     */
    private Dialog createLoadingDialog(Context context, String msg) {

        View v = LayoutInflater.from(context).inflate(R.layout.cl_dialog_loading, null);     //加载动画布局
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);//提示文字

        Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading1);  //加载动画

        // 使用ImageView显示动画
        loadingImage.startAnimation(loadingAnimation);

        tipTextView.setText(msg);//设置文字
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);  //创建自定义样式dialog

        loadingDialog.setCancelable(false); // 是否可以按“返回键”消失
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT)); // 设置布局
        return loadingDialog;
    }

    /**
     * 显示加载框
     */
    public void showLoading() {
        // Reuses an open dialog. After closeLoading clears the field, the next call builds a new
        // one.
        if (dialog == null) {
            dialog = createLoadingDialog(mContext, "正在加载中....");
        }
        dialog.show();
    }

    /**
     * 隐藏加载框
     */
    public void closeLoading() {
        // Clearing the field makes a repeated call do nothing and lets the next showLoading build
        // a fresh dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

}
