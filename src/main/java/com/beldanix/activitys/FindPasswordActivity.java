/*
 * Lets a user reset a forgotten password by phone verification. One click listener checks the
 * phone, code and two password fields, then either posts a SendCode request or a FindPassword
 * request to the user service. Requesting a code starts a 60-second TimeCount that locks the
 * get-code button and shows the seconds left; onDestroy cancels it. Both requests share one
 * loading dialog through showLoading and closeLoading, and each response handler closes it. A body
 * whose first root entry has message OK counts as success, and a body with error_response at index
 * 2 shows the server's message.
 */
package com.beldanix.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.NetUtils;
import com.beldanix.utils.RegExpUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 找回密码/重设密码
 */
public class FindPasswordActivity extends Activity {
    /**
     * Log tag for the raw response bodies written by the request handlers.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds this activity from construction, so the anonymous listener and handlers can use it for
     * dialogs, connectivity checks and requests.
     */
    public Context mContext = this;
    private EditText txtUserName, txtPassword, txtPassword2, txtAuthCode;
    private TextView loginBtn;
    private TextView registBtn;
    private Button btnSub, btnGetVCode;
    private ImageButton id_left_btn;
    /**
     * Holds the most recently started countdown. It stays null until the first code request, which
     * is why onDestroy checks it before cancelling.
     */
    private TimeCount time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        initData();
    }

    /**
     * Must run after setContentView, because every findViewById here looks in that layout. It
     * binds the views, adjusts the title bar and attaches one shared listener to all five
     * clickable views.
     */
    protected void initData() {
        txtUserName = (EditText) findViewById(R.id.new_mobile_et);
        txtPassword = (EditText) findViewById(R.id.regist_password_et);
        txtPassword2 = (EditText) findViewById(R.id.confirm_password_et);
        txtAuthCode = (EditText) findViewById(R.id.verify_code_et);
        btnSub = (Button) findViewById(R.id.next_btn);
        id_left_btn = (ImageButton) findViewById(R.id.id_left_btn);
        btnGetVCode = (Button) findViewById(R.id.get_verify_btn);
        loginBtn = (TextView) findViewById(R.id.loginBtn);
        registBtn = (TextView) findViewById(R.id.registBtn);
        //隐藏右侧按钮
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText("设置新的登录密码");

        // A single listener serves every button and dispatches on the view id. All four fields are
        // read on each click, even when the pressed button needs only the phone.
        View.OnClickListener btnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = txtUserName.getText().toString();
                String password = txtPassword.getText().toString();
                String password2 = txtPassword2.getText().toString();
                String authCode = txtAuthCode.getText().toString();

                // Each failed check shows an alert and breaks out of the switch, so later checks
                // and the request are skipped.
                switch (v.getId()) {

                    case R.id.next_btn:// 下一步，提交找回密码的请求
                        // Checks run in a fixed order: phone empty, phone format, code, password,
                        // confirmation, match. Only the first failure is reported, so an empty
                        // phone together with an empty code shows just the phone prompt.
                        if (phone.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入手机号！");
                            break;
                        }
                        if (!RegExpUtils.isMobileNO(phone)) {
                            DialogHelper.Alert(mContext, "手机号格式错误！");
                            break;
                        }
                        if (authCode.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入验证码！");
                            break;
                        }
                        if (password.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入密码！");
                            break;
                        }
                        if (password2.isEmpty()) {
                            DialogHelper.Alert(mContext, "请再次输入密码！");
                            break;
                        }
                        // Exact string comparison with no trimming, so "abc" and "abc " count as
                        // different.
                        if (!password.equals(password2)) {
                            DialogHelper.Alert(mContext, "两次密码输入不一致！");
                            break;
                        }
                        findPassword(phone, password, authCode);
                        break;

                    // Getting a code needs only a valid phone; the code and password fields are
                    // ignored here.
                    case R.id.get_verify_btn:// 获取验证码
                        if (phone.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入手机号！");
                            break;
                        }
                        if (!RegExpUtils.isMobileNO(phone)) {
                            DialogHelper.Alert(mContext, "手机号格式错误！");
                            break;
                        }
                        sendAuthCode(phone);
                        break;

                    // Back and login both just finish this screen, returning to whatever screen
                    // started it.
                    case R.id.id_left_btn:// 退出
                    case R.id.loginBtn:// 登录
                        finish();
                        break;

                    // Finishing after starting registration keeps back from registration from
                    // returning to this screen.
                    case R.id.registBtn:// 注册
                        Intent intent = new Intent(mContext, RegisterActivity.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };

        btnSub.setOnClickListener(btnClickListener);
        btnGetVCode.setOnClickListener(btnClickListener);
        id_left_btn.setOnClickListener(btnClickListener);
        registBtn.setOnClickListener(btnClickListener);
        loginBtn.setOnClickListener(btnClickListener);
    }

    /**
     * @description 设置新的登录密码
     * @params [userName, password, authCode]
     * @return void
     */
    private void findPassword(String userName, String password, String authCode) {
        // Repeats the listener's emptiness checks but returns silently with no alert.
        if (userName.isEmpty() || password.isEmpty() || authCode.isEmpty()) {
            return;
        }

        // The offline check comes before showLoading, so an early return never leaves the dialog
        // open.
        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }
        showLoading();
        AsyncHttpClient client = new AsyncHttpClient();
        // Sent as form fields mobilePhone, newPwd and code.
        RequestParams requestParams = new RequestParams("mobilePhone", userName);
        requestParams.add("newPwd", password);
        requestParams.add("code", authCode);

        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=FindPassword";

        // With this library, onSuccess receives successful HTTP statuses, and onFailure receives
        // error statuses and transport failures.
        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.e(TAG, " suc:" + resStr);
                    }
                    // The key must start at index 2, as in {"root":[{"message":"OK"}]}. A body
                    // matching neither key shows nothing and only closes the dialog.
                    if (resStr.indexOf("root") == 2) {
                        JSONObject jsonObject = new JSONObject(resStr);
                        JSONArray jsonArray = jsonObject.getJSONArray("root");
                        // Only the first root entry is read; an empty array throws and ends in the
                        // format-error alert below.
                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                        String message = jsonObj.getString("message");
                        // OK shows the success alert and closes the screen. Any other message
                        // keeps the screen open with a generic busy text.
                        if (message.equals("OK")) {
                            DialogHelper.Alert(getApplicationContext(), "您的密码已设置成功！");
                            finish();
                        } else {
                            DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                        }
                    } else if (resStr.indexOf("error_response") == 2) {
                        ErrorModel errorModel = UiHelper.convertObject(responseBody);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }

                } catch (Exception ex) {
                    // Any parse failure, including a missing key, lands here. The dialog is still
                    // closed afterwards because closeLoading sits outside the try.
                    DialogHelper.Alert(getApplicationContext(), "返回数据格式错误");
                    ex.printStackTrace();

                }

                // Placed after the try/catch so every success path ends the loading dialog.
                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An alert appears only when a model is returned with a positive code.
                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, responseBody);
                if (errorModel != null && errorModel.getCode() > 0) {
                    DialogHelper.Alert(mContext, errorModel.getMsg());
                }
                closeLoading();
            }
        });

    }

    /**
     * @description 验证时间间隔
     */
    class TimeCount extends CountDownTimer {
        /**
         * sendAuthCode passes 60000 ms in total with ticks every 1000 ms.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the label and makes the button clickable again once the countdown ends.
            btnGetVCode.setText("获取");
            btnGetVCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 59400 ms left shows "59秒". The button is disabled
            // again on every tick.
            btnGetVCode.setClickable(false);
            btnGetVCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * @Description 从服务端获取验证码
     */
    private void sendAuthCode(String phone) {
        // Repeats the listener's phone check and returns silently when it is empty.
        if (phone.isEmpty()) {
            return;
        }

        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }
        //计时器开始
        time = new TimeCount(60 * 1000, 1000);
        // The countdown starts before the request is sent and is not cancelled in either handler,
        // so the button stays locked for the full minute even when sending fails.
        time.start();
        //loading框
        showLoading();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams("mobilePhone", phone);
        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=SendCode";
        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String resStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.e(TAG, " suc:" + resStr);
                    }
                    //JSON格式
                    if (resStr.indexOf("root") == 2) {
                        JSONObject jsonObject = new JSONObject(resStr);
                        JSONArray jsonArray = jsonObject.getJSONArray("root");
                        JSONObject jsonObj = jsonArray.getJSONObject(0);
                        String message = jsonObj.getString("message");
                        // Only OK produces an alert; any other message just closes the dialog.
                        if (message.equals("OK")) {
                            DialogHelper.Alert(getApplicationContext(), "验证码发送成功！");
                        }
                    } else if (resStr.indexOf("error_response") == 2) {
                        //将json转为数据模型
                        ErrorModel errorModel = UiHelper.convertObject(responseBody);
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }
                } catch (Exception ex) {
                    DialogHelper.Alert(getApplicationContext(), "返回数据格式错误");
                    ex.printStackTrace();
                }

                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Starts with the account_center string. A recognised errorCode replaces it, and
                // an unreadable body switches it to server_error.
                String errorStr = getResources().getString(R.string.account_center);
                try {
                    String objStr = new String(responseBody);
                    // Logs the raw body whether or not IS_DEBUG is set.
                    Log.e(TAG, objStr);
                    JSONObject jsonObject = new JSONObject(objStr);
                    String errorCode = jsonObject.getString("errorCode");
                    // Unknown codes fall to default and keep the initial account_center text.
                    switch (errorCode) {
                        case "FIELD_VALIDATION_ERROR":
                            errorStr = "验证码发送失败";
                            break;
                        case "VERIFY_TOO_FREQUENCE":
                            errorStr = "发送验证码太频繁, 请等待一分钟后重试";
                            break;
                        default:
                            break;
                    }

                } catch (Exception ex) {
                    // Reached when the body is not JSON or lacks errorCode. A null body also lands
                    // here, because new String(null) throws.
                    errorStr = getResources().getString(R.string.server_error);
                }
                DialogHelper.Alert(mContext, errorStr);
                closeLoading();
            }
        });
    }

    //----------------------------loading-------------------------
// 折线旋转等待动画
    Dialog dialog;

    /**
     * Inflates the loading layout, starts the spin animation on its image and sets the tip text.
     * It returns a dialog that is not yet shown, using the dialog_view layout as content.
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

        // The back key cannot dismiss it, so only closeLoading removes it.
        loadingDialog.setCancelable(false); // 是否可以按“返回键”消失
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT)); // 设置布局
        return loadingDialog;
    }

    /**
     * 显示加载框
     */
    public void showLoading() {
        // A second showLoading before closeLoading reuses the open dialog. A new one is built
        // after each close, because closeLoading clears the field.
        if (dialog == null) {
            dialog = createLoadingDialog(mContext, "正在加载中....");
        }
        dialog.show();
    }

    /**
     * 隐藏加载框
     */
    public void closeLoading() {
        // Clearing the field makes a repeated call do nothing.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown would otherwise go on updating this closed screen.
        if (time != null) {
            time.cancel();
        }
    }
}
