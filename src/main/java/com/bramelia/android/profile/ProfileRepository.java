package com.bramelia.android.profile;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.LiveData;

import api.RetrofitClient;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Serves profile and picture data from the Room database and refreshes them from the network.
 * Database work runs on one single-thread executor, so freshness checks and writes from callbacks
 * never overlap.
 */
public class ProfileRepository {
    final Executor executor;
    final ProfileDao profileDao;
    final PictureDao pictureDao;
    private final ProfileApi api;

    ProfileRepository(Application application) {
        var db = ProfileDatabase.getInstance(application);
        profileDao = db.profileDao();
        pictureDao = db.pictureDao();

        executor = Executors.newSingleThreadExecutor();
        api = RetrofitClient.getClient().create(ProfileApi.class);
    }

    /**
     * Skips the network call when the stored profile was refreshed within the last three minutes.
     */
    private void refreshProfile(int userId, String loginKey) {
        executor.execute(() -> {

            //Check if user data exists and age is less than three minutes
            var profileExist = (profileDao.findProfile(userId, threeMinutesBefore(new Date())) != null);

            if (profileExist) {
                //Data exists in the database, don't need to fetch from network again.
                Log.d("ProfileRepository", "NOT fetching from network, DB is up-to-date");
            } else {
                RequestBody postData = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                        .addFormDataPart("login_key", loginKey)
                        .build();
                api.fetchProfile(postData).enqueue(new ProfileFetchCallback(this));

            }

        });

    }


    /**
     * Returns the database LiveData at once. It emits the cached row, or null, and emits again
     * when a fetched profile is saved.
     */
    LiveData getProfile(int userId, String loginKey) {
        // Without a login key only the cached profile shows.
        if (loginKey != null) {
            refreshProfile(userId, loginKey);
        }


        return profileDao.observeProfile(userId);
    }

    /**
     * Unlike the profile, the photo is fetched on every call, with no freshness check; without a
     * login key only the cached photo shows.
     */
    LiveData getPicture(int userId, String loginKey) {
        if (loginKey != null) {
            fetchPhoto(loginKey);
        }
        return pictureDao.getPicture(userId);
    }

    private void fetchPhoto(String loginKey) {
        executor.execute(() -> {
            RequestBody postPhoto = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("api_signature", "abcdefghijklmnopqrstuvwxyz0123456789")
                    .addFormDataPart("login_key", loginKey)
                    .build();

            api.fetchPhoto(postPhoto).enqueue(new PhotoFetchCallback(this));
        });
    }

    /**
     * For example, 10:05 gives 10:02. Profiles refreshed before that time count as stale.
     */
    private Date threeMinutesBefore(Date now) {
        final var cal = Calendar.getInstance();
        cal.setTime(now);
        cal.add(Calendar.MINUTE, -3);
        return cal.getTime();
    }
}
