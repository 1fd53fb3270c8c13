/*
 * Receives the profile request's reply on the main thread and hands a successful body to the
 * repository's executor, which stamps it and upserts it so that the observed profile LiveData
 * updates; failures and error codes are only logged.
 */
package com.bramelia.android.profile;

import android.util.Log;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import models.ProfileResponse;

class ProfileFetchCallback implements Callback {
    final ProfileRepository repository;

    ProfileFetchCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        Log.d("ProfileRespository", "Fetching profile from network failed! " + t);
    }

    @Override
    public void onResponse(Call call, Response response) {
        repository.executor.execute(() -> {
            if (response.isSuccessful()) {
                Log.d("ProfileRepository", "Successfully fetched profile from network!");
                var fetchedProfile = (ProfileResponse) response.body();
                // The stamp records when the data arrived; refreshProfile skips the network while
                // findProfile returns a row for a cutoff three minutes before now.
                fetchedProfile.setLastRefresh(new Date());
                repository.profileDao.upsertProfile(fetchedProfile);
                Log.d("ProfileRepository", "Saved new profile data to DB!");

            } else {
                Log.d("ProfileRepository", "Fetching was unsuccessful! error code " + response.code());


            }
        });
    }

}
