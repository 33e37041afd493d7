/*
 * Shows the signed-in user's profile and lets the user edit it. onCreate inflates the layout and
 * binds the views in InitVew, then posts the stored token to the UserInfo action. The async
 * response fills the nickname, mobile, email and sex radio group. Pressing submit reads those
 * views back, checks the nickname and the network, and posts the values with the token to
 * ModifyUserInfo; an "OK" answer finishes the screen. Both responses are read as JSON, and the
 * branch taken depends on where "root" or "error_response" appears in the body.
 */
package com.beldanix.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.beldanix.R;
import com.beldanix.bll.UiHelper;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.UserInfoJsonModel;
import com.beldanix.model.UserInfoModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.NetUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的信息页
 */
public class MyInfoActivity extends UserBaseActivity implements View.OnClickListener {

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Captured once and used as the context for requests and dialogs, including from inside the
     * anonymous response handlers.
     */
    private Context mContext = this;

    private EditText txtUserName;
    private EditText etEmail;
    private RadioGroup rgSex;
    private TextView tvMobile;
    private Button btnSubmit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_my_info);

        // BaseInitView from the base class runs before InitVew, and both must finish before
        // getUserInfo because its callback writes into the bound views.
        BaseInitView();

        InitVew();

        String token = getUserToken();

        getUserInfo(token);
    }

    private void InitVew() {

        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText("我的信息");

        txtUserName = (EditText) findViewById(R.id.nameEt);
        etEmail = (EditText) findViewById(R.id.etEmail);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        rgSex = (RadioGroup) findViewById(R.id.rgSex);

        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);

        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        ibtnLeftBack.setOnClickListener(this);
    }

    /**
     * 用户信息
     * @param token
     */
    private void getUserInfo(String token) {

        // An empty token skips the request entirely and leaves the form blank; the token must be
        // non-null, since isEmpty is called on it directly.
        if (!token.isEmpty()) {
            if (!NetUtils.isConnected(mContext)) {
                DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            }else{

                AsyncHttpClient client = new AsyncHttpClient();

                String urlString = AppConfig.API_SERVER + "UserService.ashx?action=UserInfo";

                RequestParams requestParams = new RequestParams();
                requestParams.put("token", token);

                // The post is asynchronous, so the handler runs later and writes into the fields
                // bound in InitVew.
                client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                try {

                                    String resStr = new String(bytes);

                                    if (AppConfig.IS_DEBUG) {
                                        Log.e(TAG, "getUserInfo suc:" + resStr);
                                    }

                                    // Index 2 means the body starts with an opening brace and a
                                    // quote followed by the key; in {"root":[...]} the 'r' sits at
                                    // position 2. A body with leading whitespace or another first
                                    // key matches neither branch and shows nothing.
                                    if (resStr.indexOf("root") == 2) {

                                        UserInfoJsonModel modelJson = (UserInfoJsonModel) JSONUtil.JSONToObj(resStr, UserInfoJsonModel.class);
                                        // Only the first element of root is used; an empty list
                                        // throws IndexOutOfBoundsException, which the catch below
                                        // turns into the format-error alert.
                                        UserInfoModel model = modelJson.getRoot().get(0);
                                        txtUserName.setText(model.getNickName());
                                        tvMobile.setText(model.getMobilePhone());
                                        etEmail.setText(model.getEmail());
                                        // A null sex value makes the string switch in
                                        // getRadioButtonValue throw NullPointerException, which
                                        // also lands in the catch.
                                        rgSex.check(getRadioButtonValue(model.getSex()));


                                    } else if (resStr.indexOf("error_response") == 2) {
                                        ErrorModel errorModel = UiHelper.convertObject(bytes);
                                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                                    }

                                } catch (Exception ex) {
                                    DialogHelper.Alert(getApplicationContext(), "返回数据格式错误");
                                    ex.printStackTrace();
                                }

                                // Runs after whichever branch was taken, including after the
                                // catch.
                                closeLoading();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                                throwable.printStackTrace();
                                String errorStr =  getResources().getString(R.string.default_error);
                                DialogHelper.Alert(mContext, errorStr);

                                closeLoading();
                            }
                        }
                );
            }
        }
    }

    /**
     * Maps the server's sex string to a radio button id: "男" gives rbSex1, "女" gives rbSex2, and
     * anything else, including an empty string, gives rbSex3.
     */
    protected int getRadioButtonValue(String value) {
        int radioBtnId = R.id.rbSex3;
        switch (value){
            case "男":
                radioBtnId = R.id.rbSex1;
                break;
            case "女":
                radioBtnId = R.id.rbSex2;
                break;
            default:
                radioBtnId = R.id.rbSex3;
                break;
        }


        return radioBtnId;
    }

    private  void submitModifyMyInfo(){

        String nickName = txtUserName.getText().toString();
        String email = etEmail.getText().toString();
        String sex = "";

        // 取得选中的性别按钮，其tag为提交的性别值
        RadioButton rbtnSelected = (RadioButton) findViewById(rgSex.getCheckedRadioButtonId());
        // getCheckedRadioButtonId returns -1 when no button is checked, so this line relies on a
        // selection being made, which getUserInfo does once its response arrives.
        sex = rbtnSelected.getTag().toString();

        // This check runs after sex has been read, and only the nickname is required; an empty
        // email is sent as is.
        if(StringUtils.isEmpty(nickName)){
            DialogHelper.Alert( mContext, "请输入您的昵称");
            return;
        }

        if (!NetUtils.isConnected(mContext)) {
            DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            return;
        }

        // The loading indicator is shown only after both checks pass, so the early returns above
        // leave nothing to close.
        showLoading();

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams requestParams = new RequestParams();
        requestParams.add("nickName",nickName);
        requestParams.add("email",email);
        requestParams.add("sex",sex);
        requestParams.add("token",getUserToken());

        String urlString = AppConfig.API_SERVER + "UserService.ashx?action=ModifyUserInfo";
        client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                try {
                    String resStr = new String(bytes);

                    if(AppConfig.IS_DEBUG){
                        Log.e(TAG, " suc:" + resStr);
                    }

                    if (resStr.indexOf("root") == 2) {

                        JSONObject jobj = new JSONObject(resStr);

                        JSONArray array = jobj.getJSONArray("root");

                        String res = array.getJSONObject(0).getString("message");

                        // Success requires the message of the first root element to equal "OK"
                        // exactly; any other message shows the busy alert and keeps the screen
                        // open.
                        if (res.equals("OK")) {
                            DialogHelper.Alert(getApplicationContext(), "您的个人信息修改成功！");
                            finish();

                        } else {
                            DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                        }

                    } else if (resStr.indexOf("error_response") == 2) {
                        ErrorModel errorModel = UiHelper.convertObject(bytes);
                        // Code 2012 sends the user to LoginActivity and finishes this screen,
                        // returning before both the alert and the closeLoading call below.
                        if(errorModel.getCode() == 2012){

                            Intent intent = new Intent(MyInfoActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                    }
                } catch (JSONException ex) {
                    // Only JSONException is caught here, so this alert covers malformed JSON and
                    // missing root or message keys.
                    DialogHelper.Alert(mContext, "返回数据格式错误");
                    ex.printStackTrace();
                }

                closeLoading();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // The loading indicator is closed first; the result of baseOnFailure is shown only
                // when it carries a positive code.
                closeLoading();
                ErrorModel errorModel = UiHelper.baseOnFailure(mContext, bytes);
                if (errorModel != null && errorModel.getCode() > 0) {
                    DialogHelper.Alert(mContext, errorModel.getMsg());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the back button closes the screen and the submit button starts
        // the update.
        switch (v.getId()) {
            case R.id.id_left_btn:
                finish();
                break;
            case R.id.btnSubmit:
                submitModifyMyInfo();
                break;
            default:
                break;
        }
    }
}
