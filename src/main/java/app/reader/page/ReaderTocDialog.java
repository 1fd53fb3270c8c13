/*
 * Builds the reader's contents dialog: a pager of list fragments under a TabLayout, placed beside
 * an anchor view and sized from the activity's decor view. Each TocListFragment reads its tab
 * index from its arguments and fills an ExpandableListView from the host's bookReader, loading
 * bookmarks and notes per user name. Click handlers call back into ReaderActivity to move the
 * reader, then dismiss the dialog through the fragment's parent, which holds because pages live in
 * the dialog's child fragment manager. The window dim is set to zero in onStart.
 */
package app.reader.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.FileUtils;
import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Chapter;
import com.bramelia.android.reader.Models.Highlight;
import com.google.android.material.tabs.TabLayout;
import reader.adapters.BookmarkTocAdapter;
import reader.adapters.HighlightTocAdapter;
import reader.adapters.TocAdapter;

/**
 * Dialog with three tabs (chapters, bookmarks, notes), each a TocListFragment. Picking an entry
 * moves the reader and dismisses the dialog, except for a chapter with sub-chapters, which opens
 * them. The host must be a ReaderActivity, because
 * onCreateView casts getActivity() to it.
 */
public class ReaderTocDialog extends DialogFragment
{
	private ReaderActivity readerActivity;
	private View anchorView;
	
	/**
	 * Keeps the anchor for FileUtils.positionDialog in onCreateView; the no-argument constructor
	 * below, which the framework uses on re-creation, leaves it null.
	 */
	public ReaderTocDialog(View viewAnchor){
		anchorView = viewAnchor;
	}

	public static ReaderTocDialog newInstance(View anchorView) {
		return new ReaderTocDialog(anchorView);
	}
	
	public ReaderTocDialog(){
	}
	
    /**
     * Inner so getPageTitle can reach the dialog's readerActivity, which is set only once
     * onCreateView has run.
     */
    public class TocPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Constructor of <code>FragmentPagerAdapter</code>
         *
         * @param fm the <code>FragmentManager</code> that will interact with this adapter
         */
        public TocPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// FragmentPagerAdapter calls this only when the child fragment manager does not
        	// already hold a fragment for the position, so each call builds a fresh
        	// TocListFragment.
        	return createPage(position);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the ViewPager that every page is stale on a data-set change, so
            // all pages are rebuilt.
            return POSITION_NONE;	
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// These indices must match the switch in TocListFragment.onCreateView, which fills 0
        	// with chapters, 1 with bookmarks and 2 with notes.
        	switch(position){
        	case 0:
                return readerActivity.getString(R.string.reader_toc_chapters);    
        	case 1:
                return readerActivity.getString(R.string.reader_toc_bookmarks);    
        	case 2:
                return readerActivity.getString(R.string.reader_toc_notes);
        	default:
        		return "";
        	}
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	readerActivity = (ReaderActivity)getActivity();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        View v = inflater.inflate(R.layout.reader_fragment_toc, container);
        // Must run before the dialog sets its content view, which happens after onCreateView
        // returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        ViewPager viewPager = v.findViewById(R.id.reader_fragment_toc_viewpager);
        TocPagerAdapter tocPagerAdapter = new TocPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(tocPagerAdapter);
        
        final TabLayout tabLayout = v.findViewById(R.id.reader_fragment_toc_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        FileUtils.positionDialog(getDialog(), anchorView);
        
        View dialogLayout = v.findViewById(R.id.reader_fragment_toc_layout);
        ViewGroup.LayoutParams lp = dialogLayout.getLayoutParams();
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        // With a 1440 by 2560 decor view and a 32 px gap, the wide case gives 720 by 2560 - 64 =
        // 2496, and the portrait-only case 1440 - 16 = 1424 by 2528; the gap is truncated to int
        // before being scaled.
        if(!isPortraitOnly){
        	lp.width = (getActivity().getWindow().getDecorView().getWidth())/2;
        	lp.height = (getActivity().getWindow().getDecorView().getHeight()) - (int)getResources().getDimension(R.dimen.reader_dialogfragment_gap)*2;
        } else{
            lp.width = getActivity().getWindow().getDecorView().getWidth() - (int)getResources().getDimension(R.dimen.reader_dialogfragment_gap)/2;
            lp.height = getActivity().getWindow().getDecorView().getHeight() - (int)getResources().getDimension(R.dimen.reader_dialogfragment_gap);
        }
        dialogLayout.setLayoutParams(lp);
        
        return v;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Zero dim leaves the reading page behind at full brightness while the dialog is open.
        windowParams.dimAmount = 0.0f;
        window.setAttributes(windowParams);
    }
    
    /**
     * The tab index goes into the arguments so a re-created TocListFragment still knows which list
     * to show.
     */
    public TocListFragment createPage(int fragmentNumber){
    	TocListFragment fragment = new TocListFragment();
        Bundle args = new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", fragmentNumber);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * Static with a public empty constructor so the fragment manager can re-create it; all its
     * state comes from the arguments and the host activity.
     */
    public static class TocListFragment extends Fragment {
    	private View rootView;
    	private int tabType;
    	private ExpandableListView listView;
    	private TextView emptyText;
    	private ImageView emptyImage;
    	private ReaderActivity readerActivity;
    	
        public TocListFragment(){
        }
        
        private void showChapters(){
      		emptyText.setText(R.string.reader_toc_empty_toc);
        	// Entries come from bookReader.getTocEntries(); only the empty text is set, so the
        	// empty image keeps whatever the layout defines.
        	TocAdapter adapter = new TocAdapter(readerActivity, readerActivity.bookReader.getTocEntries());
        	listView.setAdapter(adapter);
        	listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                	// Children are sub-chapters; the click jumps there, closes the dialog and
                	// returns true to mark the click handled.
                	Chapter chapter = (Chapter)expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
                	readerActivity.onChapterSelected(chapter);
        			((DialogFragment)getParentFragment()).dismiss();
                	return true;
                }
            });
        	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long id) {
                	// Looked up by group index on the expandable adapter, so the chapter matches
                	// the clicked group regardless of which groups are expanded.
                	Chapter chapter = (Chapter)expandableListView.getExpandableListAdapter().getGroup(i);
                	readerActivity.onChapterSelected(chapter);
                	// A chapter with sub-chapters keeps the dialog open; returning false lets the
                	// list expand the group so they can be picked.
                	if (chapter.children.isEmpty()) {
        				((DialogFragment)getParentFragment()).dismiss();
                	}
                	return false;
                }
            });
        }
        
        private void showBookmarks(){
        	emptyText.setText(R.string.reader_toc_empty_bookmark);
        	emptyImage.setImageResource(R.drawable.reader_bookmark_empty);
    		// Bookmarks are loaded from bookReader for the current user's name.
    		BookmarkTocAdapter adapter = new BookmarkTocAdapter(readerActivity, readerActivity.bookReader.getBookmarks(getActivity(), readerActivity.user.username));
    		listView.setAdapter(adapter);
    		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long id) {
                	// The clicked row's Bookmark is taken from the list's flat adapter at the
                	// group index.
                	Bookmark bookmark = (Bookmark)expandableListView.getAdapter().getItem(i);
                	// The stored pos goes through toAdapterPosition before the jump, and percent is
                	// passed as the fraction within that page.
                	readerActivity.goToPageFraction(readerActivity.toAdapterPosition(bookmark.pos), bookmark.percent);
        			((DialogFragment)getParentFragment()).dismiss();
                	// Returning false leaves the click to the list's default group handling after
                	// the dialog is dismissed.
                	return false;
                }
            });
        }
        
        private void showNotes(){
        	emptyText.setText(R.string.reader_toc_empty_note);
        	emptyImage.setImageResource(R.drawable.reader_highlight_empty);
			// Highlights for the current user's name back the notes tab.
			HighlightTocAdapter adapter = new HighlightTocAdapter(readerActivity, readerActivity.bookReader.getHighlights(getActivity(), readerActivity.user.username));
    		listView.setAdapter(adapter);
    		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long id) {
                	Highlight highlight = (Highlight)expandableListView.getAdapter().getItem(i);
                	// Same jump as for bookmarks, with the highlight's position and progress in
                	// place of pos and percent.
                	readerActivity.goToPageFraction(readerActivity.toAdapterPosition(highlight.position), highlight.progress);
        			((DialogFragment)getParentFragment()).dismiss();
                	return false;
                }
            });
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	readerActivity = (ReaderActivity)getActivity();
            rootView = inflater.inflate(R.layout.reader_fragment_toc_fragment, container, false);
            Bundle args = getArguments();
            // Arguments are set by createPage; the index picks the list in the switch below.
            tabType = args.getInt("FRAGMENT_TAG_NUMBER");
            listView = rootView.findViewById(R.id.reader_fragment_toc_fragment_listview);
            // The empty view shows in place of the list when the adapter has no rows, with its
            // text and image set by this tab's show method.
            listView.setEmptyView(rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview));
            emptyText = rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview_textview);
            emptyImage = rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview_imageview);
            // An index outside 0 to 2 leaves the list without an adapter, so the empty view shows
            // with its layout defaults.
            switch(tabType){
            case 0:
            	showChapters();
            	break;
            case 1:
            	showBookmarks();
            	break;
            case 2:
            	showNotes();
            	break;
            }
            return rootView;
        }
    }

}
