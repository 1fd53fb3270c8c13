/*
 * Shows the profile's reviews in a RecyclerView, with one row per review showing its title and
 * body text.
 */
package com.bramelia.android.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import models.ReviewsItem;

import java.util.ArrayList;
import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {

        /**
         * Starts empty so that getItemCount returns 0 before any data arrives.
         */
        private List<ReviewsItem> reviews = new ArrayList<>();

        /**
         * Stores the given list itself and redraws every row. reviewData must not be null, because
         * getItemCount calls size on it, and later changes to that list appear only after another
         * notify.
         */
        void setReviews(List<ReviewsItem> reviewData) {
                reviews = reviewData;
                notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
                return reviews.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ReviewViewHolder holder, int position) {
                // position runs from 0 to getItemCount minus one, so the lookup stays in bounds as
                // long as the list is unchanged.
                ReviewsItem data = reviews.get(position);
                holder.titleView.setText(data.getReviewTitle());
                holder.bodyView.setText(data.getContent());
        }


        @NonNull
        @Override
        public ReviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                View reviewView = layoutInflater.inflate(R.layout.profile_review_item, parent, false);

                return new ReviewViewHolder(reviewView);
        }

        /**
         * Looks up the two text views once for each inflated row, so binding only has to set the
         * text.
         */
        static class ReviewViewHolder extends RecyclerView.ViewHolder {
                private final TextView titleView;
                private final TextView bodyView;

                ReviewViewHolder(@NonNull View itemView) {
                        super(itemView);
                        titleView = itemView.findViewById(R.id.bookReviewTitleTextView);
                        bodyView = itemView.findViewById(R.id.bookReviewBodyTextView);
                }
        }
}
