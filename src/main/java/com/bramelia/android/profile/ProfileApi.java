/*
 * Retrofit endpoints for the profile and its photo; both POST a request body built by
 * ProfileRepository, to paths relative to the client's base URL.
 */
package com.bramelia.android.profile;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import models.ProfilePictureResponse;
import models.ProfileResponse;

public interface ProfileApi {
    @POST("user_profile")
    Call<ProfileResponse> fetchProfile(@Body RequestBody signature);

    @POST("users/photo")
    Call<ProfilePictureResponse> fetchPhoto(@Body RequestBody photoSignature);
}
