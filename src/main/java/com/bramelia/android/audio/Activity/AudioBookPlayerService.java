/*
 * Plays an audiobook's chapters as one ExoPlayer queue, with a media session and a media-style
 * notification, and serves both started and bound clients. onStartCommand copies the book, chapter
 * list, keys and extras from the intent into fields; startPlayer then builds the queue from those
 * fields, decrypting chapters as needed, creates the notification manager once and wires the
 * session connector. When a notification is posted, its listener puts the service in the
 * foreground; when it is cancelled, the listener calls releasePlayer and stops the service.
 * onDestroy and onTaskRemoved also go through releasePlayer. Bound clients reach the service and
 * its current queue through the binder.
 */
package com.bramelia.android.audio.Activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bramelia.android.booklist.Models.BooklistItem;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import app.epub.Decryptor;
import app.model.AudioBook;
import app.util.FileUtils;
import app.util.TlsSocketFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AudioBookPlayerService extends Service {
    private ExoPlayer player;
    /**
     * One binder instance is handed to every client. Through it, clients reach this service and
     * whatever queue is current at the moment they call.
     */
    private final IBinder binder = new AudioBookPlayerService.AudioBookBinder();
    private PlayerNotificationManager notificationManager;
    private MediaSessionConnector mediaSessionConnector;
    private MediaSessionCompat mediaSession;
    /**
     * Replaced by a new object on each startPlayer call, so a reference fetched earlier through
     * the binder still points at the previous queue.
     */
    ConcatenatingMediaSource mediaSource;
    /**
     * Chapters in queue order, replaced on every start command. The notification title looks a
     * chapter up here by the player's current window index.
     */
    List<AudioBook> audioSections;
    /**
     * Field initializers run inside the constructor, so this is the service itself. startPlayer
     * uses it for data sources, file paths and toasts.
     */
    public Context context = this;
    private BooklistItem audioBook;
    /**
     * Passed with audioBookKey to Decryptor.decryptFile for every chapter that needs decrypting.
     * Both keys are overwritten on each start command.
     */
    String encryptKey;
    String audioBookKey;
    /**
     * Set from the intent, then overwritten for each chapter in startPlayer; after the loop it
     * holds the file of the last chapter handled.
     */
    private File decryptedFile;
    /**
     * Kept whole so the notification's content intent can reopen the player activity with exactly
     * the extras this service was started with.
     */
    private Bundle playerExtras;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }

        System.out.println("AudioPlayerService created");
    }
    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }

        releasePlayer();
        stopSelf();
        super.onDestroy();
    }



    /**
     * Release order: session, then connector, then notification manager, then player. It may run
     * nested: detaching the notification manager can call back into this method through
     * onNotificationCancelled.
     */
    private void releasePlayer() {
        if (player != null) {
            // Assumes the session exists whenever a player does; onStartCommand creates the two
            // together.
            mediaSession.release();
            mediaSessionConnector.setPlayer(null);
            // This cancels a shown notification, whose listener comes back here and releases the
            // player first.
            notificationManager.setPlayer(null);
            // Checked again because the nested call made through the notification listener may
            // already have released the player and set it to null.
            if (player != null) player.release();
            // Null is what onStartCommand tests to decide whether to create a new session and
            // player on the next start.
            player = null;
        }
    }

    /**
     * The extras are read on every start command. The queue is kept only while it still plays the
     * same book's same chapters (the notification reopening the player); otherwise it is rebuilt.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("TAG", "onStartCommand created");
        // A restart after the process died brings no intent: there is nothing to play.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        List<AudioBook> sections = intent.getParcelableArrayListExtra("AudioBookSections");
        BooklistItem book = (BooklistItem) intent.getSerializableExtra("AudioBookDetails");
        // Computed before the fields are overwritten, so it compares the incoming book with the
        // previous one. Only the chapter counts are compared. Example: reopening the same
        // 12-chapter book while it is playing, buffering or ended gives true and keeps the queue;
        // an idle player, a different book or 11 chapters gives false.
        boolean sameQueue = player != null && player.getPlaybackState() != Player.STATE_IDLE
                && book.equals(audioBook) && sections.size() == audioSections.size();
        // Retrieve the data from the Intent extras
        playerExtras = intent.getExtras();
        // From here on, startPlayer and the notification adapter see the new book, chapters and
        // keys.
        audioSections = sections;
        audioBook = book;
        decryptedFile = (File) intent.getSerializableExtra("Outfile");
        audioBookKey = intent.getStringExtra("AudioBookey");
        encryptKey = intent.getStringExtra("EncryptKey");

            // On the first start the session and connector are created; later rebuilds reuse them
            // and only swap the player.
            if (player == null) {
                mediaSession = new MediaSessionCompat(this, getPackageName());
                mediaSessionConnector = new MediaSessionConnector(mediaSession);
                startPlayer();

            } else if (!sameQueue) {
                // The old player is released without being detached first; startPlayer then points
                // the existing notification manager and connector at the new player.
                player.release();
                startPlayer();
            }

        // START_STICKY lets the system restart the service with a null intent, which the check at
        // the top handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the user removes the app's task, so playback stops instead of continuing in
        // the background.
        super.onTaskRemoved(rootIntent);

        // Release the player when the task is removed
        releasePlayer();
        stopSelf();
    }


    /**
     * Builds the queue from the given chapters, in their order. Each file is taken from the
     * decrypted copy under audio/<title> in internal storage if it is there; otherwise it is
     * decrypted from the external file. A chapter that matches neither case is not queued.
     */
    private void startPlayer() {
        Log.i("TAG", "startPlayer created");
        // A new player is built on every call; callers must release the previous one, as
        // onStartCommand does.
        player = new ExoPlayer.Builder(this).build();
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context);
        mediaSource = new ConcatenatingMediaSource();

        System.out.println("audioSection size: " + audioSections.size());

        for (int i = 0; i < audioSections.size(); i++) {
            String name = audioSections.get(i).fileName;
            // Example: for title "X" and file name "ch1.mp3", the decrypted copy is
            // filesDir/audio/X/ch1.mp3 and the encrypted source is externalDataDir/X/ch1.mp3.
            File decryptedDir = new File(context.getFilesDir(), "audio" + File.separator + audioBook.getTitle());
            File outfile = new File(decryptedDir.getAbsolutePath(), name);

            File encryptedFile = new File(FileUtils.getExternalDataDir(context).getAbsolutePath() + File.separator + audioBook.getTitle(), name);
            System.out.println("outfile in for loop " + outfile);
            System.out.println("newfiledir in for loop " + encryptedFile);
            // A decrypted copy already in internal storage always wins; decryption runs only when
            // that copy is missing and the external file exists.
            if (!outfile.exists() && encryptedFile.exists()) {
                System.out.println("Decrypting in service...");
                // The chapter file does not exist in the folder, decrypt and display toast
                Toast.makeText(context, "Book is Decrypting...Please Wait", Toast.LENGTH_LONG).show();
                // Set to the path the decrypted copy would have, so that path is what gets queued
                // if decryption throws.
                decryptedFile = outfile;
                try {
                    // A decryption error is logged and the loop carries on; the chapter keeps its
                    // place in the queue with the missing file, which the player reports as an error.
                    decryptedFile = Decryptor.decryptFile(context, audioBook.getTitle(), encryptedFile, audioBookKey, encryptKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("TAG", "Error decryptfile");
                }

                // create a new media source from the decrypted file and add it to the concatenating media source
                ProgressiveMediaSource chapterSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                        MediaItem.fromUri(Uri.fromFile(decryptedFile)));
                // Index i keeps queue order equal to chapter order when every chapter is queued:
                // the third chapter becomes window 2.
                mediaSource.addMediaSource(i, chapterSource);
            } else if (outfile.exists()) {
                decryptedFile = outfile;

                System.out.print("decryptedPath in concatenatingMediaSource: " + decryptedFile);
                ProgressiveMediaSource chapterSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                        MediaItem.fromUri(Uri.fromFile(decryptedFile)));
                mediaSource.addMediaSource(i, chapterSource);
            }
            System.out.print("concantenatingMediaSource size:" + mediaSource.getSize());
            System.out.println("for loop carried out!");
            System.out.print("decryptedPath in concatenatingMediaSource in for loop OUTSIDE: " + decryptedFile);
        }

        // The player starts as soon as enough is buffered, because playWhenReady is set straight
        // after prepare.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);

        // Notification id 101 and "playback_channel" are the same id and channel that
        // startForegroundWithChannel uses. A rebuilt queue keeps the notification.
        if (notificationManager == null) notificationManager = new PlayerNotificationManager.Builder(
                context, 101, "playback_channel"
        )
                .setMediaDescriptionAdapter(new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public CharSequence getCurrentContentTitle(Player player) {
                        // Example: while the third queued item plays, the index is 2 and the title
                        // is audioSections.get(2)'s chapter name.
                        return audioSections.get(player.getCurrentWindowIndex()).getChapterName();
                    }

                    @Override
                    public CharSequence getCurrentContentText(Player player) {
                        return "by " + audioBook.getAuthor();
                    }

                    @Nullable
                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        // The cover is decoded from disk on each call, without the callback.
                        // BitmapFactory returns null when the file cannot be decoded, and the
                        // notification then shows no large icon.
                        return BitmapFactory.decodeFile(audioBook.getCoverFile().getAbsolutePath());

                    }

                    @Nullable
                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        // The player reopens with the extras it was started with, at the current chapter.
                        Intent intent = new Intent(AudioBookPlayerService.this, AudioBookPlayerActivity.class)
                                .putExtras(playerExtras).putExtra("Position", player.getCurrentMediaItemIndex());
                        // From Android 12 a PendingIntent must declare its mutability, so
                        // FLAG_IMMUTABLE is added there. FLAG_UPDATE_CURRENT puts the new extras in.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            return PendingIntent.getActivity(AudioBookPlayerService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        } else {
                            return PendingIntent.getActivity(AudioBookPlayerService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                    }
                })
                .setNotificationListener(new PlayerNotificationManager.NotificationListener() {
                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                        PlayerNotificationManager.NotificationListener.super.onNotificationCancelled(notificationId, dismissedByUser);

                        // Any cancellation, including the one releasePlayer itself triggers,
                        // releases the player and ends the service.
                        releasePlayer();
                        stopSelf();
                    }

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                        PlayerNotificationManager.NotificationListener.super.onNotificationPosted(notificationId, notification, ongoing);

                        // From Android 8 the channel must exist before a foreground notification
                        // can use it, so a plain notification first creates it and starts the
                        // foreground state.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundWithChannel(notificationId, ongoing);
                        }

                        // Same id as the plain notification, so the player notification takes its
                        // place.
                        startForeground(notificationId, notification);
                    }

                })
                .build();

        // Every window gets the same book-level description, so the session shows the book title
        // rather than the chapter name.
        TimelineQueueNavigator queueNavigator = new TimelineQueueNavigator(mediaSession) {

            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                return buildMediaDescription(player, audioBook);
            }
        };

        notificationManager.setPlayer(player);
        // The session token links the notification's controls to this media session.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        notificationManager.setUseStopAction(true);
        notificationManager.setUseNextAction(true);
        notificationManager.setUsePreviousAction(true);

        // Navigator and preparer are set before the player is attached; the session is then
        // activated.
        mediaSessionConnector.setQueueNavigator(queueNavigator);
        mediaSessionConnector.setPlaybackPreparer(playbackPreparer);
        mediaSessionConnector.setPlayer(player);
        mediaSession.setActive(true);

    }

    /**
     * Declares no prepare actions and ignores custom commands; the prepare callbacks only log.
     */
    MediaSessionConnector.PlaybackPreparer playbackPreparer = new MediaSessionConnector.PlaybackPreparer() {
        @Override
        public void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle bundle) {

        }

        @Override
        public long getSupportedPrepareActions() {
            // Zero declares none of the prepare actions.
            return 0;
        }

        @Override
        public boolean onCommand(Player player, String command, Bundle bundle, ResultReceiver resultReceiver) {
            // False tells the connector the command was not handled.
            return false;
        }

        @Override
        public void onPrepare(boolean playWhenReady) {
            System.out.print("onPreparing...");

        }

        @Override
        public void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle bundle) {
            System.out.print("onPreparing...mediaId" + mediaId);

        }

        @Override
        public void onPrepareFromSearch(String query, boolean playWhenReady, Bundle bundle) {

        }
    };


    /**
     * Fetches an image over HTTPS. The connection is cast to HttpsURLConnection, so only https
     * URLs reach the download. An I/O error or a TLS setup error gives null; a stream that isn't
     * an image also gives null from decodeStream.
     */
    public static Bitmap downloadBitmap(String url) {
        try {
            //Initialize a new http url connection
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            // The TlsSocketFactory constructor is what can throw the two security exceptions
            // caught below.
            connection.setSSLSocketFactory(new TlsSocketFactory());
            connection.setDoInput(true);
            connection.connect();

            //Convert the input stream into a bitmap
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {

        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Builds a player on demand from whatever book, chapters and keys the last start command
     * stored.
     */
    public ExoPlayer getPlayer() {
        if (player == null) {
            startPlayer();
        }
        return player;
    }

    public class AudioBookBinder extends Binder {
        public AudioBookPlayerService getService() {
            return AudioBookPlayerService.this;
        }

        public ConcatenatingMediaSource getMediaSource() {
            // Returns the current queue, which a later rebuild replaces with a new object.
            return mediaSource;
        }
    }

    /**
     * Uses only book fields, so the player argument does not change the result. The icon is the
     * cover on the device, or none.
     */
    public static MediaDescriptionCompat buildMediaDescription(Player player, BooklistItem audioBook) {
        Bitmap bitmap = BitmapFactory.decodeFile(audioBook.getCoverFile().getAbsolutePath());

        return new MediaDescriptionCompat.Builder().setMediaId(audioBook.getBookId()).setIconBitmap(bitmap).setTitle(audioBook.getTitle()).setDescription(audioBook.getAuthor()).build();
    }

    /**
     * Uses NotificationChannel, so it must be called only on Android 8 or later, as
     * onNotificationPosted ensures. The channel id matches the one given to the notification
     * manager.
     */
    private void startForegroundWithChannel(int notificationId, boolean ongoing) {

        NotificationChannel channel = new NotificationChannel("playback_channel", "My Background Service",
                NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;
        manager.createNotificationChannel(channel);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "playback_channel")
                .setOngoing(ongoing)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        startForeground(notificationId, notificationBuilder.build());
    }

}
