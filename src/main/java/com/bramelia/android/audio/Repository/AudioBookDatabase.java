package com.bramelia.android.audio.Repository;

import android.app.Application;

import androidx.room.Room;

import app.database.AudioBookDao;
import app.database.AudioBookDaoImpl;
import app.database.HandWrittenDatabase;

/**
 * The audiobook chapters database (table tAudioBooks); AudioBookDatabase_Impl gives its schema.
 * Main-thread queries are allowed because the player and the chapter list query on the main
 * thread.
 */
public abstract class AudioBookDatabase extends HandWrittenDatabase {
    private static AudioBookDatabase instance;

    public static synchronized AudioBookDatabase getInstance(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application, AudioBookDatabase.class, "audiobook_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public AudioBookDao getAudioBookDao() {
        return new AudioBookDaoImpl(this);
    }
}
