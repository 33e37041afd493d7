/*
 * Supplies the rows for an order's product list. The list comes either from a packed string parsed
 * in the constructor or from `setProductModels`. Each row shows the product name, the quantity
 * (kept in the model's stock field), the price formatted by `FormatUtil`, and an image loaded by
 * `XutilsGetData`.
 */
package com.beldanix.customAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.trinea.android.common.util.StringUtils;

import com.beldanix.R;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.FormatUtil;
import com.beldanix.utils.XutilsGetData;

import java.util.ArrayList;
import java.util.List;

public class OrderProductsListAdapter extends BaseAdapter {

    public class Viewholder {
        ImageView ivPicUrl;
        TextView tvTitle;
        TextView tvCount;
        TextView tvPrice;
    }

    private List<ProductModel> list;

    private Context context;
    private int viewType = 0;

    public void addItem(ProductModel model) {

        // Duplicates are skipped according to `ProductModel.equals`. This does not notify the
        // list, so the caller must refresh it.
        if (!this.list.contains(model)) {
            this.list.add(model);
        }
    }

    public List<ProductModel> getProductModels() {
        return list;
    }

    /**
     * Replaces the list without copying it and redraws the rows.
     */
    public void setProductModels(List<ProductModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public OrderProductsListAdapter(Context context, String ops) {
        super();
        this.context = context;
        // When `ops` is empty, `list` stays null, so `setProductModels` must be called before the
        // adapter is used.
        if (!StringUtils.isEmpty(ops)) {
            List<ProductModel> productModels = new ArrayList<ProductModel>();

            // 每个商品以 | 分隔，字段以 ~ 分隔：名称~图片~价格~数量
            String[] products = ops.split("\\|");
            for (int i = 0; i < products.length; i++) {
                if (!StringUtils.isEmpty(products[i])) {
                    ProductModel productModel = new ProductModel();
                    String[] fields = products[i].split("~");
                    // Entries with fewer than 4 fields are dropped. For example,
                    // "Tea~a.jpg~12.5~2" gives name Tea, image a.jpg, price 12.5 and quantity 2. A
                    // price or quantity that is not numeric throws `NumberFormatException`.
                    if (fields != null && fields.length > 3) {
                        productModel.setImgUrl(fields[1]);
                        productModel.setProductName(fields[0]);
                        productModel.setPrice(Double.valueOf(fields[2]));
                        productModel.setStock(Integer.valueOf(fields[3]));
                        productModels.add(productModel);
                    }
                }
            }
            this.list = productModels;
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Every row reports type 0, and only case 0 builds a row, although two types are declared
     * below.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Viewholder holder = null;
        int type = getItemViewType(i);

        if (view == null) {

            switch (type) {
                case 0:
                    holder = new Viewholder();
                    view = View.inflate(context, R.layout.item_orderproduct_list, null);
                    holder.ivPicUrl = (ImageView) view.findViewById(R.id.ivPicUrl);
                    holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                    holder.tvCount = (TextView) view.findViewById(R.id.tvCount);
                    holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
                    view.setTag(holder);
                    break;

                default:
                    break;
            }
        } else {
            // A recycled view reuses the holder stored in its tag.
            holder = (Viewholder) view.getTag();
        }
        // Binding reads the model at position `i` for each field, and the image is requested again
        // on every bind.
        switch (type) {
            case 0:
                holder.tvTitle.setText(list.get(i).getProductName());
                holder.tvCount.setText("数量：" + list.get(i).getStock());
                holder.tvPrice.setText("￥" + FormatUtil.doubleToStrFormat2(list.get(i).getPrice()));
                XutilsGetData.xUtilsImageiv(holder.ivPicUrl, list.get(i).getImgUrl(), context, false);
                break;

            default:
                break;
        }
        return view;
    }
}
