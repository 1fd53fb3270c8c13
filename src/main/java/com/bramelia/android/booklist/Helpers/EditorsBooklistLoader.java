/*
 * Loads the editors' choice list, using its own per-user cache file and endpoint. It reads the
 * cached reply as a JSON object and returns only its "editors_choice" array.
 */
package com.bramelia.android.booklist.Helpers;

import android.content.Context;

import com.bramelia.android.login.Models.Account;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;

public class EditorsBooklistLoader extends BooklistLoader {

    public EditorsBooklistLoader(Context context, Account user, BooklistCallback listener) {
        super(context, user, listener);
        cacheFile = new File(FileUtils.getExternalDataDir(context), FileUtils.md5(user.username)
                + File.separator + FileUtils.md5(user.username + "_editorsBooklist.JSON"));
        url = "https://api.bookstore.example/index.php/tabdata/editors_choice";
    }

    @Override
    protected JSONArray readCache() throws JSONException {
        String cache = FileUtils.readText(cacheFile);
        JSONObject parent = new JSONObject(cache);
        return new JSONArray(parent.getJSONArray("editors_choice").toString());
    }
}
