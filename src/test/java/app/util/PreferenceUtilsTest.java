/*
 * Checks PreferenceUtils' tagged storage through Robolectric's application context. Values saved
 * under different tags stay apart, clearing one tag leaves the others alone, and a list saved
 * through Gson reads back equal. Every save call takes the value first, then the key, then the
 * tag.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tagsKeepValuesApartAndClearOneAtATime() {
        // The tags "user" and "user42" share a prefix; clearing "user" must leave the value under
        // "user42" in place.
        PreferenceUtils.saveInt(context, 2, "42", "user");
        PreferenceUtils.saveString(context, "key", "42", "user42");
        // The value is saved with a null tag and read below with an empty tag, so both reach the
        // same store, and clearing "user" leaves that store alone.
        PreferenceUtils.saveString(context, "en", "LANGUAGE_TAG", null);

        PreferenceUtils.clearPreferences(context, "user");

        // Once its tag is cleared, a missing int reads as 0.
        assertEquals(0, PreferenceUtils.getInt(context, "42", "user"));
        assertEquals("key", PreferenceUtils.getString(context, "42", "user42"));
        assertEquals("en", PreferenceUtils.getString(context, "LANGUAGE_TAG", ""));
    }

    @Test
    public void listRoundTrip() {
        PreferenceUtils.saveList(context, new ArrayList<>(Arrays.asList("a", "b")), "TABS", "user");

        // An anonymous TypeToken subclass keeps the generic type ArrayList<String> at runtime, so
        // Gson can rebuild the elements as strings.
        ArrayList<String> list = PreferenceUtils.getList(context, new TypeToken<ArrayList<String>>() {
        }, "TABS", "user");

        assertEquals(Arrays.asList("a", "b"), list);
        // The same key under the null tag has no list stored, and getList then returns null rather
        // than an empty list.
        assertNull(PreferenceUtils.getList(context, new TypeToken<ArrayList<String>>() {
        }, "TABS", null));
    }
}
