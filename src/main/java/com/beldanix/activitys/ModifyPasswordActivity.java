/*
 * Lets a signed-in user change the password. The submit button validates the three fields in
 * order, and if they pass, the old and new passwords are posted with the user token to the user
 * service. The callback parses the response: a "root" array whose first entry says "OK" closes the
 * screen, an "error_response" object shows the server's message, and a parse error shows a format
 * alert. A loading indicator is shown before the request and closed in both the success and
 * failure callbacks.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Set when the activity is constructed; it is used as the context for dialogs and for the HTTP
     * request.
     */
    public Context mContext = this;

    private ImageButton id_left_btn;

    private EditText txtPassword;
    private EditText etOldPassword;
    private EditText txtPassword2;
    private Button btnSub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initData();
    }

    protected void initData() {
        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        txtPassword = (EditText) findViewById(R.id.regist_password_et);
        txtPassword2 = (EditText) findViewById(R.id.confirm_password_et);
        btnSub = (Button) findViewById(R.id.next_btn);

        id_left_btn = (ImageButton) findViewById(R.id.id_left_btn);
        // 隐藏右侧按钮
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("修改密码");

        // One listener serves both the back arrow and the submit button and branches on the view
        // id.
        View.OnClickListener btnClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The field text is read on every click, including the back arrow, though only the
                // submit branch uses it.
                String oldPwd = etOldPassword.getText().toString();
                String password = txtPassword.getText().toString();
                String password2 = txtPassword2.getText().toString();
                switch (v.getId()) {
                    case R.id.id_left_btn:
                    case R.id.loginBtn:
                        finish();
                        break;
                    case R.id.next_btn:

                        // Checks run in order and stop at the first failure, so one alert shows at
                        // a time. Example: old "a", new "b", confirm "c" passes the three empty
                        // checks and shows the mismatch alert.
                        if (oldPwd.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入旧密码！");
                        } else if (password.isEmpty()) {
                            DialogHelper.Alert(mContext, "请输入密码！");
                        } else if (password2.isEmpty()) {
                            DialogHelper.Alert(mContext, "请再次输入密码！");
                        } else if (!password.equals(password2)) {
                            DialogHelper.Alert(mContext, "两次密码输入不一致！");
                        } else {// 修改密码
                            modifyPassword(oldPwd, password);
                        }
                        break;

                    default:
                        break;

                }
            }
        };

        btnSub.setOnClickListener(btnClickListener);
        id_left_btn.setOnClickListener(btnClickListener);

    }


    private void modifyPassword(String oldPwd, String password) {
        // Repeats the empty checks, so the method returns without a request if it is called with
        // blank values.
        if (oldPwd.isEmpty() || password.isEmpty()) {
            return;
        }
        // 判断网络链接
        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }
        showLoading();
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams requestParams = new RequestParams("token", getUserToken());
        requestParams.add("newPwd", password);
        requestParams.add("oldPwd", oldPwd);
        String urlString = AppConfig.API_SERVER + "UserService.ashx" + "?action=ChangePassword";
        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {

            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resStr = new String(responseBody);
                    if (AppConfig.IS_DEBUG) {
                        Log.e(TAG, " suc:" + resStr);
                    }
                    // "{\"".length() is 2, so this matches only a body where "root" sits right
                    // after the opening brace and quote. Example: {"root":[{"message":"OK"}]} has
                    // "root" at index 2.
                    if (resStr.indexOf("root") == "{\"".length()) {
                        JSONObject jsonObject = new JSONObject(resStr);
                        JSONArray jsonArray = jsonObject.getJSONArray("root");
                        JSONObject object = jsonArray.getJSONObject(0);
                        String message = object.getString("message");
                        if (message.equals("OK")) {
                            DialogHelper.Alert(getApplicationContext(), "您的密码已设置成功！");
                            ModifyPasswordActivity.this.finish();
                        } else {
                            DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                        }
                    } else if (resStr.indexOf("error_response") == "{\"".length()) {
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
                // null is passed instead of responseBody, so the server's failure body is not
                // handed on; a message shows only when the returned model has a positive code.
                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, null);
                if (errorModel != null) {
                    if (errorModel.getCode() > 0) {
                        DialogHelper.Alert(mContext, errorModel.getMsg());
                    }
                }
                closeLoading();
            }
        });


    }

}
