/*
 * Adds a noScroll switch to the view pager. When set, it stops the pager from taking touch events,
 * so swiping no longer changes pages, while setCurrentItem still does from code.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class NoScrollViewPager extends ViewPager {
    /**
     * The switch starts off, so by default the pager swipes as usual.
     */
    private boolean noScroll = false;


    public NoScrollViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * The scrollTo and setCurrentItem overrides only delegate to ViewPager.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);

    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }
    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    /**
     * 这个方法是控制手指滑动的，返回true则由ViewPager处理滑动事件，返回false则交给子控件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here and in onTouchEvent leaves touches to the children and parents, so
        // the pager never starts a drag.
        if (noScroll)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (noScroll)
            return false;
        else
            return super.onTouchEvent(ev);
    }
}
