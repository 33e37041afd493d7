package com.beldanix.conentFrament;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.beldanix.R;
import com.beldanix.activitys.MainActivity;
import com.beldanix.model.TopProductClassModel;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.Constant;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.KJDB;

/**
 * Home tab: one top tab per TopProductClassModel row that IndexLoadActivity saved in KJDB, each
 * tab showing a ProductListFrament in the pager below. The first row (首页) lists all products with
 * the carousel; every other row lists its own class.
 */
public class IndexFrament extends Fragment {
    private String TAG = IndexFrament.class.getSimpleName();
    private View view;

    private RadioGroup rgTopTabs;
    private ViewPager vpIndex;

    private List<TopProductClassModel> topProductClassModels;
    private List<Fragment> fragmentList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // Keep the inflated view across onCreateView calls, so coming back to the tab neither
            // rebuilds the tabs nor re-requests the lists.
            if (view == null) {
                view = initview(inflater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private View initview(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_index, null, false);

        rgTopTabs = (RadioGroup) view.findViewById(R.id.rgTopTabs);
        vpIndex = (ViewPager) view.findViewById(R.id.vpIndex);

        //搜索按钮切换到分类页的搜索框
        view.findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).searchProducts();
            }
        });

        //从数据库读取顶部分类，顺序即保存顺序，第一个是 首页
        KJDB kjdb = KJDB.create(getActivity(), AppConfig.IS_DEBUG);
        topProductClassModels = kjdb.findAll(TopProductClassModel.class);
        Log.e(TAG, "顶部分类数：" + topProductClassModels.size());

        for (int i = 0; i < topProductClassModels.size(); i++) {
            TopProductClassModel model = topProductClassModels.get(i);
            rgTopTabs.addView(createTab(model.getTitle()));

            // Type 0 is the all-products page with the carousel (the first row only); type 1
            // lists the row's class.
            ProductListFrament productListFrament = new ProductListFrament();
            Bundle bundle = new Bundle();
            bundle.putInt(Constant.PRODUCT_CLASS_ID, model.getClassId());
            bundle.putInt(Constant.PAGEVIEW_TYPE, i == 0 ? 0 : 1);
            productListFrament.setArguments(bundle);
            fragmentList.add(productListFrament);
        }

        // The pages are children of this fragment, so they live and die with it.
        vpIndex.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }
        });

        // 点击标签切换页面
        rgTopTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int position = getTabPosition(checkedId);
                if (position < 0) {
                    return;
                }
                // Moving the pager calls onPageSelected, which checks this same tab again: the
                // group ignores a check of the tab already checked, so this does not loop.
                if (vpIndex.getCurrentItem() != position) {
                    vpIndex.setCurrentItem(position);
                }
            }
        });

        // 滑动页面选中对应标签
        vpIndex.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position < rgTopTabs.getChildCount()) {
                    rgTopTabs.check(rgTopTabs.getChildAt(position).getId());
                }
            }
        });

        if (rgTopTabs.getChildCount() > 0) {
            rgTopTabs.check(rgTopTabs.getChildAt(0).getId());
        }

        return view;
    }

    // 生成一个顶部标签
    private RadioButton createTab(String title) {
        RadioButton tab = new RadioButton(getActivity());
        // The group finds its tabs by id, so each tab gets one of its own.
        tab.setId(View.generateViewId());
        tab.setText(title);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The checked tab is told apart by its colour.
        tab.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
        tab.setGravity(Gravity.CENTER);
        tab.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        tab.setPadding(24, 0, 24, 0);
        tab.setLayoutParams(new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.MATCH_PARENT));
        return tab;
    }

    private int getTabPosition(int checkedId) {
        for (int i = 0; i < rgTopTabs.getChildCount(); i++) {
            if (rgTopTabs.getChildAt(i).getId() == checkedId) {
                return i;
            }
        }
        return -1;
    }

    // 选中标题为 className 的顶部标签（分类页点击小类时调用）；没有这个标签时不变
    public void clickNTopTab(String className) {
        for (int i = 0; i < topProductClassModels.size(); i++) {
            if (className.equals(topProductClassModels.get(i).getTitle())) {
                rgTopTabs.check(rgTopTabs.getChildAt(i).getId());
                return;
            }
        }
        Log.w(TAG, "没有找到分类标签：" + className);
    }
}
