/*
 * Stores a message and an animation resource chosen at construction, and createLoadingDialog
 * builds a new dialog from cl_dialog_loading on every call. The constructor's context is not
 * stored; the context passed to createLoadingDialog inflates the view and owns the dialog.
 */
package com.beldanix.control;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldanix.R;

/**
 * 加载等待对话框：旋转动画加提示文字，不能用返回键取消。
 * msg 为空时显示默认提示，anim 为 0 时用 R.anim.loading1。
 */
public class CustomProgressDialog {
    private final String msg;
    private final int anim;

    public CustomProgressDialog(Context context, String msg, int anim) {
        // Only null is replaced; any other string is shown as given.
        this.msg = msg == null ? "正在加载中...." : msg;
        this.anim = anim == 0 ? R.anim.loading1 : anim;
    }

    public Dialog createLoadingDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.cl_dialog_loading, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView img = (ImageView) v.findViewById(R.id.img);
        ((TextView) v.findViewById(R.id.tipTextView)).setText(msg);
        // The animation starts on the image before the dialog is shown.
        img.startAnimation(AnimationUtils.loadAnimation(context, anim));

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        // The dialog_view LinearLayout becomes the content, at MATCH_PARENT in both directions.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }
}
