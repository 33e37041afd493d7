package com.beldanix.activitys;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.model.WebModel;

/**
 * Shows one web page in the app: the title and url come from the "web_model" WebModel extra
 * (for example the bundled about page, file:///android_asset/html/about.html).
 */
public class WebViewActivity extends UserBaseActivity {

    private WebView wvContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Binds the title bar's back button to finish.
        BaseInitView();
        InitVew();
    }

    private void InitVew() {
        findViewById(R.id.id_right_btn).setVisibility(View.INVISIBLE); //此界面不需要右侧按钮，所以隐藏掉
        TextView tvTitle = (TextView) findViewById(R.id.title);
        wvContent = (WebView) findViewById(R.id.wvContent);
        // Links open inside this view instead of leaving the app for a browser.
        wvContent.setWebViewClient(new WebViewClient());

        WebModel webModel = (WebModel) getIntent().getSerializableExtra("web_model");
        // Without the extra the screen stays empty.
        if (webModel == null) {
            return;
        }
        tvTitle.setText(webModel.getTitle());
        if (webModel.getUrl() != null) {
            wvContent.loadUrl(webModel.getUrl());
        }
    }
}
