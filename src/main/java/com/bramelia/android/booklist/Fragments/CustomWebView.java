/*
 * WebView subclass that always reports vertical overscroll to its superclass as unclamped, while
 * scroll positions and horizontal clamping pass through unchanged. The three constructors only
 * forward to WebView.
 */
package com.bramelia.android.booklist.Fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    // Vertical clamping is never passed on to the WebView.
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        if (clampedY) {
            super.onOverScrolled(scrollX, scrollY, clampedX, false);
        } else {
            super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
    }

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
