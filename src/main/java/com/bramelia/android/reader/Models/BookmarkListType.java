/*
 * Gson type token naming ArrayList<Bookmark>, used to deserialize generic lists.
 */
package com.bramelia.android.reader.Models;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BookmarkListType extends TypeToken<ArrayList<Bookmark>> {
}
