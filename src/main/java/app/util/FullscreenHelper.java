package app.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system bars of a reader activity. The content is laid out behind the bars
 * all the time, so hiding or showing them does not resize it. The flags given are the View
 * system-UI flags to set while hidden (6 = hide navigation + fullscreen).
 */
public class FullscreenHelper {
    static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private final Activity activity;
    private final View decorView;
    private final int hideFlags;
    private boolean visible = true;
    private VisibilityListener listener;

    public FullscreenHelper(Activity activity, View decorView, int hideFlags) {
        this.activity = activity;
        this.decorView = decorView;
        this.hideFlags = hideFlags;
        decorView.setSystemUiVisibility(LAYOUT_FLAGS);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.listener = listener;
    }

    public void setKeepScreenOn() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void hide() {
        setVisible(false);
    }

    public void toggle() {
        setVisible(!visible);
    }

    private void setVisible(boolean visible) {
        decorView.setSystemUiVisibility(visible ? LAYOUT_FLAGS
                : LAYOUT_FLAGS | hideFlags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (this.visible != visible) {
            this.visible = visible;
            if (listener != null) {
                listener.onVisibilityChanged(visible);
            }
        }
    }
}
