/*
 * Loads the recommended list from its own per-user cache file and endpoint. It returns one named
 * array from the cached JSON object, and the app's name string decides which array is used.
 */
package com.bramelia.android.booklist.Helpers;

import android.content.Context;

import com.bramelia.android.R;
import com.bramelia.android.login.Models.Account;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;

public class RecommendedBooklistLoader extends BooklistLoader {
    public RecommendedBooklistLoader(Context context, Account user, BooklistCallback listener) {
        super(context, user, listener);
        cacheFile = new File(FileUtils.getExternalDataDir(context), FileUtils.md5(user.username)
                + File.separator + FileUtils.md5(user.username + "_recommendedBooklist.JSON"));
        url = "https://api.bookstore.example/index.php/tabdata";
    }

    @Override
    protected JSONArray readCache() throws JSONException {
        String cache = FileUtils.readText(cacheFile);
        JSONArray cachedBooklist;
        // The app_name resource selects the key. When it equals "PIDL" the "shelf" array is
        // returned; every other name reads "bestseller". A missing key throws JSONException.
        if (context.getString(R.string.app_name).equals("PIDL")) {
            JSONObject parent = new JSONObject(cache);
            cachedBooklist = new JSONArray(parent.getJSONArray("shelf").toString());
        } else {
            JSONObject parent = new JSONObject(cache);
            cachedBooklist = new JSONArray(parent.getJSONArray("bestseller").toString());
        }
        return cachedBooklist;
    }
}
