/*
 * Binds a list of audiobook chapters to swipeable rows and drives each chapter's download,
 * decryption, playback and deletion from those rows. onBindViewHolder checks whether the
 * downloaded file in the external data folder and the decrypted copy in the app's files folder
 * exist, picks one of the show* looks and wires a cover click and a swipe listener. A cover click
 * either calls startDownload, whose DownloadCallback starts a DecryptRunnable thread on success or
 * installs a retry click on failure, or opens AudioBookPlayerActivity with the chapters that have
 * decrypted copies. The context field is set only in onCreateViewHolder, so binding and the show*
 * methods need a holder to have been created first.
 */
package chapterlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.epub.Decryptor;
import app.model.AudioBook;
import app.util.FileUtils;
import app.util.PreferenceUtils;

import com.daimajia.swipe.SwipeLayout;
import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.bramelia.android.R;
import com.bramelia.android.audio.Activity.AudioBookPlayerActivity;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ChapterAdapter extends RecyclerView.Adapter <ChapterAdapter.ChapterViewHolder> {

    /**
     * Set from the parent each time a holder is created. The bind, the show* methods and the
     * decrypt thread all read it, and the casts to Activity need it to be one.
     */
    Context context;
    private final Account user;
    /**
     * Raw list: each element is cast to AudioBook when it is bound and when the player queue is
     * built.
     */
    private List chapters;
    private final BooklistItem book;
    /**
     * Rebuilt on every player launch, so no extra carries over from an earlier tap.
     */
    private Bundle extras;
    private File decryptedFiles;
    private final ChapterAdapter.ChapterSelectListener listener;
    /**
     * Shared by every row, so a tap on any cover within 1000 ms of the last accepted tap on any
     * cover is ignored.
     */
    private long lastClickTime = 0;
    int uniqueId = (int) (System.currentTimeMillis() / 4);
    int lastPosition = 0;


    /**
     * Keeps the given list itself rather than a copy, so changes to it show on the next bind. The
     * listener hears of cover taps and deletions.
     */
    public ChapterAdapter(List chapterlist, BooklistItem book, Account user, ChapterAdapter.ChapterSelectListener listener) {
        this.chapters = chapterlist;
        this.book = book;
        this.user = user;
        this.listener = listener;
    }




    @NonNull
    @Override
    public ChapterAdapter.ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row, parent, false);
        context = parent.getContext();
        return new ChapterViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull ChapterViewHolder holder, final int position) {
        //Get the chapter at the selected position && where it is stored
        AudioBook audioBook = (AudioBook) chapters.get(position);
        Log.i("CustomAdapter", "onBindViewHolder: size of list "+ chapters.size());

        //dir is the book folder in external storage
        final String audioPath = audioBook.getAudioPath();
        final String fileName = audioBook.fileName;
        // The download lands in <external data dir>/<book title>/<fileName>. dirPath below names
        // the same folder as a string for the downloader.
        File dir = new File(FileUtils.getExternalDataDir(context).getAbsolutePath() +
                File.separator + book.getTitle());

        final File chapterFile = new File(dir, fileName);

        final String dirPath = new File(FileUtils.getExternalDataDir(context).getAbsolutePath(), book.getTitle())
                .getAbsolutePath();

        //Local copy of the chapter in internal storage
        final File decryptedDir = new File(context.getFilesDir(), "audio"+ File.separator + book.getTitle());
        // The decrypted copy keeps the downloaded file's name under files/audio/<book title>, and
        // whether it exists decides if a tap opens the player.
        final File audioFile = new File(decryptedDir.getAbsolutePath(), chapterFile.getName());
        //GET DURATION AND PROGRESS
        int chapterDur = PreferenceUtils.getInt(context, "ChapDuration", "");
        int chapterProgress = audioBook.progress;
        int total = audioBook.total;

        //SET DATA IN RECYCLER VIEW
        holder.chapterName.setText(audioBook.getChapterName());
        // The value is read as milliseconds and shown as whole minutes: 1,500,000 becomes 25.
        holder.chapterDuration.setText(String.valueOf(chapterDur / 1000 / 60));
        holder.authorName.setText("By "+book.getAuthor());

        // When the cover file is missing, the image view is left as it is.
        if (book.getCoverFile().exists()) {
            Picasso.get().load(Uri.fromFile(book.getCoverFile())).into(holder.coverImage);
        }


        // Downloaded but not yet played
        if (audioBook.progress == 0 && chapterFile.exists()) {
            if (chapterFile.exists() || audioFile.exists()) {
                showDownloaded(holder);
            }
            else {
                System.out.print("outfile does not exist!!!");
                System.out.print("outfile in Custom Adapter: " + audioFile);
            }
        }

        // Neither file exists
        if ( !chapterFile.exists()&& !audioFile.exists()) {
            showNotDownloaded(holder);
        }

        // A played chapter whose download exists also gets its progress bar and remaining time
        // from the stored progress and total.
        if (audioBook.progress != 0 && chapterFile.exists()) {
            System.out.print("Database has updated " + fileName + " with " + chapterProgress);
            showDownloaded(holder);
            updateProgress(chapterProgress, total, holder);

        }



        //START THE DOWNLOAD WHEN CLICKED
        holder.coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the double-tap check, so it hears every tap,
                // including those ignored below.
                listener.onChapterSelected(position);
                long currentTime = SystemClock.elapsedRealtime();//Prevent double clicking of download button
                if (currentTime - lastClickTime < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();
                //If both files don't exist, start the download on click
                if (!audioFile.exists() && !chapterFile.exists()) {
                    startDownload(audioPath, dirPath, fileName, holder, chapterFile);

                }
                //If the local audio file exists, open the player
                else if (audioFile.exists()) {

                    // Taps on this cover are refused until something makes it clickable again, as
                    // onDownloadComplete does.
                    holder.coverImage.setClickable(false);
                    System.out.println("You clicked on recycleritem " + position);

                    showDownloaded(holder);
                    extras = new Bundle();
                    Intent intent = new Intent(context, AudioBookPlayerActivity.class);
                    // The player's queue holds the chapters on the device, so it gets those and
                    // this chapter's place among them.
                    ArrayList<AudioBook> ready = new ArrayList<>();
                    for (Object chapter : chapters) {
                        if (new File(decryptedDir, ((AudioBook) chapter).fileName).exists()) ready.add((AudioBook) chapter);
                    }
                    extras.putParcelableArrayList("AudioBookSections", ready);
                    extras.putSerializable("AudioBookDetails", book);
                    // The book key and the session key go with the launch, alongside the book and
                    // user as JSON under the reader's extra names.
                    extras.putString("AudioBookKey",book.readBookKey(context, user));
                    extras.putSerializable("ChapFilePath", chapterFile);
                    extras.putString(ReaderActivity.BOOK_EXTRA, new Gson().toJson(book));
                    extras.putString(ReaderActivity.USER_EXTRA, new Gson().toJson(user));
                    extras.putSerializable("decryptedfilepathlist", decryptedFiles);
                    // indexOf uses AudioBook's equals. For this chapter it finds the entry the
                    // loop above added, which gives its place among the playable chapters.
                    extras.putInt("Position", ready.indexOf(audioBook));
                    extras.putString("EncryptKey", user.sessionKey);

                    intent.putExtras(extras);

                    // Starts the player from the parent's context, which was stored when the
                    // holder was created.
                    context.startActivity(intent);
                }

            }
        });



        //ADDED FOR SWIPE OPTION
        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);

        // Swiping right reveals the delete button, so swiping is allowed only when some copy
        // exists.
        if(!audioFile.exists() && !chapterFile.exists()){
            holder.swipeLayout.setRightSwipeEnabled(false);
        } else {
            // A recycled holder may have been bound to a row with nothing to delete.
            holder.swipeLayout.setRightSwipeEnabled(true);
        }

        // The same bottom view is registered as the right drag edge on every bind.
        holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wraper));
        // The listener keeps the files and position captured by this bind, in place of an earlier
        // bind's.
        holder.swipeLayout.removeAllSwipeListener();
        holder.swipeLayout.addSwipeListener(new SwipeCallback(this, holder, audioFile, chapterFile, position));

    }


    /// sets recyclerview number of items
    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * Implemented by the host and called with the adapter position on every cover tap and every
     * delete.
     */
    public interface ChapterSelectListener {
        void onChapterSelected(int position);
    }


    /**
     * Looks up each row view once, at creation. The show* methods then switch these views'
     * visibility, tint and text.
     */
    public static class ChapterViewHolder extends RecyclerView.ViewHolder {
        public TextView chapterName, chapterSize, chapterDuration, authorName, timeLeft, deleteButton;
        final ImageView coverImage;
        public ImageView downloadIcon, completeIcon, warningIcon;
        public FrameLayout coverContainer;
        SwipeLayout swipeLayout;
        public ProgressBar lastProgress;
        public CircularProgressIndicator progressBar;
        public final View rootView;


        public ChapterViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            coverImage = itemView.findViewById(R.id.chap_cover_image);
            chapterName = itemView.findViewById(R.id.chap_name);
            chapterSize = itemView.findViewById(R.id.chap_size);
            chapterDuration = itemView.findViewById(R.id.chap_duration);
            authorName = itemView.findViewById(R.id.chap_author);
            timeLeft = itemView.findViewById(R.id.chap_timeleft);
            downloadIcon = itemView.findViewById(R.id.chap_downloadIcon);
            completeIcon = itemView.findViewById(R.id.chap_completeicon);
            warningIcon = itemView.findViewById(R.id.chap_warningicon);
            swipeLayout = itemView.findViewById(R.id.chap_recycleritem);
            progressBar = itemView.findViewById(R.id.chap_progressbar);
            lastProgress = itemView.findViewById(R.id.chap_lastProgress);
            coverContainer = itemView.findViewById(R.id.chap_image_cover);
            deleteButton = itemView.findViewById(R.id.Delete);

        }
    }


    /**
     * Non-static so that it can read the adapter's book and user. The context it is given must be
     * an Activity, because a failure posts showRetry through runOnUiThread.
     */
    public class DecryptRunnable implements Runnable {
        private final ChapterAdapter.ChapterViewHolder holder;
        private final File file;
        private final Context context;

        public DecryptRunnable(File downloadFile, Context context, ChapterViewHolder holder) {
            this.file = downloadFile;
            this.context = context;
            this.holder = holder;
        }

        @Override
        public void run() {
            System.out.print("RUNNING MY RUNNABLE...CustomAdapter");

            try {
                // Runs off the main thread. Any exception from reading the book key or from
                // decrypting goes to the catch below.
                Decryptor.decrypt(context,book.getTitle(),file,book.readBookKey(context, user),user.sessionKey);

            } catch (Exception e) {
                e.printStackTrace();
                // Without a decrypted copy the download can't be played: it is dropped, so the
                // row offers the download again.
                file.delete();
                ((Activity) context).runOnUiThread(() -> showRetry(holder));
            }
        }
    }

    /**
     * Remaining time and percent come from milliseconds. With total 3,600,000 and progress
     * 1,000,000, minutes = 2,600,000/1000/60 = 43 and hours = 0, giving "0h 43m left".
     */
    public void updateProgress (int chapterProgress, int total, ChapterViewHolder holder){

        int minutes = (total -chapterProgress) / 1000 / 60;
        int hours = minutes/60;
        // Adding 0.5 before the int cast rounds to the nearest percent: 27.78 + 0.5 = 28.28, so
        // the bar shows 28.
        double progress = chapterProgress*100.0 / total + 0.5;
        holder.lastProgress.setProgress((int) progress);
        // Minutes beyond an hour wrap: 135 minutes show as "2h 15m left".
        holder.timeLeft.setText( hours+"h "+(minutes % 60)+"m left");


    }

    /**
     * Hides the download icon, warning icon and spinner, shows the last-played bar and complete
     * icon, and clears the cover tint. It resets the author colour from the retry look but not the
     * author text, which the next bind sets again.
     */
    public void showDownloaded (ChapterViewHolder holder){
        holder.warningIcon.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        holder.lastProgress.setVisibility(View.VISIBLE);
        holder.coverImage.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        holder.authorName.setTextColor(context.getResources().getColor(R.color.black)); //Revert from Retry Download...
        holder.completeIcon.setVisibility(View.VISIBLE);
        holder.coverImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.transparent)));

    }

    /**
     * Replaces the author line with a retry prompt in the secondary colour and shows the warning
     * icon in place of the other icons.
     */
    public void showRetry (ChapterViewHolder holder){
        holder.progressBar.setVisibility(View.GONE);
        holder.coverImage.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        holder.downloadIcon.setVisibility(View.GONE);
        holder.completeIcon.setVisibility(View.GONE);
        holder.warningIcon.setVisibility(View.VISIBLE);
        holder.authorName.setText("Retry Download...");
        holder.authorName.setTextColor(context.getResources().getColor(R.color.secondary));
        holder.downloadIcon.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);

    }

    /**
     * Darkens the cover with the overlay tint and hides progress and completion. Unlike
     * showReadyToDownload, it leaves the download icon, warning icon and spinner as they are.
     */
    public void showNotDownloaded (ChapterViewHolder holder){
        holder.coverImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.black_overlay)));
        holder.lastProgress.setVisibility(View.INVISIBLE);
        holder.coverImage.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        holder.completeIcon.setVisibility(View.GONE);
        holder.authorName.setTextColor(context.getResources().getColor(R.color.black)); //Revert from Retry Download...
        holder.downloadIcon.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * The full reset used after a delete: shows the download icon, hides the warning, spinner,
     * progress, time left and completion, and darkens the cover.
     */
    public void showReadyToDownload (ChapterViewHolder holder){
        //Ready to Download
        holder.warningIcon.setVisibility(View.GONE);
        holder.downloadIcon.setVisibility(View.VISIBLE);
        holder.downloadIcon.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
        holder.progressBar.setVisibility(View.GONE);
        holder.lastProgress.setVisibility(View.INVISIBLE);
        holder.timeLeft.setVisibility(View.INVISIBLE);
        holder.coverImage.setImageTintMode(PorterDuff.Mode.SRC_ATOP);
        holder.authorName.setTextColor(context.getResources().getColor(R.color.black));
        holder.completeIcon.setVisibility(View.GONE);
        holder.coverImage.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.black_overlay)));
    }


    /**
     * Deletes only when both the download and the decrypted copy exist. If either is already
     * missing, nothing is deleted and the row stays as it is. After one delete pass, it deletes
     * again if both still exist; otherwise it shows the ready-to-download look and turns off the
     * right swipe. An IOException from resolving canonical paths propagates to the caller.
     */
    final void deleteFiles(File audioFile, File chapterFile, ChapterViewHolder holder, int position) throws IOException {
        // The listener is told before any file is touched, whether or not anything is deleted.
        listener.onChapterSelected(position);
        File downloadedFile  = new File(chapterFile.getPath());
        File outFile = new File(audioFile.getPath());
        if (outFile.exists() && downloadedFile.exists()) {
            downloadedFile.getCanonicalFile().delete();
            outFile.getCanonicalFile().delete();


            if (outFile.exists() && downloadedFile.exists()) {
                downloadedFile.getCanonicalFile().delete();
                outFile.getCanonicalFile().delete();

            } else {
                showReadyToDownload(holder);
                holder.swipeLayout.setRightSwipeEnabled(false);
            }
        }



    }

    /**
     * Starts a PRDownloader request for audioPath into dirPath/fileName. The spinner stays
     * indeterminate until the first progress report. outFile is the file the DownloadCallback will
     * decrypt, and the same arguments are kept so a retry can repeat the request.
     */
    final void startDownload(String audioPath, String dirPath, String fileName,
                             ChapterAdapter.ChapterViewHolder holder, File outFile) {

        holder.progressBar.setIndeterminate(true);
        holder.progressBar.setVisibility(View.VISIBLE);
        Log.d("CustomAdapter", "audio path : "+audioPath);
        Log.d("CustomAdapter", "dir path: " +dirPath);
        Log.d("CustomAdapter", "name : "+fileName);
        int downloadid = PRDownloader.download(audioPath, dirPath, fileName)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        System.out.println("Download starting...");
                        // Blocks further cover taps while the download runs.
                        holder.coverImage.setClickable(false);
                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progress) {

                        // Shows whole megabytes by integer division: 5,767,168 of 20,971,520 bytes
                        // reads "5/20 MB".
                        holder.chapterSize.setText((int)(progress.currentBytes/1024/1024)+"/"+(int)(progress.totalBytes/1024/1024)+" MB");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                holder.coverImage.setClickable(false);
                                holder.progressBar.setIndeterminate(false);
                                // Raw byte counts, cast to int, serve as both progress and max.
                                holder.progressBar.setProgress((int) progress.currentBytes);
                                holder.progressBar.setMax((int) progress.totalBytes);
                            }
                        });

                    }
                })
                .start(new ChapterAdapter.DownloadCallback(this, holder, outFile, audioPath, dirPath, fileName));


        // The status is only logged right after the start and is not used otherwise.
        Status status = PRDownloader.getStatus(downloadid);
        Timber.i("beginDownload: status download: %s", status);
    }


    /**
     * Static, so it holds the adapter explicitly. It keeps the download arguments so that its
     * retry listener can start the same download again.
     */
    private static class DownloadCallback implements OnDownloadListener {

        private final ChapterAdapter adapter;
        private final ChapterViewHolder holder;
        private final File file;
        private final String sourceUrl;
        private final String dirPath;
        private final String fileName;

        DownloadCallback(ChapterAdapter adapter, ChapterViewHolder holder, File file, String sourceUrl, String dirPath, String fileName) {
            this.adapter = adapter;
            this.holder = holder;
            this.file = file;
            this.sourceUrl = sourceUrl;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        @Override
        public void onDownloadComplete() {
            System.out.println("Download successful");

            // The author line becomes a play prompt; the next bind restores the author.
            holder.authorName.setText("Start Playing");
            // Decryption runs on a new thread, and showDownloaded runs at once without waiting for
            // it to finish. A failed decryption then shows the retry look.
            new Thread(adapter.new DecryptRunnable(file, adapter.context, holder)).start();

            adapter.showDownloaded(holder);
            holder.swipeLayout.setRightSwipeEnabled(true);


            // Re-enables the cover taps that onStartOrResume turned off.
            holder.coverImage.setClickable(true);
        }

        @Override
        public void onError(Error error) {
            adapter.showRetry(holder);
            System.out.println("Download failed: " + error.getServerErrorMessage());
            // Replaces the cover's bind-time click listener, so the next tap retries this same
            // download instead of running the bind's checks. A later bind installs the normal
            // listener again.
            holder.coverImage.setOnClickListener(new RetryClickListener(this));
        }

        private static class RetryClickListener implements View.OnClickListener {

            private final DownloadCallback callback;

            RetryClickListener(DownloadCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(View v) {
                // Darkens the row again before the new download shows its spinner.
                callback.adapter.showNotDownloaded(callback.holder);
                    // Call startDownlaod() method passing in required parameters
                    callback.adapter.startDownload(callback.sourceUrl, callback.dirPath, callback.fileName, callback.holder, callback.file);
            }
        }
    }

    /**
     * Holds the files and position of a single bind. Only onOpen acts; the other callbacks are
     * empty.
     */
    static class SwipeCallback implements  SwipeLayout.SwipeListener {

        private final ChapterAdapter adapter;
        private final ChapterViewHolder holder;
        private final File audioFile;
        private final File chapterFile;
        private final int position;

        SwipeCallback(ChapterAdapter adapter, ChapterViewHolder holder, File audioFile, File chapterFile, int position ) {
            this.adapter = adapter;
            this.holder = holder;
            this.audioFile = audioFile;
            this.chapterFile = chapterFile;
            this.position = position;
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            // The delete button's listener is set each time the row opens, using this bind's files
            // and position.
            holder.deleteButton.setOnClickListener( new DeleteClickListener(this));
        }

        private static class DeleteClickListener implements View.OnClickListener {

            private final SwipeCallback callback;

            DeleteClickListener(SwipeCallback callback) {
                this.callback = callback;
            }

            @Override
            public void onClick(View v) {
                try {
                    // An IOException from resolving canonical paths ends in a short toast with its
                    // message instead of a crash.
                    callback.adapter.deleteFiles(callback.audioFile, callback.chapterFile, callback.holder, callback.position);
                }
                catch (IOException e){
                    e.printStackTrace();
                    Toast.makeText(callback.adapter.context, "Not deleted :" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onStartOpen(SwipeLayout layout) { }

        @Override
        public void onStartClose(SwipeLayout layout) { }

        @Override
        public void onClose(SwipeLayout layout) { }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) { }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) { }

    }
}
