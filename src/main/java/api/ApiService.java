/*
 * Declares the Retrofit endpoints, each path resolved against the base URL of the Retrofit
 * instance that creates the service: a GET of paged promo posts, and two POSTs that each send a
 * prepared request body.
 */
package api;

import auth.TokenResponse;

import com.bramelia.android.booklist.Models.BookUrl;
import com.bramelia.android.booklist.Models.PagedResponse;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ApiService {

    @GET("images-promo-posts")
    Call<PagedResponse<BookUrl>> fetchPromoPosts();

    @POST("jwt")
    Call<TokenResponse> authenticate(@Body RequestBody body);

    @POST("messaging_token")
    Call<Object> registerMessagingToken(@Body RequestBody mFormBody);
}
