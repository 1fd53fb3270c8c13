/*
 * Captures ArrayList<BooklistItem> as a generic type for Gson deserialization.
 */
package com.bramelia.android.booklist.Models;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class BooklistTypeToken extends TypeToken<ArrayList<BooklistItem>> {}
