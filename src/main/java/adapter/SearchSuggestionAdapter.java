/*
 * Feeds an AppCompat SearchView with book suggestions built from an in-memory list. Each setup
 * method installs one adapter and a query listener. On every text change the list is filtered by a
 * case-insensitive substring match on title or author. The matches go to updateItems as a
 * MatrixCursor plus a parallel list, so cursor position N in bindView always reads the Nth matched
 * book. bindView fills each row and wires its tap to the BookClickListener, which then clears and
 * collapses the search view; setupAddSearchView also drops books found in an exclude list and
 * lists every remaining book before any typing.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.common.Views.CoverImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchSuggestionAdapter extends ResourceCursorAdapter{
	/**
	 * Receives row taps and, in both setup paths, the submitted query.
	 */
	private final BookListAdapter.BookClickListener listener;
	/**
	 * Matched books in cursor order; null until the first updateItems, and while null bindView
	 * draws nothing.
	 */
	private ArrayList<BooklistItem> items;
	/**
	 * Kept so a row tap can clear and collapse the search view that shows this adapter.
	 */
	private final SearchView searchView;
	public SearchSuggestionAdapter(final Context context, SearchView searchView, int layoutResId, Cursor c, int flags, final BookListAdapter.BookClickListener listener) {
		super(context, layoutResId, c, flags);
		this.listener = listener;
		this.searchView = searchView;

	}

	/**
	 * Sets up a search view that suggests books whose title or author matches the query.
	 */
	public static void setupSearchView( final Context context, final SearchView searchView, final ArrayList<BooklistItem> books, BookListAdapter.BookClickListener listener){
		if(searchView==null)
			return;

		searchView.setQueryHint( context.getString(R.string.common_search_hint));

		// Starts with no cursor; the first query change supplies one.
		final SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(context,searchView, R.layout.search_item,null, FLAG_REGISTER_CONTENT_OBSERVER, listener);
		searchView.setSuggestionsAdapter(adapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				boolean allowStore = searchView.getResources().getBoolean(R.bool.allowStore);

				// CursorAdapter needs an _id column; the second column only ever holds an empty
				// string.
				String[] columns = new String[]{"_id", ""};
				MatrixCursor matrixCursor = new MatrixCursor(columns);

				ArrayList<BooklistItem> items = new ArrayList<>();
				// With no book list the old suggestions stay as they are. An empty query matches
				// every book, since every string contains the empty string.
				if( books ==null)
					return true;
				for(int i=0; i<books.size(); i++){
					if(books.get(i).getTitle().toLowerCase().contains(query.toLowerCase()) ||
							books.get(i).getAuthor().toLowerCase().contains(query.toLowerCase())){
						// The row id is the index into books, while items gets the book itself;
						// rows and items grow together, so cursor position 0 is items.get(0).
						// Example: books [A, B, C] with B and C matching gives ids 1 and 2 at
						// positions 0 and 1, and items [B, C].
						matrixCursor.addRow(new Object[]{i, ""});
						items.add(books.get(i));
					}
				}
				adapter.updateItems(matrixCursor, items);

				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The view is emptied and collapsed before the listener runs, so the typed text
				// reaches the listener only inside the item built below.
				searchView.setQuery("", false);
				searchView.setIconified(true);
				// Builds a placeholder BooklistItem from the literal "search" and the query, with
				// the other fields null or false, and hands it to the callback used for row taps.
				listener.onCoverClick( new BooklistItem("search", query, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,false,false,null, false, null, false), null, null);
				return true;
			}
		});

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		if(items==null)
			return;
		try {
			// Cursor position indexes items directly, because updateItems received the cursor and
			// the list from the same loop.
			final BooklistItem item = items.get(cursor.getPosition());

			View rootView           = view.findViewById(R.id.search_item_layout_root);
			TextView titleView      = view.findViewById(R.id.search_item_textView_title);
			TextView authorView     = view.findViewById(R.id.search_item_textView_author);
			CoverImageView coverView = view.findViewById(R.id.search_item_imageView_cover);
			ImageView logo      = view.findViewById(R.id.search_item_Logo);


			// A book id equal to TAG_STORESEARCH in any letter case gets a title-only row with no
			// author, cover or top padding.
			if( item.getBookId().equalsIgnoreCase("TAG_STORESEARCH")){
				authorView.setVisibility(View.GONE);
				coverView.setVisibility(View.GONE);
				titleView.setPadding(0, 0, 0, 0);
				titleView.setText(item.getTitle());

				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onCoverClick( item, null, null);
						searchView.setQuery("",false);
						searchView.setIconified(true);
					}
				});
			}else{
				// Regular rows show again what a reused store row hid, since the adapter recycles
				// row views.
				authorView.setVisibility(View.VISIBLE);
				coverView.setVisibility(View.VISIBLE);
				logo.setVisibility(View.VISIBLE);
				titleView.setPadding(0, (int)context.getResources().getDimension( R.dimen.common_search_padding), 0, 0);

				titleView.setText(item.getTitle());
				authorView.setText(item.getAuthor());

				coverView.loadCover(item, null, CoverImageView.TYPE_SMALL);
				// Badge logic runs only when either boolean resource is true; owned books get no
				// badge.
				if (context.getResources().getBoolean(R.bool.isBramelia) ||
						context.getResources().getBoolean(R.bool.isBrameliaButElib)) {

					if( item.isOwned()){
						logo.setVisibility(View.GONE);
					}
					else
					{

						// borrowedTo is compared with the text "null", not a null reference; any
						// other value picks a preview or library badge depending on isPreview.
						if (!item.getBorrowedTo().equals("null")) {
							if (item.isPreview())
								Picasso.get().load("https://images.example/_web/elib_preview.png").into(logo);
							else
								Picasso.get().load("https://images.example/_web/elib_library.png").into(logo);
						}
						else
						{
							// For pocket books, pocketData 4 and the set 1, 2 and 5 to 16 each
							// load their own badge; 3 or any other value loads none.
							if(item.isPocket()) {


								if(item.getPocketData().equals("4")) {
									Picasso.get().load("https://images.example/_web/lite_subscribe.png").into(logo);
								}
								if(item.getPocketData().equals("1")||item.getPocketData().equals("2")||item.getPocketData().equals("5") ||
										item.getPocketData().equals("6") ||item.getPocketData().equals("7") ||item.getPocketData().equals("8") ||
										item.getPocketData().equals("9") ||item.getPocketData().equals("10") ||item.getPocketData().equals("11") ||
										item.getPocketData().equals("12") ||item.getPocketData().equals("13") ||item.getPocketData().equals("14") ||
										item.getPocketData().equals("15") ||item.getPocketData().equals("16") )
								{
									Picasso.get().load("https://images.example/_web/premium_subscribe.png").into(logo);
								}

							}
							else
							{
								 // For non-pocket previews, 4 and the set 1, 2 and 5 to 16 get
								 // their preview badges, the text "false" gets the same badge as a
								 // borrowed preview, and anything else gets a fixed image;
								 // non-previews always get that fixed image.
								 if (item.isPreview()) {
									 if(item.getPocketData().equals("4"))
									 {
										 Picasso.get().load("https://images.example/_web/lite_preview.png").into(logo);
									 }
									 else if(item.getPocketData().equals("1")||item.getPocketData().equals("2")||item.getPocketData().equals("5") ||
												 item.getPocketData().equals("6") ||item.getPocketData().equals("7") ||item.getPocketData().equals("8") ||
												 item.getPocketData().equals("9") ||item.getPocketData().equals("10") ||item.getPocketData().equals("11") ||
												 item.getPocketData().equals("12") ||item.getPocketData().equals("13") ||item.getPocketData().equals("14") ||
												 item.getPocketData().equals("15") ||item.getPocketData().equals("16") )
										 {
											 Picasso.get().load("https://images.example/_web/premium_preview.png").into(logo);
										 }
										 else {

										if(item.getPocketData().equals("false"))
										{
											Picasso.get().load("https://images.example/_web/elib_preview.png").into(logo);
										}else{
											Picasso.get().load("https://storage.example/books/April2023/tveEp1gM4nqCsPOEP9ad.jpg").into(logo);

										}

									    }



									} else {
									Picasso.get().load("https://storage.example/books/April2023/tveEp1gM4nqCsPOEP9ad.jpg").into(logo);

								}
							}

						}
					}
				}
				rootView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onCoverClick( item, null, null);
						searchView.setQuery("",false);
						searchView.setIconified(true);
					}
				});
			}
		} catch (Exception e) {
			// Any failure, such as a position past the end of items, is printed and leaves the row
			// as bound so far.
			e.printStackTrace();
		}
	}

	/**
	 * Static and synchronized on the class, so calls from every adapter run one at a time. Matches
	 * like setupSearchView but also drops a book when exclude contains it by equals; row ids are
	 * indexes into items, not into the filtered list.
	 */
	private static synchronized void filterItems( final ArrayList<BooklistItem> items, final ArrayList<BooklistItem> exclude,
												  final SearchSuggestionAdapter adapter, String query ){
		if(items==null)
			return;


		String[] columns = new String[]{"_id", ""};
		MatrixCursor matrixCursor = new MatrixCursor(columns);

		ArrayList<BooklistItem> filterItems = new ArrayList<>();
		for( int i=0; i<items.size(); i++){
			BooklistItem item = items.get(i);
			if( (item.getTitle().toLowerCase().contains(query.toLowerCase()) || item.getAuthor().toLowerCase().contains(query.toLowerCase())) && !exclude.contains( item)){
				matrixCursor.addRow(new Object[]{i, ""});
				filterItems.add(items.get(i));
			}
		}
		adapter.updateItems(matrixCursor, filterItems);
	}

	/**
	 * Sets up a search view that suggests matching books which are not in the exclude list.
	 */
	public static void setupAddSearchView(final Context context, final SearchView searchView, final ArrayList<BooklistItem> items, final ArrayList<BooklistItem> exclude, final BookListAdapter.BookClickListener listener){
		if(searchView==null)
			return;

		searchView.setQueryHint( context.getString(R.string.common_addsearch_hint));

		// (number of character, after which a suggestion would appear when you type characters)
		final AutoCompleteTextView autoComplete = searchView.findViewById(R.id.search_src_text);
		autoComplete.setThreshold(0);

		final SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(context,searchView, R.layout.search_item,null, FLAG_REGISTER_CONTENT_OBSERVER, listener);
		searchView.setSuggestionsAdapter(adapter);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(final String query) {
				filterItems(items, exclude, adapter, query);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.setQuery("", false);
				searchView.setIconified(true);
				// Walks the full list, excluded books included, and opens only the first title or
				// author match; with none, nothing is opened.
				for(int i=0; i<items.size(); i++){
					BooklistItem item = items.get( i);
						if( item.getTitle().toLowerCase().contains(query.toLowerCase()) || item.getAuthor().toLowerCase().contains(query.toLowerCase())){
							listener.onCoverClick( item, null, null);
							break;
						}
				}
				return true;
			}
		});





		// An empty query matches every book, so the suggestions start as all non-excluded books.
		filterItems(items, exclude, adapter,"");


		// Dropping focus and hiding the keyboard leaves the search view shown but not being edited
		// after setup.
		searchView.clearFocus();

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}

	public void updateItems(Cursor cursor, ArrayList<BooklistItem> items){
		try {
			// items must be set before changeCursor, which rebinds rows through bindView and so
			// reads items; changeCursor also closes the previous cursor.
			this.items = items;
			super.changeCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
