/*
 * Builds the class tab's view once: onCreateView inflates the layout, wires the search button to
 * searchProducts and fills the class list from cached data. searchProducts trims the keyword and
 * either shows an alert when it is empty or opens ProductsActivity with it in the "keywords"
 * extra. showProductClasses adds one bold header per top class and one indented, clickable row per
 * sub-class. A click hands the sub-class title to MainActivity.clickButtomTabs, so the fragment
 * must be hosted by MainActivity.
 */
package com.beldanix.conentFrament;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.beldanix.R;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.ProductsActivity;
import com.beldanix.model.ProductClassModel;
import com.beldanix.model.ProductClassesJsonModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.XutilsGetData;

/**
 * Product classes tab: a keyword search and every top class with its sub-classes, read from the
 * GetAllProductsClass text that NetApiUtil cached at startup. Tapping a sub-class opens the home
 * tab on that class's top tab.
 */
public class ProductClassFragment extends Fragment {
    /**
     * Built once and reused, so the class rows are added only on the first onCreateView and later
     * calls do not add them again.
     */
    private View view;
    private EditText etKeywords;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keep the inflated view across onCreateView calls, like the other tabs.
        if (view == null) {
            // No parent is given, so the view is not attached here; the fragment framework adds
            // the returned view to the container.
            view = inflater.inflate(R.layout.fragment_product_class, null, false);
            etKeywords = (EditText) view.findViewById(R.id.etKeywords);
            view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchProducts();
                }
            });
            showProductClasses((LinearLayout) view.findViewById(R.id.llClasses));
        }
        return view;
    }

    //搜索商品
    private void searchProducts() {
        // Trimming makes input of spaces alone count as empty, e.g. "  " becomes "" and leads to
        // the alert.
        String keywords = etKeywords.getText().toString().trim();
        if (StringUtils.isEmpty(keywords)) {
            DialogHelper.Alert(getActivity(), "请输入搜索关键字");
            return;
        }
        Intent intent = new Intent(getActivity(), ProductsActivity.class);
        intent.putExtra("keywords", keywords);
        startActivity(intent);
    }

    //读取缓存的产品类别并显示；没有缓存或无法解析时不显示
    private void showProductClasses(LinearLayout llClasses) {
        // The key is the full URL NetApiUtil.getProductClassesJsonModel saved the text under.
        String url = AppConfig.API_SERVER + "StoreService.ashx?action=GetAllProductsClass";
        // A null result skips parsing and leaves the list empty.
        String data = new XutilsGetData().getData(getActivity(), url, null);
        ProductClassesJsonModel model = data == null ? null
                : (ProductClassesJsonModel) JSONUtil.JSONToObj(data, ProductClassesJsonModel.class);
        // A missing root list is handled the same way as no data.
        if (model == null || model.getRoot() == null) {
            return;
        }
        // Rows are added in root order, each header directly followed by its sub-classes; e.g.
        // root [A{list:[a1,a2]}, B] yields A, a1, a2, B.
        for (ProductClassModel topClass : model.getRoot()) {
            TextView header = createText(topClass.getTitle());
            header.setTypeface(Typeface.DEFAULT_BOLD);
            llClasses.addView(header);
            // A top class without a list gets only its header.
            if (topClass.getList() == null) {
                continue;
            }
            // subClass is final so the click listener can capture it, and each row keeps its own
            // sub-class.
            for (final ProductClassModel subClass : topClass.getList()) {
                TextView tvSubClass = createText(subClass.getTitle());
                // A left padding of 48 against 24 for headers indents sub-classes under their
                // header; setPadding takes pixels, not dp.
                tvSubClass.setPadding(48, 24, 24, 24);
                tvSubClass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The home tab's top tabs carry the same sub-class titles.
                        ((MainActivity) getActivity()).clickButtomTabs(subClass.getTitle());
                    }
                });
                llClasses.addView(tvSubClass);
            }
        }
    }

    /**
     * Shared look of headers and sub-class rows: 15 sp text and 24, 24, 24, 12 px padding, which
     * sub-class rows replace afterwards.
     */
    private TextView createText(String text) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(15);
        textView.setPadding(24, 24, 24, 12);
        return textView;
    }
}
