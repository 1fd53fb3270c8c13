/*
 * Lazily builds one shared Retrofit instance with Gson conversion and a default OkHttp client,
 * then returns that same instance on every later call.
 */
package api;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RetrofitClient {

    private static Retrofit client;


    public static Retrofit getClient() {
        if(client == null) {
            OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
            // The base URL ends in a slash, which Retrofit requires so that relative endpoint
            // paths land under api/.
            client = new Retrofit.Builder()
                    .baseUrl("https://api.bookstore.example/api/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okBuilder.build())
                    .build();
        }
        return client;
    }
}
