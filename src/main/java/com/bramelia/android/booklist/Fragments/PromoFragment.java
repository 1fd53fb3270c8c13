/*
 * Shows the promotions page: it retitles and recolours the activity's shared toolbar, then fetches
 * the promo feed and loads the first entry's image. Both steps run from onViewCreated, after
 * onCreateView has cast the host to BooklistActivity.
 */
package com.bramelia.android.booklist.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.BooklistActivity;
import com.bramelia.android.booklist.Models.BookUrl;
import com.bramelia.android.booklist.Models.PagedResponse;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import api.ApiService;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PromoFragment extends Fragment {
    private BooklistActivity activity;
    private Toolbar toolbar;

    ImageView promoImage;
    ArrayList promos;

    private void setupToolbar() {
        // The toolbar is the activity's own, so the menu left by the previous page is cleared and
        // nothing new is inflated.
        toolbar = getActivity().findViewById(R.id.toolbar);

        if(toolbar.getMenu() != null){

            toolbar.getMenu().clear();
        }
        toolbar.setTitle("Promotions");
        activity.applyToolbarBackground(toolbar);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (BooklistActivity) getActivity();
        return inflater.inflate(R.layout.fragment_promo, container, false);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        loadPromo(view);
    }

    private void loadPromo(View v){
        promoImage = v.findViewById(R.id.booklist_promo_image);

        // A new Retrofit client is built each time the view is created. The callback runs later,
        // on the main thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.ebookshop.example/legacy/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

// Create Service
        ApiService apiService = retrofit.create(ApiService.class);
        Call<PagedResponse<BookUrl>> call = apiService.fetchPromoPosts();

        call.enqueue(new Callback<PagedResponse<BookUrl>>() {
            @Override
            public void onResponse(Call<PagedResponse<BookUrl>> call, Response<PagedResponse<BookUrl>> response) {

                // A failed or empty feed leaves the image empty.
                if (response.body() == null || response.body().getData() == null || response.body().getData().isEmpty()) return;
                // Only the first entry's URL is used, however many the feed returns.
                promos = new ArrayList<>(response.body().getData());
                String url = ((BookUrl) promos.get(0)).getUrl();
                // The cache policies make every visit download the image again rather than show a
                // stored copy.
                Picasso.get()
                        .load(url)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE).into(promoImage);
                Log.d("BooklistPromoFragment", "result: " + ((BookUrl) promos.get(0)).getUrl());

            }

            @Override
            public void onFailure(Call<PagedResponse<BookUrl>> call, Throwable t) {
                Log.d("BooklistPromoFragment", "error: " + t.getLocalizedMessage());

            }
        });
    }


}
