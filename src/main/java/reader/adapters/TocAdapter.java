/*
 * Feeds a two-level table of contents to an ExpandableListView: each top-level Chapter is a group,
 * and its children list supplies the child rows. Group and child rows share one layout and one
 * view holder. bind fills in the title, indents child rows and works out the page number shown
 * beside each entry from activity.bookReader.
 */
package reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Chapter;

import java.util.ArrayList;

public class TocAdapter extends BaseExpandableListAdapter {

    private final ReaderActivity activity;
    /**
     * Held as passed in; group positions index into it directly, and child positions index into
     * each group's children list.
     */
    private final ArrayList<Chapter> chapters;

    public TocAdapter(ReaderActivity readerActivity, ArrayList<Chapter> chapters) {
        this.activity = readerActivity;
        this.chapters = chapters;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return chapters.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        TocItemViewHolder viewHolder;

        // When the list hands back a recycled row, the holder stored in its tag is reused, so the
        // findViewById lookups run only once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.reader_fragment_toc_fragment_item, parent, false);
            viewHolder = new TocItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TocItemViewHolder) convertView.getTag();
        }

        final Chapter child = (Chapter) getChild(groupPosition, childPosition);
        viewHolder.bind(child, false, true);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return chapters.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapters.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return chapters.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TocItemViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.reader_fragment_toc_fragment_item, parent, false);
            viewHolder = new TocItemViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TocItemViewHolder) convertView.getTag();
        }

        final Chapter group = (Chapter) getGroup(groupPosition);
        viewHolder.bind(group, isExpanded, false);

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

    public class TocItemViewHolder {

        private final TextView titleView;
        private final TextView pageView;
        private final ImageView indicatorView;

        public TocItemViewHolder(View parent) {

            titleView = parent.findViewById(R.id.reader_fragment_toc_fragment_item_textView_title);
            pageView = parent.findViewById(R.id.reader_fragment_toc_fragment_item_textView_page);
            indicatorView = parent.findViewById(R.id.reader_fragment_toc_fragment_item_imageView_indicator);

        }

        public void bind(Chapter chapter, boolean isExpanded, boolean isChild) {

            if (isChild) {
                // Only child rows get the extra left padding; group rows keep the padding from the
                // layout.
                int padding_child = (int) activity.getResources().getDimension(R.dimen.reader_dialogfragment_child_padding);
                titleView.setPadding(padding_child, titleView.getPaddingTop(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }

            titleView.setText(chapter.title);

            try {
                // In scroll or double-page mode the page index is shown directly
                if (activity.bookReader.isScrollMode() || activity.bookReader.isDoublePage()) {
                    // For example, chapter index 4 is shown as "5".
                    int index = activity.bookReader.findChapterIndex(chapter.file.getName());
                    pageView.setText("" + (index + 1));
                } else {
                    int index = activity.bookReader.findChapterIndex(chapter.file.getName());
                    // If getFirstPageOfChapter throws, number stays 0 and the row shows "1".
                    int number = 0;
                    try {
                        // Paged mode shows the chapter's first page plus one instead, so a first
                        // page of 11 is shown as "12".
                        number = activity.bookReader.getFirstPageOfChapter(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pageView.setText("" + (number + 1));
                }
            } catch (Exception e) {
                // If the chapter lookup itself throws, for example because chapter.file is null,
                // the page label is left empty.
                pageView.setText("");
                e.printStackTrace();
            }

            // The indicator is hidden on every row, whether or not the group is expanded.
            indicatorView.setVisibility(View.INVISIBLE);

            // For one specific application package, the page column is removed from the layout
            // entirely.
            if(activity.getPackageName().equals("com.bramelia.dpb"))
            {
                pageView.setVisibility(View.GONE);
            }

        }

    }

}
