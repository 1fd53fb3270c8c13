/*
 * Shows the closing page of an EPUB book inside ReaderActivity: title and author from the
 * activity's bookReader, colours from the user's reader settings, and buttons that open a review
 * or share the book. When the page becomes visible, through either onViewCreated or
 * setUserVisibleHint, it resets the activity's progress for reflowable books and installs its own
 * page-turn listener.
 */
package app.reader.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.EpubBook;
import com.bramelia.android.reader.Models.ReaderSettings;

public class EndOfBookFragment extends Fragment {
	/**
	 * Installed as the activity's pageTurnListener while this page is showing; both directions
	 * return false whether or not the turn came from a click.
	 */
	private final ReaderActivity.PageTurnListener pageListener = new ReaderActivity.PageTurnListener() {
		@Override
		public boolean onNextPage(boolean isClick) {
			return false;
		}
		
		@Override
		public boolean onPreviousPage(boolean isClick) {
			return false;
		}
	};
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sets the app-wide default night mode, not just this fragment's, before the layout is
		// inflated.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		return inflater.inflate(R.layout.reader_fragment_end_of_book, container, false);
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		final ReaderActivity readerActivity = (ReaderActivity) getActivity();
	
		TextView thankyouText = v.findViewById(R.id.reader_fragment_endofbook_endTextview);
		TextView byText = v.findViewById(R.id.reader_fragment_endofbook_byTextview);
		TextView titleText = v.findViewById(R.id.reader_fragment_endofbook_titleTextview);
		titleText.setText(readerActivity.bookReader.getBookTitle());
		TextView authorText = v.findViewById(R.id.reader_fragment_endofbook_authorTextview);
		authorText.setText(readerActivity.bookReader.getBookAuthor());
		
		// Settings are looked up for the current user's name, so the background and all four text
		// colours follow that user's reader theme.
		ReaderSettings readerSettings = readerActivity.bookReader.getReaderSettings(readerActivity, readerActivity.user.username);
		v.setBackgroundColor(readerSettings.getBackgroundColor(readerActivity));
		thankyouText.setTextColor(readerSettings.getFontColor(readerActivity));
		byText.setTextColor(readerSettings.getFontColor(readerActivity));
		titleText.setTextColor(readerSettings.getFontColor(readerActivity));
		authorText.setTextColor(readerSettings.getFontColor(readerActivity));
		
		final BooklistActions booklistActions = new BooklistActions(readerActivity,readerActivity.user, null);

		Button reviewButton = v.findViewById(R.id.reader_fragment_endofbook_reviewButton);
		reviewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The review opens for the book's list item with isPersonal false and setMyReview
				// true.
				boolean isPersonal = false;
				boolean setMyReview = true;
				booklistActions.openReview(readerActivity.bookReader.bookListItem, isPersonal, setMyReview);
			}
			
		});

		Button shareButton = v.findViewById(R.id.reader_fragment_endofbook_shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				booklistActions.shareBook(readerActivity.bookReader.bookListItem);
			}
			
		});
		
		// The visibility hint can arrive before the fragment has an activity, when
		// setUserVisibleHint skips its work, so the same setup is repeated here once the view
		// exists.
		if(this.getUserVisibleHint()) {
			EpubBook book = readerActivity.bookReader;
			// Fixed-layout books are skipped: they get neither the progress reset nor this
			// listener.
			if (book != null && !book.isFixedLayout()) {
				final int chapterCount = book.getChapterCount();
				// Progress is reported with zero as the first and third arguments and the book's
				// chapter count as the second.
				readerActivity.updateProgress(0.0f, chapterCount, 0.0f);
				readerActivity.pageTurnListener = pageListener;
			}
		}
	}
	
	@Override
    public void setUserVisibleHint(final boolean visible) {
        super.setUserVisibleHint(visible);
		final ReaderActivity readerActivity = (ReaderActivity) getActivity();
		// getActivity() is null until the fragment is attached, so a hint that comes earlier does
		// nothing here and is handled by onViewCreated instead.
		if(visible && readerActivity != null) {
			EpubBook book = readerActivity.bookReader;
			if(book != null && !book.isFixedLayout()) {
				final int chapterCount = book.getChapterCount();
				readerActivity.updateProgress(0.0f, chapterCount, 0.0f);
				readerActivity.pageTurnListener = pageListener;
			}
		}
    }
}
