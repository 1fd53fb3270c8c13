/*
 * Edits the note text and color of one highlight shown in a ReaderWebView. The dialog changes the
 * Highlight object it was given in place: typing copies the text into it, and the color menu
 * updates its colorRes and recolors the highlight in the page through JavaScript. When the
 * fragment is destroyed, it clears lastSelectedHighlights in the page. Unless the highlight was
 * removed, it then copies text and color into the matching entry of the stored highlight list and
 * saves it. In double-page mode without scrolling the page has two frames, frame1 and frame2, and
 * every script goes to both; otherwise scripts run in the top-level window.
 */
package app.reader.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;

import java.util.ArrayList;

public class NoteDialogFragment extends DialogFragment {

    /**
     * Passed in by newInstance and changed directly by the editor and the color menu; null after
     * the framework re-creates the fragment.
     */
    Highlight highlight;
    /**
     * Target of every evaluateJs call; the page scripts act on the last selected highlight, not on
     * this object.
     */
    ReaderWebView webView;
    ReaderActivity activity;
    /**
     * Set by the remove menu item so that onDestroy skips saving.
     */
    boolean removed;

    public static NoteDialogFragment newInstance(Highlight highlight, ReaderWebView webView) {
        return new NoteDialogFragment(highlight, webView);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {


        this.activity = (ReaderActivity) getActivity();
        // Re-created by the framework, the dialog has no highlight or page to edit, so it closes.
        if (highlight == null) {
            dismissAllowingStateLoss();
            return null;
        }

        // Sets the default night mode for the whole application to light, not just for this
        // dialog.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        View rootView = layoutInflater.inflate(R.layout.reader_fragment_note, viewGroup);

        // colorRes is a color resource id, resolved here so the dialog is painted in the
        // highlight's color.
        rootView.setBackgroundColor(ContextCompat.getColor(activity, highlight.colorRes));

        TextView textView = rootView.findViewById(R.id.reader_fragment_note_textview);
        // The label shows the highlight's startXPath.
        textView.setText(highlight.startXPath);

        EditText editText = rootView.findViewById(R.id.reader_fragment_note_edittext);
        editText.setText(highlight.text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke overwrites highlight.text; the stored list is only updated in
                // onDestroy.
                highlight.text = charSequence + "";
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listener receives rootView as its anchor, so a color choice repaints the whole
        // dialog background.
        View imageButton = rootView.findViewById(R.id.reader_fragment_note_imagebutton);
        imageButton.setOnClickListener(new HighlightButtonListener(this, rootView));

        Window window = getDialog().getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // Pins the dialog's window to the bottom of the screen.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the early exit in onCreateView: a re-created dialog never had a highlight or
        // webView, so there is nothing to clear or save.
        if (highlight == null) {
            return;
        }

        // The selection in the page is cleared even when the highlight was removed, and before any
        // saving.
        if(activity.bookReader.isDoublePage() && !activity.bookReader.isScrollMode()) {
            webView.evaluateJs("document.getElementById('frame1').contentWindow.lastSelectedHighlights = null;");
            webView.evaluateJs("document.getElementById('frame2').contentWindow.lastSelectedHighlights = null;");
        }else{
            webView.evaluateJs("lastSelectedHighlights = null;");
        }

        // The highlight was removed, so there is nothing to save
        if (removed) {
            return;
        }

        // Reads the stored list from bookReader; the entry that contains and indexOf match to this
        // highlight gets the edited text and color, and the whole list is written back. If no
        // entry matches, nothing is saved.
        ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);
        if (!highlights.contains(highlight)) {
            return;
        }

        highlights.get(highlights.indexOf(highlight)).text = this.highlight.text;
        highlights.get(highlights.indexOf(highlight)).colorRes = this.highlight.colorRes;

        activity.bookReader.saveHighlights(activity, activity.user.username, highlights);
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0;
        window.setAttributes(params);
    }

    /**
     * Opens the color menu when the color button is tapped; anchor is the view recolored after a
     * choice.
     */
    static class HighlightButtonListener implements View.OnClickListener {

        final NoteDialogFragment fragment;
        final View anchor;

        HighlightButtonListener(NoteDialogFragment fragment, View anchor) {
            this.fragment = fragment;
            this.anchor = anchor;
        }

        @Override
        public void onClick(View view) {

            final ListPopupWindow listPopupWindow = new ListPopupWindow(fragment.activity);
            listPopupWindow.setDropDownGravity(Gravity.END);
            // A negative vertical offset pulls the popup up over the button: for a 48 px button it
            // is -38, so the popup's top sits 10 px below the button's top edge.
            listPopupWindow.setVerticalOffset(-view.getMeasuredHeight() + 10);
            listPopupWindow.setHorizontalOffset(-10);
            listPopupWindow.setAnchorView(view);

            // The popup and its content share one width, taken from the same dimension resource.
            listPopupWindow.setWidth(fragment.getResources().getDimensionPixelSize(R.dimen.reader_highlight_popup_width));
            listPopupWindow.setContentWidth(fragment.getResources().getDimensionPixelSize(R.dimen.reader_highlight_popup_width));

            listPopupWindow.setAdapter(new HighlightColorMenuAdapter(this, listPopupWindow));
            listPopupWindow.show();
        }

        /**
         * Supplies a single row that holds the whole highlight menu layout. getItem and getItemId
         * return placeholders because rows are never looked up by item.
         */
        static class HighlightColorMenuAdapter extends BaseAdapter {

            final HighlightButtonListener listener;
            final ListPopupWindow popup;

            HighlightColorMenuAdapter(HighlightButtonListener highlightButtonListener, ListPopupWindow listPopupWindow) {
                this.listener = highlightButtonListener;
                this.popup = listPopupWindow;
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {

                // The row is inflated anew on every call rather than reusing convertView; each
                // menu button gets its own listener bound to this adapter.
                View menuView = LayoutInflater.from(listener.fragment.activity).inflate(R.layout.reader_highlight_menu, viewGroup, false);
                menuView.findViewById(R.id.reader_highlight_menu_remove).setOnClickListener(new RemoveHighlightListener(this));
                menuView.findViewById(R.id.reader_highlight_menu_orange).setOnClickListener(new OrangeHighlightListener(this));
                menuView.findViewById(R.id.reader_highlight_menu_blue).setOnClickListener(new BlueHighlightListener(this));
                menuView.findViewById(R.id.reader_highlight_menu_green).setOnClickListener(new GreenHighlightListener(this));
                menuView.findViewById(R.id.reader_highlight_menu_purple).setOnClickListener(new PurpleHighlightListener(this));
                return menuView;
            }

            /**
             * Sets the new colorRes, recolors the last selected highlight in the page, repaints
             * the anchor and closes the popup. The color string from getString is rewritten for
             * the script, so a value of the form "#AARRGGBB" becomes "#RRGGBB".
             */
            final void applyColor(int colorRes) {

                listener.fragment.highlight.colorRes = colorRes;

                // substring(3) drops the leading '#' and alpha byte of the color string
                if (listener.fragment.activity.bookReader.isDoublePage() && !listener.fragment.activity.bookReader.isScrollMode()) {
                    listener.fragment.webView.evaluateJs("document.getElementById('frame1').contentWindow.changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.colorRes).substring(3) + "');");
                    listener.fragment.webView.evaluateJs("document.getElementById('frame2').contentWindow.changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.colorRes).substring(3) + "');");
                } else {
                    listener.fragment.webView.evaluateJs("changeColorLastSelectedHighlight('#" + listener.fragment.getString(listener.fragment.highlight.colorRes).substring(3) + "');");
                }

                listener.anchor.setBackgroundColor(ContextCompat.getColor(listener.fragment.activity, listener.fragment.highlight.colorRes));
                this.popup.dismiss();
            }

            static class RemoveHighlightListener implements View.OnClickListener {

                final HighlightColorMenuAdapter adapter;

                RemoveHighlightListener(HighlightColorMenuAdapter highlightColorMenuAdapter) {
                    this.adapter = highlightColorMenuAdapter;
                }

                @Override
                public void onClick(View view) {

                    // The flag is set before dismiss so that onDestroy, when it runs, sees it and
                    // skips saving.
                    adapter.listener.fragment.removed = true;

                    adapter.popup.dismiss();
                    // The webView field is still set after dismissing, so the removal scripts
                    // below still reach the page.
                    adapter.listener.fragment.dismiss();

                    if (adapter.listener.fragment.activity.bookReader.isDoublePage() && !adapter.listener.fragment.activity.bookReader.isScrollMode()) {
                        adapter.listener.fragment.webView.evaluateJs("document.getElementById('frame1').contentWindow.removeLastSelectedHighlight();");
                        adapter.listener.fragment.webView.evaluateJs("document.getElementById('frame2').contentWindow.removeLastSelectedHighlight();");
                    } else {
                        adapter.listener.fragment.webView.evaluateJs("removeLastSelectedHighlight();");
                    }

                }

            }

            /**
             * The orange, blue, green and purple listeners differ only in the color resource they
             * pass to applyColor.
             */
            static class OrangeHighlightListener implements View.OnClickListener {

                final HighlightColorMenuAdapter adapter;

                OrangeHighlightListener(HighlightColorMenuAdapter highlightColorMenuAdapter) {
                    this.adapter = highlightColorMenuAdapter;
                }

                @Override
                public void onClick(View view) {
                    adapter.applyColor(R.color.reader_highlight_orange);
                }

            }

            static class BlueHighlightListener implements View.OnClickListener {

                final HighlightColorMenuAdapter adapter;

                BlueHighlightListener(HighlightColorMenuAdapter highlightColorMenuAdapter) {
                    this.adapter = highlightColorMenuAdapter;
                }

                @Override
                public void onClick(View view) {
                    adapter.applyColor(R.color.reader_highlight_blue);
                }

            }

            static class GreenHighlightListener implements View.OnClickListener {

                final HighlightColorMenuAdapter adapter;

                GreenHighlightListener(HighlightColorMenuAdapter highlightColorMenuAdapter) {
                    this.adapter = highlightColorMenuAdapter;
                }

                @Override
                public void onClick(View view) {
                    adapter.applyColor(R.color.reader_highlight_green);
                }

            }

            static class PurpleHighlightListener implements View.OnClickListener {

                final HighlightColorMenuAdapter adapter;

                PurpleHighlightListener(HighlightColorMenuAdapter highlightColorMenuAdapter) {
                    this.adapter = highlightColorMenuAdapter;
                }

                @Override
                public void onClick(View view) {
                    adapter.applyColor(R.color.reader_highlight_purple);
                }

            }
        }
    }

    /**
     * Used by newInstance; both arguments are kept as given.
     */
    public NoteDialogFragment(Highlight highlight, ReaderWebView readerWebView) {
        this.highlight = highlight;
        this.webView = readerWebView;
    }

    /**
     * Used when the framework recreates the fragment; highlight and webView stay null then, and
     * the dialog closes itself.
     */
    public NoteDialogFragment() {
    }
}
