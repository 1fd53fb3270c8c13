/*
 * Plays an audiobook's chapters through a player that a bound background service owns, and shows
 * the controls, cover and chapter name for it. onCreate reads the account, book and chapter list
 * from the intent extras, paints the cover and a blurred copy behind it, starts and binds the
 * player service, and registers a receiver for sleep-timer countdown broadcasts. Only once the
 * binding arrives does setupPlayer attach the service's player to the controls, seek to the chosen
 * chapter, apply the saved speed and install its listener. Speed and timer choices come back from
 * bottom sheets through the two listener interfaces. The speed is kept in shared preferences,
 * while the timer runs in a separate service whose countdown this screen displays.
 */
package com.bramelia.android.audio.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.util.FileUtils;
import app.util.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

public class AudioBookPlayerActivity extends AppCompatActivity implements SpeedBottomSheetFragment.SpeedSelectedListener, TimerBottomSheetFragment.TimerSelectedListener {

    Intent serviceIntent;
    File chapterFile;
    /**
     * Replaced by the binder's media source in onServiceConnected, so setupPlayer's size checks
     * run against the service's playlist rather than this empty one.
     */
    ConcatenatingMediaSource playlistSource = new ConcatenatingMediaSource();
    /**
     * Guards setupPlayer: until onServiceConnected sets it, setupPlayer only reads the chapter id.
     */
    private boolean serviceBound = false;
    Boolean autoStart = false;
    public AudioBookPlayerService playerService;
    private com.google.android.exoplayer2.ui.PlayerControlView playerControlView;
    private com.google.android.exoplayer2.ExoPlayer exoPlayer;
    ImageView coverImage;
    public com.bramelia.android.booklist.Models.BooklistItem audioBook;
    public com.bramelia.android.login.Models.Account userAccount;
    com.bramelia.android.booklist.Models.BooklistItem bookInfo;
    private TextView titleView, chapterNameView;
    private LinearLayout loadingLayout;
    ImageView backgroundCover;
    String chapterId;
    String audioBookKey;
    String encryptKey;
    private viewmodel.BookListViewModel progressViewModel;
    FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private boolean resumeOnPlay = true;
    private int lastMediaIndex = 0;
    private long lastPosition = 0;
    List<app.model.AudioBook> chapters;
    /**
     * Index of the chapter to start with, from the "Position" extra (default 0). It indexes both
     * the chapters list and the service's playlist.
     */
    int startIndex;
    public File decryptedFile ;
    boolean chapterEnded = false;
    private chapters.ChapterViewModel chapterViewModel;
    File[] chapterFiles;
    Button speedButton;
    ImageButton timerButton;
    SpeedBottomSheetFragment speedSheet;
    TimerBottomSheetFragment timerSheet;
    private TextView countdownView;
    Intent serviceTimerIntent;
    /**
     * Non-null once setupPlayer has run while bound. Later calls use it to skip the initial seek
     * and to remove the old listener before adding the new one.
     */
    private Player.Listener playerListener;


    /**
     * Used to get a handle on the service.
     **/
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only for the binder of AudioBookPlayerService, which is the only
            // service bound with this connection.
            AudioBookPlayerService.AudioBookBinder binder = (AudioBookPlayerService.AudioBookBinder) service;
            playerService = binder.getService();
            playlistSource = binder.getMediaSource();
            System.out.print("Media Source from Serive Size: " + playerService.mediaSource.getSize());
            serviceBound = true;
            // The setupPlayer call in onCreate runs before the binding completes, so this is where
            // the player is really attached.
            setupPlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Called from onCreate, onResume and onServiceConnected. While unbound it only reads the
     * chapter id. Every call while bound puts this screen's one listener on the player and adds one
     * more record to audio_subscription.
     */
    private void setupPlayer() {
        // Read on every call and sent as chapter_id in the Firestore record below. It is "" when
        // the preference was never written.
        chapterId = PreferenceUtils.getString(this, "ChapID", "");
        if (serviceBound) {
            exoPlayer = playerService.getPlayer();


            playerControlView.setPlayer(exoPlayer);
            // This also restarts playback that onPause paused, because onResume calls back into
            // here.
            exoPlayer.setPlayWhenReady(true);
            loadingLayout.setVisibility(View.GONE);

            Log.i("Position", String.valueOf(startIndex));


            if (playerListener != null) {
                // Set up before: a resume keeps the chapter and place the player has reached.
            } else if (exoPlayer.isPlaying()) {

                /**Audio book already exists on the player**/
                if (exoPlayer.getCurrentMediaItemIndex() == startIndex) {
                    // Seeking the current item to its own current position keeps the place the
                    // service is already playing.
                    exoPlayer.seekTo(startIndex, exoPlayer.getCurrentPosition());

                } else {
                    /**Audio book is not on the selected player**/
                    System.out.print("Conctenating Media Source size: " + playlistSource.getSize());
                    // Skips the seek when the index is past the playlist. For example, with 3
                    // sources a startIndex of 3 leaves the player where it is.
                    if (startIndex < playlistSource.getSize()) {
                        // The chapter's fullLength value is passed as the start position in
                        // milliseconds within that item.
                        exoPlayer.seekTo(startIndex, chapters.get(startIndex).fullLength);
                    }

                }

            } else {
                System.out.print("Conctenating Media Source size: " + playlistSource.getSize());
                if (startIndex < playlistSource.getSize()) {
                    exoPlayer.seekTo(startIndex, chapters.get(startIndex).fullLength);
                }

            }

            // loadSpeed gives "" when no speed was saved, and then the player keeps its current
            // speed. A saved "1.5x" becomes the button text and, stripped to "1.5", the playback
            // speed 1.5.
            if (!loadSpeed(this).equals("")) {
                String speed = loadSpeed(this);
                speedButton.setText(speed);
                exoPlayer.setPlaybackParameters(new PlaybackParameters(Float.parseFloat(stripSpeedSuffix(speed))));
            }

            // setOnClickListener replaces the previous handler, so repeated calls leave one
            // handler per button. The sheet gets the current speed text under "speedbutton".
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("speedbutton", speedButton.getText().toString());
                    speedSheet = new SpeedBottomSheetFragment();
                    speedSheet.setArguments(args);
                    speedSheet.show(getSupportFragmentManager(), "speedBottomSheet");

                }
            });

            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timerSheet = new TimerBottomSheetFragment();
                    timerSheet.show(getSupportFragmentManager(), "timerBottomSheet");
                }
            });

            System.out.println("Current current player position::  " + exoPlayer.getCurrentPosition());

            if (playerListener != null) exoPlayer.removeListener(playerListener);
            exoPlayer.addListener(playerListener = new Player.Listener() {
                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    Player.Listener.super.onIsLoadingChanged(isLoading);
                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);
                    if (playbackState == exoPlayer.STATE_IDLE) {
                        System.out.print("Exoplayer stopped!");

                    }

                    if (playbackState == exoPlayer.STATE_ENDED) {
                        System.out.print("Exoplayer ended one chapter!");
                        // stop() moves the player to STATE_IDLE, and the idle check below then
                        // closes this screen.
                        exoPlayer.stop();
                    }

                    if (playbackState == exoPlayer.STATE_READY) {
                        System.out.print("Exoplayer is playing");
                        // These values come from the item that just became ready. lastPositionMs
                        // and totalDurationMs are the fields declared further down the class.
                        lastMediaIndex = exoPlayer.getCurrentMediaItemIndex();
                        lastPositionMs = exoPlayer.getCurrentPosition();
                        totalDurationMs = exoPlayer.getDuration();
                        // Rounds to the nearest percent. Position 30000 with duration 120000 gives
                        // 25.0 + 0.5, truncated to 25. The percent is only logged.
                        int progressPercent = (int) ((lastPositionMs * 100.0) / totalDurationMs + 0.5);
                        System.out.print("PROGRESS PERCENT --- " + lastPositionMs + " divided by " + totalDurationMs + " is " + progressPercent);
                        // Progress goes to the view model in milliseconds, cast to int, keyed by
                        // the chapter id of the playlist item now playing.
                        progressViewModel.updateProgress((int) totalDurationMs, (int) lastPositionMs, chapters.get(lastMediaIndex).chapterID);
                        System.out.print("(READY) totalAudioLength: " + totalDurationMs);

                    }
                    // Any stop, including the one after a chapter ends or a finished sleep timer,
                    // reaches here. releasePlayer always ends with finish().
                    if (playbackState == exoPlayer.STATE_IDLE) {
                        System.out.print("Exoplayer has been stopped");
                        releasePlayer();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);

                    // The service serves as the Context for the toast.
                    Toast.makeText(playerService, error.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("AudioBookPlayerActivity", "TYPE_SOURCE: " + error.getMessage());
                }

                @Override
                public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                    if (exoPlayer != null) {
                        // Fires on chapter changes and seeks. It relies on the chapters list being
                        // in the same order as the playlist items.
                        chapterNameView.setText(chapters.get(exoPlayer.getCurrentMediaItemIndex()).getChapterName());
                    }
                }


                @Override
                public void onTimelineChanged(Timeline timeline, int reason) {
                    System.out.print("onTimelineChamgedplayer is playing/pausing: " + exoPlayer.getCurrentPosition() + "CURRENTINDEX: " + exoPlayer.getCurrentWindowIndex());
                }

                @Override
                public void onTracksChanged(Tracks tracks) {
                    Player.Listener.super.onTracksChanged(tracks);

                    // Each track change moves the current item to its chapter's fullLength
                    // position. This uses the one-argument seekTo, which stays within the current
                    // item.
                    exoPlayer.seekTo(chapters.get(exoPlayer.getCurrentMediaItemIndex()).fullLength);

                }
            });

            // Local time in the device's time zone, formatted like 2000-01-31 13:05:09.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
            // Whole minutes played in the current item: 150000 ms is 150 s, which gives 2.
            int minuteNo = Math.toIntExact((exoPlayer.getCurrentPosition() / 1000) / 60);
            Map<String, Object> params = new HashMap<>();
            params.put("OS", "Android");
            params.put("app", getString(R.string.app_name));
            params.put("user_id", userAccount.username);
            params.put("book_id", audioBook.getBookId());
            params.put("chapter_id", chapterId);
            params.put("event_timestamp", timestamp);
            params.put("minute_no", minuteNo);
            params.put("player_speed", speedButton.getText().toString());

            // add() creates a new document with a generated id on each call, so every bound
            // setupPlayer call, including each resume, adds a record. The outcome is only logged.
            firestore.collection("audio_subscription")
                    .add(params)
                    .addOnSuccessListener(documentReference -> Log.d("AudioBookPlayerActivity", "DocumentSnapshot written with ID: " + documentReference.getId()))
                    .addOnFailureListener(e -> Log.d("AudioBookPlayerActivity", "Error adding document", e));

        }
    }

    /**
     * Called from the listener's idle branch and from onDestroy. Saves the place and releases the
     * service's player only while it is playing; in every case the screen finishes.
     */
    private void releasePlayer() {
        if (exoPlayer != null) {
            if (exoPlayer.isPlaying()) {
                resumeOnPlay = exoPlayer.getPlayWhenReady();
                lastPosition = exoPlayer.getCurrentPosition();
                lastMediaIndex = exoPlayer.getCurrentMediaItemIndex();
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
        }
        finish();
    }

    /**
     * Updates the countdown text from the timer service's broadcasts. When the timer reports it
     * has finished, it stops listening and stops the player.
     */
    private final BroadcastReceiver countdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                // Milliseconds remaining, shown as mm:ss. For example, 125000 ms is 125 s, which
                // gives "02:05".
                long millisUntilFinished = intent.getLongExtra("countdown", 0);
                long seconds = millisUntilFinished / 1000;
                Log.i("AudioBookPlayerActivity", "Countdown seconds remaining: " + seconds);
                int minutes = (int) seconds / 60;
                int secondsOfMinute = (int) seconds % 60;
                String strTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, secondsOfMinute);
                countdownView.setText(strTime);
                countdownView.setGravity(Gravity.CENTER);

                boolean isServiceFinished = intent.getBooleanExtra("isFinished", false);
                if (isServiceFinished) {
                    // The receiver removes itself here, so onTimerSelected registers it again
                    // before the next timer starts.
                    unregisterReceiver(this);
                    // Stopping sends the player to STATE_IDLE, and the player listener then closes
                    // this screen.
                    exoPlayer.stop();
                }
            } else {
                Log.i("AudioBookPlayerActivity", "intent extra is null");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView, which is
        // why this line comes first.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audiobook_player);
        // The night-mode default applies to the whole app, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);


        Bundle bundleExtra = getIntent().getExtras();
        // Without extras the screen closes at once, and nothing below runs: no views, no receiver
        // and no service.
        if (bundleExtra != null) {

            // get the account
            String accountJson = bundleExtra.getString(ReaderActivity.USER_EXTRA);
            userAccount = new Gson().fromJson(accountJson, com.bramelia.android.login.Models.Account.class);
            // get the BooklistItem
            String bookJson = bundleExtra.getString(ReaderActivity.BOOK_EXTRA);
            bookInfo = new Gson().fromJson(bookJson, com.bramelia.android.booklist.Models.BooklistItem.class);

            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The countdown
            // receiver is registered only on this path.
            registerReceiver(
                    countdownReceiver,
                    new IntentFilter("com.bramelia.android.audio.countdown_br"),
                    Context.RECEIVER_NOT_EXPORTED
            );

            // Reused by onTimerSelected and stopped in onDestroy, so every timer start and stop
            // goes through the same intent.
            serviceTimerIntent = new Intent(this, AudioBookTimerService.class);

        } else {
            finish();
            return;
        }

        chapterViewModel = new ViewModelProvider(this).get(chapters.ChapterViewModel.class);

        progressViewModel = new ViewModelProvider(this).get(viewmodel.BookListViewModel.class);

        backgroundCover = findViewById(R.id.audioplayer_bgcover);
        playerControlView = findViewById(R.id.controls);
        coverImage = findViewById(R.id.audioplayer_cover);
        titleView = findViewById(R.id.audioplayer_titleName);
        chapterNameView = findViewById(R.id.audioplayer_chapName);
        speedButton = findViewById(R.id.audioplayer_speedbutton);
        timerButton = findViewById(R.id.audioplayer_timerbutton);
        loadingLayout = findViewById(R.id.audioplayer_loadingbar);
        countdownView = findViewById(R.id.audioplayer_countdown);


        // These read the intent directly under their own keys. chapters must be non-null and hold
        // startIndex, because the next lines index it.
        chapterFile = (File) getIntent().getSerializableExtra("ChapFilePath");
        audioBook = (com.bramelia.android.booklist.Models.BooklistItem) getIntent().getSerializableExtra("AudioBookDetails");
        chapters = getIntent().getParcelableArrayListExtra("AudioBookSections");
        startIndex = getIntent().getIntExtra("Position", 0);
        audioBookKey = getIntent().getStringExtra("AudioBookKey");
        encryptKey = getIntent().getStringExtra("EncryptKey");
        decryptedFile = (File) getIntent().getSerializableExtra("decryptedfilepathlist");

        Picasso.get().load(Uri.fromFile(audioBook.getCoverFile())).into(coverImage);
        titleView.setText(audioBook.getTitle());
        chapterNameView.setText(chapters.get(startIndex).getChapterName());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(audioBook.getTitle());


        // The folder is named after the book title under the app's external data directory.
        // listFiles returns null when that folder does not exist.
        File folder = new File(FileUtils.getExternalDataDir(this).getAbsolutePath(), audioBook.getTitle());
        chapterFiles = new File(folder.toString()).listFiles();

        Bitmap bitmap = null;
        try {
            // Reads the cover file synchronously. An IOException leaves bitmap null.
            bitmap = MediaStore.Images.Media.getBitmap(
                    getContentResolver(),
                    Uri.fromFile(audioBook.getCoverFile())
            );
            Log.d("AudioBookPlayerActivity", bookInfo.getCoverFile().toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("AudioBookPlayerActivity", e.getMessage());
        }

        // bitmap stays null when reading the cover fails; the background then stays as it is.
        if (bitmap != null) {
            Blurry.with(this).from(bitmap).into(backgroundCover);
        }


        // Stays visible until setupPlayer runs with the service bound and hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        serviceIntent = new Intent(this, AudioBookPlayerService.class);
        // The player's own extras go along, for the notification to reopen it with.
        Bundle args = new Bundle(bundleExtra);
        args.putInt("position", startIndex);
        // The service receives these values under its own key names ("position", "Outfile",
        // "AudioBookey"), which differ from the keys read above.
        args.putParcelableArrayList("AudioBookSections", (ArrayList) chapters);
        args.putSerializable("AudioBookDetails", audioBook);
        args.putSerializable("Outfile", decryptedFile);
        args.putString("AudioBookey", audioBookKey);
        args.putString("EncryptKey", encryptKey);
        serviceIntent.putExtras(args);
        // From Android O on, a service started in the foreground must be started with
        // startForegroundService and must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // onServiceConnected arrives later on the main thread, so the setupPlayer call just below
        // still sees serviceBound false.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (exoPlayer == null) {
            // At this point it only loads the chapter id, since the service is not yet bound.
            setupPlayer();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_playermenu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running sleep timer does not outlive this screen.
        stopService(new Intent(this, AudioBookTimerService.class));
        unbindService(serviceConnection);
        serviceBound = false;
        Log.i("AudioBookPlayerActivity", "Stopped service");
        // The service's player outlives this screen: it keeps no listener of it.
        if (exoPlayer != null) exoPlayer.removeListener(playerListener);
        // onPause has already cleared playWhenReady, so isPlaying is normally false here and
        // releasePlayer just calls finish.
        releasePlayer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            // Pauses playback whenever the screen leaves the foreground. setupPlayer resumes it
            // from onResume.
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.getPlaybackState();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume comes before the binding and does nothing. Later resumes replace the
        // listener, restart playback and add another Firestore record, but skip the chapter seek.
        setupPlayer();

    }


    int lastPercent = 0;
    long lastPositionMs = 0;
    long totalDurationMs = 0;

    /**
     * The chosen speed, for example 1.5f, is applied to the player, shown as "1.5x" and saved.
     * setupPlayer later strips the "x" and parses the saved text back to 1.5.
     */
    @Override
    public void onSpeedSelected(float speed) {


    Handler handler = new Handler(Looper.getMainLooper());

    // Delay the dismissal by half a second.
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            speedSheet.dismiss();
        }
    }, 500);
        exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        speedButton.setText(speed + "x");
        saveSpeed(this, speed + "x");

    }

    @Override
    public void onTimerSelected(int action) {

        Handler handler = new Handler(Looper.getMainLooper());

        // Delay the dismissal by half a second.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                timerSheet.dismiss();
            }
        }, 500);

        if (action == -2) {
            Log.i("AudioBookPlayerActivity", "End of Chapter...");
            stopService(serviceTimerIntent);

            // Unregistering and then registering again leaves the receiver registered for the new
            // timer's countdown.
            unregisterReceiver(countdownReceiver);
            registerReceiver(
                    countdownReceiver,
                    new IntentFilter("com.bramelia.android.audio.countdown_br"),
                    Context.RECEIVER_NOT_EXPORTED
            );

            // Time left in the current item. For example, a 600000 ms chapter at 450000 ms leaves
            // 150000.
            int timeleft = (int) (exoPlayer.getDuration() - exoPlayer.getCurrentPosition());
            Log.i("AudioBookPlayerActivity", "player duration " + exoPlayer.getDuration());
            Log.i("AudioBookPlayerActivity", "timeleft " + timeleft);
            serviceTimerIntent.putExtra("Time", timeleft);
            startService(serviceTimerIntent);
            Log.i("AudioBookPlayerActivity", "Timer service started");
        } else if (action == -1) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example after it removed itself when a timer finished. That
                // exception is caught here.
                unregisterReceiver(countdownReceiver);
                // Clears the countdown text so no stale time remains after cancelling.
                countdownView.setText("");
                registerReceiver(
                        countdownReceiver,
                        new IntentFilter("com.bramelia.android.audio.countdown_br"),
                        Context.RECEIVER_NOT_EXPORTED
                );
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stopService(serviceTimerIntent);

        } else {
            Log.i("AudioBookPlayerActivity", "serviceIntert is not null");
            stopService(serviceTimerIntent);
            unregisterReceiver(countdownReceiver);
            registerReceiver(
                    countdownReceiver,
                    new IntentFilter("com.bramelia.android.audio.countdown_br"),
                    Context.RECEIVER_NOT_EXPORTED
            );
            serviceTimerIntent.putExtra("Time", action);
            startService(serviceTimerIntent);
            Log.i("AudioBookPlayerActivity", "Timer service started");
        }
    }

    /**
     * The speed text is stored under the preference name "speed".
     */
    public static void saveSpeed(Context context, String speed) {
        SharedPreferences sharedPref = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("speed", speed);
        editor.apply();
    }

    /**
     * Returns "" when nothing has been saved yet, and setupPlayer treats that as "keep the
     * player's speed".
     */
    public static String loadSpeed(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        return sharedPref.getString("speed", "");
    }

    /**
     * Null or empty input is returned as it is. Only one trailing 'x' is removed, so "1.5x"
     * becomes "1.5" and "1.5" stays "1.5".
     */
    public String stripSpeedSuffix(String speed) {
        if (speed == null || speed.length() <= 0)
            return speed;

        if (speed != null && speed.length() > 0 && speed.charAt(speed.length() - 1) == 'x') {
            speed = speed.substring(0, speed.length() - 1);
        }
        return speed;
    }
}
