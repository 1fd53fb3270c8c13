// Stand-in for com.daimajia:swipe (not served here): a row whose surface (last child) is dragged left to pull out the bottom view.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    /**
     * Only PullOut exists here; the library's ShowMode also has LayDown.
     */
    public enum ShowMode { PullOut }

    /**
     * Only Right exists here; the library's DragEdge also has Left, Top and Bottom.
     */
    public enum DragEdge { Right }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private View bottomView;
    private boolean rightSwipeEnabled = true;
    // Surface offset from its place: 0 closed, minus the bottom view's width open.
    private int offset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return getViewHorizontalDragRange(child) > 0;
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return child == getSurfaceView() && bottomView != null && rightSwipeEnabled ? bottomView.getWidth() : 0;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(getPaddingLeft() - bottomView.getWidth(), Math.min(left, getPaddingLeft()));
            }

            @Override
            public void onViewCaptured(View child, int pointerId) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onViewPositionChanged(View changed, int left, int top, int dx, int dy) {
                int previous = offset;
                offset = left - getPaddingLeft();
                bottomView.offsetLeftAndRight(dx);
                if (offset != previous) dispatchSwipe(previous);
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    listener.onHandRelease(SwipeLayout.this, xvel, yvel);
                }
                int width = bottomView.getWidth();
                float minVelocity = dragHelper.getMinVelocity();
                boolean open = xvel < -minVelocity || (xvel <= minVelocity && offset < -width / 2);
                dragHelper.settleCapturedViewAt(getPaddingLeft() - (open ? width : 0), child.getTop());
                postInvalidateOnAnimation();
            }
        });
    }

    public void setShowMode(ShowMode mode) {
        // PullOut, the only mode here: the bottom view follows the surface's right edge.
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    /**
     * The edge argument is ignored and each call replaces the one bottom view, whereas the library
     * keeps a bottom view for each edge it is given.
     */
    public void addDrag(DragEdge edge, View child) {
        bottomView = child;
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void dispatchSwipe(int previous) {
        int width = bottomView.getWidth();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (previous == 0 && offset != 0) listener.onStartOpen(this);
            if (previous == -width && offset != -width) listener.onStartClose(this);
            listener.onUpdate(this, offset, 0);
            if (offset == -width) listener.onOpen(this);
            if (offset == 0) listener.onClose(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View surface = getSurfaceView();
        if (bottomView == null || surface == bottomView) return;
        offset = Math.max(offset, -bottomView.getWidth());
        surface.offsetLeftAndRight(offset);
        bottomView.offsetLeftAndRight(surface.getRight() - bottomView.getLeft());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation();
    }
}
