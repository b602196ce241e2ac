/*
 * Gates both touch entry points of the ViewPager on one flag that starts true. While it is false,
 * each override returns false without calling the parent, so the pager neither steals nor consumes
 * touches and its children still get them. Turning the flag back on restores the stock paging at
 * once.
 */
package com.dranelia.articlesreader.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be turned off, so it holds still while a list loads.
 */
public class ArticlesViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public ArticlesViewPager(Context context) {
        super(context);
    }

    public ArticlesViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }
}
