// Stand-in for smarteist autoimageslider (not served here): shows its adapter's pages in a ViewPager and cycles them; draws no indicator.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;

public class SliderView extends FrameLayout {

    private final ViewPager pager;
    private final Runnable cycle = this::showNextPage;
    private int autoCycleDirection;
    private int scrollTimeInSec = 2;
    private boolean autoCycle;
    private boolean forward = true;

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        pager.setAdapter(adapter);
    }

    /**
     * Ignored in this stub, unlike the library's view, which uses this type to animate its page
     * indicator.
     */
    public void setIndicatorAnimation(IndicatorAnimationType type) {
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        // Pages move with the pager's own slide.
    }

    /**
     * Ignored in this stub; the library's view paints the current page's indicator dot in this
     * colour.
     */
    public void setIndicatorSelectedColor(int color) {
    }

    public void setIndicatorUnselectedColor(int color) {
    }

    // 0 cycles right, 1 left, 2 back and forth.
    public void setAutoCycleDirection(int direction) {
        autoCycleDirection = direction;
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void setAutoCycle(boolean autoCycle) {
        this.autoCycle = autoCycle;
    }

    public void startAutoCycle() {
        removeCallbacks(cycle);
        postDelayed(cycle, scrollTimeInSec * 1000L);
    }

    private void showNextPage() {
        if (!autoCycle) return;
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count > 1) {
            int current = pager.getCurrentItem();
            if (autoCycleDirection == 2) {
                if (current == count - 1) forward = false;
                else if (current == 0) forward = true;
            } else {
                forward = autoCycleDirection == 0;
            }
            pager.setCurrentItem(forward ? (current + 1) % count : (current - 1 + count) % count);
        }
        postDelayed(cycle, scrollTimeInSec * 1000L);
    }
}
