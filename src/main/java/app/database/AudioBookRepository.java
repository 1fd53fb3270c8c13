/*
 * Wraps AudioBookDao for callers. Writes and the existence check run on AsyncTask background
 * threads, while the chapter id and LiveData getters call the DAO directly on the caller's thread.
 * The one-argument constructor looks up LiveData, chapter id and total duration for a null id and
 * keeps them as a cache. The five-argument constructor only stores its string fields, so its
 * getters always query the DAO. Each write starts its own task and gives the caller no completion
 * signal.
 */
package app.database;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.bramelia.android.audio.Repository.AudioBookDatabase;

import app.model.AudioBook;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class AudioBookRepository {

    private final AudioBookDao dao;
    /**
     * Values given to the five-argument constructor; audioBookId is also the key that the cached
     * getters compare against.
     */
    String primaryKey, audioBookId, chapterTitle, currentPosition;
    private LiveData liveData;
    Integer cachedTotalDuration;
    String cachedChapterId;

    /**
     * These lookups run synchronously on the calling thread, with no book id yet. Their results
     * are cached, and the getters below use them only when asked for that same (null) id.
     */
    public AudioBookRepository(Application application) {
        AudioBookDatabase database = AudioBookDatabase.getInstance(application);
        dao = database.getAudioBookDao();
        liveData = dao.getAudioBookLiveData(audioBookId);
        cachedChapterId = dao.getChapterId(audioBookId);
        cachedTotalDuration = dao.getTotalDuration(audioBookId);
    }

    /**
     * Stores the given values without touching the database, so liveData and both caches stay
     * null.
     */
    public AudioBookRepository(Application application, String primaryKey, String audioBookId, String chapterTitle, String currentPosition) {
        AudioBookDatabase database = AudioBookDatabase.getInstance(application);
        this.primaryKey = primaryKey;
        this.audioBookId = audioBookId;
        this.chapterTitle = chapterTitle;
        this.currentPosition = currentPosition;
        dao = database.getAudioBookDao();
    }

    /**
     * Arguments are queued in the DAO's order: duration, position, key.
     */
    public void updatePosition(int totalDuration, int currentPosition, int primaryKey) {
        new UpdatePositionTask(dao).execute(totalDuration, currentPosition, primaryKey);
    }

    public LiveData getLiveData(String audioBookId) {
        // The cached LiveData serves only the id it was looked up with.
        return liveData == null || !Objects.equals(audioBookId, this.audioBookId) ? dao.getAudioBookLiveData(audioBookId) : liveData;
    }

    public String getChapterId(String audioBookId) {
        // A cached chapter id serves only the id it was looked up with; otherwise the DAO is
        // queried.
        return cachedChapterId == null || !Objects.equals(audioBookId, this.audioBookId) ? dao.getChapterId(audioBookId) : cachedChapterId;
    }

    /**
     * Blocks the calling thread on get() until the background count finishes. Returns true when no
     * row has this id; a failure inside the count surfaces as ExecutionException.
     */
    public Boolean isNotStored(String audioBookId) throws InterruptedException, ExecutionException {
        AsyncTask<String, Void, Boolean> task = new CheckExistsTask(dao).execute(audioBookId);
        return task.get();
    }

    public void deleteById(String audioBookId) {
        new DeleteTask(dao).execute(audioBookId);
    }

    public void insertAll(List<AudioBook> audioBooks) {
        new InsertTask(dao).execute(audioBooks);
    }

    public static class CheckExistsTask extends AsyncTask<String, Void, Boolean> {
        private final AudioBookDao dao;

        private CheckExistsTask(AudioBookDao dao) {
            this.dao = dao;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // COUNT always returns a number, so this unboxing gets 0, not null, for an absent id.
            int count = dao.countById(params[0]);
            return count == 0;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    public static class InsertTask extends AsyncTask<List<AudioBook>, Void, Void> {
        private final AudioBookDao dao;

        private InsertTask(AudioBookDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(List<AudioBook>... audioBooks) {
            // Only the first list passed to execute is written.
            dao.insertAll(audioBooks[0]);
            return null;
        }
    }

    public static class DeleteTask extends AsyncTask<String, Void, Void> {
        private final AudioBookDao dao;

        private DeleteTask(AudioBookDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(String... params) {
            // Runs the DAO delete, which removes every row sharing the id.
            dao.deleteById(params[0]);
            return null;
        }
    }

    public static class UpdatePositionTask extends AsyncTask<Integer, Void, Void> {
        private final AudioBookDao dao;

        private UpdatePositionTask(AudioBookDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            dao.updatePosition(params[0], params[1], params[2]);
            return null;
        }
    }


}
