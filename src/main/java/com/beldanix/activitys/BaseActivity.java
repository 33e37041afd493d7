/*
 * Gives every screen built on it the user token kept in shared data and a single loading dialog:
 * showLoading creates the dialog on first use and shows it, and closeLoading dismisses it and
 * drops the reference.
 */
package com.beldanix.activitys;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import com.beldanix.control.CustomProgressDialog;
import com.beldanix.utils.Constant;
import com.beldanix.utils.ShareDataUtils;

/**
 * Base of the app's screens: the user's token and the loading dialog.
 */
public class BaseActivity extends AppCompatActivity {
    private Dialog dialog;

    //获取从客户端保存的该用户的ValidateToken
    public String getUserToken() {
        return ShareDataUtils.getSharedStringData(this, Constant.TOKEN);
    }

    /**
     * 显示加载框
     */
    public void showLoading() {
        if (dialog == null) {
            dialog = new CustomProgressDialog(this, null, 0).createLoadingDialog(this);
        }
        dialog.show();
    }

    /**
     * 隐藏加载框
     */
    public void closeLoading() {
        if (dialog != null) {
            dialog.dismiss();
            // Dropped so that the next showLoading builds a new dialog.
            dialog = null;
        }
    }
}
