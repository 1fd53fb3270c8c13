/*
 * Receives the photo request's reply: a successful body is saved to the picture table, where the
 * LiveData from PictureDao.getPicture picks it up; failures and error codes are only logged.
 */
package com.bramelia.android.profile;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import models.ProfilePictureResponse;

class PhotoFetchCallback implements Callback {
    final ProfileRepository repository;

    PhotoFetchCallback(ProfileRepository repository) {
        this.repository = repository;
    }

    @Override
    public void onFailure(Call call, Throwable throwable) {
        Log.d("ProfileRepository", "onFailure: " + throwable);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Retrofit delivers callbacks on the main thread on Android, so the Room write is moved
        // onto the repository's executor.
        repository.executor.execute(() -> {
            if (response.isSuccessful()) {
                Log.d("ProfileRepository", "onResponse: Successful" + response.body().toString());
                repository.pictureDao.savePicture((ProfilePictureResponse) response.body());
            } else {
                Log.d("ProfileRepository", "onResponse: unsuccessful" + response.code());
            }
        });
    }
}
