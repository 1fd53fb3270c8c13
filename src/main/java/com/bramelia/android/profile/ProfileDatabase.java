/*
 * Holds a single process-wide Room database named profile_database, built on first request.
 */
package com.bramelia.android.profile;

import android.app.Application;

import androidx.room.Room;

import app.database.HandWrittenDatabase;

/**
 * Cache of the profile and its picture; ProfileDatabase_Impl gives its schema.
 */
public abstract class ProfileDatabase extends HandWrittenDatabase {
    private static ProfileDatabase instance;

    /**
     * synchronized so two threads asking at once cannot build two instances.
     */
    public static synchronized ProfileDatabase getInstance(Application application) {
        if (instance == null) {
            instance = Room.databaseBuilder(application, ProfileDatabase.class, "profile_database").build();
        }
        return instance;
    }

    /**
     * Each call returns a new DAO over this same database.
     */
    public ProfileDao profileDao() {
        return new ProfileDaoImpl(this);
    }

    public PictureDao pictureDao() {
        return new PictureDaoImpl(this);
    }
}
