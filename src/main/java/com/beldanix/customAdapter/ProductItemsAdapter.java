/*
 * Backs a list with a Vector of CartProductModel that only grows through addItem; getCount,
 * getItem and getView all read it by position. getView reuses recycled rows through the Viewholder
 * kept as the view's tag, then fills name, count, unit price and image.
 */
package com.beldanix.customAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.model.CartProductModel;
import com.beldanix.utils.FormatUtil;
import com.beldanix.utils.XutilsGetData;

import java.util.Vector;

/**
 * Read-only product lines (image, name, count, price) of an order being submitted or already
 * placed. Lines are added one by one with addItem before the adapter is set on the list.
 */
public class ProductItemsAdapter extends BaseAdapter {

    /**
     * Views of one row, looked up once when the row is inflated and stored as its tag so recycled
     * rows skip findViewById.
     */
    public class Viewholder {
        ImageView ivPicUrl;
        TextView tvTitle;
        TextView tvCount;
        TextView tvPrice;
    }

    /**
     * There is no remove or clear, so a different set of lines needs a new adapter.
     */
    private Vector<CartProductModel> mModels = new Vector<CartProductModel>();
    private Context context;
    private LayoutInflater mInflater;

    public ProductItemsAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Does not call notifyDataSetChanged; lines added after the adapter is on a list show only
     * when something else refreshes it.
     */
    public void addItem(CartProductModel model) {
        mModels.add(model);
    }

    @Override
    public int getCount() {
        return mModels.size();
    }

    @Override
    public Object getItem(int position) {
        return mModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not product ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Viewholder holder;
        if (convertView == null) {
            // Inflated with no parent, so the layout root's own layout params are not applied.
            convertView = mInflater.inflate(R.layout.item_orderproduct_list, null);
            holder = new Viewholder();
            holder.ivPicUrl = (ImageView) convertView.findViewById(R.id.ivPicUrl);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
            convertView.setTag(holder);
        } else {
            holder = (Viewholder) convertView.getTag();
        }

        CartProductModel model = mModels.get(position);
        holder.tvTitle.setText(model.getProductName());
        // e.g. a number of 3 shows as 数量：3.
        holder.tvCount.setText("数量：" + model.getNumber());
        // The unit price, as the cart row shows it; the total is shown by the screen itself.
        holder.tvPrice.setText("￥" + FormatUtil.doubleToStrFormat2(model.getPrice()));
        XutilsGetData.xUtilsImageiv(holder.ivPicUrl, model.getImageUrl(), context, false);
        return convertView;
    }
}
