package transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Swipe animation for the reader's pages: the page moving away shrinks by depth percent and
 * fades. While disabled, pages are drawn as they are.
 */
public class PageTransformer implements ViewPager.PageTransformer {
    private boolean enabled = true;
    private int depth;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    @Override
    public void transformPage(View page, float position) {
        float offset = enabled ? Math.min(Math.abs(position), 1f) : 0f;
        float scale = 1f - offset * depth / 100f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f - offset);
    }
}
