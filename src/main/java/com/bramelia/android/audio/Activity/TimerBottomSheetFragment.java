/*
 * Bottom sheet of sleep-timer choices, each sent to the host activity through
 * TimerSelectedListener when its button is clicked. Minute buttons send milliseconds, "off" sends
 * -1 and "end of chapter" sends -2. The selection is not stored, so no button is pre-checked when
 * the sheet reopens. onAttach requires the host to implement the listener, and on Android 8.1 and
 * later the window gets the same layered background as the speed sheet.
 */
package com.bramelia.android.audio.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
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

public class TimerBottomSheetFragment extends BottomSheetDialogFragment {

    private TimerSelectedListener listener;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.audiobook_timerbottomsheet, container, false);
        RadioGroup radioGroup = v.findViewById(R.id.timer_radiogroup);
        RadioButton timerOff = v.findViewById(R.id.timer_off);
        RadioButton min1button = v.findViewById(R.id.min1button);
        RadioButton min3button = v.findViewById(R.id.min3button);
        RadioButton min5button = v.findViewById(R.id.min5button);
        RadioButton min10button = v.findViewById(R.id.min10button);
        RadioButton min20button = v.findViewById(R.id.min20button);
        RadioButton min30button = v.findViewById(R.id.min30button);
        RadioButton endofchapterButton = v.findViewById(R.id.endofchapterbutton);

        // Each minute button sends minutes × 60 × 1000. Example: 1 minute is 60000 ms; 30 minutes
        // is 1800000 ms, well inside the int range.
        min1button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(1*60*1000);

            }
        });

        min3button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(3*60*1000);

            }
        });

        min5button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(5*60*1000);

            }
        });

        min10button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(10*60*1000);

            }
        });
        min20button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(20*60*1000);

            }
        });

        min30button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onTimerSelected(30*60*1000);

            }
        });

        timerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -1 is the value AudioBookTimerService treats as a cancel.
                listener.onTimerSelected(-1);

            }
        });
        endofchapterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // -2 differs from every duration and from -1, and reaches the host unchanged.
                listener.onTimerSelected(-2);

            }
        });

        return v;



    }

    /**
     * The white layer starts one display height below the window top, so above that point only the
     * empty layer shows.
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only from Android 8.1 onward; earlier versions keep the default dialog background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            applyWindowBackground(dialog);
        }
        return dialog;
    }

    public interface TimerSelectedListener
{
    /**
     * Receives milliseconds, or -1 or -2 as described for the buttons above.
     */
    void onTimerSelected(int time);
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that doesn't implement the interface fails at attach time with a
            // ClassCastException.
            listener = (TimerSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BottomSheetListener");
        }
    }



}
