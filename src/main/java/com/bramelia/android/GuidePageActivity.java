/*
 * A full-screen onboarding slider shown with a signed-in account. It decodes the account JSON from
 * the launching intent and shows one or two guide slides, depending on the white-label flag. The
 * close button records that the guide was dismissed for that account's username. It then opens the
 * book list and passes the same account JSON along.
 */
package com.bramelia.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Models.TextValue;
import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import adapter.SliderAdapter;

import app.login.helper.LoginHelper;
import app.util.PreferenceUtils;

import java.util.ArrayList;

public class GuidePageActivity extends AppCompatActivity {

    SliderView slider;
    /**
     * A raw list of TextValue items, each wrapping a guide URL string resource. It is handed to
     * SliderAdapter.
     */
    ArrayList slides = new ArrayList();
    SliderAdapter sliderAdapter;
    ImageButton closeButton;
    /**
     * Decoded in onCreate. The close handler reuses it both to key the preference and to forward
     * the account.
     */
    Account loginInfo;

    /**
     * Adds the fullscreen window flag. On API 28 and up it also lets content extend into
     * short-edge display cutouts. It then sets swipe-to-reveal bar behaviour and the legacy
     * immersive flags that hide the status and navigation bars. If no insets controller is
     * available, it returns before those last steps.
     */
    private void setFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams
                            .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController == null) {
            return;
        }
        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        windowInsetsController.hide(WindowInsetsCompat.Type.displayCutout());
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);

        Gson gson = new Gson();
        // The launching intent must carry extras holding LoginHelper.LOGIN_EXTRA, because
        // getExtras() is dereferenced directly.
        loginInfo = gson.fromJson(getIntent().getExtras().getString(LoginHelper.LOGIN_EXTRA), Account.class);

        slider = findViewById(R.id.guide_imageSlider);
        closeButton = findViewById(R.id.guide_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves true under "guideClicked", with the account's username passed as the
                // fourth argument.
                PreferenceUtils.saveBoolean(GuidePageActivity.this, true, "guideClicked", loginInfo.username);

                Intent intent = new Intent(GuidePageActivity.this, BooklistActivity.class);

                intent.putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(loginInfo));
                startActivity(intent);

                getWindow().setExitTransition(new Explode());
            }
        });

        // A white-label build gets only the first guide slide, and other builds get both.
        if (getResources().getBoolean(R.bool.isBrameliaWhiteLabel)){
            slides.add(new TextValue(getString(R.string.guide_url1)));
        } else {
            slides.add(new TextValue(getString(R.string.guide_url1)));
            slides.add(new TextValue(getString(R.string.guide_url2)));
        }

        sliderAdapter = new SliderAdapter(this, slides);

        slider.setIndicatorAnimation(IndicatorAnimationType.WORM); //set indicator animation by using IndicatorAnimationType. :WORM or THIN_WORM or COLOR or DROP or FILL or NONE or SCALE or SCALE_DOWN or SLIDE and SWAP!!
        slider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        slider.setAutoCycleDirection(2);
        slider.setIndicatorSelectedColor(Color.WHITE);
        slider.setIndicatorUnselectedColor(Color.GRAY);
        // Each slide stays for 3 seconds before the auto-cycle moves on.
        slider.setScrollTimeInSec(3); //set scroll delay in seconds :
        slider.setAutoCycle(true);
        slider.startAutoCycle();

        slider.setSliderAdapter(sliderAdapter);

        setFullscreen();

    }

}
