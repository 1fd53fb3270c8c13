/*
 * Binds a list of book items into recycler view rows, each showing a title, author, cover, an
 * optional badge image and a download status icon. Cover and options taps go to a
 * BookClickListener together with the adapter. The list is a raw ArrayList whose entries are cast
 * to BooklistItem at bind time. setBooks and updateBooks swap the list and redraw every row.
 * updateBooks and startHighlight also open a timed highlight window, shared through the
 * highlighting flag and a Handler. Subclasses change cover loading, row layout or row count by
 * overriding the protected and public hooks.
 */
package adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.common.Views.CoverImageView;
import com.bramelia.android.login.Models.Account;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter for the book list recycler view
 */
public class BookListAdapter extends RecyclerView.Adapter {
    /**
     * Both callbacks receive the bound item and this adapter, so the receiver can call setBooks or
     * updateBooks on it. onCoverClick also gets the cover view, and onOptionsClick gets the tapped
     * button.
     */
    public interface BookClickListener {
        void onCoverClick(BooklistItem book , ImageView cover, RecyclerView.Adapter adapter);
        void onOptionsClick(BooklistItem book , View view, RecyclerView.Adapter adapter);
    }

    protected BookClickListener listener;
    protected ArrayList books;
    protected boolean hasPaging;
    /**
     * Only the six-argument constructor sets this. With the other constructors it stays false, and
     * cover keys reach the cover view unchanged.
     */
    protected boolean showDownloadOnly;
    /**
     * Its username selects each row's download status, so it must be non-null whenever rows are
     * bound.
     */
    protected Account currentUser;
    protected Context context;

    private final int noPosition = RecyclerView.NO_POSITION;

    /**
     * It is created without a Looper argument, so it posts to the thread that builds the adapter,
     * and the delayed highlight end runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * While true, covers bind in highlight mode. updateBooks and startHighlight set it, and
     * endHighlightTask clears it after 1000 ms.
     */
    boolean highlighting;
    /**
     * This only clears the flag and does not redraw, so rows already bound keep highlight mode
     * until they are bound again.
     */
    private final Runnable endHighlightTask = new Runnable() {
        @Override
        public void run() {
            highlighting = false;
        }
    };

    /**
     * Looks up every view once per inflated row. Different layouts are inflated for these holders,
     * so some lookups can be null. Binding null-checks the book layout, title, author and both
     * logos, but uses the status views, container, options layout and options button directly, so
     * every layout must contain those.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public View bookLayout;
        public CoverImageView coverImage;
        public ProgressBar coverProgress;
        public TextView titleView;
        public TextView authorView;
        public View optionsLayout;
        public ImageView optionsButton;
        public ImageView statusIcon;
        public ImageView audiobookLogo, logoView;
        public ImageView recentAudiobookLogo;
        public View statusProgress;

        public BookViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.booklist_item_container);
            bookLayout = itemView.findViewById(R.id.booklist_item_layout_book);
            coverImage = itemView.findViewById(R.id.booklist_item_imageview_cover);
            coverProgress  = itemView.findViewById(R.id.booklist_item_textView_cover);
            titleView = itemView.findViewById(R.id.booklist_item_textView_title);
            authorView = itemView.findViewById(R.id.booklist_item_textView_author);
            optionsLayout = itemView.findViewById(R.id.booklist_item_layout_options);
            optionsButton = itemView.findViewById(R.id.booklist_item_imageView_options);
            statusIcon = itemView.findViewById(R.id.booklist_item_imageView_status);
            audiobookLogo = itemView.findViewById(R.id.booklist_item_audiobookLogo);
            logoView = itemView.findViewById(R.id.booklist_item_Logo);
            statusProgress = itemView.findViewById(R.id.booklist_item_progressBar_status);
            recentAudiobookLogo = itemView.findViewById(R.id.booklistRecent_audiobookLogo);
        }
    }
    /**
     * Context comes from the recycler view and is later used for resource flags and download
     * status lookups. The list is stored by reference, so the caller's changes to it show up at
     * the next bind.
     */
    public BookListAdapter(RecyclerView recyclerView, ArrayList books, Account currentUser, BookClickListener listener, boolean showDownload, boolean hasPaging) {
        this.context = recyclerView.getContext();
        this.currentUser = currentUser;
        this.books = books;
        this.listener = listener;
        this.showDownloadOnly = showDownload;
        this.hasPaging = hasPaging;
    }
    /**
     * This constructor leaves showDownloadOnly false.
     */
    public BookListAdapter(RecyclerView recyclerView, ArrayList books, Account currentUser, BookClickListener listener, boolean hasPaging) {
        this.context = recyclerView.getContext();
        this.currentUser = currentUser;
        this.books = books;
        this.listener = listener;
        this.hasPaging = hasPaging;
    }
    /**
     * This constructor leaves both showDownloadOnly and hasPaging false.
     */
    public BookListAdapter(RecyclerView recyclerView, ArrayList books, Account currentUser, BookClickListener listener) {
        this.context = recyclerView.getContext();
        this.currentUser = currentUser;
        this.books = books;
        this.listener = listener;
    }

    /**
     * When showDownloadOnly is set, the item's cover key is replaced with a full URL. For
     * example, "abc" becomes ".../abc-small.jpg". The item itself is changed, so the new value
     * stays in the list after binding, and a later bind leaves the URL as it is.
     */
    protected void loadCover(CoverImageView coverView, final BooklistItem book, ProgressBar coverProgress) {
        if (showDownloadOnly && !book.getS3Cover().startsWith("https://")) {
            String cover = "https://images-cdn.bookstore.example/" + book.getS3Cover() + "-small.jpg";
            book.setS3Cover(cover);
        }
        book.setS3Cover(book.getS3Cover());

        // The mode is read at bind time, so only rows bound while the window is open get
        // MODE_HIGHLIGHT, as during the redraw that updateBooks or startHighlight triggers.
        int coverMode = highlighting ? CoverImageView.MODE_HIGHLIGHT : CoverImageView.MODE_NORMAL;
        coverView.showCover(book, coverProgress, coverMode);
    }

    /**
     * Removing the pending end task before posting a new one restarts the 1000 ms window. Two
     * calls 400 ms apart keep highlighting on until 1000 ms after the second call.
     */
    public void updateBooks(ArrayList books) {
        highlighting = true;
        this.books = books;
        this.notifyDataSetChanged();
        handler.removeCallbacks(endHighlightTask);
        handler.postDelayed(endHighlightTask, 1000);
    }

    @Override public int getItemCount() {
        // A null list counts as empty, which matches the early return in onBindViewHolder.
        return books == null ? 0 : books.size();
    }
    @Override
    public BookViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;

        // Either of the two brand flag resources selects the preview row layout; otherwise the
        // plain layout is used. Rows are inflated unattached because RecyclerView adds them
        // itself.
        if(context.getResources().getBoolean(R.bool.isBramelia)|| context.getResources().getBoolean(R.bool.isBrameliaButElib)){
            view = LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.booklist_item_preview, viewGroup, false);
        }else{
            view = LayoutInflater.from(viewGroup.getContext()).inflate( R.layout.booklist_item, viewGroup, false);}

        return new BookViewHolder(view);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The adapter uses the raw holder type, so this override casts and hands off to the typed
        // overload below. Subclasses override that overload.
        onBindViewHolder((BookViewHolder) holder, position);
    }
    public void onBindViewHolder(final BookViewHolder holder, int position) {
        if (books == null) return;
        // Entries must be BooklistItem instances, or this cast throws ClassCastException.
        final BooklistItem book = (BooklistItem) books.get(position);
        if (holder.bookLayout != null) holder.bookLayout.setVisibility(View.VISIBLE);
        if (holder.titleView != null) holder.titleView.setText(book.getTitle());
        if (holder.authorView != null) holder.authorView.setText(book.getAuthor());
        loadCover(holder.coverImage, book, holder.coverProgress);

        // Audio items only show the audio logo. The badge logic below runs for other items only.
        if(book.isAudio()) {
            if(holder.audiobookLogo != null ) {
                holder.audiobookLogo.setVisibility(View.VISIBLE);
            }
        } else {
            if(holder.audiobookLogo != null ) {
                holder.audiobookLogo.setVisibility(View.GONE);
            }
            if(holder.logoView != null ) {
                holder.logoView.setVisibility(View.VISIBLE);
            }

            // Badges are chosen in this order. Owned items hide the logo. Items with a borrower
            // get the library badge, in its preview form when isPreview. Pocket items, and then
            // preview items, get a badge by their pocket code. These strings are compared with the
            // literal text "null", not with a null reference.
            if (context.getResources().getBoolean(R.bool.isBramelia) || context.getResources().getBoolean(R.bool.isBrameliaButElib)) {
                if (book.isOwned()) {
                    if(holder.logoView != null ) {
                        holder.logoView.setVisibility(View.GONE);
                    }
                } else if(!(book.getBorrowedTo().equals("null"))) {
                    if (book.isPreview()) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/elib_preview.png").into(holder.logoView);
                    }else{
                        if( holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/elib_library.png").into(holder.logoView);
                    }
                } else if(book.isPocket()){
                    // Code "4" picks the lite badge, and the codes listed next pick the premium
                    // badge. A code in neither list, such as "3", loads no image here.
                    if(book.getPocketData().equals("4")) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/lite_subscribe.png").into(holder.logoView);
                    }
                    if(book.getPocketData().equals("1") || book.getPocketData().equals("2") || book.getPocketData().equals("5") || book.getPocketData().equals("6")|| book.getPocketData().equals("7") || book.getPocketData().equals("8") || book.getPocketData().equals("9") || book.getPocketData().equals("10")|| book.getPocketData().equals("11") || book.getPocketData().equals("12") || book.getPocketData().equals("13")|| book.getPocketData().equals("14")|| book.getPocketData().equals("15")|| book.getPocketData().equals("16")) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/premium_subscribe.png").into(holder.logoView);
                    }
                } else if(book.isPreview()){
                    if(book.getPocketData().equals("4")) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/lite_preview.png").into(holder.logoView);
                    }
                    if(book.getPocketData().equals("1") || book.getPocketData().equals("2") || book.getPocketData().equals("5") || book.getPocketData().equals("6")|| book.getPocketData().equals("7") || book.getPocketData().equals("8") || book.getPocketData().equals("9") || book.getPocketData().equals("10")|| book.getPocketData().equals("11") || book.getPocketData().equals("12") || book.getPocketData().equals("13")|| book.getPocketData().equals("14")|| book.getPocketData().equals("15")|| book.getPocketData().equals("16")) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/premium_preview.png").into(holder.logoView);
                    }
                    // A pocket code of "null" gives the library preview badge. Otherwise, preview
                    // data of "null" hides the logo. For example, pocket code "4" with preview
                    // data "null" first requests the lite preview image and then hides the view.
                    if(book.getPocketData().equals("null")) {
                        if (holder.logoView != null)
                            Picasso.get().load("https://images-cdn.bookstore.example/_web/elib_preview.png").into(holder.logoView);
                    } else if(book.getPreviewData().equals("null") ) {
                        if (holder.logoView != null)
                            holder.logoView.setVisibility(View.GONE);
                    }
                }else{
                    if( holder.logoView != null)
                        holder.logoView.setVisibility(View.GONE);
                }
            }
        }

        // The status is looked up per user and book id on every bind.
        int status = BookDownloadService.getBookStatus(context, currentUser.username, book.getBookId());

        // 1 = downloading, 2 = downloaded, 0 = not downloaded
        if (status == 1) {
            holder.statusProgress.setVisibility(View.VISIBLE);
            holder.statusIcon.setImageResource(R.drawable.ic_downloading);
            holder.statusIcon.setVisibility(View.VISIBLE);
        } else if (status == 2) {
            System.out.println("BOOK IS DOWNLOADED");
            holder.statusIcon.setImageResource(R.drawable.ic_download_done);
            holder.statusIcon.setVisibility(View.VISIBLE);
            holder.statusProgress.setVisibility(View.GONE);
        } else if (status == 0) {
            holder.statusProgress.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.GONE);
        }

        // A new listener is set on each bind and captures this bind's book, so a recycled row
        // reports the item it now shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCoverClick(book, holder.coverImage, BookListAdapter.this);
            }
        });

        // The options area is hidden only when paging is on, and the options button below still
        // gets its listener.
        if (hasPaging) holder.optionsLayout.setVisibility(View.GONE);

        holder.optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (listener != null) listener.onOptionsClick(book, v, BookListAdapter.this);
            }
        });
    }

    /**
     * Unlike updateBooks, this swaps the list without opening the highlight window.
     */
    public void setBooks(ArrayList books) {
        this.books = books;
        this.notifyDataSetChanged();
    }

    /**
     * Redraws the current list in highlight mode and restarts the 1000 ms window the same way
     * updateBooks does.
     */
    public void startHighlight() {
        highlighting = true;

        this.notifyDataSetChanged();

        handler.removeCallbacks(endHighlightTask);
        handler.postDelayed(endHighlightTask, 1000);
    }
}
