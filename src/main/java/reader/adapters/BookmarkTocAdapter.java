/*
 * Feeds a list of bookmarks to an expandable list as flat groups with no children, one group per
 * bookmark. getGroupView inflates a row once, keeps its view holder in the row's tag, and reuses
 * both when the list recycles the row. The holder writes the bookmark's label and, for reflowable
 * books, a 1-based page number worked out from the activity's book reader. Groups are read
 * straight from the list passed in, so that list's contents decide what is shown.
 */
package reader.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Bookmark;

import java.util.ArrayList;

public class BookmarkTocAdapter extends BaseExpandableListAdapter {

    private final ReaderActivity activity;
    /**
     * Raw list whose elements must all be Bookmark, because getGroupView casts each one.
     */
    private final ArrayList bookmarks;

    public BookmarkTocAdapter(ReaderActivity activity, ArrayList bookmarks) {

        this.activity = activity;
        this.bookmarks = bookmarks;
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

    /**
     * Zero children means no group ever expands, so getChild and getChildView return placeholders.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return bookmarks.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return bookmarks.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds is false, so the list does not keep item
        // identity across data changes.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final BookmarkViewHolder holder;

        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.reader_fragment_toc_fragment_item, parent, false);
            holder = new BookmarkViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BookmarkViewHolder) convertView.getTag();
        }

        holder.bind((Bookmark) getGroup(groupPosition));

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

    public class BookmarkViewHolder {

        private final TextView titleView;
        private final TextView pageView;

        public BookmarkViewHolder(View view) {
            titleView = view.findViewById(R.id.reader_fragment_toc_fragment_item_textView_title);
            pageView = view.findViewById(R.id.reader_fragment_toc_fragment_item_textView_page);
        }

        public void bind(Bookmark bookmark) {

            titleView.setText(bookmark.label);

            // For fixed-layout books the page view is not set here.
            if(!activity.bookReader.isFixedLayout()) {
                try {
                    // The page is the chapter's first page plus one, plus the whole pages covered
                    // by the bookmark's fraction. Example: first page 10, chapter of 20 pages,
                    // percent 0.37 gives 11 + floor(7.4) = 18.
                    int offset = activity.bookReader.getFirstPageOfChapter(bookmark.pos) + 1;
                    double progress = Math.floor(bookmark.percent * activity.bookReader.getChapterPageCount(bookmark.pos));
                    pageView.setText("" + (offset + (int) progress));
                } catch (Exception e) {
                    // A failure from the reader is only printed, and the page text stays as it
                    // was.
                    e.printStackTrace();
                }
            }
        }
    }
}
