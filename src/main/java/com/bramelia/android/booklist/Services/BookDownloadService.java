/*
 * Downloads books in the background for a logged-in account and tracks each book with an integer
 * status in preferences and a notification whose id is the numeric book id. onStartCommand runs on
 * the main thread for every start request: it stores the session, prepares the downloader and
 * repository, sets status 1 and posts a "downloading" notification. The request is then queued for
 * onHandleIntent, which handles one book at a time on a worker thread. That path posts a form
 * request for a download link, streams the file to disk with throttled progress, extracts
 * archives, and for audio books fetches and stores the chapter list. Static fields let
 * cancelDownload stop the running book or mark a queued one to be skipped. Success sets status 2
 * and failure or cancellation sets status 0; both replace the notification and send the same
 * broadcast.
 */
package com.bramelia.android.booklist.Services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.HandlerThread;
import android.os.StatFs;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Activities.LoginActivity;
import com.bramelia.android.login.Models.Account;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import app.login.helper.LoginHelper;
import app.database.AudioBookRepository;
import app.model.AudioBook;
import app.model.AudioBookContent;
import app.model.Chapter;
import app.network.ApiService;
import app.network.RetrofitClient;
import app.util.FileUtils;
import app.util.HttpPostTask;
import app.util.ImageLoadTask;
import app.util.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;

public class BookDownloadService extends IntentService {
    /**
     * Holds ids cancelled while still queued. onHandleIntent removes a book's id here when it
     * skips that book. The list is static so the static cancelDownload can reach it.
     */
    private static final ArrayList<String> cancelledBookIds = new ArrayList<>();
    /**
     * Holds the id of the book onHandleIntent is working on. cancelDownload compares against it to
     * choose between stopping the copy and queuing a skip.
     */
    private static String currentBookId;
    /**
     * Reset at the start of each intent. The copy loop in downloadFromUrl checks it before each
     * chunk, and requestDownloadLink checks it after the link arrives.
     */
    private static boolean downloadCancelled = false;
    /**
     * Replaced by a new repository in onStartCommand for each start request. It is static so
     * removeStoredBook can use it.
     */
    static  AudioBookRepository bookStore ;
    /**
     * onStartCommand adds ids here. They are removed when their download succeeds or their queued
     * request is skipped.
     */
    private final ArrayList<String> activeBookIds = new ArrayList<>();
    /**
     * Comes from the most recent start request, so it can be newer than the request being handled.
     */
    private Account loginSession;
    int downloadAttempts;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private BooklistItem book;
    /**
     * updateProgress compares against this to post at most one progress update per 3000 ms.
     */
    private long lastProgressUpdate = System.currentTimeMillis();
    /**
     * Points to the file being written, so onDownloadFailed can delete a partial download.
     */
    private File outputFile;
    /**
     * Set by onDownloadSuccess and onDownloadFailed, so onDestroy only flags a cancel while a book
     * has no outcome yet.
     */
    private boolean finished = false;

    private String baseUrl;
    private String urlPath;
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (finished) return;
        downloadCancelled = true;
    }

    /**
     * bookid must not be null, because equals is called on it. For example, cancelling "42" while
     * "17" copies adds "42" to the list, and its request is later skipped with status 0.
     */
    public static void cancelDownload(String bookid) {
        if (bookid.equals(currentBookId)) {
            Log.e("TAG", "cancelDownload starts");
            downloadCancelled = true;
        } else {
            cancelledBookIds.add(bookid);
        }
    }
    /**
     * Deletes this book's stored chapter rows through the repository that onStartCommand created
     * last.
     */
    public static void removeStoredBook(String bookid){
        //Delete Audio FROM DB
        bookStore.deleteById(bookid);

    }

    /**
     * Free space is the block size times the available block count, for example 4096 × 1,000,000 =
     * 4,096,000,000 bytes.
     */
    private long getFreeStorageBytes() {
        StatFs mExternalStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return mExternalStatFs.getBlockSizeLong() * mExternalStatFs.getAvailableBlocksLong();
    }

    /**
     * The session's display name and access token go into the form body. The response body is
     * taken as the download link, and the response header is passed on as the key that
     * downloadFromUrl saves and uses to decide whether to extract.
     */
    private void requestDownloadLink() {
        Uri.Builder builder = new Uri.Builder().appendQueryParameter("api_signature", "YOUR_API_SIGNATURE")
                .appendQueryParameter("username", loginSession.displayName)
                .appendQueryParameter("book_id", book.getBookId())
                .appendQueryParameter("login_key", loginSession.accessToken);

        // Yields the percent-encoded "name=value&name=value" form body for the POST.
        String params = builder.build().getEncodedQuery();
        Log.d("BookDownloadService", "requestLinkz: book_id=" + book.getBookId());
        String requestUrl = "https://apiv2.bookstore.example/legacy/book/download/";
        HttpPostTask.HttpResponse httpResponse = HttpPostTask.sendHttpPost(requestUrl, params, "Book-Key");
        String link = null;
        String header = null;
        // A null response leaves link null, which ends in a failure with the generic error text.
        if (httpResponse != null) {
            try {
                Log.d("BookDownloadService", "requestLink: body " + httpResponse.body);
                link = httpResponse.body;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BookDownloadService", "requestLink: exception " + e.getLocalizedMessage());
            }

            try {
                Log.d("BookDownloadService", "requestLink: header received");
                header = httpResponse.header;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BookDownloadService", "requestLink: exception " + e.getLocalizedMessage());
            }
        }
        if (link != null) {
            if (!downloadCancelled) {
                startDownload(link, header);
            } else {
                // Cancelled while the link was requested: the book goes back to status 0 and its
                // notification is cleared, as for a cancel during the copy.
                onDownloadFailed(link);
            }
        } else {
            // No answer at all is a network failure, not an expired session.
            onDownloadFailed(getString(R.string.common_error_msg));
        }
    }

    public String getBaseUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        return scheme+"://"+authority;
    }
    /**
     * Removes only the first id matching case-insensitively, then sets status 2 and swaps the
     * ongoing notification for a dismissable "ready" one. The book id must parse as an int because
     * it is the notification id.
     */
    public void onDownloadSuccess() {
        Log.i("BookDownloadService", "success: started...");
        finished = true;
        for (int i = 0; i < activeBookIds.size(); ++i) {
            if (activeBookIds.get(i).equalsIgnoreCase(book.getBookId())) {
                activeBookIds.remove(i);
                break;
            }
        }

        setBookStatus(this, 2, loginSession.username, book.getBookId());
        notificationBuilder = buildNotification(book);
        notificationBuilder.setContentText(getString(R.string.booklist_download_ready))
                .setSmallIcon(R.drawable.ic_download_done_statusbar).setProgress(0, 0, false)
                .setOngoing(false).setAutoCancel(true);

        // Cancelling first removes the ongoing progress entry before the finished one is posted
        // under the same id.
        notificationManager.cancel(Integer.parseInt(book.getBookId()));
        notificationManager.notify(Integer.parseInt(book.getBookId()),
                notificationBuilder.build());
        sendDownloadBroadcast();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            downloadCancelled = false;
            finished = false;
            downloadAttempts = 0;
            String bookString = intent.getExtras().getString("TAG_BOOK");
            book = new Gson().fromJson(bookString, BooklistItem.class);
            currentBookId = book.getBookId();
            // For a book cancelled while queued, no request is sent. The id is cleared from both
            // lists, the status goes back to 0, and the notification queued by onStartCommand is
            // removed.
            if (!cancelledBookIds.contains(book.getBookId())) {
                notificationBuilder = buildNotification(book);
                notificationManager.notify(Integer.parseInt(book.getBookId()),
                        notificationBuilder.build());
                requestDownloadLink();
            } else {
                downloadCancelled = true;
                cancelledBookIds.remove(book.getBookId());


                activeBookIds.remove(book.getBookId());

                setBookStatus(this, 0, loginSession.username,
                        book.getBookId());

                notificationManager.cancel(Integer.parseInt(book.getBookId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String loginString = intent.getExtras().getString(LoginHelper.LOGIN_EXTRA);
            loginSession = new Gson().fromJson(loginString, Account.class);
            String bookString = intent.getExtras().getString("TAG_BOOK");
            BooklistItem book = new Gson().fromJson(bookString, BooklistItem.class);
            Log.d("BookDownloadService", intent.getExtras().getString("TAG_BOOK"));
            activeBookIds.add(book.getBookId());

            PRDownloader.initialize(getApplicationContext());
            PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                    .setDatabaseEnabled(false)
                    .build();
            // The second initialize call supplies a config with the downloader's database turned
            // off.
            PRDownloader.initialize(getApplicationContext(), config);
            bookStore= new AudioBookRepository(this.getApplication(),loginSession.displayName,book.getBookId(),loginSession.accessToken,"YOUR_API_SIGNATURE");
            setBookStatus(this, 1, loginSession.username, book.getBookId());
            sendDownloadBroadcast();
            NotificationCompat.Builder builder = buildNotification(book);
            // notificationManager is first set here, and the later handling steps post through it.
            notificationManager = NotificationManagerCompat.from(this);
            createNotificationChannel();
            notificationManager.notify(Integer.parseInt(book.getBookId()),
                    builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass queues the intent for onHandleIntent and returns the service's restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void logoutExpiredSession() {
        // Removes the stored account, clears the user id in analytics and crash reporting, signs
        // out of FirebaseAuth, and opens the login screen.
        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
        Account.deleteAccount(getApplicationContext(), loginSession);
        FirebaseAnalytics.getInstance(getApplicationContext()).setUserId(null);
        fc.setUserId(null);
        FirebaseAuth.getInstance().signOut();
        Intent intentlogin = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is needed because the activity is started from a non-activity context.
        intentlogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intentlogin);
        // This runs on the worker thread, which has no looper for a Toast.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "Session expired, you are logged out. " +
                "Please login again.", Toast.LENGTH_LONG).show());
    }

    private void sendDownloadBroadcast() {
        // Sent after status changes to 1, 2 and 0, so receivers can reread book statuses.
        sendBroadcast(new Intent("com.bramelia.android.Book_Download_Service"));
    }

    /**
     * errorMsg is shown as the notification text. Callers pass a string resource, the returned
     * link, or an exception message.
     */
    private void onDownloadFailed(String errorMsg) {
        finished = true;
        setBookStatus(this, 0, loginSession.username,
                book.getBookId());

        notificationBuilder = buildNotification(book);
        notificationBuilder.setContentText(errorMsg).setSubText(getString(R.string.booklist_download_unable))
                .setSmallIcon(android.R.drawable.stat_notify_error).setProgress(0, 0, false)
                .setOngoing(false).setAutoCancel(true);

        notificationManager.cancel(Integer.parseInt(book.getBookId()));
        // After a cancel, the notification is only removed and no error entry is posted.
        if (!downloadCancelled) {
            notificationManager.notify(Integer.parseInt(book.getBookId()),
                    notificationBuilder.build());
        }
        // If the failure came before downloadFromUrl set outputFile, the null file makes delete
        // throw, and the catch absorbs it.
        try {
            outputFile.delete();
            FileUtils.deleteRecursively(outputFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendDownloadBroadcast();
    }

    /**
     * Uses the cover saved under the book id in the external data directory, or the bundled cover
     * when none exists. The image is scaled to the large-icon dimension minus 10. The channel id
     * matches the one createNotificationChannel registers.
     */
    private NotificationCompat.Builder buildNotification(BooklistItem book) {
        File picture = new File(FileUtils.getExternalDataDir(this), book.getBookId());
        Bitmap bm = picture.exists() ? BitmapFactory.decodeFile(picture.getPath()) : BitmapFactory.decodeResource(getResources(), R.drawable.booklist_bookcover);
        bm = ImageLoadTask.scaleBitmap(bm, getResources().getDimension(R.dimen.booklist_notificationicon_large)-10,
                getResources().getDimension(R.dimen.booklist_notificationicon_large)-10);
        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, "com.bramelia.android")
                .setLargeIcon(bm)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(book.getTitle())
                .setContentText(getString(R.string.common_downloading)).setProgress(0, 0, true)
                .setOngoing(true).setAutoCancel(false);

        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        builder.setContentIntent(createClickIntent(book, 0));
        return builder;
    }

    /**
     * Points the shared RetrofitClient base URL at the download link's host before building the
     * service, then requests the full link. The call is asynchronous, so success has already been
     * reported when the chapters arrive.
     */
    private void fetchSections (String encryptedurl, String itemId)  {

        baseUrl = getBaseUrl(encryptedurl);
        urlPath = getUrlPath(encryptedurl);

        RetrofitClient.baseUrl = baseUrl;
        ApiService retrofitInterface = RetrofitClient.getRetrofit().create(ApiService.class);
        Call<AudioBookContent> response = retrofitInterface.fetchSections(encryptedurl);
        response.enqueue(new Callback<AudioBookContent>() {
            @Override
            public void onResponse(Call<AudioBookContent> call, retrofit2.Response<AudioBookContent> response) {
                Log.e("getSectionsss", String.valueOf(getBookStatus(getApplicationContext(), loginSession.username, book.getBookId())));
                if (response.isSuccessful()) {
                    List<AudioBook> audioBooks = new ArrayList<>();
                    assert response.body() != null;
                    List<Chapter> items = response.body().getSections();
                    int sections_size = response.body().getSections().size();
                    Log.d("BookDownloadService", "onResponse: size of Json Array Sections -" + sections_size);
                    try {
                        // Chapters are inserted only when the repository has none for this id, so
                        // a repeat download adds no duplicate rows. Each row starts with zero
                        // counters and a null field.
                        if (bookStore.isNotStored(itemId)){
                            for(int i=0;i<sections_size;i++){
                                AudioBook audioBook= new AudioBook(itemId,items.get(i).getTitle(),items.get(i).getAudioFile().getRemotePath(),
                                        items.get(i).getAudioFile().getPath(),0,0,null,0,items.get(i).getChapterId());
                                audioBooks.add(audioBook);

                                Log.d("TAG", "Finished retrieving all data from api and inserted in database");
                                Log.d("BookDownloadService", "onResponse: Title -" + items.get(i).getTitle());
                                Log.d("BookDownloadService", "onResponse: RemotePath -" + items.get(i).getAudioFile().getRemotePath());
                                Log.d("BookDownloadService", "onResponse: Path -" + items.get(i).getAudioFile().getPath());

                            }
                            bookStore.insertAll(audioBooks);
                        }

                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if (response.code() == 401) {
                    Log.e("BookDownloadService", "onResponse ERROR 401 ");
                } else {
                    Log.e("BookDownloadService", "onResponse OTHER RESPONSE ERROR: " + response.errorBody().toString());
                    Log.e("BookDownloadService", "onResponse OTHER RESPONSE ERROR: " + response.raw().message());
                }

            }

            @Override
            public void onFailure(Call<AudioBookContent> call, Throwable t) {
                Log.d("BookDownloadService", "onFailure 2: No Internet Connection!");

            }
        });
    }



    /**
     * The request code comes from concatenating the id and position as text, so id "42" at
     * position 0 gives 420, and the digits must fit in an int. Distinct codes keep each book's
     * intent separate. FLAG_UPDATE_CURRENT replaces the extras of an existing intent that has the
     * same code.
     */
    private PendingIntent createClickIntent(BooklistItem book, int position) {
        Intent activityClickIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        activityClickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityClickIntent.putExtra("TAG_BOOK", new Gson().toJson(new BookClickPayload(book, position)));
        activityClickIntent.putExtra("flags", "book click");
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(book.getBookId() + position),
                    activityClickIntent, PendingIntent.FLAG_IMMUTABLE);

        } else {
            pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(book.getBookId() + position),
                    activityClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
    public String getUrlPath(String urlString) {
        Uri uri = Uri.parse(urlString);
        return uri.getPath();
    }


    /**
     * The visible channel name depends on the app_name string, but the channel id is always the
     * same one buildNotification uses. An existing channel is left as it is, and below Android O
     * nothing is created.
     */
    private void createNotificationChannel() {
        String channelName;
        if (getString(R.string.app_name).equals("bukoo")){
            channelName = "com.elderen.bukoo";

        } else if (getString(R.string.app_name).equals("PNM e-Reader")) {
            channelName = "com.bramelia.PNMreader";
        } else if (getString(R.string.app_name).equals("Penang ELIB")) {
            channelName = "com.elderen.penangelib";
        } else {
            channelName = "com.bramelia.android";
        }
        String channelDesc = "channelDesc";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Register the channel with the system. You can't change the importance
        // or other notification behaviors after this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.bramelia.android", channelName, importance);
            channel.setDescription(channelDesc);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            assert notificationManager != null;
            if (notificationManager.getNotificationChannel("com.bramelia.android") == null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The name passed to the superclass names the worker thread.
     */
    public BookDownloadService() {
        super("Book_Download_Service");
    }

    /**
     * Stores the status per book and per user. This class writes 1 when a download is queued, 2 on
     * success and 0 on failure or cancel.
     */
    public static void setBookStatus(Context context, int status, String username, String bookId) {
        PreferenceUtils.saveInt(context, status, bookId, username);
    }



    public static int getBookStatus(Context context, String username, String bookId) {
        return PreferenceUtils.getInt(context, bookId, username);
    }

    /**
     * When the body is not a valid URL, it is treated as the server's error text. The text is
     * shown in the failure notification, and if it contains "not active" or "full", the session is
     * also logged out.
     */
    private void startDownload(String link, String header) {
        URL reqUrl;
        try {
            reqUrl = new URL(link);
            Log.d("BookDownloadService", "url link: " + reqUrl);
        } catch (Exception e) {
            e.printStackTrace();
            onDownloadFailed(link);
            if (link.contains("not active") || link.contains("full")) {
                logoutExpiredSession();
            }
            return;
        }

        try {
            // Html.fromHtml decodes entities in the link, for example "&amp;" becomes "&", before
            // the URL is rebuilt.
            URL url = new URL(Html.fromHtml(reqUrl.toString()).toString());
            // A false result covers cancellation and lack of space.
            if (!downloadFromUrl(url, book.getBookFile(), header)) {
                onDownloadFailed(link);
            } else {
                onDownloadSuccess();

            }
        } catch (Exception e) {
            onDownloadFailed(e.getMessage());
            e.printStackTrace();
            // The toast is posted to a fresh HandlerThread's looper because the worker thread has
            // none.
            HandlerThread handlerThread = new HandlerThread("book_id") {
            };
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Response: (" + link + "), contact our support.", Toast.LENGTH_LONG).show();
                    Log.d("BookDownloadService", "Response:  " + link);
                }
            });
        }
    }

    /**
     * Making the path as directories and then deleting it recursively leaves the parent folders in
     * place with nothing at the path, ready for the new file.
     */
    private boolean downloadFromUrl(URL reqUrl, File outputFile, String localHashKey) throws IOException {
        this.outputFile = outputFile;
        outputFile.mkdirs();
        try {
            FileUtils.deleteRecursively(this.outputFile);
            this.outputFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        URLConnection conexion = reqUrl.openConnection();
        conexion.connect();
        // Returns -1 when the server sends no length, in which case the space check passes.
        int lengthOfFile = conexion.getContentLength();
        if (getFreeStorageBytes() < lengthOfFile) {
            this.outputFile.delete();
            HandlerThread handlerThread = new HandlerThread("book_id") {
            };
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Not enough space", Toast.LENGTH_LONG).show();
                }
            });
            return false;
        }

        InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
        FileOutputStream output = new FileOutputStream(this.outputFile);

        byte data[] = new byte[8192];

        long total = 0;
        int count = 0;
        // count starts at 0, so the first pass writes nothing and then reads. A read of -1
        // finishes on the next pass. If cancelled, false is returned and the caller reports
        // failure.
        while (!downloadCancelled) {
            if (count == -1) {
                output.flush();
                output.close();
                // Extract the downloaded archive unless it is an audio book or a PDF without a key
                if (!book.isAudio() && (!book.isPdf() || book.isPdf() && localHashKey != null)) {
                    // The archive is extracted to the path plus "temp", then replaces the archive
                    // under the original name, so the book file path points at the extracted
                    // content.
                    File extractedFile = FileUtils.unzip(this.outputFile.getAbsolutePath(), this.outputFile.getAbsolutePath() + "temp");
                    this.outputFile.delete();
                    extractedFile.renameTo(this.outputFile);
                    Log.d("BookDownloadService", "DownloadFromUrl: extract " + outputFile);
                }

                // The key is saved under the username and book id, and it is null when the
                // response had no header.
                PreferenceUtils.saveString(this, localHashKey, book.getBookId(), loginSession.username + book.getBookId());
                if (book.isAudio()) {
                    Log.i("DownloadFromUrl", "getAudioBookList");
                    // Audio books also load their chapter list from the same URL.
                    fetchSections(String.valueOf(reqUrl), book.getBookId());
                }
                return true;
            }
            output.write(data, 0, count);
            count = input.read(data, 0, 8192);
            total += count;
            // Progress is counted in KiB. For a 2,048,000-byte file the limit is 2000, and after
            // 1,024,000 bytes the progress is 1,024,000 × 2000 / 2,048,000 = 1000.
            int progress = (int) (total * (lengthOfFile / 1024) / lengthOfFile);
            updateProgress(progress, lengthOfFile / 1024);
        }
        return false;
    }

    private void updateProgress(int total, int limit) {
        // Updates that come within 3000 ms of the last posted one are dropped, not delayed.
        if (System.currentTimeMillis() - lastProgressUpdate > 3000) {
            notificationBuilder.setProgress(limit, total, false);
            notificationManager.notify(Integer.parseInt(this.book.getBookId()),
                    notificationBuilder.build());
            lastProgressUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Serialized with Gson into the TAG_BOOK extra of the notification's click intent.
     */
    public static class BookClickPayload {
        public BooklistItem item;
        public int position;

        public BookClickPayload(BooklistItem item, int position) {
            this.item = item;
            this.position = position;
        }
    }


}
