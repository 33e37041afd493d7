/*
 * Shows the account center screen and sends each tap to the matching screen. The view is inflated
 * once and reused on later onCreateView calls. On every onResume, the presence of a stored token
 * in shared preferences decides which of two header boxes is visible and sets the static isLogined
 * flag. onClick uses that flag to open the requested screen, or LoginActivity instead when logged
 * out. Logging out blanks the token and reruns the same check.
 */
package com.beldanix.conentFrament;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.beldanix.R;
import com.beldanix.activitys.FeedbackActivity;
import com.beldanix.activitys.LoginActivity;
import com.beldanix.activitys.ModifyPasswordActivity;
import com.beldanix.activitys.MyFavoritedProductsActivity;
import com.beldanix.activitys.MyInfoActivity;
import com.beldanix.activitys.MyOrdersActivity;
import com.beldanix.activitys.WebViewActivity;
import com.beldanix.model.WebModel;
import com.beldanix.utils.CommonUtil;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.ShareDataUtils;

public class AccountCenterFrament extends Fragment implements View.OnClickListener {
    private String TAG = AccountCenterFrament.class.getSimpleName();
    /**
     * Kept after the first inflation so later onCreateView calls return the same view instead of
     * inflating again.
     */
    View view;

    //等待付款
    LinearLayout llWaitPay;
    //我的订单
    LinearLayout llMyOrders;

    //已取消订单
    LinearLayout llCanceled;
    //等待发货
    LinearLayout llWaitSend;

    //我的收藏
    LinearLayout llMyFavorite;

    //我的信息
    LinearLayout llbtnMyInfo;
    //修改密码
    LinearLayout llbtnModifyPassword;

    //宝贵意见
    LinearLayout llbtnFeedback;
    //关于我们
    LinearLayout llbtnAboutUs;

    //退出事件
    private Button btnExit;

    //登陆和没登陆的切换区域
    LinearLayout llLoginedBox;
    LinearLayout llNoLoginedBox;

    /**
     * Tapping it opens login only while logged out.
     */
    TextView userName;
    TextView userLoginedName;
    //版本区域
    TextView tvVersion;
    /**
     * Static, so every instance of this fragment shares it. It is refreshed only in resumeEvent,
     * so onClick sees the state from the last resume or logout.
     */
    static boolean isLogined = false;

    /**
     * Each navigation branch assigns a fresh Intent here before starting it.
     */
    Intent targetIntent;
    /**
     * Rebuilt on every click, whether or not that click needs it.
     */
    Intent loginIntent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // If inflation throws, the error is printed and null is returned, leaving the fragment
        // without a view.
        try {
            if (view == null) {
                view = inFlater(inflater);
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inflates without attaching to a parent, stores the result in view and wires its children.
     */
    public View inFlater(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_account_center, null, false);
        initView(view);

        return view;
    }

    /**
     * Looks up every widget, sets the title text and hides the title bar's left and right buttons,
     * then registers listeners. initOnClick must run last because it uses these fields.
     */
    private void initView(View view) {
        userName = (TextView) view.findViewById(R.id.userName);
        userLoginedName = (TextView) view.findViewById(R.id.userLoginedName);

        //整体区域
        llLoginedBox = (LinearLayout) view.findViewById(R.id.llLoginedBox);
        llNoLoginedBox = (LinearLayout) view.findViewById(R.id.llNoLoginedBox);

        //修改密码区域
        llbtnModifyPassword = (LinearLayout) view.findViewById(R.id.llbtnModifyPassword);
        llbtnMyInfo = (LinearLayout) view.findViewById(R.id.llbtnMyInfo);
        llbtnFeedback = (LinearLayout) view.findViewById(R.id.llbtnFeedback);

        llWaitPay = (LinearLayout) view.findViewById(R.id.llWaitPay);
        llMyOrders = (LinearLayout) view.findViewById(R.id.llMyOrders);
        llCanceled = (LinearLayout) view.findViewById(R.id.llCanceled);
        llWaitSend = (LinearLayout) view.findViewById(R.id.llWaitSend);
        llMyFavorite = (LinearLayout) view.findViewById(R.id.llMyFavorite);

        tvVersion = (TextView) view.findViewById(R.id.tvVersion);
        llbtnAboutUs = (LinearLayout) view.findViewById(R.id.llbtnAboutUs);

        btnExit = (Button) view.findViewById(R.id.btnExit);
        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        tvTitle.setText("帐户中心");
        view.findViewById(R.id.id_left_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE);
        initOnClick();
    }

    /**
     * Makes this fragment the one listener for every clickable area, and also fills in the version
     * label.
     */
    private void initOnClick() {
        btnExit.setOnClickListener(this);
        userName.setOnClickListener(this);
        llbtnModifyPassword.setOnClickListener(this);
        llbtnMyInfo.setOnClickListener(this);
        llbtnFeedback.setOnClickListener(this);
        llMyOrders.setOnClickListener(this);
        llWaitPay.setOnClickListener(this);
        llCanceled.setOnClickListener(this);
        llWaitSend.setOnClickListener(this);
        llMyFavorite.setOnClickListener(this);
        llbtnAboutUs.setOnClickListener(this);

        String version = CommonUtil.getVerName(getActivity());
        tvVersion.setText("版本：" + version);

    }

    /**
     * A non-empty saved token counts as logged in; the shown name comes from getUserName.
     */
    protected void resumeEvent() {
        isLogined = !StringUtils.isEmpty(getUserToken());
        Log.e(TAG, "周期开始：isLogined：" + isLogined);
        if (isLogined) {
            llLoginedBox.setVisibility(View.VISIBLE);
            llNoLoginedBox.setVisibility(View.GONE);
            userLoginedName.setText(getUserName());
        } else {
            llLoginedBox.setVisibility(View.GONE);
            llNoLoginedBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the check runs on each resume, returning from LoginActivity updates the header.
        resumeEvent();
        Log.e(TAG, "周期开始：onResume111");
    }

    @Override
    public void onClick(View v) {
        loginIntent = new Intent(getActivity(), LoginActivity.class);
        switch (v.getId()) {
            // Shows the alert, then blanks the stored token and reruns resumeEvent, so the header
            // and isLogined switch to the logged-out state at once.
            case R.id.btnExit:
                DialogHelper.Alert(getActivity(), "您的帐号已成功注销");
                ShareDataUtils.setSharedStringData(getActivity(), "Os3J2PuS4WCQQlvqj", "");
                resumeEvent();
                break;
            case R.id.userName://点击账户中心主页
                if (!isLogined) {
                    startActivity(loginIntent);
                }
                break;
            // Each order entry passes an orderState extra to MyOrdersActivity: 1 here, 2 for
            // waiting to ship, -1 for cancelled and 0 for all orders.
            case R.id.llWaitPay://等待付款
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyOrdersActivity.class);
                    targetIntent.putExtra("orderState", 1);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;
            case R.id.llWaitSend://等待发货
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyOrdersActivity.class);
                    targetIntent.putExtra("orderState", 2);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;
            case R.id.llCanceled://已取消订单
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyOrdersActivity.class);
                    targetIntent.putExtra("orderState", -1);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;
            case R.id.llMyOrders://我的订单
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyOrdersActivity.class);
                    targetIntent.putExtra("orderState", 0);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;
            case R.id.llMyFavorite://我的收藏
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyFavoritedProductsActivity.class);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;

            case R.id.llbtnMyInfo://我的信息
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), MyInfoActivity.class);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;

            case R.id.llbtnModifyPassword://修改密码
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), ModifyPasswordActivity.class);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;

            case R.id.llbtnFeedback://宝贵意见
                if (isLogined) {
                    targetIntent = new Intent(getActivity(), FeedbackActivity.class);
                    startActivity(targetIntent);
                } else {
                    startActivity(loginIntent);
                }
                break;
            // The only entry that opens without login. It passes WebViewActivity a WebModel that
            // points at a bundled asset page.
            case R.id.llbtnAboutUs://关于我们
                WebModel webModel = new WebModel();
                webModel.setTitle("关于我们");
                webModel.setUrl("file:///android_asset/html/about.html");
                targetIntent = new Intent(getActivity(), WebViewActivity.class);
                targetIntent.putExtra("web_model", webModel);
                startActivity(targetIntent);
                break;
            default:
                break;
        }
    }

    //获取从客户端保存的该用户的ValidateToken
    public String getUserToken() {
        // Reads the same key that the logout branch blanks.
        return ShareDataUtils.getSharedStringData(getActivity(), "Os3J2PuS4WCQQlvqj");
    }

    //获取当前用户名
    public String getUserName() {
        // If the value under the first key is empty, the value under a second key is used instead.
        String name = ShareDataUtils.getSharedStringData(getActivity(), "W4wM5YavQ6Xd0hZz");
        if (name.isEmpty()) {
            name = ShareDataUtils.getSharedStringData(getActivity(), "k1NLZLX4onEnhy8a");
        }
        return name;
    }

}
