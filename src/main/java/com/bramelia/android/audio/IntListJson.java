/*
 * Gson helpers that convert between a JSON array of integers and an ArrayList<Integer>.
 */
package com.bramelia.android.audio;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

abstract public class IntListJson {
    public static ArrayList<Integer> parseIntList (String json) {
        // The TypeToken keeps the element type, so elements come back as Integer and not Gson's
        // default Double.
        Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();
        return new Gson().fromJson(json, listType);
    }

    public static String serializeIntList (ArrayList<Integer> intList) {
        return new Gson().toJson(intList);
    }

}
