/*
 * Fetches the user's library synopsis with an HttpPostTask and stores the raw JSON reply in a
 * per-user cache file. It then parses that file into BooklistItem objects on a background thread
 * and hands the list to a BooklistListener on the UI thread. Control runs from fetchFromServer to
 * the response callback, which writes the cache, and then on to fetchInBackground and
 * parseBooklist. Static helpers narrow a fetched list by item flags and keep a per-user sort mode
 * in preferences. A toolbar listener keeps the checked sort item in step with that saved mode.
 */
package com.bramelia.android.booklist.Helpers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import app.util.HttpPostTask;
import app.util.PreferenceUtils;

public class BooklistManager {
    protected Context context;
    protected Account user;
    protected BooklistListener listener;
    protected File cacheFile;
    protected String url;
    /**
     * Holds the most recent request; each call to fetchFromServer replaces it.
     */
    protected HttpPostTask task;

    public BooklistManager(Context context, Account user, BooklistListener listener) {
        this.context = context;
        this.user = user;
        this.listener = listener;

        // The cache lives in a folder named by the MD5 of the username, so each account has its
        // own file, and the file name is the MD5 of the username plus "_booklist.JSON".
        cacheFile = new File(FileUtils.getExternalDataDir(context), FileUtils.md5(user.username)
                + File.separator + FileUtils.md5(user.username + "_booklist.JSON"));
        url = "https://apiv2.bookstore.example/legacy/get_library_synopsis";
    }

    /**
     * Parsing reads the cache file, so it runs off the UI thread and posts results back through
     * the context, which must be an Activity. parseBooklist catches its own errors and returns
     * null, so an unreadable cache reaches onLoaded as null instead of reaching onError.
     */
    private void fetchInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList books = parseBooklist();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onLoaded(books);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) listener.onError(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * An empty input returns null rather than an empty list, so callers must handle null. A
     * non-empty input yields only the items flagged as pocket, in their original order.
     */
    public static ArrayList filterPocket(ArrayList booklist) {
        if (booklist.isEmpty()) {
            return null;
        }

        ArrayList filtered_booklist = new ArrayList();

        for (int i = 0; i < booklist.size(); i++) {
            if (((BooklistItem) booklist.get(i)).isPocket()) {
                filtered_booklist.add(booklist.get(i));
            }
        }

        return filtered_booklist;
    }

    /**
     * Returns a new list holding the same item references, or null for an empty input, matching
     * the other filters.
     */
    public static ArrayList copyAll(ArrayList booklist) {
        if (booklist.isEmpty()) {
            return null;
        }

        return new ArrayList(booklist);
    }

    /**
     * Builds one BooklistItem per array element in cache order. Any failure, such as a missing
     * file or malformed JSON, discards the partial list and returns null.
     */
    protected ArrayList parseBooklist() {
        try {
            ArrayList booklist = new ArrayList();
            JSONArray booklist_JSON = readCachedBooklist();

            for (int i = 0; i < booklist_JSON.length(); i++) {
                JSONObject booklistObject = booklist_JSON.getJSONObject(i);

                booklist.add(new BooklistItem(context, user, booklistObject));
            }

            return booklist;

        } catch (Exception e) {
            Log.d("BooklistListHebat", "error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The cache is expected to hold a top-level JSON array exactly as the server returned it.
     */
    protected JSONArray readCachedBooklist() throws JSONException {
        String cache = FileUtils.readText(cacheFile);

        return new JSONArray(cache);
    }

    /**
     * Does nothing, and notifies no listener, when no cache file exists yet.
     */
    public void refreshFromCache() {
        if (cacheFile.exists()) {
            fetchInBackground();
        }
    }

    public void fetchFromServer() {
        task = createTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        if (listener != null) listener.onStart();
    }

    public static ArrayList filterOwned(ArrayList booklist) {
        if (booklist.isEmpty()) {
            return null;
        }

        ArrayList filtered_booklist = new ArrayList();
        for (int i = 0; i < booklist.size(); i++) {
            if (((BooklistItem) booklist.get(i)).isOwned()) {
                filtered_booklist.add(booklist.get(i));
            }
        }

        return filtered_booklist;
    }

    /**
     * onFinished fires on every response before any branching. The branches are checked in order.
     * A reply containing "elib.example" is parsed for a "url" field and is never cached. A null
     * reply falls back to the cache if one exists, and otherwise produces a generic error. Next
     * come "invalid" or any "\"error\"" field. Anything else is treated as a booklist.
     */
    private HttpPostTask createTask() {
        String query = buildBooklistQuery();
        HttpPostTask.ResponseCallback callback = new HttpPostTask.ResponseCallback() {
            @Override
            public void onResult(String result, String statusCode) {
                if (listener != null) listener.onFinished();
                if (result != null && result.contains("elib.example")) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String elibUrl = jsonObject.getString("url");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (result == null && cacheFile.exists()) {
                    refreshFromCache();
                } else if (result == null) {

                    if (listener != null) listener.onError(context.getString(R.string.common_error_msg));
                } else if (result.equals("invalid") || result.contains("\"error\"")) {
                    if (listener != null)
                        listener.onError(context.getString(R.string.booklist_update_failed_msg));
                } else {
                    // The reply must be written before fetchInBackground, because parsing reads
                    // from the file and not from the response string.
                    FileUtils.writeText(result, cacheFile);
                    fetchInBackground();
                }
            }
        };
        return new HttpPostTask(query, callback);
    }

    /**
     * Differs from the beacon query by sending the user's access token as login_key and no
     * beacon_id.
     */
    protected String buildBooklistQuery() {
        return new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("user_id", user.username)
                .appendQueryParameter("login_key", user.accessToken)
                .appendQueryParameter("offset", "0")
                .appendQueryParameter("maxrows", "9999")
                .appendQueryParameter("os", "" + Build.VERSION.RELEASE)
                .appendQueryParameter("manufacturer", "" + Build.MANUFACTURER)
                .build().getEncodedQuery();
    }

    /**
     * Keeps only items flagged as preview; an empty input returns null.
     */
    public static ArrayList filterPreview(ArrayList booklist) {
        if (booklist.isEmpty()) {
            return null;
        }

        ArrayList filtered_booklist = new ArrayList();
        for (int i = 0; i < booklist.size(); i++) {
            if (((BooklistItem) booklist.get(i)).isPreview()) {
                filtered_booklist.add(booklist.get(i));
            }
        }

        return filtered_booklist;
    }

    // sort modes: 1 all, 2 preview, 3 pocket, 5 owned, 6 e-library
    public static int loadSortMode(Context context, String username) {
        // A stored 0 is read as mode 1 (all), so a user with no saved choice sees the full list.
        int sort = PreferenceUtils.getInt(context, "BOOKLIST_TAG_SORT", username);
        if (sort == 0) sort = 1;
        return sort;
    }

    public static Toolbar.OnMenuItemClickListener createMenuListener(final Context context, final String username, final Toolbar toolbar, final MenuItemListener listener) {
        // Each new listener resets the saved mode to all, so a previous session's sort choice is
        // not carried over.
        saveSortMode(context, username, 1);

        return new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    // Before the filter menu is handed on, the item matching the saved mode is
                    // ticked. A mode with no item, such as 4, leaves the ticks as they were.
                    case R.id.common_menu_hebat_filter:
                        int sort = BooklistManager.loadSortMode(context, username);
                        Menu menu = toolbar.getMenu();
                        if (sort == 1)
                            menu.findItem(R.id.common_sort_hebat_menu_sortby_all).setChecked(true);
                        else if (sort == 2)
                            menu.findItem(R.id.common_sort_hebat_menu_sortby_preview).setChecked(true);
                        else if (sort == 3)
                            menu.findItem(R.id.common_sort_hebat_menu_sortby_pocket).setChecked(true);
                        else if (sort == 5)
                            menu.findItem(R.id.common_sort_hebat_menu_sortby_owned).setChecked(true);
                        else if (sort == 6)
                            menu.findItem(R.id.common_sort_hebat_menu_sortby_elib).setChecked(true);
                        return listener.onMenuItemClick(item);
                    case R.id.common_sort_hebat_menu_sortby_all:

                        // Each sort case saves the mode before notifying, so a listener that calls
                        // loadSortMode already sees the new value.
                        saveSortMode(context, username, 1);
                        return listener.onSortItemClick(item);
                    case R.id.common_sort_hebat_menu_sortby_preview:

                        saveSortMode(context, username, 2);
                        return listener.onSortItemClick(item);

                    case R.id.common_sort_hebat_menu_sortby_pocket:
                        saveSortMode(context, username, 3);
                        return listener.onSortItemClick(item);

                    case R.id.common_sort_hebat_menu_sortby_owned:
                        saveSortMode(context, username, 5);
                        return listener.onSortItemClick(item);
                    case R.id.common_sort_hebat_menu_sortby_elib:
                        saveSortMode(context, username, 6);
                        return listener.onSortItemClick(item);

                    default:
                        return listener.onMenuItemClick(item);
                }
            }
        };
    }

    /**
     * A null list returns null. Modes 1, 2, 3, 5 and 6 delegate to the matching helper, which
     * returns null for an empty list. Any other mode returns a plain copy. For example, mode 4
     * with three books gives a new three-item list, and mode 4 with no books gives an empty list
     * rather than null.
     */
    public static ArrayList applyFilter(ArrayList fetchedBooks, int filter) {
        if (fetchedBooks == null)
            return null;
        ArrayList sortedBooks = new ArrayList(fetchedBooks);
        if (filter == 1)

            return copyAll(fetchedBooks);
        else if (filter == 2)
            return filterPreview(fetchedBooks);
        else if (filter == 3)
            return filterPocket(fetchedBooks);
        else if (filter == 5)
            return filterOwned(fetchedBooks);
        else if (filter == 6)
            return filterElib(fetchedBooks);

        return sortedBooks;
    }

    // keeps only books whose borrowedTo value is not "null"
    public static ArrayList filterElib(ArrayList booklist) {
        if (booklist.isEmpty()) {
            return null;
        }

        ArrayList filtered_booklist = new ArrayList();
        for (int i = 0; i < booklist.size(); i++) {
            // The comparison is against the four-letter text "null", not a Java null reference.
            if (!(((BooklistItem) booklist.get(i)).getBorrowedTo().equals("null"))) {
                filtered_booklist.add(booklist.get(i));
            }
        }

        return filtered_booklist;
    }

    /**
     * onStart follows fetchFromServer, and onFinished comes first in every server response.
     * onLoaded comes only from fetchInBackground, on the UI thread. onError carries a message
     * already resolved from string resources.
     */
    public interface BooklistListener {
        void onLoaded(ArrayList booklist);

        void onError(String error_text);

        void onStart();

        void onFinished();
    }

    /**
     * onSortItemClick is called after the chosen mode has been saved. onMenuItemClick receives the
     * filter menu item and any unhandled item.
     */
    public interface MenuItemListener {
        boolean onSortItemClick(MenuItem item);

        boolean onMenuItemClick(MenuItem item);
    }

    public static void saveSortMode(Context context, String username, int mode) {
        // Uses the same preference key and username scope that loadSortMode reads.
        PreferenceUtils.saveInt(context, mode, "BOOKLIST_TAG_SORT", username);
    }

    public static int loadFilterMode(Context context, String username) {

        // Returns the stored value as is, without the 0-to-1 mapping applied to the sort mode.
        return PreferenceUtils.getInt(context, "BOOKLIST_TAG_FILTER", username);
    }

}
