/*
 * Wraps ViewPager so that, while swipeable is false, neither touch handling nor touch interception
 * reaches the pager, and pages change only from code.
 */
package com.elsazo.myki_pet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose paging by touch can be turned off with setSwipeable(false).
 */
public class MyViewPager extends ViewPager {

    private boolean swipeable = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception is refused as well, so a drag that starts on a child view cannot be taken
        // over by the pager.
        return swipeable && super.onInterceptTouchEvent(ev);
    }
}
