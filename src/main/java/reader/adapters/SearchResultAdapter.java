/*
 * Drives in-book search through a SearchView's suggestion drop-down. setupSearch wires an adapter
 * and a query listener to the view. A submit first shows a loading row, then scans every chapter's
 * text on a thread pool, and replaces the rows with the hits or with a no-results row. Each
 * updateResults call passes a MatrixCursor with one row per result together with the result list.
 * bindView looks up the result by cursor position, so the cursor and list must match in length and
 * order. Editing the query cancels the running scan and empties the rows.
 */
package reader.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.ResourceCursorAdapter;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Models.SearchResult;

import app.util.FileUtils;

import java.util.ArrayList;

public class SearchResultAdapter extends ResourceCursorAdapter {

    /**
     * Indexed by cursor position in bindView, and replaced whole by updateResults rather than
     * changed in place.
     */
    private ArrayList results;
    private final ResultListener listener;
    private final SearchView searchView;

    public SearchResultAdapter(Context context, SearchView searchView, int layout, Cursor c, int flags, ResultListener listener) {
        super(context, layout, c, flags);

        this.listener = listener;
        this.searchView = searchView;

        this.results = new ArrayList();
    }

    public static void setupSearch(final ReaderActivity activity, final SearchView searchView, ResultListener listener) {
        // With no search view there is nothing to wire up, so the method just returns.
        if(searchView == null) {
            return;
        }

        AutoCompleteTextView textView = searchView.findViewById(R.id.search_src_text);
        // The drop-down starts one cell high; updateResults resizes it to match the result count.
        textView.setDropDownHeight((int) activity.getResources().getDimension(R.dimen.reader_searchview_cellHight));

        searchView.setQueryHint(activity.getString(R.string.common_search));
        // Starts with no cursor, so rows appear only through updateResults.
        final SearchResultAdapter adapter = new SearchResultAdapter(activity, searchView, R.layout.reader_search_item, null, FLAG_REGISTER_CONTENT_OBSERVER, listener);
        searchView.setSuggestionsAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The last scan started; an edit of the query cancels it, so its results never show
            private AsyncTask scan;

            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    runSearch(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                return true;
            }

            private void runSearch(final String query) {
                // An empty submit does nothing and leaves the current rows in place.
                if(query.isEmpty()) {
                    return;
                }

                final ArrayList suggestions = new ArrayList();
                // Position -1 marks the loading row that bindView shows while the scan runs.
                suggestions.add(new SearchResult(-1, null, null));

                // CursorAdapter requires the _ID column. The second, unnamed column is never read,
                // since bindView uses only the cursor position.
                MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, ""});
                for(int i = 0; i < suggestions.size(); i++) {
                    cursor.addRow(new Object[] {i ,""});
                }

                adapter.updateResults(cursor, suggestions);

                // cancel(false) does not stop the chapter loop, but AsyncTask calls onCancelled
                // instead of onPostExecute for a cancelled task, so its rows are never applied.
                // Running on THREAD_POOL_EXECUTOR keeps the scan from waiting behind other serial
                // AsyncTasks.
                scan = new AsyncTask<String, String, ArrayList> () {

                    @Override
                    protected ArrayList doInBackground(String[] strings) {
                        final ArrayList results = new ArrayList();

                        try {
                            for(int i = 0; i < activity.bookReader.getChapterCount(); i++) {
                                String html = FileUtils.readText(activity.bookReader.getChapterFile(i));

                                // Removes the head element first, matching lazily up to the first
                                // closing head tag, so title and style text are not searched. It
                                // then strips every remaining tag, while entities such as &amp;
                                // stay as written.
                                html = html.replaceAll("<head>(?:.|\\n|\\r)+?</head>", "");
                                html = html.replaceAll("<[^>]+>", "");
                                // Lowercasing both the text and the query makes the match
                                // case-insensitive; as a result, snippets are lowercase too.
                                html = html.toLowerCase();

                                int idx = html.indexOf(query.toLowerCase());
                                while(idx >= 0) {
                                    if(idx > -1) {
                                        // A snippet starts up to 20 characters before the hit and
                                        // ends 40 after it. If that end is past the text, it is
                                        // cut back to the end of the hit. Example: a hit at 5 with
                                        // query length 4 gives start 0 and end 49. In a
                                        // 30-character text, 49 is past the end, so end becomes 9.
                                        int offset = (idx > 20 ? 20 : idx);
                                        int start = idx - offset;
                                        int end = idx + query.length() + 40;
                                        if(end >= html.length()) {
                                            end = idx + query.length();
                                        }

                                        String htmlsnippet = html.substring(start, end);

                                        results.add(new SearchResult(i, query, htmlsnippet));
                                    }
                                    // Searching again from idx + 1 also finds overlapping hits:
                                    // query aa in aaa matches at 0 and at 1.
                                    idx = html.indexOf(query.toLowerCase(), idx + 1);
                                }
                            }
                        } catch (Exception e) {
                            // A read failure stops the scan of the remaining chapters, but hits
                            // found before it are still returned.
                            e.printStackTrace();
                        }
                        return results;
                    }

                    @Override
                    protected void onPostExecute(ArrayList results) {
                        // An empty result becomes a single -2 row, so the drop-down shows a
                        // no-results message instead of nothing.
                        if(results.size() == 0) {
                            results.add(new SearchResult(-2, null, null));
                        }

                        MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID, ""});
                        for(int i = 0; i < results.size(); i++) {
                            cursor.addRow(new Object[] {i ,""});
                        }

                        adapter.updateResults(cursor, results);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }

            @Override
            public boolean onQueryTextChange(String s) {
                if(scan != null) {
                    scan.cancel(false);
                }
                // Every edit clears the rows, so results only ever appear after a submit.
                adapter.updateResults(new MatrixCursor(new String[] { BaseColumns._ID, ""}), new ArrayList());
                return true;
            }
        });
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // The cursor position indexes the results list. An index past the list's end falls
            // into the catch, and the row stays unbound.
            final SearchResult result = (SearchResult) results.get(cursor.getPosition());

            View layout_root = view.findViewById(R.id.reader_search_item_layout_root);
            TextView textView_text = view.findViewById(R.id.reader_search_item_textView_text);
            TextView textView_page = view.findViewById(R.id.reader_search_item_textView_page);

            // Positions -1 and -2 are marker rows. Any other position is a chapter index, shown
            // 1-based. A recycled row drops the page and tap of the result it showed before.
            textView_page.setText("");
            layout_root.setOnClickListener(null);
            if(result.position == -1) {
                textView_text.setText(R.string.common_loading);
            } else if(result.position == -2) {
                textView_text.setText("No results");
            } else {
                textView_text.setText(result.getSnippet());
                textView_page.setText("" + (result.position + 1));

                layout_root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // setQuery with false clears the text without submitting. It still fires
                        // onQueryTextChange, which empties the rows before the view collapses to
                        // its icon.
                        listener.onResultSelected(result);
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is swapped before the cursor, so when changeCursor notifies the view, bindView
     * already reads the new list. changeCursor also closes the old cursor.
     */
    public void updateResults(Cursor cursor, ArrayList results) {
        try {
            this.results = results;
            super.changeCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AutoCompleteTextView textView = searchView.findViewById(R.id.search_src_text);

        // Drop-down shows at most three result rows
        int cellHeight = (int) mContext.getResources().getDimension(R.dimen.reader_searchview_cellHight);
        // Example: five results give three cell heights, and an empty list gives a height of 0.
        textView.setDropDownHeight(cellHeight * (results.size() <= 3 ? results.size() : 3));
    }

    /**
     * Receives the tapped result; its position is the index of the chapter where the hit was
     * found.
     */
    public interface ResultListener {
        void onResultSelected(SearchResult result);
    }
}
