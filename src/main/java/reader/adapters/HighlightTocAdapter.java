/*
 * Feeds highlights to an expandable list as childless groups, one per highlight, reusing each
 * inflated row through a view holder kept in its tag. Binding shows the highlight's start path as
 * the label, its text as a note that is hidden when empty, a 1-based page number, and the
 * highlight's colour as the row background. Fixed-layout books number pages by position.
 * Reflowable books derive the page from the chapter's first page and the highlight's progress
 * through that chapter.
 */
package reader.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Highlight;

import java.util.ArrayList;

public class HighlightTocAdapter extends BaseExpandableListAdapter {

    private final ReaderActivity activity;
    /**
     * Raw list whose elements must all be Highlight, because getGroupView casts each one.
     */
    private final ArrayList highlights;

    public HighlightTocAdapter(ReaderActivity activity, ArrayList highlights) {
        this.activity = activity;
        this.highlights = highlights;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return highlights.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return highlights.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final HighlightViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.reader_fragment_toc_fragment_highlightitem, parent, false);
            holder = new HighlightViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HighlightViewHolder) convertView.getTag();
        }

        holder.bind((Highlight) getGroup(groupPosition));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    public class HighlightViewHolder {

        private final View root;
        private final TextView label;
        private final TextView page;
        private final TextView note;

        public HighlightViewHolder(View view) {
            root = view.findViewById(R.id.reader_fragment_toc_fragment_highlightitem_root);
            label = view.findViewById(R.id.reader_fragment_toc_fragment_highlightitem_label);
            page = view.findViewById(R.id.reader_fragment_toc_fragment_highlightitem_page);
            note = view.findViewById(R.id.reader_fragment_toc_fragment_highlightitem_note);
        }

        public void bind(Highlight highlight) {
            label.setText(highlight.startXPath);

            // Visibility is set in both branches because rows are recycled: a row reused from a
            // highlight with a note would otherwise stay visible.
            if(TextUtils.isEmpty(highlight.text)) {
                note.setVisibility(View.GONE);
            } else {
                note.setVisibility(View.VISIBLE);
            }

            note.setText(highlight.text);

            // In fixed layout the position counts pages from 0, so position 4 shows page 5.
            if(activity.bookReader.isFixedLayout()) {
                page.setText("" + (highlight.position + 1));
            } else {
                try {
                    // Example: first page of chapter 30, chapter of 12 pages, progress 0.5 gives
                    // 31 + floor(6.0) = 37.
                    int offset = activity.bookReader.getFirstPageOfChapter(highlight.position) + 1;
                    double progress = Math.floor(highlight.progress * activity.bookReader.getChapterPageCount(highlight.position));
                    page.setText("" + (offset + (int) progress));

                } catch (Exception e) {
                    // On failure the page view keeps whatever text it had before.
                    e.printStackTrace();
                }
            }

            // colorRes must be a colour resource id; ContextCompat.getColor throws
            // Resources.NotFoundException if it is not one.
            root.setBackgroundColor(ContextCompat.getColor(activity, highlight.colorRes));
        }
    }
}
