package com.beldanix.customAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.FormatUtil;
import com.beldanix.utils.XutilsGetData;

import java.util.ArrayList;
import java.util.List;

/**
 * Product rows (image, name, price) for the home lists, the search results and the favourites.
 * The adapter holds the caller's list object itself, so rows the caller adds to that list show
 * after the next notifyDataSetChanged.
 */
public class ProductListAdapter extends BaseAdapter {

    public class Viewholder {
        ImageView ivProductImg;
        TextView tvProductName;
        TextView tvProductPrice;
    }

    private List<ProductModel> list;

    private Context context;

    public ProductListAdapter(Context context, List<ProductModel> list) {
        super();
        this.context = context;
        // A null list is kept as an empty one, so getCount never throws.
        this.list = list == null ? new ArrayList<ProductModel>() : list;
    }

    public void setProductModels(List<ProductModel> list) {
        this.list = list == null ? new ArrayList<ProductModel>() : list;
        notifyDataSetChanged();
    }

    public void addItem(ProductModel model) {
        // Duplicates are detected with ProductModel.equals (same id). The list may already hold
        // the model when the caller shares it, so the view is told of the change either way.
        if (model != null && !this.list.contains(model)) {
            this.list.add(model);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ProductModel getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Viewholder holder;
        if (view == null) {
            holder = new Viewholder();
            view = View.inflate(context, R.layout.item_product_list, null);
            holder.ivProductImg = (ImageView) view.findViewById(R.id.ivProductImg);
            holder.tvProductName = (TextView) view.findViewById(R.id.tvProductName);
            holder.tvProductPrice = (TextView) view.findViewById(R.id.tvProductPrice);
            view.setTag(holder);
        } else {
            holder = (Viewholder) view.getTag();
        }
        ProductModel model = list.get(i);
        holder.tvProductName.setText(model.getProductName());
        holder.tvProductPrice.setText("￥" + FormatUtil.doubleToStrFormat2(model.getPrice()));
        XutilsGetData.xUtilsImageiv(holder.ivProductImg, model.getImgUrl(), context, false);
        return view;
    }
}
