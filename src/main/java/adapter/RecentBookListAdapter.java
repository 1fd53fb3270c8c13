/*
 * Shows at most six items from the inherited list in a compact recent-items row layout. It reuses
 * the base binding and then sets its own audio logo. Covers are fetched with Glide instead of the
 * base cover logic, so the highlight mode and the download-only cover rewrite do not apply here.
 */
package adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.login.Models.Account;

import java.util.ArrayList;

public class RecentBookListAdapter extends BookListAdapter {

    public RecentBookListAdapter(RecyclerView recyclerView, ArrayList books, Account currentUser, BookClickListener listener) {
        super(recyclerView, books, currentUser, listener);
    }

    @Override
    protected void loadCover(CoverImageView coverView, final BooklistItem book, ProgressBar coverProgress) {
        // The 170 by 240 dp box is converted to pixels. At density 2.0, Glide is asked for 340 by
        // 480 and fits the image inside that box.
        float fScale = context.getResources().getDisplayMetrics().density;
        int width = Math.round(170 * fScale);
        int height = Math.round(240 * fScale);
        Glide.with(context).load(book.getS3Cover()).apply(new RequestOptions().override(width, height).fitCenter()).into(coverView);
    }

    @Override
    public int getItemCount() {
        // Unlike the base adapter, this count requires a non-null list.
        return (books.size() < 6) ? books.size() : 6;
    }

    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.booklist_item_recent, viewGroup, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BookViewHolder holder, int position) {
        // The base bind runs first and calls the overridden loadCover. The recent layout must
        // contain the recent audio logo, because it is used here without a null check.
        super.onBindViewHolder(holder, position);
        Log.i("BooklistAdapterRecent", "onBindViewHolder");

        BooklistItem currentItem = (BooklistItem)books.get(position);
        if (currentItem.isAudio()) {
            Log.e("BooklistAdapterRecent", "booklist is AUDIO");
            holder.recentAudiobookLogo.setVisibility(View.VISIBLE);

        } else {
            holder.recentAudiobookLogo.setVisibility(View.GONE);
        }
    }
}
