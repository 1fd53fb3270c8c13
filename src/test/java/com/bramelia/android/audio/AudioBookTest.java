/*
 * Drives the audiobook screens end to end under Robolectric. Before each test, book 1006 is
 * downloaded through BookDownloadService against the test server until Room holds its three
 * sections, and its cover is copied to disk. Tests then open the chapter list, tap rows to
 * download and decrypt chapters, and open AudioBookPlayerActivity bound to a hand-built
 * AudioBookPlayerService, checking the queue, saved progress, the notification, speed and both
 * timers. The service always receives its start command before the activity starts, and runUntil
 * steps the main looper in small increments while background threads do their real work.
 */
package com.bramelia.android.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bramelia.android.R;
import com.bramelia.android.audio.Activity.AudioBookChapListActivity;
import com.bramelia.android.audio.Activity.AudioBookPlayerActivity;
import com.bramelia.android.audio.Activity.AudioBookPlayerService;
import com.bramelia.android.audio.Activity.AudioBookTimerService;
import com.bramelia.android.audio.Repository.AudioBookDatabase;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.database.AudioBookDao;
import chapterlist.ChapterAdapter;
import app.util.FileUtils;
import stubs.server.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AudioBookTest.ClockedAudioTrack.class)
public class AudioBookTest {

    /** Robolectric's audio track has played all it is given at once; this one plays it as the test's clock runs. */
    @Implements(AudioTrack.class)
    public static class ClockedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        /**
         * Frames counted up to the last pause or flush.
         */
        private long played;
        /**
         * Uptime in milliseconds when playback last started or restarted; -1 while not playing.
         */
        private long playingSince = -1;

        @Implementation
        protected void play() {
            super.play();
            playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void pause() {
            // The played count is captured before playingSince is cleared, because
            // getPlaybackHeadPosition reads playingSince to compute it.
            played = getPlaybackHeadPosition();
            playingSince = -1;
            // directlyOn runs AudioTrack's real pause and skips the pause of the shadow this class
            // extends.
            Shadow.directlyOn(track, AudioTrack.class, "pause");
        }

        @Implementation
        protected void flush() {
            super.flush();
            // A flush drops the written data, so counting restarts at zero; while playing, the
            // start time is also reset so that time before the flush is not counted.
            played = 0;
            if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            // Frames are elapsed milliseconds times the sample rate divided by 1000, multiplied
            // first to keep precision: at 44100 Hz, 250 ms after play with nothing played gives
            // 250 * 44100 / 1000 = 11025 frames.
            long frames = playingSince < 0 ? played : played + (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
            // The result is capped at the base shadow's count, so the head never runs past the
            // frames actually written to the track.
            return (int) Math.min(super.getPlaybackHeadPosition(), frames);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Account user;
    private BooklistItem book;
    private AudioBookDao dao;
    private ServiceController<AudioBookPlayerService> service;
    private ActivityController<AudioBookPlayerActivity> playerController;

    /** Book 1006 downloaded the app's way: its Book-Key stored, its sections in Room, its cover fetched. */
    @Before
    public void downloadBook() throws Exception {
        server = AppTest.server();
        user = AppTest.signIn(app, "aina", "garden42");
        book = book("Three short tales to listen to before sleep.");
        dao = AudioBookDatabase.getInstance(app).getAudioBookDao();
        // Rows left by an earlier run are removed first, so the count of 3 below can only come
        // from this download.
        dao.deleteById("1006");
        Intent download = AppTest.withUser(new Intent(app, BookDownloadService.class), user).putExtra("TAG_BOOK", new Gson().toJson(book));
        // Flags 0 and start id 1, as for a first plain start.
        Robolectric.buildService(BookDownloadService.class, download).create().startCommand(0, 1);
        // The download stores its sections on a background thread; waitUntil polls until all three
        // rows exist.
        AppTest.waitUntil(() -> dao.countById("1006") == 3);
        // the cover as the library screen keeps it
        try (InputStream cover = new URL(book.getS3Cover()).openStream()) {
            Files.copy(cover, book.getCoverFile().toPath());
        }
        // Every test starts from a fresh player service, already registered for binding.
        newPlayerService();
    }

    private BooklistItem book(String synopsis) throws Exception {
        return new BooklistItem(app, user, new JSONObject().put("book_id", "1006").put("title", "Bedtime Tales")
                .put("a_name", "Aisyah Omar").put("synopsis", synopsis).put("epub_type", "audio")
                .put("s3_cover", "https://images-cdn.bookstore.example/covers/1006.png"));
    }

    private void newPlayerService() {
        service = Robolectric.buildService(AudioBookPlayerService.class).create();
        // Any bind to the player service is answered with this controller's binder, so the
        // activity and the test share the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioBookPlayerService.class), service.get().onBind(null));
    }

    private AudioBookChapListActivity openChapters() {
        Intent intent = new Intent(app, AudioBookChapListActivity.class)
                .putExtra(ReaderActivity.BOOK_EXTRA, new Gson().toJson(book))
                .putExtra(ReaderActivity.USER_EXTRA, new Gson().toJson(user));
        AudioBookChapListActivity activity = Robolectric.buildActivity(AudioBookChapListActivity.class, intent).setup().get();
        // Waits until all three rows are laid out; row and progress fail on positions without a
        // view holder.
        AppTest.waitUntil(() -> list(activity).getChildCount() == 3);
        return activity;
    }

    private static RecyclerView list(AudioBookChapListActivity activity) {
        return activity.findViewById(R.id.customRecyclerView);
    }

    private static View row(AudioBookChapListActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int progress(AudioBookChapListActivity activity, int position) {
        ProgressBar bar = row(activity, position).findViewById(R.id.chap_lastProgress);
        // A hidden bar counts as 0, so chapters that were never played read as no progress.
        return bar.getVisibility() == View.VISIBLE ? bar.getProgress() : 0;
    }

    /** A tap on a row's cover, a second after the last (the list ignores double taps). */
    private static void tap(AudioBookChapListActivity activity, int position) {
        // Moving the shadow clock forward rather than sleeping gets past the double-tap guard
        // without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        row(activity, position).findViewById(R.id.chap_cover_image).performClick();
    }

    private File decrypted(int chapter) {
        // Chapters are numbered from 1, while row positions count from 0.
        return new File(app.getFilesDir(), "audio/Bedtime Tales/chapter" + chapter + ".wav");
    }

    private File encrypted(int chapter) {
        return new File(FileUtils.getExternalDataDir(app), "Bedtime Tales/chapter" + chapter + ".wav");
    }

    private void download(AudioBookChapListActivity activity, int... positions) {
        for (int position : positions) {
            tap(activity, position);
            // A chapter is treated as ready once its decrypted copy on internal storage has
            // content.
            AppTest.waitUntil(() -> decrypted(position + 1).length() > 0);
        }
    }

    /** Runs the clock (the player's and the timers') until done holds. */
    private static void runUntil(BooleanSupplier done) {
        // At most 3000 rounds, each advancing the looper by 10 ms (30 s of looper time in all),
        // with a real 2 ms sleep so that background threads such as the player's can progress
        // between rounds.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Taps a ready row and runs the player it opens: started and bound to the player service. */
    private AudioBookPlayerActivity play(AudioBookChapListActivity list, int position) {
        tap(list, position);
        return run(shadowOf(list).getNextStartedActivity());
    }

    /** The player service gets the start before the player gets the binding, as on a device. */
    private AudioBookPlayerActivity run(Intent intent) {
        playerController = Robolectric.buildActivity(AudioBookPlayerActivity.class, intent).create();
        // The service gets the intent the list asked to start it with, before the activity's start
        // binds to it, so the binding finds a player already prepared.
        service.withIntent(lastStarted()).startCommand(0, 1);
        AudioBookPlayerActivity player = playerController.start().postCreate(null).resume().visible().get();
        // Ready means both bound to the service and with ExoPlayer in STATE_READY.
        runUntil(() -> player.playerService != null && exo(player).getPlaybackState() == Player.STATE_READY);
        return player;
    }

    /** The last service start asked for (Robolectric records a foreground start twice). */
    private Intent lastStarted() {
        Intent last = null;
        // Drains every recorded start and keeps only the last, so older starts cannot surface in a
        // later call.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) last = next;
        return last;
    }

    /** Chapter 1 on the device and its player open, paused (the user's pause button). */
    private AudioBookPlayerActivity pausedPlayer() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0);
        AudioBookPlayerActivity player = play(list, 0);
        // Pausing ExoPlayer directly stops playback without involving the activity's controls.
        exo(player).pause();
        return player;
    }

    private static ExoPlayer exo(AudioBookPlayerActivity player) {
        return player.playerService.getPlayer();
    }

    private void closePlayer() {
        // Taking the activity through pause, stop and destroy in lifecycle order closes the
        // screen, while the service and its player live on.
        playerController.pause().stop().destroy();
    }

    /** Opens one of the player's bottom sheets, picks a choice in it and lets the sheet close. */
    private static void choose(AudioBookPlayerActivity player, int button, String sheet, int choice) {
        player.findViewById(button).performClick();
        // Idling lets the fragment transaction add the sheet before its choice is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomSheetDialogFragment) player.getSupportFragmentManager().findFragmentByTag(sheet)).getView().findViewById(choice).performClick();
        // 600 ms gives the sheet time to close after the pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void chapterListShowsTheStoredSections() {
        AudioBookChapListActivity activity = openChapters();
        assertEquals("The Sleepy Moon", text(row(activity, 0), R.id.chap_name));
        assertEquals("The Last Lantern", text(row(activity, 2), R.id.chap_name));
        assertEquals("Bedtime Tales", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsingToolbar)).getTitle().toString());
        assertEquals("By Aisyah Omar", text(activity.getWindow().getDecorView(), R.id.authorText));
        // The one-sentence synopsis fits, so the show-more button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.btShowmore).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.audiobook_cover)).getDrawable());
    }

    @Test
    public void aLongSynopsisShowsMoreAndLess() throws Exception {
        // 60 copies of the sentence make the synopsis long enough to need the button.
        book = book(String.join(" ", Collections.nCopies(60, "Three short tales to listen to before sleep.")));
        AudioBookChapListActivity activity = openChapters();
        TextView synopsis = activity.findViewById(R.id.synopsisText);
        Button more = activity.findViewById(R.id.btShowmore);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, more.getVisibility());
        // Collapsed at first to 6 lines; the first click expands to 40, and the second collapses
        // to 2 and restores the label.
        assertEquals(6, synopsis.getMaxLines());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(40, synopsis.getMaxLines());
        more.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, synopsis.getMaxLines());
        assertEquals("Showmore...", more.getText().toString());
    }

    @Test
    public void tappingARowDownloadsAndDecryptsTheChapter() throws Exception {
        AudioBookChapListActivity activity = openChapters();
        download(activity, 1);
        // A WAV file starts with the four ASCII bytes RIFF, and ISO-8859-1 maps each byte to
        // exactly one char, so this checks the decrypted header. Only row 1 was tapped, so chapter
        // 1 has no file.
        assertEquals("RIFF", new String(Files.readAllBytes(decrypted(2).toPath()), 0, 4, "ISO-8859-1"));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.chap_completeicon).getVisibility());
        assertFalse(decrypted(1).exists());
    }

    @Test
    public void aFailedDownloadOffersARetry() {
        AudioBookChapListActivity activity = openChapters();
        // With the server offline, the chapter download fails and the row switches to its retry
        // state.
        server.setOffline(true);
        tap(activity, 0);
        AppTest.waitUntil(() -> text(row(activity, 0), R.id.chap_author).equals("Retry Download..."));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.chap_warningicon).getVisibility());
        server.setOffline(false);
        row(activity, 0).findViewById(R.id.chap_cover_image).performClick();
        AppTest.waitUntil(() -> decrypted(1).length() > 0);
    }

    @Test
    public void aChapterThatFailsToDecryptOffersItsDownloadAgain() throws Exception {
        AudioBookChapListActivity activity = openChapters();
        // no room for the decrypted copy
        File folder = decrypted(1).getParentFile();
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        tap(activity, 0);
        AppTest.waitUntil(() -> text(row(activity, 0), R.id.chap_author).equals("Retry Download..."));
        // After the failure the encrypted copy is gone as well, so the retry downloads from
        // scratch.
        assertFalse(encrypted(1).exists());
        // Removing the blocking file lets the next tap download and decrypt normally.
        folder.delete();
        download(activity, 0);
    }

    /** Drags a row's surface aside and taps the Delete it uncovers. */
    private static void swipeAndDelete(View row) {
        // The drag starts 20 px from the right edge at mid-height, moves 40 px left, then to x =
        // 0, which pulls the surface across the whole row.
        int y = row.getHeight() / 2, x = row.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 40, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 0, y, 0));
        row.findViewById(R.id.Delete).performClick();
    }

    @Test
    public void swipingARowAndDeletingRemovesItsFiles() {
        AudioBookChapListActivity activity = openChapters();
        download(activity, 0);
        View row = row(activity, 0);
        swipeAndDelete(row);
        assertFalse(decrypted(1).exists());
        assertFalse(encrypted(1).exists());
        // The row looks undownloaded again and offers its download icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.chap_downloadIcon).getVisibility());
    }

    @Test
    public void aRowRecycledForADownloadedChapterSwipesToDelete() {
        AudioBookChapListActivity activity = openChapters();
        download(activity, 0);
        // scrolling hands the holder of a row with nothing on the device to the downloaded row
        ChapterAdapter.ChapterViewHolder holder = (ChapterAdapter.ChapterViewHolder) list(activity).findViewHolderForAdapterPosition(1);
        ((ChapterAdapter) list(activity).getAdapter()).bindViewHolder(holder, 0);
        swipeAndDelete(holder.itemView);
        assertFalse(decrypted(1).exists());
        assertFalse(encrypted(1).exists());
    }

    @Test
    public void playingAChapterQueuesTheReadyOnesAndSavesProgress() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0, 2);
        AudioBookPlayerActivity player = play(list, 2);
        // Chapters 1 and 3 are on the device and chapter 2 is not, so the queue holds two items
        // and the tapped third chapter sits at index 1.
        assertEquals(2, exo(player).getMediaItemCount());
        assertEquals(1, exo(player).getCurrentMediaItemIndex());
        assertEquals("The Last Lantern", text(player.getWindow().getDecorView(), R.id.audioplayer_chapName));
        assertEquals("Bedtime Tales", text(player.getWindow().getDecorView(), R.id.audioplayer_titleName));
        Notification notification = notification();
        assertEquals("The Last Lantern", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("by Aisyah Omar", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // not a channel whose notifications are blocked
        assertNotEquals(NotificationManager.IMPORTANCE_NONE,
                app.getSystemService(NotificationManager.class).getNotificationChannel("playback_channel").getImportance());

        exo(player).seekTo(1500);
        // Progress is written to the list as playback runs; the loop waits until the row's bar
        // reaches at least half.
        runUntil(() -> progress(list, 2) >= 50);
        // The time left is shown in whole hours and minutes.
        assertEquals("0h 0m left", text(row(list, 2), R.id.chap_timeleft));
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification 101 appears once the service has moved to the foreground, so the test polls
        // for it.
        runUntil(() -> shadowOf(manager).getNotification(101) != null);
        return shadowOf(manager).getNotification(101);
    }

    @Test
    public void reopeningRebuildsTheQueueAndResumesAtTheSavedPosition() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0);
        AudioBookPlayerActivity player = play(list, 0);
        ExoPlayer first = exo(player);
        first.seekTo(1000);
        // Waits until the list shows saved progress before closing, so the position has been
        // stored.
        runUntil(() -> progress(list, 0) > 0);
        closePlayer();

        download(list, 1);
        player = play(list, 1);
        // Reopening on another chapter after the screen closed gives a new player, built with both
        // downloaded chapters queued.
        assertNotSame(first, exo(player));
        assertEquals(2, exo(player).getMediaItemCount());
        assertEquals(1, exo(player).getCurrentMediaItemIndex());
        closePlayer();

        player = play(list, 0);
        assertEquals(0, exo(player).getCurrentMediaItemIndex());
        // resumed there, and playing on since
        assertEquals(1250, exo(player).getCurrentPosition(), 250);
    }

    @Test
    public void comingBackKeepsThePlaceAndTheServiceReleasesThePlayerAtItsEnd() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0, 1);
        AudioBookPlayerActivity player = play(list, 0);
        ExoPlayer exo = exo(player);
        exo.seekTo(1000);
        // Pausing and resuming the activity must not move the position by more than 100 ms.
        playerController.pause().resume();
        assertEquals(1000, exo.getCurrentPosition(), 100);

        closePlayer();
        // Moving the service's player to the second chapter after the screen closed checks that
        // the closed screen no longer follows it.
        exo.seekTo(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the closed screen no longer follows the service's player
        assertEquals("The Sleepy Moon", text(player.getWindow().getDecorView(), R.id.audioplayer_chapName));
        service.destroy();
        // Destroying the service releases its player, which leaves it in STATE_IDLE.
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    }

    @Test
    public void aChapterThatFailsToDecryptKeepsItsPlaceInTheQueue() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0, 1);
        tap(list, 0);
        // The start copies the extras of the player intent the tap produced and replaces
        // AudioBookey with "stale"; chapter 2's decrypted copy is then deleted. The queue must
        // still list chapter2.wav in the second slot.
        Intent start = new Intent(app, AudioBookPlayerService.class).putExtras(shadowOf(list).getNextStartedActivity())
                .putExtra("AudioBookey", "stale");
        decrypted(2).delete();
        service.withIntent(start).startCommand(0, 1);
        assertEquals("chapter2.wav", service.get().getPlayer().getMediaItemAt(1).localConfiguration.uri.getLastPathSegment());
    }

    @Test
    public void theNotificationReopensThePlayerOnItsQueue() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0, 1);
        AudioBookPlayerActivity player = play(list, 1);
        ExoPlayer exo = exo(player);
        // The notification's saved intent is read while the player is open; it is replayed below
        // after the screen has closed.
        Intent reopen = shadowOf(notification().contentIntent).getSavedIntent();
        closePlayer();

        player = run(reopen);
        assertFalse(player.isFinishing());
        // The service was not destroyed, so reopening reuses the same ExoPlayer instead of
        // building a new queue.
        assertSame(exo, exo(player));
        assertEquals("The Quiet Owl", text(player.getWindow().getDecorView(), R.id.audioplayer_chapName));
    }

    @Test
    public void thePlayerOpensWithoutACoverAndTheSessionShowsTheCoverWhenThere() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0);
        // With the cover file present, the media description carries an icon; after the file is
        // deleted, the player must still open.
        assertNotNull(AudioBookPlayerService.buildMediaDescription(null, book).getIconBitmap());
        book.getCoverFile().delete();
        assertFalse(play(list, 0).isFinishing());
    }

    @Test
    public void theSpeedSheetChangesTheSpeedAndItIsRemembered() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0);
        AudioBookPlayerActivity player = play(list, 0);
        // In the speed sheet, fastbutton2 selects 1.5x.
        choose(player, R.id.audioplayer_speedbutton, "speedBottomSheet", R.id.fastbutton2);
        assertEquals(1.5f, exo(player).getPlaybackParameters().speed, 0);
        closePlayer();
        // Destroying the service and building a new one proves the speed survives, and the button
        // label shows it.
        service.destroy();

        newPlayerService();
        player = play(list, 0);
        assertEquals(1.5f, exo(player).getPlaybackParameters().speed, 0);
        assertEquals("1.5x", text(player.getWindow().getDecorView(), R.id.audioplayer_speedbutton));
    }

    @Test
    public void theSleepTimerCountsDownAndStopsPlayback() {
        AudioBookPlayerActivity player = pausedPlayer();
        // drawn light on the dark player, as the speed button is
        assertEquals(((Button) player.findViewById(R.id.audioplayer_speedbutton)).getCurrentTextColor(),
                ((ImageButton) player.findViewById(R.id.audioplayer_timerbutton)).getImageTintList().getDefaultColor());
        choose(player, R.id.audioplayer_timerbutton, "timerBottomSheet", R.id.min1button);
        Intent timer = lastStarted();
        // The 1-minute choice starts the timer service with 60000 ms.
        assertEquals(60000, timer.getIntExtra("Time", 0));
        ServiceController<AudioBookTimerService> timerService = Robolectric.buildService(AudioBookTimerService.class, timer).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1.5 s the countdown reads 00:59; after the remaining minute, playback is idle, the
        // player is finishing, and the timer service has stopped itself.
        assertEquals("00:59", text(player.getWindow().getDecorView(), R.id.audioplayer_countdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Player.STATE_IDLE, exo(player).getPlaybackState());
        assertTrue(player.isFinishing());
        assertTrue(shadowOf(timerService.get()).isStoppedBySelf());
    }

    @Test
    public void endOfChapterTimesTheRestOfTheChapterAndOffCancels() {
        AudioBookPlayerActivity player = pausedPlayer();
        exo(player).seekTo(500);
        choose(player, R.id.audioplayer_timerbutton, "timerBottomSheet", R.id.endofchapterbutton);
        Intent timer = lastStarted();
        // End of chapter times what remains of it: 1500 ms left from position 500 means a 2000 ms
        // chapter.
        assertEquals(1500, timer.getIntExtra("Time", 0));
        Robolectric.buildService(AudioBookTimerService.class, timer).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms later, 1200 ms remain, which shows as 00:01.
        assertEquals("00:01", text(player.getWindow().getDecorView(), R.id.audioplayer_countdown));

        choose(player, R.id.audioplayer_timerbutton, "timerBottomSheet", R.id.timer_off);
        assertEquals("", text(player.getWindow().getDecorView(), R.id.audioplayer_countdown));
        // Choosing off blanks the countdown and stops the timer service.
        assertEquals(AudioBookTimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void servicesRestartedWithoutAnIntentStop() {
        // A null intent is what a restart by the system delivers; each service answers
        // START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        AudioBookTimerService timer = Robolectric.buildService(AudioBookTimerService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, timer.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(timer).isStoppedBySelf());
    }

    @Test
    public void playingRecordsAListeningEvent() {
        AudioBookChapListActivity list = openChapters();
        download(list, 0);
        play(list, 0);
        Map<String, Object> event = (Map<String, Object>) FirebaseFirestore.getInstance().collection("audio_subscription")
                .getDocuments().values().stream().reduce((a, b) -> b).get();
        assertEquals(user.username, event.get("user_id"));
        assertEquals("1006", event.get("book_id"));
        assertEquals("1006-1", event.get("chapter_id"));
        assertEquals("Android", event.get("OS"));
    }
}
