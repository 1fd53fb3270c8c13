/*
 * Shows the reader's display settings: font face, text alignment, font size, line spacing, color
 * theme, and scroll or paged layout. Each change is written straight to activity.bookReader for
 * the current user. onCreateView sizes the dialog, reads one ReaderSettings snapshot and then
 * wires each control, and each setup method seeds its matching field from that snapshot. Every
 * handler except the two layout buttons writes the new value first, then calls refreshIfChanged,
 * and only afterwards copies the value into its field, so the field still holds the previous value
 * during the comparison. The layout buttons instead save a boolean preference and always relayout.
 */
package app.reader.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.ReaderSettings;
import com.squareup.picasso.Picasso;

import app.util.FileUtils;
import app.util.PreferenceUtils;

public class FontDialogFragment extends DialogFragment {

    /**
     * Host activity, cast in onCreateView; handlers use its bookReader and user.username for every
     * read and write.
     */
    private ReaderActivity activity;
    /**
     * View passed to the one-argument constructor and handed to FileUtils.positionDialog; it stays
     * null when the no-argument constructor is used.
     */
    private View anchorView;
    /**
     * theme, align, fontFace, lineSpacing and fontSize hold the values this dialog last applied,
     * which refreshIfChanged compares against the values bookReader now stores.
     */
    private int theme;
    private int align;
    private int fontFace;
    private float lineSpacing;
    private int fontSize;
    private boolean scrollMode;
    /**
     * Snapshot read once in onCreateView; it must be set before any setup method runs, since each
     * one reads its starting value from it.
     */
    private ReaderSettings settings;

    /**
     * Compares each cached field with the value bookReader now stores and calls resetPageLayout
     * only when at least one differs. Handlers call this after writing the new value but before
     * updating their field, so a real change always shows up as a mismatch: align 0 stored as 2
     * gives 0 != 2 and a relayout, while reselecting 0 matches everywhere and returns early.
     */
    private void refreshIfChanged() {
        if (fontFace == activity.bookReader.getFontFace(activity, activity.user.username) &&
            align == activity.bookReader.getTextAlign(activity, activity.user.username) &&
            fontSize == activity.bookReader.getFontSize(activity, activity.user.username) &&
            lineSpacing == activity.bookReader.getLineSpacing(activity, activity.user.username) &&
            theme == activity.bookReader.getTheme(activity, activity.user.username)) {
            return;
        }
        activity.resetPageLayout();
    }

    public static FontDialogFragment newInstance(View view) {
        return new FontDialogFragment(view);
    }

    /**
     * Seeds align from the settings and selects it before attaching the listener. If the spinner
     * still reports that initial item, the setter writes the same value, refreshIfChanged finds
     * every field matching and no relayout happens. The spinner position is stored directly as the
     * alignment value.
     */
    private void setupAlignSpinner(View view) {
        final Spinner spinner = view.findViewById(R.id.reader_fragment_font_spinner_align);
        this.align = this.settings.textAlign;
        spinner.setSelection(this.align);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                activity.bookReader.setTextAlign(activity, activity.user.username, i);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.align = i;
            }
        });
    }

    /**
     * Same pattern as the alignment spinner, with the spinner position stored as the font face
     * value.
     */
    private void setupFaceSpinner(View view) {
        final Spinner spinner = view.findViewById(R.id.reader_fragment_font_spinner_face);
        this.fontFace = this.settings.fontFace;
        spinner.setSelection(this.fontFace);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long j) {
                activity.bookReader.setFontFace(activity, activity.user.username, i);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.fontFace = i;
            }
        });
    }

    /**
     * Marks the current layout mode by loading the red icon into its button with Picasso; the
     * other button keeps the drawable from the layout until a click. Clicks skip refreshIfChanged
     * because layout mode is not among the compared values: each one saves "ScrollPage", resets
     * the layout unconditionally and swaps both icons.
     */
    private void setupScrollButtons(View view) {

        this.scrollMode = this.settings.isScrollPage(getContext());

        final ImageButton scroll = view.findViewById(R.id.reader_fragment_font_button_scroll);
        final ImageButton page = view.findViewById(R.id.reader_fragment_font_button_paged);

        if (this.scrollMode) {
            Picasso.get().load(R.drawable.scrolledred).into(scroll);
        } else {
            Picasso.get().load(R.drawable.pagedred).into(page);
        }

        scroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.saveBooleanToFile(activity, true, "ScrollPage");
                activity.resetPageLayout();
                Picasso.get().load(R.drawable.scrolledred).into(scroll);
                Picasso.get().load(R.drawable.paged).into(page);
            }
        });

        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.saveBooleanToFile(activity, false, "ScrollPage");
                activity.resetPageLayout();
                Picasso.get().load(R.drawable.pagedred).into(page);
                Picasso.get().load(R.drawable.scrolled).into(scroll);
            }
        });

    }

    private void setupSizeSeekBar(View view) {
        final SeekBar seekBar = view.findViewById(R.id.reader_fragment_font_seekBar_size);
        final TextView textView = view.findViewById(R.id.reader_fragment_font_textView_size);
        // Progress 0..27 maps to a font size of 30%..300% in steps of 10
        seekBar.setMax(27);
        this.fontSize = this.settings.fontSize;
        // Inverse of the mapping used below: a stored 150 gives 150 / 10 - 3 = 12, and progress 12
        // gives 12 * 10 + 30 = 150. Integer division drops the last digit, so a stored 155 also
        // starts at 12.
        seekBar.setProgress((this.fontSize / 10) - 3);
        textView.setText(this.fontSize + " %");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only the label follows the thumb while dragging; nothing is stored until the
                // touch ends.
                textView.setText((i * 10) + 30 + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The size is applied once, on release, so a whole drag triggers at most one
                // relayout.
                int size = (seekBar.getProgress() * 10) + 30;
                activity.bookReader.setFontSize(activity, activity.user.username, size);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.fontSize = size;
            }
        });
    }

    private void setupSpaceSeekBar(View view) {
        final SeekBar seekBar = view.findViewById(R.id.reader_fragment_font_seekbar_space);
        final TextView textView = view.findViewById(R.id.reader_fragment_font_textView_space);
        // Progress 0..5 maps to a line spacing of 0.5..3.0; the lowest step is shown as "Auto"
        seekBar.setMax(5);
        this.lineSpacing = this.settings.lineSpacing;
        // A stored 1.5 gives (1.5 - 0.5) * 2 = 2, and progress 2 gives 2 / 2 + 0.5 = 1.5; the cast
        // truncates, so 1.75 also starts at 2.
        seekBar.setProgress((int) ((this.lineSpacing - 0.5d) * 2.0d));
        // Any stored value below 1.0 shows "Auto"; among the slider steps that is only 0.5,
        // progress 0, which matches the drag label.
        textView.setText(this.lineSpacing < 1.0f ? "Auto" : "" + this.lineSpacing);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                textView.setText(i == 0 ? "Auto" : "" + ((i / 2.0f) + 0.5f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 stores 0.5, the step labelled "Auto".
                float spacing = (seekBar.getProgress() / 2.0f) + 0.5f;
                activity.bookReader.setLineSpacing(activity, activity.user.username, spacing);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.lineSpacing = spacing;
            }
        });
    }

    /**
     * Each button stores a fixed theme value: 0 white, 1 black, 2 sepia. Its parent is highlighted
     * before refreshIfChanged runs, and the field is updated last.
     */
    private void setupThemeButtons(View view) {

        final Button white = view.findViewById(R.id.reader_fragment_font_button_themeWhite);
        final Button black = view.findViewById(R.id.reader_fragment_font_button_themeBlack);
        final Button sepia = view.findViewById(R.id.reader_fragment_font_button_themeSepia);

        this.theme = this.settings.theme;
        selectTheme(this.theme, white, black, sepia);

        white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookReader.setTheme(activity, activity.user.username, 0);
                selectTheme(0, white, black, sepia);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.theme = 0;
            }
        });

        black.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookReader.setTheme(activity, activity.user.username, 1);
                selectTheme(1, white, black, sepia);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.theme = 1;
            }
        });

        sepia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.bookReader.setTheme(activity, activity.user.username, 2);
                selectTheme(2, white, black, sepia);
                FontDialogFragment.this.refreshIfChanged();
                FontDialogFragment.this.theme = 2;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // The cast assumes the dialog is hosted by ReaderActivity; any other host throws
        // ClassCastException here.
        this.activity = (ReaderActivity) getActivity();

        View rootView = layoutInflater.inflate(R.layout.reader_fragment_font, viewGroup);
        // The feature has to be requested before the dialog's content is installed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        FileUtils.positionDialog(getDialog(), this.anchorView);
        View rootLayout = rootView.findViewById(R.id.reader_fragment_font_layout_root);

        ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
        // Example with a 1200 x 800 decor view and a 40 px gap. When portrait_only is false, the
        // root becomes 600 x 720: half the width, and the height minus two gaps. Otherwise it
        // becomes 1180 x 760: the width minus half a gap, and the height minus one gap.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            layoutParams.width = getActivity().getWindow().getDecorView().getWidth() / 2;
            layoutParams.height = getActivity().getWindow().getDecorView().getHeight() - (((int) getResources().getDimension(R.dimen.reader_dialogfragment_gap)) * 2);
        } else {
            layoutParams.width = getActivity().getWindow().getDecorView().getWidth() - ((int) (getResources().getDimension(R.dimen.reader_dialogfragment_gap) / 2.0f));
            layoutParams.height = getActivity().getWindow().getDecorView().getHeight() - ((int) getResources().getDimension(R.dimen.reader_dialogfragment_gap));
        }
        rootLayout.setLayoutParams(layoutParams);

        // Read once here, and the setup calls below depend on it.
        this.settings = this.activity.bookReader.getReaderSettings(this.activity, this.activity.user.username);
        setupFaceSpinner(rootView);
        setupAlignSpinner(rootView);
        setupSizeSeekBar(rootView);
        setupSpaceSeekBar(rootView);
        setupThemeButtons(rootView);

        setupScrollButtons(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A dimAmount of 0 leaves the page behind the dialog undimmed; it is set in onStart, once
        // the dialog's window exists.
        Window window = getDialog().getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0;
        window.setAttributes(params);
    }

    /**
     * Paints the parent of the chosen button with the secondary color and clears the other two
     * parents' backgrounds. A theme outside 0..2 matches no case and leaves all three unchanged.
     */
    private void selectTheme(int theme, Button white, Button black, Button sepia) {

        switch (theme) {
            case 0:
                ((View) white.getParent()).setBackgroundColor(ContextCompat.getColor(activity, R.color.secondary));
                clearBackground(((View) black.getParent()));
                clearBackground(((View) sepia.getParent()));
                break;
            case 1:
                ((View) black.getParent()).setBackgroundColor(ContextCompat.getColor(activity, R.color.secondary));
                clearBackground(((View) white.getParent()));
                clearBackground(((View) sepia.getParent()));

                break;
            case 2:
                ((View) sepia.getParent()).setBackgroundColor(ContextCompat.getColor(activity, R.color.secondary));
                clearBackground(((View) black.getParent()));
                clearBackground(((View) white.getParent()));
                break;
        }

    }

    /**
     * Removes the background drawable entirely, so the view shows whatever lies behind it.
     */
    public static void clearBackground(View view) {
        view.setBackground(null);
    }

    /**
     * Stores the anchor used to position the dialog; newInstance calls this.
     */
    public FontDialogFragment(View view) {
        this.anchorView = view;
    }

    /**
     * Leaves anchorView null; the framework needs a public no-argument constructor when it
     * recreates a fragment.
     */
    public FontDialogFragment() {
    }
}
