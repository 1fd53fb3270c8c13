/*
 * Binds a fixed list of reviews to rows showing a title, an author line, the body text and a star
 * rating. The title and author line are bold for reviews written by the current user. The list is
 * stored as given, and no method replaces it. Entries must be Review instances, because binding
 * casts them.
 */
package adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.Review;
import com.bramelia.android.login.Models.Account;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter {
    private final ArrayList reviews;
    private final Account currentUser;

    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, userView;
        public TextView detailsView;
        public RatingBar ratingBar;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.booklist_review_item_titleTextview);
            userView = itemView.findViewById(R.id.booklist_review_item_userTextview);
            detailsView = itemView.findViewById(R.id.booklist_review_item_detailsTextview);
            ratingBar = itemView.findViewById(R.id.booklist_review_item_ratingBar);
        }
    }

    public ReviewAdapter(ArrayList reviews, Account currentUser) {
        this.reviews = reviews;
        this.currentUser = currentUser;
    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.booklist_review_item, viewGroup, false);
        return new ReviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The raw adapter type requires this override, which casts the holder and uses the typed
        // overload below.
        onBindViewHolder((ReviewViewHolder) holder, position);
    }

    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        Review review = (Review) reviews.get(position);
        holder.titleView.setText(review.getTitle());
        // The author line joins the full name and the review date with " - " between them.
        holder.userView.setText(review.getFullname() + " - " + review.getReviewDate());
        holder.detailsView.setText(review.getContent());
        holder.ratingBar.setRating(review.getStar());

        // Compares the account username with the review's user id, ignoring case, so "Reader1" and
        // "reader1" count as the same user.
        if (currentUser.username.equalsIgnoreCase(review.getUserId())) {
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.userView.setTypeface(null, Typeface.BOLD);
        } else {
            // Normal style is set back explicitly because a recycled row may still be bold from an
            // earlier bind.
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.userView.setTypeface(null, Typeface.NORMAL);
        }
    }
}
