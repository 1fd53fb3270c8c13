/*
 * Holds the profile and photo LiveData for the fragment, and owns one ProfileRepository that lives
 * as long as the view model.
 */
package com.bramelia.android.profile;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import models.ProfilePictureResponse;
import models.ProfileResponse;

public class ProfileViewModel extends AndroidViewModel {
        private LiveData<ProfileResponse> profileLiveData;
        private final ProfileRepository repository;
        private LiveData<ProfilePictureResponse> pictureLiveData;

        public ProfileViewModel(@NonNull Application application) {
                super(application);
                repository = new ProfileRepository(application);
        }

        /**
         * Must run before either getter, because both return null until then; each call replaces
         * both LiveData objects and starts new fetches, so observers must attach to the objects
         * returned afterwards.
         */
        public void loadProfile(int id, String loginKey) {
                profileLiveData = repository.getProfile(id, loginKey);
                pictureLiveData = repository.getPicture(id, loginKey);
        }

        LiveData<ProfileResponse> getProfileData() {
                return profileLiveData;
        }

        LiveData<ProfilePictureResponse> getPictureData() {
                return pictureLiveData;
        }

}
