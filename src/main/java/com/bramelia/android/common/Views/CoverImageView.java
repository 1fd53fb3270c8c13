package com.bramelia.android.common.Views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;

import app.util.ImageLoadTask;

import java.io.File;

/**
 * Book cover: the cached cover file when it exists, else the cover URL is downloaded into that
 * cache by ImageLoadTask while the progress view shows.
 */
public class CoverImageView extends AppCompatImageView {
    public static final int MODE_NORMAL = 0;
    public static final int MODE_HIGHLIGHT = 1;
    public static final int TYPE_SMALL = 2;
    public static final int STYLE_INFO = 3;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadCover(BooklistItem book, View progress, int type) {
        showCover(book, progress, type);
    }

    /**
     * A highlighted cover is tinted until the next call. A recycled view that was handed another
     * book meanwhile keeps that book's cover.
     */
    public void showCover(final BooklistItem book, final View progress, int mode) {
        setColorFilter(mode == MODE_HIGHLIGHT ? Color.argb(80, 255, 235, 59) : Color.TRANSPARENT);
        setTag(book.getBookId());
        final File coverFile = book.getCoverFile();
        if (coverFile.exists() || book.getS3Cover() == null) {
            setCover(coverFile, progress);
            return;
        }
        if (progress != null) progress.setVisibility(View.VISIBLE);
        setImageResource(R.drawable.booklist_bookcover);
        new ImageLoadTask(getContext(), coverFile.getName(), (result, code) -> {
            if (book.getBookId().equals(getTag())) setCover(coverFile, progress);
        }).execute(book.getS3Cover());
    }

    private void setCover(File coverFile, View progress) {
        if (progress != null) progress.setVisibility(View.GONE);
        if (coverFile.exists()) setImageBitmap(BitmapFactory.decodeFile(coverFile.getPath()));
        else setImageResource(R.drawable.booklist_bookcover);
    }
}
