/*
 * Static helpers that animate views: a slide by direction code, a scale to zero, a return to the
 * original position, and two XML animations that show or hide a view. Codes 0 and 2 move along X
 * and 1 and 3 along Y. resetPosition undoes animateSlide for the same code.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.bramelia.android.R;

public abstract class AnimationHelper {
    /**
     * Not initialized, so it holds 0, the code that slides along X to the left.
     */
    public static int DIRECTION_LEFT;
    public static int DIRECTION_TOP                 = 1;
    public static int DIRECTION_BOTTOM       = 3;
    
    // Directions 1 and 3 slide vertically, 0 and 2 horizontally.
    public static void animateSlide(View view, int direction, int duration, boolean inOut) {
        // inOut picks the full offscreen distance, otherwise the view's own size. Example: a
        // 300x200 view with a 48 px navigation bar and direction 1 gives -348 with inOut and -200
        // without. For 2 both helpers return -1, so the view shifts 1 px left; 4 is never animated
        // here.
        int offset = inOut ? computeSlideOffset(view, direction) : getSlideDistance(view, direction);
        if (direction == 1 || direction == 3) {
            // ViewPropertyAnimator starts by itself on the next frame, so no start call is needed.
            view.animate().translationY(offset).setDuration(duration);
        }
        if (direction == 0 || direction == 2) {
            view.animate().translationX(offset).setDuration(duration);
        }
    }

    public static void showWithPushDown(Context context, View view, int duration) {
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.push_down_in);
        slideUp.setDuration(duration);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        // Shown from the start, so the animation runs on a visible view
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slideUp);
    }
    
    public static void scaleOut(View view, int duration){
        // Shrinks around the view's pivot, its center unless set; the view stays VISIBLE at zero
        // size.
        view.animate().scaleX(0).scaleY(0).setDuration(duration);
    }

    public static void resetPosition(View view, int direction, int duration) {
        if (direction == 1 || direction == 3) {
            // Translation goes back to 0, undoing either slide helper for the same direction.
            view.animate().translationY(0).setDuration(duration);
        }
        if (direction == 0 || direction == 2) {
            view.animate().translationX(0).setDuration(duration);
        }
    }

    private static int computeSlideOffset(View view, int direction) {
        // The larger side is used for either axis, so a tall view sliding left still moves by its
        // height.
        int offset = Math.max(view.getWidth(), view.getHeight());
        int navBarHeight = FileUtils.getNavigationBarHeight(view.getContext());
        if (direction == 0 || direction == 1) {
            // 0 and 1 go negative, 3 and 4 positive; 2 or any other code yields -1.
            return -(offset + navBarHeight);
        } else if (direction == 3 || direction == 4) {
            return offset + navBarHeight;
        }
        return -1;
    }

    public static void hideWithPushUp(Context context, View view, int duration) {
        Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        slideDown.setDuration(duration);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }
            @Override
            public void onAnimationRepeat(Animation a) {
            }
            @Override
            public void onAnimationEnd(Animation a) {
                // INVISIBLE keeps the view's layout space, unlike GONE.
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(slideDown);
    }
    
    /**
     * 0 gives -width, 1 gives -height, 3 and 4 give +height, and any other value gives -1 px.
     */
    private static int getSlideDistance(View view, int direction) {
        int offset = 0;
        switch(direction) {
            case 0:
                offset -= view.getWidth();
                    break;
            case 1:
                offset -= view.getHeight();
                    break;
            case 3:
                offset += view.getHeight();
                    break;
            case 4:
                offset += view.getHeight();
                    break;
            default:
                return -1;
        }
        return offset;
    }
}
