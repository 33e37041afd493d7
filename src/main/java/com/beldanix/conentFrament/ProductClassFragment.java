package com.beldanix.conentFrament;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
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

import java.util.List;

/**
 * Product classes tab: a keyword search and every top class with its sub-classes, read from the
 * GetAllProductsClass text that NetApiUtil cached at startup. Tapping a sub-class opens the home
 * tab on that class's top tab.
 */
public class ProductClassFragment extends Fragment {
    private String TAG = ProductClassFragment.class.getSimpleName();
    private View view;

    private EditText etKeywords;
    private Button btnSearch;
    private LinearLayout llClasses;

    private XutilsGetData xutilsGetData = new XutilsGetData();

    // 每行显示的小类个数
    private static final int CLASSES_PER_ROW = 3;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Keep the inflated view across onCreateView calls, like the other tabs.
            if (view == null) {
                view = initview(inflater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private View initview(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_product_class, null, false);

        etKeywords = (EditText) view.findViewById(R.id.etKeywords);
        btnSearch = (Button) view.findViewById(R.id.btnSearch);
        llClasses = (LinearLayout) view.findViewById(R.id.llClasses);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchProducts();
            }
        });
        // 软键盘的搜索键和按钮一样
        etKeywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchProducts();
                    return true;
                }
                return false;
            }
        });

        showProductClasses();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cache may have been empty when the view was built; try again while nothing shows.
        if (llClasses != null && llClasses.getChildCount() == 0) {
            showProductClasses();
        }
    }

    //搜索商品
    private void searchProducts() {
        String keywords = etKeywords.getText().toString().trim();
        if (StringUtils.isEmpty(keywords)) {
            DialogHelper.Alert(getActivity(), "请输入搜索关键字");
            return;
        }
        Intent intent = new Intent(getActivity(), ProductsActivity.class);
        intent.putExtra("keywords", keywords);
        startActivity(intent);
    }

    //读取缓存的产品类别并显示
    private void showProductClasses() {
        llClasses.removeAllViews();
        // The key is the full URL NetApiUtil.getProductClassesJsonModel saved the text under.
        String url = AppConfig.API_SERVER + "StoreService.ashx?action=GetAllProductsClass";
        String data = xutilsGetData.getData(getActivity(), url, null);
        if (data == null) {
            Log.w(TAG, "没有缓存的产品类别数据");
            return;
        }
        ProductClassesJsonModel productClassesJsonModel = (ProductClassesJsonModel) JSONUtil.JSONToObj(data, ProductClassesJsonModel.class);
        // Missing or unparseable text shows nothing.
        if (productClassesJsonModel == null || productClassesJsonModel.getRoot() == null) {
            return;
        }

        for (ProductClassModel topClass : productClassesJsonModel.getRoot()) {
            llClasses.addView(createHeader(topClass.getTitle()));

            List<ProductClassModel> subClasses = topClass.getList();
            if (subClasses == null || subClasses.size() == 0) {
                continue;
            }
            // Sub-classes go three to a row; the last row is filled up with empty cells so every
            // cell keeps the same width.
            LinearLayout row = null;
            for (int i = 0; i < subClasses.size(); i++) {
                if (i % CLASSES_PER_ROW == 0) {
                    row = createRow();
                    llClasses.addView(row);
                }
                row.addView(createSubClass(subClasses.get(i)));
            }
            int rest = subClasses.size() % CLASSES_PER_ROW;
            if (rest > 0) {
                for (int i = rest; i < CLASSES_PER_ROW; i++) {
                    View empty = new View(getActivity());
                    empty.setLayoutParams(createCellParams());
                    row.addView(empty);
                }
            }
        }
    }

    // 大类标题
    private TextView createHeader(String title) {
        TextView header = new TextView(getActivity());
        header.setText(title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        header.setTextColor(Color.parseColor("#333333"));
        header.setTypeface(Typeface.DEFAULT_BOLD);
        header.setPadding(dp2px(12), dp2px(12), dp2px(12), dp2px(6));
        header.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return header;
    }

    private LinearLayout createRow() {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp2px(8), 0, dp2px(8), 0);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private LinearLayout.LayoutParams createCellParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp2px(40), 1);
        params.setMargins(dp2px(4), dp2px(4), dp2px(4), dp2px(4));
        return params;
    }

    // 小类按钮，点击后切换到首页对应的分类标签
    private TextView createSubClass(final ProductClassModel subClass) {
        TextView tvSubClass = new TextView(getActivity());
        tvSubClass.setText(subClass.getTitle());
        tvSubClass.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvSubClass.setTextColor(Color.parseColor("#333333"));
        tvSubClass.setBackgroundColor(Color.parseColor("#FFFFFF"));
        tvSubClass.setGravity(Gravity.CENTER);
        tvSubClass.setSingleLine(true);
        tvSubClass.setLayoutParams(createCellParams());
        tvSubClass.setClickable(true);
        tvSubClass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home tab's top tabs carry the same sub-class titles (IndexLoadActivity saves
                // them from this same answer).
                ((MainActivity) getActivity()).clickButtomTabs(subClass.getTitle());
            }
        });
        return tvSubClass;
    }

    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
