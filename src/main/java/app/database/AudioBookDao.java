/*
 * Declares the Room queries over the tAudioBooks table, which is keyed both by the text
 * audiobookID and by the numeric audiobookPrimaryKey. Inserts replace conflicting rows. Each
 * lookup by id returns a single count, duration or chapter id. Deletion and live observation act
 * on every row that shares the id, while position updates target one row by primary key.
 */
package app.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.model.AudioBook;

import java.util.List;

@Dao
public interface AudioBookDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertAll(List<AudioBook> audioBooks);

    @Query("SELECT COUNT(audiobookID) FROM tAudioBooks WHERE audiobookID = :audioBookId")
    public Integer countById(String audioBookId);

    @Query("SELECT s_totalduration FROM tAudioBooks WHERE audiobookID = :audioBookId")
    public Integer getTotalDuration(String audioBookId);

    @Query("SELECT s_chapid FROM tAudioBooks WHERE audiobookID = :audioBookId")
    public String getChapterId(String audioBookId);

    @Query("DELETE FROM tAudioBooks WHERE audiobookID = :audioBookId")
    void deleteById(String audioBookId);

    /**
     * The parameter order differs from the SET clause: callers pass total duration first, then
     * position, then key.
     */
    @Query("UPDATE tAudioBooks SET s_currentposition=:currentPosition, s_totalduration=:totalDuration WHERE audiobookPrimaryKey = :primaryKey")
    public void updatePosition(int totalDuration, int currentPosition, int primaryKey);

    @Query("SELECT * FROM tAudioBooks WHERE audiobookID = :audioBookId")
    public LiveData<List<AudioBook>> getAudioBookLiveData(String audioBookId);
}
