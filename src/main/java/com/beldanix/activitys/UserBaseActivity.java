package com.beldanix.activitys;

import android.view.View;

import com.beldanix.R;

/**
 * Base of the screens with the shared title bar.
 */
public class UserBaseActivity extends BaseActivity {

    // 标题栏的返回按钮关闭当前界面
    protected void BaseInitView() {
        findViewById(R.id.id_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
