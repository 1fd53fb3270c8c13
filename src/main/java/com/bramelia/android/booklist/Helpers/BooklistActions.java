/*
 * Each instance is bound to one activity and one signed-in account, and every screen it opens
 * receives the book and the account as Gson JSON extras. The download status that
 * BookDownloadService keeps per user and book decides what a click does and whether the popup
 * offers deletion. Opening a downloaded book also moves it to the front of a per-user recent list
 * kept in preferences. Actions that change a book's state end in complete(), which tells the
 * optional callback.
 */
package com.bramelia.android.booklist.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;

import com.bramelia.android.R;
import com.bramelia.android.audio.Activity.AudioBookChapListActivity;
import com.bramelia.android.booklist.Activties.BookIistInfoActivity;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.Fragments.MyLibraryFragment;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReadingPdfActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.login.helper.LoginHelper;
import app.util.FileUtils;
import app.util.PreferenceUtils;

/**
 * What can be done with a book from any list: download, cancel or open it by its download status,
 * open its info or review screens, share, borrow and return it. The callback hears of every action
 * that changed the book's state.
 */
public class BooklistActions {
    /**
     * Preference key for the recent list; getRecentList and addToRecent pass it together with the
     * username, so each account keeps its own list.
     */
    private static final String RECENT_KEY = "BOOKLIST_TAG_RECENT";

    private final Activity activity;
    private final Account user;
    /**
     * May be null; complete() checks before calling it.
     */
    private final ActionCallback callback;

    public interface ActionCallback {
        void onComplete();
    }

    public BooklistActions(Activity activity, Account user, ActionCallback callback) {
        this.activity = activity;
        this.user = user;
        this.callback = callback;
    }

    /**
     * Status 0 starts the download, 1 cancels it and 2 opens the book in the reader for its type.
     */
    public void handleClick(BooklistItem book, ImageView image) {
        int status = BookDownloadService.getBookStatus(activity, user.username, book.getBookId());
        if (status == 0) {
            Intent intent = new Intent(activity, BookDownloadService.class);
            intent.putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(user));
            intent.putExtra("TAG_BOOK", new Gson().toJson(book));
            activity.startService(intent);
        } else if (status == 1) {
            BookDownloadService.cancelDownload(book.getBookId());
        } else if (status == 2) {
            // Audio is checked before PDF, so a book flagged as both opens the audio chapter list;
            // a book that is neither opens the general ReaderActivity.
            Class reader = book.isAudio() ? AudioBookChapListActivity.class
                    : book.isPdf() ? ReadingPdfActivity.class : ReaderActivity.class;
            // Recorded before the reader starts, so the recent list already has this book first
            // when the user comes back.
            addToRecent(book);
            activity.startActivity(new Intent(activity, reader)
                    .putExtra(ReaderActivity.BOOK_EXTRA, new Gson().toJson(book))
                    .putExtra(ReaderActivity.USER_EXTRA, new Gson().toJson(user)));
        }
        // Runs for every status, including values other than 0, 1 and 2, so the callback fires
        // even when no branch acted.
        complete();
    }

    public void openBookInfo(BooklistItem book, ImageView image) {
        activity.startActivity(infoIntent(book));
    }

    public void openBookInfoWithBeacon(BooklistItem book, ImageView image, String beaconUuid) {
        activity.startActivity(infoIntent(book).putExtra("BEACON_TAG_UUID", beaconUuid));
    }

    public void openBookInfoForReview(BooklistItem book, boolean readOnly) {
        activity.startActivity(infoIntent(book).putExtra("TAG_GOTOREVIEW", true).putExtra("TAG_NOMODIFY", readOnly));
    }

    /**
     * With useActivityResult the review screen answers request 1223 with RESULT_OK once it is
     * sent, instead of opening the book info itself.
     */
    public void openReview(BooklistItem book, boolean useActivityResult, boolean readOnly) {
        Intent intent = new Intent(activity, ReviewActivity.class)
                .putExtra("BOOKLIST_TAG_BOOKLIST_ITEM", new Gson().toJson(book))
                .putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(user))
                .putExtra("TAG_USE_ACTIVITY_RESULT", useActivityResult)
                .putExtra("TAG_NOMODIFY", readOnly);
        if (useActivityResult) {
            activity.startActivityForResult(intent, 1223);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * A book borrowed in a beacon zone joins the list kept on this device and is downloaded.
     */
    public void borrowBook(BooklistItem book, String beaconUuid) {
        MyLibraryFragment.BooklistTab tab = BooklistTabs.createLocalTab(activity);
        ArrayList<BooklistItem> books = MyLibraryFragment.loadTab(activity, user, tab);
        // contains relies on BooklistItem's equals, so a book already on the local tab is not
        // added twice and the tab is saved only when it changed.
        if (!books.contains(book)) {
            books.add(book);
            MyLibraryFragment.saveTab(activity, user, tab, books);
        }
        // With status 0 this starts the download; if the book is already downloaded it opens it in
        // the reader instead.
        handleClick(book, null);
    }

    /**
     * Gives the book back: it leaves the list kept on this device and its files are deleted.
     */
    public void returnBook(BooklistItem book, View view, android.content.Context context) {
        // Removal comes first; deleteBook then resets the status to 0 and fires the callback, so
        // listeners see the book gone from the tabs.
        BooklistTabs.removeBooklistFromTabs(context, user, book);
        deleteBook(book);
    }

    public void shareBook(BooklistItem book) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, book.getTitle())
                .putExtra(Intent.EXTRA_TEXT, book.getTitle() + " - " + book.getAuthor() + "\n"
                        + activity.getString(R.string.store_link));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.common_share)));
    }

    public void showPopupMenu(View view, BooklistItem book) {
        showPopupMenuWithOptions(view, book, false);
    }

    /**
     * The info screen passes fromInfo, which leaves out the item that would open it again.
     */
    public void showPopupMenuWithOptions(View view, final BooklistItem book, boolean fromInfo) {
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        // Item ids 1 to 4 are matched by the click listener below; an id left out of the menu just
        // never arrives there.
        if (!fromInfo) menu.add(0, 1, 0, R.string.common_about);
        menu.add(0, 2, 0, R.string.booklist_info_add_review);
        if (book.isShared()) menu.add(0, 3, 0, R.string.common_share);
        // Delete is offered only for status 2, so a download in progress cannot be deleted from
        // here.
        if (BookDownloadService.getBookStatus(activity, user.username, book.getBookId()) == 2) {
            menu.add(0, 4, 0, R.string.common_delete);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: openBookInfo(book, null); break;
                case 2: openReview(book, false, false); break;
                case 3: shareBook(book); break;
                case 4: deleteBook(book); break;
            }
            return true;
        });
        popup.show();
    }

    /**
     * The books this user opened, the most recent first.
     */
    public ArrayList getRecentList() {
        ArrayList<BooklistItem> recent = PreferenceUtils.getList(activity, new TypeToken<ArrayList<BooklistItem>>() {
        }, RECENT_KEY, user.username);
        // A fresh empty list when nothing is stored, so callers such as addToRecent can modify the
        // result without a null check.
        return recent == null ? new ArrayList<>() : recent;
    }

    private void addToRecent(BooklistItem book) {
        ArrayList<BooklistItem> recent = getRecentList();
        // Removing first (by equals) keeps each book once, then it goes to index 0; for example
        // [A, B, C] after opening C becomes [C, A, B].
        recent.remove(book);
        recent.add(0, book);
        PreferenceUtils.saveList(activity, recent, RECENT_KEY, user.username);
    }

    private void deleteBook(BooklistItem book) {
        FileUtils.deleteRecursively(book.getBookFile());
        // Status 0 means the next handleClick downloads the book again.
        BookDownloadService.setBookStatus(activity, 0, user.username, book.getBookId());
        complete();
    }

    private Intent infoIntent(BooklistItem book) {
        // Shared by the three openBookInfo variants, which add their own extras to this base
        // intent.
        return new Intent(activity, BookIistInfoActivity.class)
                .putExtra("BOOKLIST_TAG_BOOKLIST_ITEM", new Gson().toJson(book))
                .putExtra(LoginHelper.LOGIN_EXTRA, new Gson().toJson(user));
    }

    private void complete() {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
