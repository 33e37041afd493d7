/*
 * Feeds a ListView of orders. Each row shows an order's total, number and state text, and nests a
 * second ListView of that order's products. Rows are recycled through a ViewHolder kept in the
 * view's tag. The caller's list is held by reference, so addItem and clearAllItems change that
 * same list, and the caller must refresh the list view itself.
 */
package com.beldanix.bll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.customAdapter.OrderProductsListAdapter;
import com.beldanix.model.OrderModel;
import com.beldanix.utils.CommonUtil;
import com.beldanix.utils.FormatUtil;

import java.util.List;

import org.kymjs.kjframe.KJBitmap;

public class OrdersListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<OrderModel> mItems;
    private Context mContext;
    KJBitmap kjBitmap;

    public OrdersListAdapter(Context context, List<OrderModel> items) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mItems = items;
        if (kjBitmap == null) {
            kjBitmap = new KJBitmap();
        }
    }

    /**
     * Skips an order already in the list as judged by OrderModel.equals, so the same order is not
     * added twice.
     */
    public void addItem(OrderModel it) {
        if (!mItems.contains(it)) {
            mItems.add(it);
        }
    }

    /**
     * Empties the caller's list in place; a null list is left alone.
     */
    public void clearAllItems(){
        if(mItems != null && mItems.size() > 0){
            mItems.clear();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems == null ? null : mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cc_userorders_item, null);
            holder = new ViewHolder();
            holder.tvPayTotal = (TextView) convertView.findViewById(R.id.tvPayTotal);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tvOrderStatus);
            holder.lvProducts = (ListView) convertView.findViewById(R.id.lvProducts);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A new product adapter is built on every call, even for a recycled row, because each
        // position's order carries its own product list.
        OrderModel order = mItems.get(position);
        holder.tvPayTotal.setText(order.getTotalPrice() + " 元");
        holder.tvName.setText("订单号：" + order.getOrderNo());
        holder.tvOrderStatus.setText(FormatUtil.getOrderState(order.getOrderState()));

	     /*为lvProducts设置适配器*/
        OrderProductsListAdapter orderProductsListAdapter = new OrderProductsListAdapter(mContext,order.getList());
        holder.lvProducts.setAdapter(orderProductsListAdapter);

	      /*设置ListView的高度*/
        CommonUtil.setListViewHeightBasedOnChildren(holder.lvProducts);

        // With the nested list disabled, taps on its product rows are not handled by the inner
        // list.
        holder.lvProducts.setClickable(false);
        holder.lvProducts.setPressed(false);
        holder.lvProducts.setEnabled(false);
        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    final class ViewHolder {
        public TextView tvPayTotal;
        public TextView tvName;
        public TextView tvOrderStatus;
        public ListView lvProducts;
    }
}
