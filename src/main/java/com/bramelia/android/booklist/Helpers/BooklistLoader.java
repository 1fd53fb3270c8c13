/*
 * Loads a user's book list from a remote endpoint or from a per-user JSON cache file, and supplies
 * static helpers that sort, filter and remember list settings for the screens that show it.
 * fetchFromServer posts the account query through an HttpPostTask; a good response is written to
 * the cache file and then parsed into BooklistItem objects on a worker thread, and the result goes
 * back to the BooklistCallback on the UI thread. A null response falls back to the cache, and an
 * error reply or a portal link is routed to onError or to ElibActivity instead. The toolbar
 * listener and the filter functions share integer sort and filter codes saved in preferences under
 * a per-screen tag, so the codes written by the menu must match the ones read back when it is
 * redrawn.
 */
package com.bramelia.android.booklist.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.ElibActivity;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.util.FileUtils;
import app.util.HttpPostTask;
import app.util.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the loading part 
 *
 */
public class BooklistLoader
{
	/**
	 * Must be an Activity, because results are posted with a cast to Activity and runOnUiThread;
	 * it is also used to start ElibActivity and to read string resources.
	 */
	protected Context context;
	/**
	 * May be null; every callback call below is guarded, so a loader with no listener still
	 * fetches and writes the cache but reports nothing.
	 */
	protected BooklistCallback listener;
	/**
	 * Null until fetchFromServer runs; only the most recent request is kept, so cancel reaches
	 * only that one.
	 */
	protected HttpPostTask task;
	
	/**
	 * Supplies the username used for the cache path and the query, and the access token sent as
	 * login_key.
	 */
	protected Account user;
	
	protected String url;
	/**
	 * Its location depends only on the username, so every loader built for the same account reads
	 * and writes the same file.
	 */
	protected File cacheFile;
	
	public BooklistLoader(Context context, Account user, BooklistCallback listener)
	{
		this.context = context;
		this.user = user;
		this.listener = listener;
		
		// The path has two levels: a folder named by the hash of the username, and inside it a
		// file named by the hash of the username with "_booklist.JSON" appended, so accounts never
		// share a cache file.
		this.cacheFile = new File(FileUtils.getExternalDataDir(context), 
				FileUtils.md5(user.username) + File.separator
				+ FileUtils.md5(user.username + "_booklist.JSON"));
		
		// Fixed endpoint that fetchFromServer passes to the task; the query string from buildQuery
		// is the POST body, not part of this URL.
		this.url = "https://api.ebooks.example/legacy/get_library_synopsis";
	}
	
	/**
	 * Parse {@link #cacheFile} into {@link BooklistItem} on a background thread
	 */
	private void startBackgroundLoad()
	{		
		// Parsing runs on a plain thread so that reading and building every item stays off the UI
		// thread; each result is then posted back with runOnUiThread so listeners touch views only
		// on the main thread.
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					// parseBooks catches its own exceptions and returns null, so a missing or
					// malformed cache reaches onLoaded as null, not onError; onError below is
					// reached only by exceptions raised outside parseBooks.
					final ArrayList items = parseBooks();
					
					((Activity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(listener != null)
							{
								listener.onLoaded(items);
							}
						}
					});
				} 
				catch (final Exception e) 
				{
					// The exception is captured as final so the UI-thread Runnable can read its
					// message later.
					e.printStackTrace();
					
					((Activity) context).runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(listener != null)
							{
								listener.onError(e.getMessage());
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Request the {@link BooklistItem}s from the server
	 * @return {@link HttpPostTask}
	 */
	private HttpPostTask createRequestTask()
	{
		// The body is built before the callback exists, so it holds the credentials as they were
		// when the request was created.
		String postData = buildQuery();
		
		HttpPostTask.ResponseCallback callback = new HttpPostTask.ResponseCallback()
		{
			@Override
			public void onResult(String result, String statusCode) 
			{
				// onFinished is reported first for every response, including null ones, so a
				// progress indicator can be hidden before any loaded or error result arrives.
				if(listener != null)
				{
					listener.onFinished();
				}
				
				// Responses pointing to the e-library portal are opened in ElibActivity
				if(result != null && result.contains("library-portal.example")){
					
					// Stays null if the response is not valid JSON or has no "url" key; the
					// activity below is still started, with a null extra.
					String ElibUrl = null;
					
					try
					{
						ElibUrl = new JSONObject(result).getString("url");
						Log.d("BooklistList", ElibUrl);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
	    			Intent elibIntent = new Intent(context, ElibActivity.class);
	    			// The whole account is serialised to JSON so ElibActivity can rebuild it from
	    			// the login extra without logging in again.
	    			String accountJson = new Gson().toJson(user);
	    			
	    			elibIntent.putExtra(LoginHelper.LOGIN_EXTRA, accountJson);
	    			elibIntent.putExtra("elibUrlFromBeacon", ElibUrl);
	    			context.startActivity(elibIntent);
				}
				else 
				{
					// A null result is handled as an offline case: if a cached list exists it is
					// shown instead of an error, through the same background parse as a fresh
					// download.
					if(result == null && cacheFile.exists())
					{
						loadFromCache();
					}
					else if(result == null)
					{
						if(listener != null)
						{
							listener.onError(context.getString(R.string.common_error_msg));
						}
					}
					else if(result.equals("invalid") || result.contains("\"error\""))
					{
						if(listener != null)
						{
							listener.onError(context.getString(R.string.booklist_update_failed_msg));
						}
					}
					else
					{
						// The write has to happen before startBackgroundLoad, because the parse
						// reads the list back from this file and not from the response string.
						FileUtils.writeText(result, cacheFile);
						
						startBackgroundLoad();
					}
				}
			}
		};
		
		return new HttpPostTask(postData, callback);
	}
	
	/** Cancel any ongoing download request */
	public void cancel()
	{
		try 
		{
			// If fetchFromServer was never called, task is null and the resulting exception is
			// caught and printed, so cancel is harmless before the first fetch.
			task.cancel(true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Parse the cache file into {@link BooklistItem} 
	 * @return ArrayList<BooklistItem>, or null on error
	 */
	protected ArrayList parseBooks()
	{
		// Any failure, including a missing file, invalid JSON or a bad row, drops the whole list
		// and returns null; one broken entry means no partial list is returned.
		try
		{
			ArrayList items = new ArrayList();
			JSONArray rows = readCache();
						
			for(int i = 0; i < rows.length(); i++)
			{
				JSONObject json = rows.getJSONObject(i);
							
				// Each item gets the context and account along with its JSON object, so an item is
				// built for this user.
				BooklistItem item = new BooklistItem(context, user, json);
				
				items.add(item);
			}
			
			return items;
		}
		catch(Exception ex)
		{
			Log.d("BooklistList", "error: " + ex.getMessage());
		}
		
		return null;
	}
	
	/** 
	 * Read from cache file 
	 * @return JSONArray
	 * @throws JSONException
	 */
	protected JSONArray readCache() throws JSONException
	{
		// The cache must hold a top-level JSON array, one object per book; a top-level object
		// makes this throw, and parseBooks turns that into null.
		return new JSONArray(FileUtils.readText(cacheFile));
	}
	
	/** 
	 * Generates the query part of the url
	 * @return String
	 */
	protected String buildQuery()
	{
		// getEncodedQuery returns only the percent-encoded pairs without a leading question mark,
		// e.g. "api_signature=...&user_id=alice&login_key=...&offset=0&maxrows=9999", which is the
		// form the POST body needs.
		return new Uri.Builder()
			.appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
			.appendQueryParameter("user_id", user.username)
			.appendQueryParameter("login_key", user.accessToken)
			.appendQueryParameter("offset", "0")
			.appendQueryParameter("maxrows", "9999")
			.build().getEncodedQuery();
	}
	
	/** 
	 * Reload the library from the server 
	 */
	public void refresh()
	{
		// Same as fetchFromServer; it does not read the cache first.
		fetchFromServer();
	}
	
	/**
	 * Load from cache ONLY if the cache file exists
	 */
	public void loadFromCache()
	{
		// When no cache file exists nothing happens and no callback fires, so callers that need a
		// result must call fetchFromServer themselves.
		if(cacheFile.exists())
		{
			startBackgroundLoad();
		}
	}
	
	/**
	 * Download the latest library from the server
	 */
	public void fetchFromServer()
	{		
		// The task is kept in a field so cancel can stop it later; each call replaces the previous
		// reference.
		task = createRequestTask();
		// Running on the thread-pool executor lets this request run alongside other AsyncTasks
		// instead of waiting behind them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		
		if(listener != null)
		{
			// onStart is reported only after the request has been submitted.
			listener.onStart();
		}
	}
	
	/**
	 * Returns a sorted copy of the passed in {@link ArrayList} containing {@link BooklistItem};
	 * sort mode 3 sorts by author, 2 by title, any other mode keeps the order
	 */
	public static ArrayList sortBooks(ArrayList items, final int sortMode)
	{		
		// A null list gives back null, not an empty list, so callers can pass parseBooks output
		// straight through.
		if(items == null)
		{
			return null;
		}
		
		// The caller's list is never reordered; only this copy is sorted.
		ArrayList sorted = new ArrayList(items);
		
		// Collections.sort is stable, so for sort mode 1 or any unknown mode the comparator
		// returns 0 for every pair and the copy keeps the server order.
		Collections.sort(sorted, new Comparator<BooklistItem>()
		{
			@Override
			public int compare(BooklistItem lhs, BooklistItem rhs) 
			{	
				// Comparison ignores case: with titles "beta" and "Alpha", mode 2 gives "Alpha"
				// then "beta", whereas a plain compareTo would put upper case first.
				if(sortMode == 3)
				{
        			return lhs.getAuthor().compareToIgnoreCase(rhs.getAuthor());
				}
				else if(sortMode == 2)
				{
					return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
				}
				
				return 0;
			}
		});
		
		return sorted;
	}
	
	/**
	 * Creates the menu listener for the toolbar; resets the filter to all and the sort order to recent
	 * @param toolbar
	 * @return OnMenuItemClickListener
	 */
	public static Toolbar.OnMenuItemClickListener createMenuListener(final Context context, final String tag, final Toolbar toolbar, final MenuFilterListener listener)
	{
		// Creating the listener resets this tag's saved filter to 0 and sort order to 1, so each
		// new listener starts from the unfiltered list in its original order.
		BooklistLoader.saveFilterMode(context, tag, 0);
		BooklistLoader.saveSortOrder(context, tag, 1);
		
		return new Toolbar.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// The filter menu is only redrawn when opened: the checked state is rebuilt from
				// the saved preferences each time, so the radio items show whatever was last saved
				// even if the menu was rebuilt.
				if(item.getItemId() == R.id.common_menu_filter)
				{
					/* Get the sorting order and filter mode */
					int sortOrder = BooklistLoader.getSortOrder(context, tag);
					// The same integer codes are written by the branches below, e.g. selecting
					// teen saves 2 and case 2 checks the teen item; a new category needs a
					// matching case here and a matching save branch.
					int filterMode = BooklistLoader.getFilterMode(context, tag);
					
					Menu menu = toolbar.getMenu();
					
					/* Update the menu with the respective options */
					if(sortOrder == 2)
	    			{
	    				menu.findItem(R.id.common_sort_menu_sortby_title).setChecked(true);
	    			}
	    			else if(sortOrder == 3)
	    			{
	    				menu.findItem(R.id.common_sort_menu_sortby_author).setChecked(true);
	    			}
	    			else if(sortOrder == 1)
	    			{
	    				menu.findItem(R.id.common_sort_menu_sortby_recent).setChecked(true);
	    			}
					
					// Codes 11, 34 and 42, and any code above 43, have no case, so a saved filter
					// with one of those values leaves the checks as they were.
					switch(filterMode)
					{
						case 0:
							menu.findItem(R.id.common_sort_menu_filterby_all).setChecked(true);
							break;
							
						case 1:
							menu.findItem(R.id.common_sort_menu_filterby_downloaded).setChecked(true);
							break;
							
						case 2:
							menu.findItem(R.id.common_sort_menu_filterby_teen).setChecked(true);
							break;
							
						case 3:
							menu.findItem(R.id.common_sort_menu_filterby_motivation).setChecked(true);
							break;
							
						case 4:
							menu.findItem(R.id.common_sort_menu_filterby_accounting).setChecked(true);
							break;
							
						case 5:
							menu.findItem(R.id.common_sort_menu_filterby_general_academics).setChecked(true);
							break;
							
						case 6:
							menu.findItem(R.id.common_sort_menu_filterby_recipe).setChecked(true);
							break;
							
						case 7:
							menu.findItem(R.id.common_sort_menu_filterby_comics).setChecked(true);
							break;
							
						case 8:
							menu.findItem(R.id.common_sort_menu_filterby_business).setChecked(true);
							break;
							
						case 9:
							menu.findItem(R.id.common_sort_menu_filterby_engineering).setChecked(true);
							break;
							
						case 10:
							menu.findItem(R.id.common_sort_menu_filterby_chicklit).setChecked(true);
							break;
							
						case 12:
							menu.findItem(R.id.common_sort_menu_filterby_tots).setChecked(true);
							break;
							
						case 13:
							menu.findItem(R.id.common_sort_menu_filterby_classics).setChecked(true);
							break;
							
						case 14:
							menu.findItem(R.id.common_sort_menu_filterby_family).setChecked(true);
							break;
							
						case 15:
							menu.findItem(R.id.common_sort_menu_filterby_finance).setChecked(true);
							break;
							
						case 16:
							menu.findItem(R.id.common_sort_menu_filterby_general_novels).setChecked(true);
							break;
							
						case 17:
							menu.findItem(R.id.common_sort_menu_filterby_home).setChecked(true);
							break;
							
						case 18:
							menu.findItem(R.id.common_sort_menu_filterby_history).setChecked(true);
							break;
							
						case 19:
							menu.findItem(R.id.common_sort_menu_filterby_religion).setChecked(true);
							break;
							
						case 20:
							menu.findItem(R.id.common_sort_menu_filterby_school).setChecked(true);
							break;
							
						case 21:
							menu.findItem(R.id.common_sort_menu_filterby_language).setChecked(true);
							break;
							
						case 22:
							menu.findItem(R.id.common_sort_menu_filterby_law).setChecked(true);
							break;
							
						case 23:
							menu.findItem(R.id.common_sort_menu_filterby_lifestyle).setChecked(true);
							break;
							
						case 24:
							menu.findItem(R.id.common_sort_menu_filterby_romance).setChecked(true);
							break;
							
						case 25:
							menu.findItem(R.id.common_sort_menu_filterby_science).setChecked(true);
							break;
							
						case 26:
							menu.findItem(R.id.common_sort_menu_filterby_sports).setChecked(true);
							break;
							
						case 27:
							menu.findItem(R.id.common_sort_menu_filterby_travel).setChecked(true);
							break;
							
						case 28:
							menu.findItem(R.id.common_sort_menu_filterby_art).setChecked(true);
							break;
						
						case 29:
							menu.findItem(R.id.common_sort_menu_filterby_indonesian).setChecked(true);
							break;
							
						case 30:
							menu.findItem(R.id.common_sort_menu_filterby_autobiography).setChecked(true);
							break;
							
						case 31:
							menu.findItem(R.id.common_sort_menu_filterby_politics).setChecked(true);
							break;
							
						case 32:
							menu.findItem(R.id.common_sort_menu_filterby_truecrime).setChecked(true);
							break;
							
						case 33:
							menu.findItem(R.id.common_sort_menu_filterby_france).setChecked(true);
							break;
							
						case 35:
							menu.findItem(R.id.common_sort_menu_filterby_children).setChecked(true);
							break;
							
						case 36:
							menu.findItem(R.id.common_sort_menu_filterby_islam).setChecked(true);
							break;
							
						case 37:
							menu.findItem(R.id.common_sort_menu_filterby_christianity).setChecked(true);
							break;
							
						case 38:
							menu.findItem(R.id.common_sort_menu_filterby_mandarin).setChecked(true);
							break;
							
						case 39:
							menu.findItem(R.id.common_sort_menu_filterby_pet).setChecked(true);
							break;
							
						case 40:
							menu.findItem(R.id.common_sort_menu_filterby_parenting).setChecked(true);
							break;
							
						case 41:
							menu.findItem(R.id.common_sort_menu_filterby_wedding).setChecked(true);
							break;
							
						case 43:
							menu.findItem(R.id.common_sort_menu_filterby_magazine).setChecked(true);
							break;
					}
					
					// After syncing the checks, opening the menu itself is passed on to the host
					// as an ordinary menu click.
					return listener.onMenuItemClick(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_all)
				{
					// Each filter branch saves its code before calling the host, so
					// onFilterSelected can read the new mode with getFilterMode.
					BooklistLoader.saveFilterMode(context, tag, 0);
					
					return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_downloaded)
				{
					BooklistLoader.saveFilterMode(context, tag, 1);
					
					return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_accounting)
				{
    				BooklistLoader.saveFilterMode(context, tag, 4);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_art)
				{
    				BooklistLoader.saveFilterMode(context, tag, 28);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_autobiography)
				{
    				BooklistLoader.saveFilterMode(context, tag, 30);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_business)
				{
    				BooklistLoader.saveFilterMode(context, tag, 8);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_chicklit)
				{
    				BooklistLoader.saveFilterMode(context, tag, 10);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_children)
				{
    				BooklistLoader.saveFilterMode(context, tag, 35);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_christianity)
				{
    				BooklistLoader.saveFilterMode(context, tag, 37);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_classics)
				{
    				BooklistLoader.saveFilterMode(context, tag, 13);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_comics)
				{
    				BooklistLoader.saveFilterMode(context, tag, 7);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_engineering)
				{
    				BooklistLoader.saveFilterMode(context, tag, 9);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_family)
				{
    				BooklistLoader.saveFilterMode(context, tag, 14);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_finance)
				{
    				BooklistLoader.saveFilterMode(context, tag, 15);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_france)
				{
    				BooklistLoader.saveFilterMode(context, tag, 33);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_general_academics)
				{
    				BooklistLoader.saveFilterMode(context, tag, 5);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_general_novels)
				{
    				BooklistLoader.saveFilterMode(context, tag, 16);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_history)
				{
    				BooklistLoader.saveFilterMode(context, tag, 18);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_home)
				{
    				BooklistLoader.saveFilterMode(context, tag, 17);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_indonesian)
				{
    				BooklistLoader.saveFilterMode(context, tag, 29);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_islam)
				{
    				BooklistLoader.saveFilterMode(context, tag, 36);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_language)
				{
    				BooklistLoader.saveFilterMode(context, tag, 21);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_law)
				{
    				BooklistLoader.saveFilterMode(context, tag, 22);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_lifestyle)
				{
    				BooklistLoader.saveFilterMode(context, tag, 23);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_magazine)
				{
    				BooklistLoader.saveFilterMode(context, tag, 43);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_mandarin)
				{
    				BooklistLoader.saveFilterMode(context, tag, 38);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_motivation)
				{
    				BooklistLoader.saveFilterMode(context, tag, 3);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_parenting)
				{
    				BooklistLoader.saveFilterMode(context, tag, 40);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_pet)
				{
    				BooklistLoader.saveFilterMode(context, tag, 39);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_politics)
				{
    				BooklistLoader.saveFilterMode(context, tag, 31);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_recipe)
				{
    				BooklistLoader.saveFilterMode(context, tag, 6);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_religion)
				{
    				BooklistLoader.saveFilterMode(context, tag, 19);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_romance)
				{
    				BooklistLoader.saveFilterMode(context, tag, 24);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_school)
				{
    				BooklistLoader.saveFilterMode(context, tag, 20);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_science)
				{
    				BooklistLoader.saveFilterMode(context, tag, 25);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_sports)
				{
    				BooklistLoader.saveFilterMode(context, tag, 26);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_teen)
				{
    				BooklistLoader.saveFilterMode(context, tag, 2);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_tots)
				{
    				BooklistLoader.saveFilterMode(context, tag, 12);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_travel)
				{
    				BooklistLoader.saveFilterMode(context, tag, 27);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_truecrime)
				{
    				BooklistLoader.saveFilterMode(context, tag, 32);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_wedding)
				{
    				BooklistLoader.saveFilterMode(context, tag, 41);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_sortby_recent)
				{
    				// Sort choices are also sent to onFilterSelected, so the host handles
    				// re-sorting through the same callback as filtering.
    				BooklistLoader.saveSortOrder(context, tag, 1);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_sortby_title)
				{
    				BooklistLoader.saveSortOrder(context, tag, 2);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_sortby_author)
				{
    				BooklistLoader.saveSortOrder(context, tag, 3);
    				
    				return listener.onFilterSelected(item);
				}
				else if(item.getItemId() == R.id.common_sort_menu_filterby_downloaded)
				{
					BooklistLoader.saveDownloadedOnly(context, tag, !BooklistLoader.isDownloadedOnly(context, tag));
					
					return listener.onFilterSelected(item);
				}
				
				// Items this listener does not recognise fall through to the host's general click
				// handler.
				return listener.onMenuItemClick(item);
			}
		};
	}
	
	
	///---------------------------------------------------------------------
	/// LOW LEVEL FILTERS
	///---------------------------------------------------------------------
	
	/**
	 * Returns the English name of the specified categoryId
	 * @param context: Context
	 * @param categoryId: String
	 * @return String
	 */
	public static String getCategoryName(Context context, String categoryId)
	{
		// Both arrays are read and the map rebuilt on every call; for many lookups, build the map
		// once with buildCategoryMap.
		String[] names = context.getResources().getStringArray(com.bramelia.android.R.array.catagories_en);
		String[] ids = context.getResources().getStringArray(com.bramelia.android.R.array.catagories_ids_en);
		
		Map<String, String> categories = buildCategoryMap(names, ids);
		
		// Returns null when the id has no entry.
		return categories.get(categoryId);
	}
	
	/**
	 * Build a {@link Map} that relates the categoryId with english categoryName
	 * @param names: String[]
	 * @param ids: String[]
	 * @return Map<String, String>
	 */
	private static Map<String, String> buildCategoryMap(String[] names, String[] ids)
	{
		Map<String, String> categories = new HashMap<String, String>();
		
		// Pairs entries by position, so the ids array must be at least as long as names; with a
		// repeated id the later name wins.
		for (int i=0; i < names.length; i++) 
		{
			categories.put(ids[i], names[i]);
		}
		
		return categories;
	}
	
	/**
	 * Check if the specified {@link String} exists in the array of {@link String}, ignoring case
	 */
	private static boolean containsIgnoreCase(String needle, String[] haystack)
	{
		// Linear scan; returns false for an empty haystack.
		for (int i=0; i < haystack.length; i++) 
		{
			if(needle.equalsIgnoreCase(haystack[i]))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	///---------------------------------------------------------------------
	/// FILTERS
	///---------------------------------------------------------------------

	/**
	 * Filter a given {@link ArrayList} of {@link BooklistItem} by category id using its {@link BooklistItem#getCategoryId()}
	 * @param items: ArrayList<BooklistItem>
	 * @param categories: String[]
	 * @return ArrayList<BooklistItem>
	 */
	public static ArrayList filterByCategory(ArrayList items, String... categories)
	{
		// Like sortBooks, null in gives null out.
		if(items == null)
		{
			return null;
		}
		
		ArrayList filteredItems = new ArrayList();
		
		for(int i=0; i < items.size(); i++)
		{
			// The category field is stored as a JSON-like list; stripping quotes and brackets
			// turns "[\"12\",\"7\"]" into "12,7", which splits into "12" and "7".
			String idList = ((BooklistItem) items.get(i)).getCategoryId().replace("\"", "").replace("[", "").replace("]", "");
			// Parts are not trimmed, so "[\"12\", \"7\"]" gives " 7" with a leading space, which
			// does not match "7".
			String[] ids = idList.split(",");

			for (String id : ids) 
			{
				// An item is added once, at its first matching id, even when its ids hit two of
				// the requested categories.
				if(containsIgnoreCase(id, categories))
				{
					filteredItems.add(items.get(i));
					break;
				}
			}
		}
		
		return filteredItems;
	}
	
	/**
	 *	Keeps only the subscription books 
	 * @param items: ArrayList<BooklistItem>
	 * @param maxItems: unused
	 * @return ArrayList<BooklistItem>
	 */
	public static ArrayList filterTeen(ArrayList items, int maxItems)
	{
		// An empty list gives back null rather than an empty list, so callers must check for null
		// as well as for no items.
		if(items.isEmpty()) 
		{
			return null;
		}
		else 
		{
			ArrayList filteredItems = new ArrayList();
			
			for(int i=0; i < items.size(); i++) 
			{
    			if(((BooklistItem) items.get(i)).isSubscription()) 
    			{
    				filteredItems.add(items.get(i));
    			}
			}
			
			return filteredItems;
		}
	}
	
	/**
	 *	Keeps the borrowed books that are neither subscription nor owned books
	 * @param items: ArrayList<BooklistItem>
	 * @param maxItems: unused
	 * @return ArrayList<BooklistItem>
	 */
	public static ArrayList filterNormal(ArrayList items, int maxItems)
	{
		if(items.isEmpty()) 
		{
			return null;
		}
		else 
		{
			ArrayList filteredItems = new ArrayList();
			
			for(int i=0; i < items.size(); i++) 
			{
    			// The borrowed-to value is compared with the four-letter text "null", which is how
    			// an absent borrower comes through from the item's JSON, not with a Java null.
    			if(!((BooklistItem) items.get(i)).getBorrowedTo().equals("null") && !((BooklistItem) items.get(i)).isSubscription() && !((BooklistItem) items.get(i)).isOwned()) 
    			{
    				filteredItems.add(items.get(i));
    			}
			}
			
			return filteredItems;
		}
	}
	
	/**
	 *	Keeps only the owned books 
	 * @param items: ArrayList<BooklistItem>
	 * @param maxItems: unused
	 * @return ArrayList<BooklistItem>
	 */
	public static ArrayList filterRestricted(ArrayList items, int maxItems)
	{
		// Same rule as the other filters: an empty input list returns null.
		if(items.isEmpty()) 
		{
			return null;
		}
		else 
		{
			ArrayList filteredItems = new ArrayList();
			
			for(int i=0; i < items.size(); i++) 
			{
    			if(((BooklistItem) items.get(i)).isOwned()) 
    			{
    				filteredItems.add(items.get(i));
    			}
			}
			
			return filteredItems;
		}
	}
	
	/**
	 *	Filter based on current downloaded books 
	 * @param context: Context
	 * @param items: ArrayList<BooklistItem>
	 * @return ArrayList<BooklistItem>
	 */
	public static ArrayList filterDownloaded(Context context, ArrayList items, Account user)
	{
		if(items == null)
		{
			return null;
		}
		
		ArrayList filteredItems = new ArrayList();
		
		for(int i=0; i < items.size(); i++)
		{
			BooklistItem item = (BooklistItem) items.get(i);
			// The status is looked up per user and book, so a copy downloaded under another
			// account does not count.
			int status = BookDownloadService.getBookStatus(context, user.username, item.getBookId());

			/* Check if the file exists in the sdcard */
			if(item.getBookId().equalsIgnoreCase("zzzzdummy") || status == 2 && item.getBookFile().exists()) 
			{
				filteredItems.add(item);
			}
		}
		
		return filteredItems;
	}
	
	
	///---------------------------------------------------------------------
	/// SETTERS AND GETTERS
	///---------------------------------------------------------------------
	
	/**
	 * Preference is saved per context tag
	 * @return int
	 */
	public static int getSortOrder(Context context, String tag)
	{
		// Settings are keyed by a fixed name plus the screen tag, so two screens with different
		// tags keep separate sort orders.
		int sort = PreferenceUtils.getInt(context, "BOOKLIST_TAG_SORT", tag);
		
		// A stored 0 becomes 1, the original order, so sortBooks receives 1, 2 or 3 for the codes
		// the menu writes.
		if(sort == 0)
		{
			sort = 1;
		}
		
		return sort; 
	}
	
	/**
	 * Should load downloaded version only
	 */
	public static boolean isDownloadedOnly(Context context, String tag)
	{
		// Kept under its own key, separate from the filter mode code.
		return PreferenceUtils.getBoolean(context, "BOOKLIST_TAG_DOWNLOADEDONLY", tag); 
	}
	
	/**
	 * Preference is saved per context tag
	 * @return int
	 */
	public static int getFilterMode(Context context, String tag)
	{
		// Returned as stored with no default mapping; 0 is the code the menu treats as showing all
		// books.
		return PreferenceUtils.getInt(context, "BOOKLIST_TAG_FILTER", tag);
	}
	
	/**
	 * Save the current sort order
	 */
	public static void saveSortOrder(Context context, String tag, int option)
	{
		// Written under the same key and tag that getSortOrder reads.
		PreferenceUtils.saveInt(context, option, "BOOKLIST_TAG_SORT", tag);
	}
	
	/**
	 * Save the downloaded only flag 
	 */
	public static void saveDownloadedOnly(Context context, String tag, boolean isDownloadedOnly)
	{
		// Stored independently of the filter mode, so downloaded-only can be combined with a
		// category filter.
		PreferenceUtils.saveBoolean(context, isDownloadedOnly, "BOOKLIST_TAG_DOWNLOADEDONLY", tag);
	}
	
	/**
	 * Saves the current filter mode
	 */
	public static void saveFilterMode(Context context, String tag, int mode)
	{
		// Written under the same key and tag that getFilterMode reads and the menu switch uses.
		PreferenceUtils.saveInt(context, mode, "BOOKLIST_TAG_FILTER", tag);
	}
	
	
	///---------------------------------------------------------------------
	/// BOOKLIST LOADER CALLBACK
	///---------------------------------------------------------------------

	public interface BooklistCallback
	{
		/**
		 * Fired on every server response, before the loaded, error or portal handling.
		 */
		void onFinished();
		/**
		 * Receives a ready-to-show message from string resources, or an exception message from the
		 * background load.
		 */
		void onError(String message);
		/**
		 * May receive null when the cache cannot be parsed; on success the list holds BooklistItem
		 * objects in file order.
		 */
		void onLoaded(ArrayList items);
		/**
		 * For a server fetch, fired right after the request task has been submitted.
		 */
		void onStart();
	}
	
	/**
	 * Implemented by the host screen; the listener from createMenuListener saves the choice and
	 * then hands each click to one of these two methods, returning its result as the click result.
	 */
	public static interface MenuFilterListener
	{
		/**
		 * Called after a filter or sort choice has been saved, so the host should re-read the mode
		 * and order and rebuild its list.
		 */
		public boolean onFilterSelected(MenuItem item);
		/**
		 * Called for the filter menu button after its checks are synced, and for any item the
		 * listener does not handle.
		 */
		public boolean onMenuItemClick(MenuItem item);
	}
}
