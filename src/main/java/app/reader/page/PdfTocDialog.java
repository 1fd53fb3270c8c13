/*
 * Pops up a bookmark list for the PDF reader, placed next to an anchor view. The dialog hosts a
 * ViewPager whose pages are PdfTocListFragment instances built per position and tied to a
 * TabLayout; each page reads its tab index from its arguments. Picking a bookmark tells the host
 * ReaderPdfActivity to change page and dismisses the dialog through the list fragment's parent.
 * The window is sized from the activity's decor view and left undimmed.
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
import com.bramelia.android.reader.Activities.ReaderPdfActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.google.android.material.tabs.TabLayout;

public class PdfTocDialog extends DialogFragment
{
	private ReaderPdfActivity readerActivity;
	private View anchorView;
	
	/**
	 * The anchor is only kept in memory and is used in onCreateView to position the dialog next to
	 * that view.
	 */
	public PdfTocDialog(View viewAnchor){
		anchorView = viewAnchor;
	}

	public static PdfTocDialog newInstance(View anchorView) {
		return new PdfTocDialog(anchorView);
	}
	
	/**
	 * The framework re-creates a fragment through its no-argument constructor, which leaves
	 * anchorView null.
	 */
	public PdfTocDialog(){
	}
	
    /**
     * Inner rather than static, so getPageTitle can read the dialog's readerActivity and getItem
     * can call createPage.
     */
    public class PdfTocPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Constructor of <code>FragmentPagerAdapter</code>
         *
         * @param fm the <code>FragmentManager</code> that will interact with this adapter
         */
        public PdfTocPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	return createPage(position);
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager drop and rebuild every page whenever the adapter's
            // data set is reported changed.
            return POSITION_NONE;	
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	// Only position 0 has a title, the bookmarks label; every other position gets an empty
        	// string.
        	switch(position){  
        	case 0:
                return readerActivity.getString(R.string.reader_toc_bookmarks);    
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
    	readerActivity = (ReaderPdfActivity)getActivity();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        View v = inflater.inflate(R.layout.reader_fragment_toc, container);
        // requestFeature must come before the window's content is set, which the dialog does after
        // onCreateView returns, so the title bar is removed in time.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        ViewPager viewPager = v.findViewById(R.id.reader_fragment_toc_viewpager);
        viewPager.setAdapter(new PdfTocPagerAdapter(getChildFragmentManager()));
        
        final TabLayout tabLayout = v.findViewById(R.id.reader_fragment_toc_tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
        FileUtils.positionDialog(getDialog(), anchorView);
        
        View dialogLayout = v.findViewById(R.id.reader_fragment_toc_layout);
        ViewGroup.LayoutParams lp = dialogLayout.getLayoutParams();
        boolean isPortraitOnly = getResources().getBoolean(R.bool.portrait_only);
        // Example with a 1080 by 1920 decor view and a 24 px gap: without portrait-only the layout
        // is 540 by 1920 - 24*2 = 1872; with it, 1080 - 24/2 = 1068 by 1920 - 24 = 1896. The gap
        // is cast to int before it is multiplied or divided.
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
        if(window != null){
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Zero dim keeps the reader behind the dialog at full brightness.
            windowParams.dimAmount = 0.0f;
            window.setAttributes(windowParams);
        }
    }
    
    /**
     * The tab index travels in the arguments under FRAGMENT_TAG_NUMBER so it survives the list
     * fragment being re-created.
     */
    public PdfTocListFragment createPage(int fragmentNumber){
    	PdfTocListFragment listFragment = new PdfTocListFragment();
        Bundle args = new Bundle();
        args.putInt("FRAGMENT_TAG_NUMBER", fragmentNumber);
        listFragment.setArguments(args);
        return listFragment;
    }
    
    /**
     * Static, with a public no-argument constructor, so the framework can re-create it; it learns
     * its tab only from the arguments.
     */
    public static class PdfTocListFragment extends Fragment {
    	private View rootView;
    	private int tabType;
    	private ExpandableListView listView;
    	private TextView emptyText;
    	private ImageView emptyImage;
    	private ReaderPdfActivity readerActivity;
    	
        public PdfTocListFragment(){
        }
        
        /**
         * The bookmark's pos goes straight to onPageChanged, with no toAdapterPosition conversion and
         * no fraction.
         */
        private void showBookmarks(){
        	emptyText.setText(R.string.reader_toc_empty_bookmark);
        	emptyImage.setImageResource(R.drawable.reader_bookmark_empty);
    		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                	Bookmark bookmark = (Bookmark)expandableListView.getAdapter().getItem(groupPosition);
                	// The parent cast holds because the pager uses the dialog's child fragment
                	// manager, which makes the dialog this fragment's parent.
                	readerActivity.onPageChanged(bookmark.pos);
        			((DialogFragment)getParentFragment()).dismiss();
                	// Returning false leaves the click to the list's default group handling as
                	// well.
                	return false;
                }
            });
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	readerActivity = (ReaderPdfActivity)getActivity();
            rootView = inflater.inflate(R.layout.reader_fragment_toc_fragment, container, false);
            tabType = getArguments().getInt("FRAGMENT_TAG_NUMBER");
            listView = rootView.findViewById(R.id.reader_fragment_toc_fragment_listview);
            // The empty view takes the list's place whenever its adapter has no items; its text
            // and image are filled in per tab.
            listView.setEmptyView(rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview));
            emptyText = rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview_textview);
            emptyImage = rootView.findViewById(R.id.reader_fragment_toc_fragment_emptyview_imageview);
            // Only tab 0 gets content here; any other index leaves the list and its empty view as
            // inflated.
            switch(tabType){
            case 0:
            	showBookmarks();
            	break;
            }
            return rootView;
        }
    }
}
