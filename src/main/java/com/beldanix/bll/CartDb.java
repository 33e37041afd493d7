/*
 * Stores the shopping cart as CartProductModel rows in a KJDB database and derives counts, prices
 * and an order string from those rows. Each static method opens KJDB with the given Context and
 * holds no state between calls. Rows are selected with a where clause built as "pid=" plus the
 * product id. putProductToCart merges a repeat product into its existing row, so normally there is
 * one row per pid. The add and reduce methods change one row's count by one, while the total and
 * listing methods read every row.
 */
package com.beldanix.bll;

import android.content.Context;

import com.beldanix.model.CartProductModel;
import com.beldanix.model.ProductModel;
import com.beldanix.utils.AppConfig;

import java.util.List;

import org.kymjs.kjframe.KJDB;

/**
 * 购物车数据库操作类
 */
public class CartDb {
    private static final String TAG = CartDb.class.getSimpleName();

    /**
     * Builds a complete row from pModel, with num as its count. A null pModel writes nothing.
     */
    public static void putProductToCart(Context context, ProductModel pModel, int num) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        CartProductModel model = new CartProductModel();
        if (pModel != null) {
            List<CartProductModel> models = kjdb.findAllByWhere(CartProductModel.class, "pid=" + pModel.getId());
            model.setPid(pModel.getId());
            model.setProductName(pModel.getProductName());
            model.setImageUrl(pModel.getImgUrl());
            model.setNumber(num);
            model.setPrice(pModel.getPrice());
            if (models != null && models.size() > 0) {
                // An existing row adds its count to num: 2 already stored and num 3 gives 5.
                int productNum = num + models.get(0).getNumber();
                model.setNumber(productNum);
                // The update writes the whole freshly built model, so the stored name, image URL
                // and price are refreshed from pModel along with the count.
                kjdb.update(model, "pid=" + pModel.getId());
            } else {
                kjdb.save(model);
            }
        }
    }

    // 获取总数量
    public static int getCartAllNum(Context context) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        int num = 0;
        List<CartProductModel> models = kjdb.findAll(CartProductModel.class);
        if (models != null && models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                num += models.get(i).getNumber();
            }
        }
        return num;
    }


    // 获取当前的购物车可用积分
    public static int getCartTotalIntegral(Context context) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        int num = 0;
        List<CartProductModel> models = kjdb.findAll(CartProductModel.class);
        if (models != null && models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
            }
        }
        return num;
    }

    /**
     * Adds price times count for each row: rows (12.5, 2) and (3.0, 1) give 28.0. An empty cart
     * gives 0.
     */
    public static double getCartTotalPrice(Context context) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        double price = 0;
        List<CartProductModel> models = kjdb.findAll(CartProductModel.class);
        if (models != null && models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                price += models.get(i).getPrice() * models.get(i).getNumber();
            }
        }
        return price;
    }

    // 获取当前购物车商品ID和个数
    public static String getOrderProductIdAndNum(Context context) {
        StringBuilder sb = new StringBuilder();
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        List<CartProductModel> models = kjdb.findAll(CartProductModel.class);
        if (models != null && models.size() > 0) {
            for (int i = 0; i < models.size(); i++) {
                sb.append(models.get(i).getPid() + ":" + models.get(i).getNumber() + ",");
            }
        }
        return sb.toString();
    }

    /**
     * Returns every cart row straight from KJDB.
     */
    public static List<CartProductModel> getCartProductModelList(Context context) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        return kjdb.findAll(CartProductModel.class);
    }

    public static void deleteCartProduct(Context context, int pid) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        // Deletes every row whose pid matches, not just the first.
        kjdb.deleteByWhere(CartProductModel.class, "pid=" + pid);
    }

    public static void deleteCartAllProduct(Context context) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        // Empties the cart by deleting all rows with a positive pid; rows with pid 0 or below
        // stay.
        kjdb.deleteByWhere(CartProductModel.class, "pid>0");
    }

    /**
     * Increments the count of the first row for pid, saves it and returns the new count. When no
     * row exists, nothing is written and 1 is returned.
     */
    public static int addCartProductNum(Context context, int pid) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        List<CartProductModel> models = kjdb.findAllByWhere(CartProductModel.class, "pid=" + pid);
        int num = 1;
        if (models != null && models.size() > 0) {
            CartProductModel model = models.get(0);
            num = model.getNumber() + 1;
            model.setNumber(num);
            kjdb.update(model, "pid=" + pid);
        }
        return num;
    }

    /**
     * Decrements the first matching row's count but never below 1, so a count of 1 stays 1 and is
     * written back. With no row for pid, it returns 1 without writing.
     */
    public static int reductionCartProductNum(Context context, int pid) {
        KJDB kjdb = KJDB.create(context, AppConfig.IS_DEBUG);
        List<CartProductModel> models = kjdb.findAllByWhere(CartProductModel.class, "pid=" + pid);
        int num = 1;
        if (models != null && models.size() > 0) {
            CartProductModel model = models.get(0);
            num = model.getNumber() - 1;
            if (num < 1) {
                num = 1;
            }
            model.setNumber(num);
            kjdb.update(model, "pid=" + pid);
        }
        return num;
    }

}
