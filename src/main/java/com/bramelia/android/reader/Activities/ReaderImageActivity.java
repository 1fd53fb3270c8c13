package com.bramelia.android.reader.Activities;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the book image named by the TAG_LINK extra (its src as the page saw it) full screen; a tap
 * closes it.
 */
public class ReaderImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = getIntent().getStringExtra("TAG_LINK");
        if (link == null) {
            finish();
            return;
        }
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageURI(Uri.parse(link));
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);
    }
}
