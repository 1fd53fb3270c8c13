/*
 * ViewPager whose swiping can be turned off: when paging is disabled, both touch handlers return
 * false without calling the superclass.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ReaderViewPager extends ViewPager {
    private boolean pagingEnabled;

    public ReaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paging is on until setPagingEnabled(false) is called.
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!pagingEnabled) {
            // Returning false leaves the event for child views instead of starting a page swipe.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(!pagingEnabled) {
            return false;
        }

        return super.onTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
