/*
 * Fetches sections, parsed into AudioBookContent, from a caller-given URL.
 */
package app.network;

import app.model.AudioBookContent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ApiService {

    @GET
    Call<AudioBookContent> fetchSections(@Url String url);
}
