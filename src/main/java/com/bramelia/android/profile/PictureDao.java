/*
 * Room access to the cached profile photo: a save that replaces any row with the same id, and an
 * observable lookup of one row by id.
 */
package com.bramelia.android.profile;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import models.ProfilePictureResponse;

@Dao
public interface PictureDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void savePicture(ProfilePictureResponse pictureResponse);

    @Query("SELECT * FROM profile_picture_table WHERE id = :id LIMIT 1")
    LiveData getPicture(int id);
}
