/*
 * Shows each BookProgressItem with its title, its rounded reading percentage and its cover image
 * loaded by Glide; setBooks replaces the whole list and redraws every row.
 */
package com.bramelia.android.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bumptech.glide.Glide;
import models.BookProgressItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of the books in progress, showing the cover, title and percentage read.
 */
public class BookAdapter extends RecyclerView.Adapter<BookAdapter.BookViewHolder> {

        /**
         * Starts empty so the list reports zero items until setBooks is called.
         */
        private List<BookProgressItem> books = new ArrayList<>();

        void setBooks(List<BookProgressItem> bookData) {
                // The given list itself is kept, not a copy.
                books = bookData;
                // Redraws every row, since no finer change information is computed.
                notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
                return books.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
                BookProgressItem data = books.get(position);
                holder.titleView.setText(data.getTitle());
                // Rounds to the nearest whole percent: 42.6 shows as 43%, 42.4 as 42%.
                holder.percentageView.setText(Math.round(data.getPercentage()) + "%");
                // Loading into the recycled view replaces the request it had for an earlier row,
                // so an old cover does not land on this one.
                Glide.with(holder.coverView).load(data.getImg()).into(holder.coverView);
        }

        @NonNull
        @Override
        public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because RecyclerView attaches the row itself.
                View bookView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_book_item, parent, false);
                return new BookViewHolder(bookView);
        }

        static class BookViewHolder extends RecyclerView.ViewHolder {
                private final ImageView coverView;
                private final TextView titleView;
                private final TextView percentageView;

                BookViewHolder(@NonNull View itemView) {
                        super(itemView);
                        coverView = itemView.findViewById(R.id.profileBookCoverImageView);
                        titleView = itemView.findViewById(R.id.profileBookTitleTextView);
                        percentageView = itemView.findViewById(R.id.profileBookPercentageTextView);
                }
        }
}
