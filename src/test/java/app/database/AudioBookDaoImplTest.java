/*
 * Robolectric tests that write audiobook rows through the DAO and read them back, both directly
 * and through LiveData that is observed and then polled until Room's background query delivers the
 * expected rows.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import androidx.lifecycle.LiveData;

import com.bramelia.android.audio.Repository.AudioBookDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import app.model.AudioBook;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioBookDaoImplTest {

    /** Room fills LiveData on its own executor: idle the main looper until the rows match. */
    private static List<AudioBook> await(LiveData<List<AudioBook>> live, Predicate<List<AudioBook>> done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; after that the last value is returned
        // as it is, and the caller's assertions report the mismatch.
        for (int i = 0; i < 250 && (live.getValue() == null || !done.test(live.getValue())); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return live.getValue();
    }

    @Test
    public void sectionsReadBackWithFileNamesAndTrackThePlayedPosition() throws Exception {
        AudioBookDao dao = AudioBookDatabase.getInstance(RuntimeEnvironment.getApplication()).getAudioBookDao();
        // Two rows for b1 and one for b2; the first URL carries a query string, which the expected
        // file name 01.mp3 shows is dropped.
        dao.insertAll(Arrays.asList(
                new AudioBook("b1", "One", "r/01", "https://media.example/b1/01.mp3?sig=x", 0, 0, null, 0, "ch-1"),
                new AudioBook("b1", "Two", "r/02", "https://media.example/b1/02.mp3", 0, 0, null, 0, "ch-2"),
                new AudioBook("b2", "Other", "r/09", "https://media.example/b2/09.mp3", 0, 0, null, 0, "ch-9")));
        // the chapter list and the player query on the main thread
        assertEquals("ch-1", dao.getChapterId("b1"));

        LiveData<List<AudioBook>> live = dao.getAudioBookLiveData("b1");
        // An observer must be attached, or the LiveData stays inactive and Room never runs its
        // query.
        live.observeForever(rows -> { });
        // The b2 row must not appear in the b1 list.
        List<AudioBook> rows = await(live, r -> r.size() == 2);
        assertEquals("01.mp3", rows.get(0).fileName);
        AudioBook two = rows.get(1);
        assertEquals("02.mp3", two.fileName);
        assertNotEquals(0, two.primaryKey);
        // Each row's chapterID is expected to read back as its generated primary key.
        assertEquals(two.primaryKey, two.chapterID);

        // The asserts below fix the mapping: 90000 becomes total, and 30000 becomes both progress
        // and fullLength.
        dao.updatePosition(90000, 30000, two.chapterID);
        rows = await(live, r -> r.get(1).progress == 30000);
        assertEquals(30000, rows.get(1).fullLength);
        assertEquals(90000, rows.get(1).total);
        // Only the row with that chapterID changes; the first row's progress stays 0.
        assertEquals(0, rows.get(0).progress);

        Parcel parcel = Parcel.obtain();
        rows.get(1).writeToParcel(parcel, 0);
        // Rewinding to the start is needed before createFromParcel reads what was just written.
        parcel.setDataPosition(0);
        AudioBook copy = AudioBook.CREATOR.createFromParcel(parcel);
        assertEquals("02.mp3", copy.fileName);
        assertEquals(30000, copy.fullLength);
        assertEquals(two.primaryKey, copy.chapterID);
    }

    @Test
    public void aRepositoryMadeWithoutABookReadsTheBookAskedFor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioBookDatabase.getInstance(app).getAudioBookDao().insertAll(Arrays.asList(
                new AudioBook("b3", "Three", "r/03", "https://media.example/b3/03.mp3", 0, 0, null, 0, "ch-3")));
        // as the player's view model makes it
        AudioBookRepository repository = new AudioBookRepository(app);
        // The book id is given here, not to the constructor, and the rows for b3 come back.
        LiveData<List<AudioBook>> live = repository.getLiveData("b3");
        live.observeForever(rows -> { });
        assertEquals(1, await(live, r -> r.size() == 1).size());
        assertEquals("ch-3", repository.getChapterId("b3"));
    }
}
