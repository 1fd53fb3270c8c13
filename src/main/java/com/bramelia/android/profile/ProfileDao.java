package com.bramelia.android.profile;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.Date;

import models.ProfileResponse;

/**
 * Room DAO for the cached profile, one row per user id.
 */
@Dao
public interface ProfileDao {
    /**
     * The profile of this id if it was refreshed after notBefore, else null.
     */
    @Query("SELECT * FROM profile_table WHERE id = :id AND lastRefresh > :notBefore LIMIT 1")
    ProfileResponse findProfile(int id, Date notBefore);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertProfile(ProfileResponse profile);

    /**
     * Emits null when no row matches.
     */
    @Query("SELECT * FROM profile_table WHERE id = :id LIMIT 1")
    LiveData<ProfileResponse> observeProfile(int id);
}
