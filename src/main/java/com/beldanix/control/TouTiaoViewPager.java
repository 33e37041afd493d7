/*
 * Adds no behaviour to ViewPager; both constructors only pass their arguments on, the two-argument
 * one serving XML inflation.
 */
package com.beldanix.control;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of the product list's carousel (头条轮播图).
 */
public class TouTiaoViewPager extends ViewPager {

    public TouTiaoViewPager(Context context) {
        super(context);
    }

    public TouTiaoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
