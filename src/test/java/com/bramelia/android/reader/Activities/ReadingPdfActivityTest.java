/*
 * Tests that downloaded PDF books open in ReadingPdfActivity, either in one PDF viewer or, for a
 * protected book, in a ViewPager of pages decrypted into the app's files directory. Before each
 * test the server data is reset and an account signs in. download fetches the library through
 * BooklistLoader, clicks the book through BooklistActions and runs BookDownloadService by hand.
 * open repeats the click and builds the reader from the intent it started. The fields host and
 * book carry state from download to open, so open must follow download.
 */
package com.bramelia.android.reader.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.util.FileUtils;
import reader.adapters.PdfPagerAdapter;
import testsupport.AppTest;

/**
 * PDF books downloaded from the server stand-in and opened from the library as BooklistActions
 * does. Under Robolectric pdfium's native renderer does not load: the viewer takes the file, then
 * logs its load error, and draws nothing; page changes and taps are the viewer's calls, made here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingPdfActivityTest {
    /**
     * The Robolectric application, whose files directory holds the decrypted pages that the
     * protected-book tests count.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Account user;
    /**
     * Created in download and reused by open, which reads the next activity this host started, so
     * both clicks must come from the same host.
     */
    private Activity host;
    private BooklistItem book;

    /**
     * Gives each test a fresh server and the signed-in user that download needs.
     */
    @Before
    public void signIn() {
        AppTest.server();
        user = AppTest.signIn(app, "aina", "garden42");
    }

    /** Downloads the book from the account's library with BookDownloadService, as a tap on it does. */
    private void download(String bookId) {
        // A bare activity serves as context for the loader and the click handler, and its shadow
        // records the services and activities they start.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<BooklistItem> books = new ArrayList<>();
        new BooklistLoader(host, user, new BooklistLoader.BooklistCallback() {
            public void onFinished() { }
            public void onError(String message) { throw new AssertionError(message); }
            public void onLoaded(ArrayList items) { books.addAll(items); }
            public void onStart() { }
        }).fetchFromServer();
        // The loader works in the background, so the main looper is run until onLoaded has added
        // items; a library with no items would time out here.
        AppTest.waitUntil(() -> !books.isEmpty());
        // get() throws NoSuchElementException when the library has no book with this id.
        book = books.stream().filter(b -> b.getBookId().equals(bookId)).findFirst().get();
        // On a book not yet downloaded, the click starts BookDownloadService rather than a reader;
        // Robolectric does not run started services itself, so the service is built from that
        // intent and started by hand.
        new BooklistActions(host, user, null).handleClick(book, null);
        Robolectric.buildService(BookDownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits only while the status equals 1, so any other status ends the wait, whether the
        // download succeeded or failed.
        AppTest.waitUntil(() -> BookDownloadService.getBookStatus(app, user.username, bookId) != 1);
    }

    /** A tap on the downloaded book opens the reader BooklistActions picks. */
    private ActivityController<ReadingPdfActivity> open() {
        // Once downloaded, the same click starts the reader, which is taken from the host's
        // started activities and brought through create, start and resume.
        new BooklistActions(host, user, null).handleClick(book, null);
        return Robolectric.buildActivity(ReadingPdfActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private static boolean isPdf(File file) throws Exception {
        // Compares the first five bytes with the PDF header; a file shorter than five bytes makes
        // the String constructor throw instead of returning false.
        return new String(Files.readAllBytes(file.toPath()), 0, 5).equals("%PDF-");
    }

    private static boolean barsHidden(Activity activity) {
        // The bars count as hidden when the fullscreen bit is set in the decor view's system UI
        // visibility.
        return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void plainPdfGoesToTheViewerWhosePagesDriveTheSeekBar() throws Exception {
        download("1004");
        ReadingPdfActivity reader = open().get();

        assertTrue(reader.pdfFile.isFile() && isPdf(reader.pdfFile));
        // The missing native library shows up as an UnsatisfiedLinkError logged under the PDFView
        // tag; seeing it confirms that the file reached the viewer.
        AppTest.waitUntil(() -> ShadowLog.getLogsForTag("PDFView").stream()
                .anyMatch(log -> log.msg.equals("load pdf error") && log.throwable instanceof UnsatisfiedLinkError));

        // With 3 pages the seek bar's maximum becomes pageCount - 1 = 2, as asserted below.
        reader.onPageChanged(0, 3);
        SeekBar seekBar = reader.findViewById(R.id.reader_pdfseekbar);
        // dragged to page 3, then the viewer reports the page it jumped to
        seekBar.setProgress(2);
        reader.onPageChanged(2, 3);
        assertEquals(2, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
        // The label shows the index plus one over the count, so index 2 of 3 reads "3 / 3".
        assertEquals("3 / 3", text(reader, R.id.reader_pdftextView_seekbar));

        // Each tap on the viewer toggles the bars: the first hides them and the second shows them
        // again.
        reader.pdfView.performClick();
        assertTrue(barsHidden(reader));
        reader.pdfView.performClick();
        assertFalse(barsHidden(reader));
    }

    @Test
    public void protectedPdfDecryptsEachPageWhenThePagerNearsItAndBackWipesThem() throws Exception {
        download("1005");
        ActivityController<ReadingPdfActivity> controller = open();
        ReadingPdfActivity reader = controller.get();
        // The pager and its adapter appear asynchronously, once the page list has been read.
        AppTest.waitUntil(() -> reader.findViewById(R.id.pager) != null
                && ((ViewPager) reader.findViewById(R.id.pager)).getAdapter() != null);
        ViewPager pager = reader.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // the page shown and the one next to it
        assertEquals(2, app.fileList().length);

        // A jump to the last index without smooth scrolling, followed by idling the looper, makes
        // the pager build that page. Its decryption adds a third file, and each file must start
        // with the PDF header.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, app.fileList().length);
        for (String name : app.fileList()) assertTrue(isPdf(new File(app.getFilesDir(), name)));
        // The second seek bar follows the pager: index 2 gives progress 2 and the label "3 / 3".
        assertEquals(2, ((SeekBar) reader.findViewById(R.id.reader_pdfseekbar2)).getProgress());
        assertEquals("3 / 3", text(reader, R.id.reader_pdftextView_seekbar2));

        // A tap on the viewer inside the first page fragment toggles the bars of the whole
        // activity.
        Fragment page = reader.getSupportFragmentManager().getFragments().get(0);
        page.getView().findViewById(R.id.pdfView2).performClick();
        assertTrue(barsHidden(reader));

        // Back finishes the reader, and once it is destroyed no decrypted page file is left in the
        // files directory.
        reader.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(reader.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void protectedPdfPageThatFailsToDecryptShowsNoOtherPage() throws Exception {
        download("1005");
        // The metadata's "toc" array lists the page files in order, so entry 1 names the second
        // page; deleting its file makes that page fail to decrypt.
        String second = new JSONObject(FileUtils.readText(new File(book.getBookFile(), "metadata.json"))).getJSONArray("toc").getString(1);
        assertTrue(new File(book.getBookFile(), second).delete());
        ReadingPdfActivity reader = open().get();
        AppTest.waitUntil(() -> reader.findViewById(R.id.pager) != null
                && ((ViewPager) reader.findViewById(R.id.pager)).getAdapter() != null);
        PdfPagerAdapter pages = (PdfPagerAdapter) ((ViewPager) reader.findViewById(R.id.pager)).getAdapter();
        // The fragment for index 1 must still receive the second page's own path under
        // "someMessage", not another page's file in its place.
        assertEquals(second, new File(pages.getFragment(1).getArguments().getString("someMessage")).getName());
    }

    @Test
    public void protectedPdfWithoutItsPageListLeavesWithTheError() {
        download("1005");
        // Without metadata.json the reader has no page list, so it finishes and shows a toast; the
        // test checks only that a toast exists.
        new File(book.getBookFile(), "metadata.json").delete();
        ReadingPdfActivity reader = open().get();
        AppTest.waitUntil(reader::isFinishing);
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
