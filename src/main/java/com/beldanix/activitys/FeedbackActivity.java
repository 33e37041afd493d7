/*
 * Feedback screen where the user enters a message and a contact; submitting posts both, with the
 * user's token, to the server's Suggestion action. Submission checks that both fields are filled
 * and that the network is up before showing the loading view. The response handler then reads the
 * body by its leading key: an OK message closes the screen, error code 2012 sends the user to
 * login, and other cases show an alert. The left title button finishes the activity.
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
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends UserBaseActivity implements View.OnClickListener {

    private Button btnSubmit;
    private EditText etContent;

    private EditText etContact;

    /** 调试的TAG */
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_feedback);
        // Base-class view setup runs before this screen looks up its own views.
        BaseInitView();
        InitVew();
    }

    private void InitVew() {
        ((TextView) findViewById(R.id.title)).setText("意见反馈");
        etContent = (EditText) findViewById(R.id.etContent);
        etContact = (EditText) findViewById(R.id.etContact);

        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE); //此界面不需要右侧按钮，所以隐藏掉
        ImageButton ibtnLeftBack = (ImageButton) findViewById(R.id.id_left_btn);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        ibtnLeftBack.setOnClickListener(this);
    }

    private void submitFeedbackInfo() {

        String content = etContent.getText().toString();
        String contact = etContact.getText().toString();

        // Checked in order, so with both fields empty only the content prompt appears.
        if (StringUtils.isEmpty(content)) {
            DialogHelper.Alert(mContext, "请输入反馈内容");
        } else if (StringUtils.isEmpty(contact)) {
            DialogHelper.Alert(mContext, "请输入您的联系方式");
        } else {
            // When offline, no request is sent and the loading view is never shown.
            if (!NetUtils.isConnected(mContext)) {
                DialogHelper.Alert(getApplicationContext(), "请检查您的网络！");
            } else {
                // The callbacks below close this again on each path except error code 2012, which
                // finishes the activity instead.
                showLoading();

                AsyncHttpClient client = new AsyncHttpClient();// http 网络访问
                RequestParams requestParams = new RequestParams();
                requestParams.add("content", content);
                requestParams.add("contact", contact);
                requestParams.add("token", getUserToken());

                String urlString = AppConfig.API_SERVER + "UserService.ashx?action=Suggestion";
                client.post(mContext, urlString, requestParams, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String resStr = (new String(responseBody));
                            if (AppConfig.IS_DEBUG) {
                                Log.e(TAG, " suc:" + resStr);
                            }
                            // The key is expected at offset 2, right after the opening brace and
                            // quote: in {"root":[{"message":"OK"}]}, '{' is at 0, '"' at 1 and 'r'
                            // at 2. A body in any other shape, such as one with a space before the
                            // key, matches neither branch and only closes the loading view.
                            if (resStr.indexOf("root") == 2) {
                                JSONObject jsResJsonObject = new JSONObject(resStr);
                                JSONArray rootArray = jsResJsonObject.getJSONArray("root");
                                // Only the first element's message is read; anything other than
                                // exactly OK shows the busy-server alert.
                                String msg = rootArray.getJSONObject(0).getString("message");
                                if (msg.equals("OK")) {
                                    DialogHelper.Alert(getApplicationContext(), "您的反馈信息已经提交成功！");
                                    FeedbackActivity.this.finish();
                                } else {
                                    DialogHelper.Alert(getApplicationContext(), "服务器繁忙，请稍候再试！");
                                }
                            } else if (resStr.indexOf("error_response") == 2) {
                                ErrorModel errorModel = UiHelper.convertObject(responseBody);
                                // Error code 2012 opens LoginActivity and closes this screen
                                // instead of alerting.
                                if (errorModel.getCode() == 2012) {
                                    startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
                                    FeedbackActivity.this.finish();
                                    return;
                                }
                                DialogHelper.Alert(getApplicationContext(), errorModel.getMsg());
                            }
                        } catch (JSONException ex) {
                            DialogHelper.Alert(mContext, "返回数据格式错误");
                            ex.printStackTrace();
                        }
                        closeLoading();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        closeLoading();
                        // An alert appears only when the helper yields a model with a positive
                        // code; otherwise the failure just closes the loading view.
                        ErrorModel errorModel = UiHelper.baseOnFailure(mContext, responseBody);
                        if (errorModel != null && errorModel.getCode() > 0) {
                            DialogHelper.Alert(mContext, errorModel.getMsg());
                        }
                    }
                });

            }

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmit:
                submitFeedbackInfo();
                break;

            case R.id.id_left_btn:
                finish();
                break;
            default:
                break;
        }
    }
}
