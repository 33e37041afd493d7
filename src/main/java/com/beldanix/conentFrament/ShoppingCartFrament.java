/*
 * Shows the shopping cart screen. The layout is inflated once and kept in `view`. Every `onResume`
 * looks up the widgets again, refreshes the total and builds a new list adapter from `CartDb`. Row
 * buttons change or delete an entry through `CartDb`, update the row's model and then call
 * `updateCartTotalPrice`, which sets the total text and switches between the empty panel and the
 * product panel. `initView` must run before `updateCartTotalPrice`, because it assigns the widget
 * fields that method writes to.
 */
package com.beldanix.conentFrament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.beldanix.R;
import com.beldanix.activitys.MainActivity;
import com.beldanix.activitys.SubmitOrderActivity;
import com.beldanix.bll.CartDb;
import com.beldanix.cache.ImageLoader;
import com.beldanix.model.CartProductModel;

import java.util.List;
import java.util.Vector;

public class ShoppingCartFrament extends BaseFragment {
    private final String TAG = "ShoppingCartFrament";

    View view;

    /**
     * 结算和逛商城
     */
    private Button toPay;
    private TextView toLook;
    private LinearLayout emptyLayout, haveProductsBox;

    private ListView lvCart = null;
    private TextView tvTotalPrice;

    /**
     * The fragment is not attached while its fields initialise, so `getActivity()` returns null
     * here; `initView` replaces this with `getContext()` before any use.
     */
    private Context mContext = getActivity();

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = null;

        try {
            // The inflated tree is cached in `view`, so later calls return the same widgets
            // instead of inflating a new copy.
            if (view == null) {
                view = inflater.inflate(R.layout.ui_shoppingcart, null, false);
            }

            Log.e(TAG, "  ShoppingCartFrament重新实例化了，fuck~!");
            v = view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * 计算购物车的总价格和显示购物车的数量
     */
    public void updateCartTotalPrice() {
        // The text is whatever `CartDb` returns for the total, followed by the "元" suffix.
        tvTotalPrice.setText(CartDb.getCartTotalPrice(getActivity()) + "元");

        int cartTotalNum = CartDb.getCartAllNum(getActivity());
        // With a count of 3, the product panel is shown and the button reads "去结算(3)". With 0, the
        // empty panel is shown and the button label is not changed.
        if (cartTotalNum > 0) {
            emptyLayout.setVisibility(View.GONE);
            haveProductsBox.setVisibility(View.VISIBLE);
            toPay.setText("去结算(" + cartTotalNum + ")");
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            haveProductsBox.setVisibility(View.GONE);
        }
    }

    /**
     * 先初始化购物车
     */
    private void initView() {
        // This runs from `onResume`, when the fragment is attached, so a context is available
        // here.
        mContext = getContext();
        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_title.setText("购物车");
        view.findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);

        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
        haveProductsBox = (LinearLayout) view.findViewById(R.id.haveProductsBox);
        lvCart = (ListView) view.findViewById(R.id.lvCart);
        toPay = (Button) view.findViewById(R.id.toPay);
        tvTotalPrice = (TextView) view.findViewById(R.id.total);
        toLook = (TextView) view.findViewById(R.id.toLook);

        // This must come after the lookups above, because it writes to `tvTotalPrice`,
        // `emptyLayout`, `haveProductsBox` and `toPay`.
        updateCartTotalPrice();

        toPay.setOnClickListener(btnClickCheckOut);
        toLook.setOnClickListener(btnClickCheckOut);

        // A new adapter is built on each resume, so the rows always match what `CartDb` holds at
        // that moment.
        itemsAdapter = new CartItemsAdapter(mContext);
        List<CartProductModel> listModels = CartDb.getCartProductModelList(mContext);

        if (listModels != null && listModels.size() > 0) {
            for (int i = 0; i < listModels.size(); i++) {
                itemsAdapter.addItem(listModels.get(i));
            }
        }

        lvCart.setAdapter(itemsAdapter);

    }

    /**
     * Rebinds the visible rows, which requests each image again. It does nothing until `initView`
     * has created the adapter.
     */
    public void updateCartProductPhotos() {
        Log.e(TAG, "updateCartProductPhotos执行成功了。");
        if (itemsAdapter != null) itemsAdapter.notifyDataSetChanged();
    }

    CartItemsAdapter itemsAdapter;

    /**
     * The tag is stored in the arguments under the key "title".
     */
    public static ShoppingCartFrament newInstance(String tag) {
        ShoppingCartFrament frag = new ShoppingCartFrament();
        Bundle args = new Bundle();
        args.putString("title", tag);
        frag.setArguments(args);
        return frag;
    }

    public class CartItemsAdapter extends BaseAdapter {
        /**
         * Rows are kept in the order `CartDb` returned them, and adapter positions index into this
         * vector.
         */
        private Vector<CartProductModel> mModels = new Vector<CartProductModel>();
        private Context context;
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;

        public CartItemsAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
            mImageLoader = new ImageLoader(context);
        }

        public ImageLoader getImageLoader() {
            return this.mImageLoader;
        }

        public void addItem(CartProductModel model) {
            mModels.add(model);
        }

        public void clean() {
            mModels.clear();
        }

        public void notifyDataSetChangedListView() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mModels.size();
        }

        @Override
        public Object getItem(int position) {
            // A position past the end returns null instead of throwing.
            return position >= getCount() ? null : mModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // A new row inflates the layout and caches its widgets in a `ViewHolder`; a recycled
            // row reuses the holder kept in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cc_cart_item, null);
                vh = new ViewHolder();
                vh.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                vh.ibtnAdd = (ImageButton) convertView.findViewById(R.id.ibtnAdd);
                vh.ibtnReduction = (ImageButton) convertView
                        .findViewById(R.id.ibtnReduction);
                vh.tvImageUrl = (ImageView) convertView
                        .findViewById(R.id.tvImageUrl);
                vh.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
                vh.ibtnDelete = (ImageButton) convertView
                        .findViewById(R.id.ibtnDelete);
                vh.txtNum = (EditText) convertView.findViewById(R.id.txtNum);

                convertView.setTag(vh);

            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            CartProductModel model = mModels.get(position);
            // An image is requested only when the URL is non-empty and longer than 5 characters.
            if (!StringUtils.isEmpty(model.getImageUrl()) && model.getImageUrl().length() > 5) {
                Log.e(TAG, (mImageLoader == null) + "model.getImageUrl()：" + model.getImageUrl());
                getImageLoader().DisplayImage(model.getImageUrl(), vh.tvImageUrl, false);
            }

            // These are captured for the listeners below. The listeners are set again on every
            // bind, so a recycled row acts on the product it currently shows.
            final int pid = model.getPid();
            final int location = position;
            // 删除商品
            vh.ibtnDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The entry is removed from the database first, then from the vector by its
                    // bound position, and the list is redrawn. For example, deleting row 1 of 3
                    // leaves 2 rows, which rebind as positions 0 and 1.
                    CartDb.deleteCartProduct(context, pid);
                    // 更新界面
                    mModels.remove(location);
                    notifyDataSetChangedListView();

                    // 改变价格总和显示
                    updateCartTotalPrice();
                }
            });

            vh.tvTitle.setText(model.getProductName());
            vh.txtNum.setText(String.valueOf(model.getNumber()));
            vh.tvPrice.setText("￥" + model.getPrice());

            vh.ibtnAdd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // CartDb returns the new quantity, which is written to the field and to the
                    // row's model, so a redraw of the list keeps it.
                    int proNum = CartDb.addCartProductNum(context, pid);
                    model.setNumber(proNum);
                    vh.txtNum.setText(String.valueOf(proNum));

                    // 改变价格总和显示
                    updateCartTotalPrice();
                }
            });
            vh.ibtnReduction.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Like the add button, this writes the quantity returned by `CartDb` to the
                    // row's model and to its field.
                    int proNum = CartDb.reductionCartProductNum(context, pid);
                    model.setNumber(proNum);
                    vh.txtNum.setText(String.valueOf(proNum));

                    // 改变价格总和显示
                    updateCartTotalPrice();
                }
            });

            return convertView;
        }

        /**
         * Holds one row's widgets so a recycled row skips the `findViewById` lookups.
         */
        class ViewHolder {
            TextView tvTitle, tvPrice;
            ImageButton ibtnAdd, ibtnDelete, ibtnReduction;
            ImageView tvImageUrl;
            EditText txtNum;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after `onCreateView`, so `view` is already inflated when `initView` reads from it.
        initView();
        Log.e(TAG, "周期开始：onResume");

    }

    /**
     * One handler serves both the checkout button and the browse link, choosing by view id.
     */
    View.OnClickListener btnClickCheckOut = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.toLook:
                    ((MainActivity) getActivity()).clickMainTabs(0);

                    break;
                case R.id.toPay:

                    // This uses the context assigned in `initView`.
                    intent = new Intent(mContext, SubmitOrderActivity.class);
                    startActivity(intent);

                    break;
                default:
                    break;
            }
        }
    };
}
