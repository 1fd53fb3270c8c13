/*
 * Bottom sheet with six playback-speed radio buttons. On creation it restores the checked button
 * from the MyPREFERENCES SharedPreferences, which hold one boolean per button. Whenever the
 * group's checked button changes it saves all six booleans, and a button click reports the chosen
 * speed to the host activity through SpeedSelectedListener. onAttach requires the host to
 * implement that interface. On Android 8.1 and later the dialog window gets a layered background.
 */
package com.bramelia.android.audio.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bramelia.android.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class SpeedBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Set to the host activity in onAttach; a click before attaching has no one to tell.
     */
    private SpeedSelectedListener listener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.audiobook_speedbottomsheet, container, false);
        RadioGroup radioGroup = v.findViewById(R.id.radiogroupspeed);
        RadioButton slowButton1 = v.findViewById(R.id.slowbutton1);
        RadioButton slowButton2 = v.findViewById(R.id.slowbutton2);
        RadioButton normalButton = v.findViewById(R.id.normalbutton);
        RadioButton fastButton1 = v.findViewById(R.id.fastbutton1);
        RadioButton fastButton2 = v.findViewById(R.id.fastbutton2);
        RadioButton fastButton3 = v.findViewById(R.id.fastbutton3);

        // Read while the view is created, when the fragment is attached and getActivity returns
        // its host.
        final SharedPreferences prefs = getActivity().getSharedPreferences("MyPREFERENCES", Context.MODE_PRIVATE);
        // Restoring runs before the change listener is attached below, so it writes nothing back.
        // If no key is true, no button is checked.
        if(prefs.getBoolean("sb025", false))
        slowButton1.setChecked(true);
        if(prefs.getBoolean("sb05", false))
        slowButton2.setChecked(true);
        if(prefs.getBoolean("nb1", false))
        normalButton.setChecked(true);
        if(prefs.getBoolean("fb125", false))
        fastButton1.setChecked(true);
        if(prefs.getBoolean("fb150", false))
        fastButton2.setChecked(true);
        if(prefs.getBoolean("fb2", false))
        fastButton3.setChecked(true);

        // All six values are written on every change. Example: choosing 1.5x stores fb150 as true
        // and the other five as false.
        RadioGroup.OnCheckedChangeListener radioGroupListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("sb025", slowButton1.isChecked());
                editor.putBoolean("sb05", slowButton2.isChecked());
                editor.putBoolean("nb1", normalButton.isChecked());
                editor.putBoolean("fb125", fastButton1.isChecked());
                editor.putBoolean("fb150", fastButton2.isChecked());
                editor.putBoolean("fb2", fastButton3.isChecked());
                editor.apply();

            }
        };

        radioGroup.setOnCheckedChangeListener(radioGroupListener);

    // The speed goes out on click, not on checked change, so restoring a selection never calls the
    // host. Clicking a button that is already checked still resends its speed. The six buttons map
    // to 0.25, 0.5, 1, 1.25, 1.5 and 2.
    slowButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        listener.onSpeedSelected(0.5f);

        }
    });

    slowButton1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            listener.onSpeedSelected(0.25f);


        }
    });

    normalButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            listener.onSpeedSelected(1f);

        }
    });

    fastButton1.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            listener.onSpeedSelected(1.25f);

        }
    });

    fastButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            listener.onSpeedSelected(1.5f);

        }
    });

    fastButton3.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            listener.onSpeedSelected(2f);

        }
    });

    return v;
}

    /**
     * Two layers: an empty one and a white rectangle. The rectangle is inset from the top by the
     * display height in pixels, so only the empty layer covers the first screen-height of the
     * window.
     */
    private void applyWindowBackground(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = window.getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            // Create the background drawable.
            GradientDrawable emptyDrawable = new GradientDrawable();
            GradientDrawable colorAndRadiusDrawable = new GradientDrawable();
            colorAndRadiusDrawable.setShape(GradientDrawable.RECTANGLE);
            colorAndRadiusDrawable.setColor(Color.WHITE);
            Drawable[] drawables = new Drawable[] {emptyDrawable,colorAndRadiusDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(drawables);

            layerDrawable.setLayerInsetTop(1, metrics.heightPixels);

            // Set the background on the window.
            window.setBackgroundDrawable(layerDrawable);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only from Android 8.1 onward; older versions keep the default dialog background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            applyWindowBackground(dialog);
        }
        return dialog;
    }

    /**
     * The host gets a speed factor in which 1 is normal speed.
     */
    public interface SpeedSelectedListener
    {
        void onSpeedSelected(float speed);
    }

    @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            try {
                // A host that doesn't implement the interface fails here, when the sheet is
                // attached, rather than later on a click.
                listener = (SpeedSelectedListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context.toString() + " must implement BottomSheetListener");
            }
    }


}
