/*
 * Loads the booklist tied to one beacon by pointing the inherited cache file and request URL at a
 * beacon-specific path and endpoint. It also supplies the POST query, which sends the user, a
 * single page covering the whole list, the beacon id and device details.
 */
package com.bramelia.android.booklist.Helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bramelia.android.login.Models.Account;

import java.io.File;

import app.util.FileUtils;

public class BeaconBooklistLoader extends BooklistLoader {
    private final String beaconId;

    public BeaconBooklistLoader(Context context, Account user, String beaconID, BooklistCallback listener) {
        super(context, user, listener);
        this.beaconId = beaconID;
        // The folder is the MD5 of the username, and the file is the MD5 of the username, the
        // beacon id without its last four characters, and a suffix. For example, "ABCD1234"
        // contributes "ABCD". Beacons that differ only in their last four characters therefore
        // share one cache file. An id shorter than four characters makes substring throw.
        cacheFile = new File(FileUtils.getExternalDataDir(context), FileUtils.md5(user.username)
                + File.separator + FileUtils.md5(user.username + beaconID.substring(0, beaconID.length() - 4) + "_beacon_booklist.JSON"));
        url = "https://api.bookstore.example/index.php/beacon/e_library";
    }

    @Override
    protected String buildQuery() {
        // Offset 0 with maxrows 9999 asks for every row in one response; unlike the main booklist
        // query, no login_key is sent.
        String query = new Uri.Builder()
                .appendQueryParameter("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                .appendQueryParameter("user_id", user.username)
                .appendQueryParameter("offset", "0")
                .appendQueryParameter("maxrows", "9999")
                .appendQueryParameter("beacon_id", beaconId)
                .appendQueryParameter("os", "" + Build.VERSION.RELEASE)
                .appendQueryParameter("manufacturer", "" + Build.MANUFACTURER)
                .build().getEncodedQuery();
        Log.d("Beacon post request", query);
        return query;
    }
}
