/*
 * Shows one book's details and its chapter list. It decodes the account and book JSON from the
 * intent extras and finishes at once if there are none. It then binds the title, author, synopsis
 * and cover, and obtains a BookListViewModel. The ViewModel's chapter LiveData is observed, and
 * each emission replaces the list adapter. The activity registers itself as the app bar's offset
 * listener in onResume and removes itself in onPause.
 */
package com.bramelia.android.audio.Activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.gson.Gson;

import app.util.PreferenceUtils;

import chapterlist.ChapterAdapter;
import chapterlist.DividerItemDecoration;

import viewmodel.BookListViewModel;

import java.util.List;
import java.util.Objects;

public class AudioBookChapListActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener {

    private final Context context = this;
    /**
     * Static, so it holds the view from the most recently created instance of this activity.
     */
    public static RecyclerView chapterList;
    private ChapterAdapter chapterAdapter = null;
    BookListViewModel chapterViewModel;
    private BooklistItem book;
    public Account loginInfo;
    ImageView coverImage;
    AppBarLayout appBarLayout;

    TextView authorText;
    TextView synopsisText;
    Button showMoreButton;

    /**
     * True while the synopsis is expanded. The show-more button flips it, and the first-layout
     * listener reads it.
     */
    boolean expanded = false;

    /**
     * Gets app bar offset callbacks between onResume and onPause, and does nothing with them.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
    }

    /**
     * Requires book to be set. It is called from onCreate only after the extras have been decoded.
     */
    private void bindBookInfo(){
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbar);
        collapsingToolbarLayout.setTitle(book.getTitle());

        authorText = findViewById(R.id.authorText);
        synopsisText = findViewById(R.id.synopsisText);
        showMoreButton = findViewById(R.id.btShowmore);

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!expanded){
                    expanded = true;
                    // Expands to 40 lines over 100 ms. The collapse branch goes back to 2 lines.
                    ObjectAnimator.ofInt(synopsisText, "maxLines", 40).setDuration(100).start();
                    showMoreButton.setText("Showless");
                } else {
                    expanded = false;
                    ObjectAnimator.ofInt(synopsisText, "maxLines", 2).setDuration(100).start();
                    showMoreButton.setText("Showmore...");
                }
            }
        });
        // this is like setonshowListener but yet to attach sizes(aka lineSize).
        synopsisText.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Acts on the first layout pass, before any show-more tap. It resets the
                        // flag, shows the button when the text has more than 4 lines, caps the
                        // text at 6 lines with no animation, and then removes itself.
                        if(!expanded){
                            expanded = false;
                            int lineCount = synopsisText.getLineCount();
                            if(lineCount > 4){
                                showMoreButton.setVisibility(View.VISIBLE);
                                ObjectAnimator.ofInt(synopsisText, "maxLines", 6).setDuration(0).start();
                            }
                            // Removal happens only inside the not-expanded branch. If the user
                            // expands the text before the first layout, the listener stays
                            // attached.
                            synopsisText.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        authorText.setText("By "+book.getAuthor());
        synopsisText.setText(book.getSynopsis());

        // The cover is set only when the file exists on disk. Otherwise the layout's own image
        // remains.
        if (book.getCoverFile().exists()){
            coverImage = findViewById(R.id.audiobook_cover);
            coverImage.setImageURI(Uri.fromFile(book.getCoverFile()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiobook_maintest);

        // setDefaultNightMode applies to the whole process, so this forces light mode on every
        // activity from here on.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        Bundle bundle = getIntent().getExtras();

        //first try to retrieve book info
        if (bundle != null){
            Gson gson = new Gson();
            loginInfo = gson.fromJson(bundle.getString(ReaderActivity.USER_EXTRA), Account.class);
            book = gson.fromJson(bundle.getString(ReaderActivity.BOOK_EXTRA), BooklistItem.class);
        } else { //safety
            finish();
            return;
        }

        bindBookInfo();

        chapterList = findViewById(R.id.customRecyclerView);
        chapterList.setLayoutManager(new LinearLayoutManager(context));
        chapterList.addItemDecoration(new DividerItemDecoration(this));

        Toolbar toolbar = findViewById(R.id.chap_toolbar);
        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        appBarLayout = findViewById(R.id.app_bar);


        // The BookListViewModel instance itself serves as the factory. ViewModelProvider calls it
        // only when no model is already stored for this activity, so across configuration changes
        // the retained model is reused.
        chapterViewModel = new ViewModelProvider(this,
                new BookListViewModel(this.getApplication(), loginInfo.displayName, book.getBookId(), loginInfo.accessToken, "abcdefghijklmnopqrstuvwxyz0123456789")
        ).get(BookListViewModel.class);

        // Saves the ViewModel's chapter id for this book under "ChapID".
        PreferenceUtils.saveString(this, chapterViewModel.getChapterId(book.getBookId()), "ChapID", "");

        // Both branches observe the same LiveData from getBooks. The offline branch also shows a
        // toast first.
        if (isNetworkAvailable(context)) {
            chapterViewModel.getBooks(book.getBookId()).observe(this, new Observer<List>() {
                @Override
                public void onChanged(List chapters) {
                    showChapters(chapters);
                }
            });
        } else {
            Toast.makeText(this, "No internet found. Offline mode", Toast.LENGTH_LONG).show();
            chapterViewModel.getBooks(book.getBookId()).observe(this, new Observer<List>() {
                @Override
                public void onChanged(List response) {
                    showChapters(response);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // context is this activity, which implements the listener interface, so the cast succeeds.
        // It undoes the registration made in onResume.
        appBarLayout.removeOnOffsetChangedListener((AppBarLayout.BaseOnOffsetChangedListener) context);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("AudioBookChapListAct", "onResume");
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.BaseOnOffsetChangedListener) context);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new adapter for every emission and replaces any earlier one. The click callback
     * only logs the tapped position.
     */
    private void showChapters(List response) {

        chapterAdapter = new ChapterAdapter(response, book, loginInfo, position -> {
            Log.e("ONCLICK:U just clicked:", String.valueOf(position));
        });

        chapterList.setAdapter(chapterAdapter);
        chapterList.setHasFixedSize(true);
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = mgr.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself as connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
