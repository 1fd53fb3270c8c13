/*
 * Drives the reader end to end over reflowable books against the stub server. Each test signs in
 * and downloads a book through the download service. It then opens ReaderActivity from the intent
 * a booklist tap produces and works it through touches, the seek bar, the table of contents and
 * direct calls into the page's JavaScript bridge. Robolectric's main looper is advanced by hand
 * with idle, and background work is awaited with AppTest.waitUntil, so most steps end with one or
 * the other before asserting. The ChapterWebView shadow gives every chapter three screens of
 * width, which makes page turns inside a chapter visible as scroll offsets. The static helpers are
 * shared with FixedReaderTest.
 */
package app.reader.page;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Activties.ReviewActivity;
import com.bramelia.android.booklist.Helpers.BooklistActions;
import com.bramelia.android.booklist.Helpers.BooklistLoader;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.booklist.Services.BookDownloadService;
import com.bramelia.android.login.Models.Account;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderImageActivity;
import com.bramelia.android.reader.Activities.ReaderPopupWebActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import app.util.PreferenceUtils;

import stubs.server.StubServer;
import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReflowReaderTest.ChapterWebView.class)
public class ReflowReaderTest {

    /** A WebView that lays each chapter out three screens wide; Robolectric's lays out nothing. */
    @Implements(WebView.class)
    public static class ChapterWebView extends ShadowWebView {
        /**
         * With this range a chapter has three screens, at scroll offsets 0, width and 2 × width.
         */
        @Implementation
        protected int computeHorizontalScrollRange() {
            return 3 * realView.getMeasuredWidth();
        }
    }

    private StubServer server;

    @Before
    public void setUp() {
        // Kept so a test can change what the server answers, as
        // subscribedReaderAddsThePreviewToThePocket does.
        server = AppTest.server();
    }

    /** Signs in, downloads the book with BookDownloadService and returns the intent a tap on it then starts. */
    static Intent readerIntent(String username, String password, String bookId) {
        // A bare activity hosts the booklist code. The services and activities it starts are read
        // back from the shadows.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Account user = AppTest.signIn(host, username, password);
        // A one-element array, so that the callback can store the list where the waiting lambda
        // can read it.
        ArrayList<BooklistItem>[] items = new ArrayList[1];
        new BooklistLoader(host, user, new BooklistLoader.BooklistCallback() {
            public void onFinished() { }
            public void onError(String message) { throw new AssertionError(message); }
            public void onLoaded(ArrayList list) { items[0] = list; }
            public void onStart() { }
        }).fetchFromServer();
        AppTest.waitUntil(() -> items[0] != null);
        // The book must be in the account's list; get() throws and fails the test otherwise.
        BooklistItem book = items[0].stream().filter(b -> b.getBookId().equals(bookId)).findFirst().get();
        BooklistActions actions = new BooklistActions(host, user, null);
        // The first click starts BookDownloadService. Robolectric only records started services,
        // so the test builds the service and runs its command itself.
        actions.handleClick(book, null);
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BookDownloadService.class, download).create().startCommand(0, 1);
        // After the stored status reaches 2, the second click below starts the reader, so the
        // intent is taken from the host's started activities.
        AppTest.waitUntil(() -> BookDownloadService.getBookStatus(host, user.username, bookId) == 2);
        actions.handleClick(book, null);
        return shadowOf(host).getNextStartedActivity();
    }

    /** Opens the reader and waits for the book to be parsed and its last page to be restored. */
    static ReaderActivity start(Intent intent) {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // pagerAdapter stays null until the book is parsed. The idle afterwards lets the restore
        // of the last page run.
        AppTest.waitUntil(() -> reader.pagerAdapter != null);
        idle(1000);
        return reader;
    }

    static void idle(long ms) {
        // Runs the main looper tasks that fall due within the next ms milliseconds of
        // Robolectric's clock, such as posted delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ReflowReaderFragment visiblePage(ReaderActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // Reflow pages are matched by their page field, not by a fragment argument as fixed
            // pages are.
            if (f instanceof ReflowReaderFragment && ((ReflowReaderFragment) f).page == reader.viewPager.getCurrentItem()) {
                return (ReflowReaderFragment) f;
            }
        }
        throw new AssertionError("no page shown");
    }

    static ReaderWebView.JsBridge bridge(WebView webView) {
        return (ReaderWebView.JsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    /** What the WebView does once the chapter is loaded: the page client injects, the page script reports back. */
    static ReflowReaderFragment loaded(ReaderActivity reader) {
        ReflowReaderFragment page = visiblePage(reader);
        // Both calls are needed. The client's onPageFinished prepares the page, and the bridge's
        // onPageFinished is the report the page script would send. The idle lets any scroll
        // restore run.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadedUrl());
        bridge(page.webView).onPageFinished();
        idle(1500);
        return page;
    }

    static void tapRight(ReaderActivity reader) {
        // Ten pixels from the right edge; tapAt(reader, 10) is the matching tap near the left
        // edge.
        tapAt(reader, reader.viewPager.getWidth() - 10);
    }

    static void tapAt(ReaderActivity reader, float x) {
        long t = SystemClock.uptimeMillis();
        float y = reader.viewPager.getHeight() / 2f;
        // A down and an up 50 ms apart at the same point, at mid-height. The idle gives the page
        // turn time to complete.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(300);
    }

    static <T extends Fragment> T shown(ReaderActivity reader, Class<T> type) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            // Only an added fragment counts, so a dismissed dialog is not returned. null means
            // none is shown, and tests assert it to check that a dialog closed.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    /** Opens the table of contents on one of its tabs: 0 chapters, 1 bookmarks, 2 notes. */
    static ExpandableListView tocTab(ReaderActivity reader, int tab) {
        reader.findViewById(R.id.reader_imageButton_toc).performClick();
        idle(100);
        ReaderTocDialog toc = shown(reader, ReaderTocDialog.class);
        ((ViewPager) toc.getView().findViewById(R.id.reader_fragment_toc_viewpager)).setCurrentItem(tab, false);
        idle(100);
        for (Fragment f : toc.getChildFragmentManager().getFragments()) {
            // Tab fragments are told apart by their FRAGMENT_TAG_NUMBER argument, which equals the
            // tab index.
            if (f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == tab) {
                return f.getView().findViewById(R.id.reader_fragment_toc_fragment_listview);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The reader's dialogs span the screen on a phone and take half of it on a tablet. */
    static int dialogWidth(ReaderActivity reader, boolean phone) {
        int screen = reader.getWindow().getDecorView().getWidth();
        // The cast and the halving apply to the gap alone. For a 1080-pixel screen and a 40-pixel
        // gap the phone width is 1080 − 40 / 2 = 1060; on a tablet it is 540.
        return phone ? screen - (int) reader.getResources().getDimension(R.dimen.reader_dialogfragment_gap) / 2 : screen / 2;
    }

    static void click(ExpandableListView list, int flatPosition) {
        // A flat position counts group rows and the child rows of expanded groups together, so the
        // same index points at a different entry once a group is expanded.
        list.performItemClick(null, flatPosition, 0);
        idle(500);
    }

    /** From the last chapter, the one entry of a TOC tab leads back to the first chapter. */
    static ExpandableListView tocEntryLeadsBack(ReaderActivity reader, int tab) {
        // Starts from chapter index 2 at fraction 0, so following the TOC entry is a visible move
        // back to item 0.
        reader.goToPageFraction(2, 0);
        idle(500);
        ExpandableListView list = tocTab(reader, tab);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        click(list, 0);
        assertEquals(0, reader.viewPager.getCurrentItem());
        return list;
    }

    static AlertDialog alert() {
        // The latest dialog Robolectric saw. Tests call ShadowDialog.reset() when they need to
        // tell a new dialog from an earlier one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        alert().getButton(button).performClick();
        idle(100);
    }

    static String alertMessage() {
        return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void turnsPagesSavesThePositionAndReopensThere() {
        Intent intent = readerIntent("aina", "garden42", "1001");
        ReaderActivity reader = start(intent);
        // Four chapters, one pager item each.
        assertEquals(4, reader.pagerAdapter.getCount());
        ReflowReaderFragment page = loaded(reader);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith("/OEBPS/c1.xhtml"));

        int width = page.webView.getMeasuredWidth();
        tapRight(reader);
        // The first tap scrolls one screen within the chapter. From the third screen, the next tap
        // turns to chapter 1.
        assertEquals(width, page.webView.getScrollX());
        tapRight(reader);
        tapRight(reader);
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertEquals(1, reader.bookReader.getLastVisitedPage(reader, "101"));

        SeekBar seekBar = reader.findViewById(R.id.reader_seekbar);
        // No real drag happens, so its end is signalled by calling onStopTrackingTouch directly.
        seekBar.setProgress(1);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(500);
        assertEquals(0, reader.viewPager.getCurrentItem());
        // Progress 1 lands in chapter 0 at its third screen, offset 2 × width.
        assertEquals(2 * width, loaded(reader).webView.getScrollX());

        reader.finish();
        // A fresh activity from the same intent reopens at the saved chapter and offset.
        ReaderActivity again = start(intent);
        assertEquals(0, again.viewPager.getCurrentItem());
        assertEquals(2 * width, loaded(again).webView.getScrollX());
    }

    @Test
    public void steppingBackOpensThePreviousChapterAtItsLastScreen() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        int width = loaded(reader).webView.getMeasuredWidth();
        // Jumping without a tap puts chapter 1 at its first screen, so the left tap below has no
        // earlier screen in this chapter.
        reader.viewPager.setCurrentItem(1, false);
        loaded(reader);
        tapAt(reader, 10);
        assertEquals(0, reader.viewPager.getCurrentItem());
        assertEquals(2 * width, visiblePage(reader).webView.getScrollX());
        // The seek bar label counts screens across the book.
        assertEquals("2 / 5", ((TextView) reader.findViewById(R.id.reader_textView_seekbar)).getText().toString());

        reader.goToPageFraction(1, 0);
        loaded(reader);
        tapAt(reader, 10);
        // Here the step back asks the page script to scroll to a very large offset, which the
        // browser clamps to the last screen.
        assertTrue(shadowOf(loaded(reader).webView).getLastEvaluatedJavascript().contains("document.body.scrollLeft = 999999;"));
    }

    @Test
    public void opensAProtectedBookDecryptingItsChapters() throws Exception {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1002"));
        ReflowReaderFragment page = visiblePage(reader);
        // In the protected book the chapter file on disk stays encrypted. A decrypted copy under
        // the same name is read through openFileInput.
        File chapter = reader.bookReader.getChapterFile(0);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().endsWith(chapter.getPath()));
        assertFalse(new String(Files.readAllBytes(chapter.toPath()), UTF_8).contains("The Spring"));
        try (InputStream served = reader.openFileInput(chapter.getName())) {
            assertTrue(new String(served.readAllBytes(), UTF_8).contains("<h1>The Spring</h1>"));
        }
    }

    @Test
    public void touchWhileTheBookLoadsIsIgnored() {
        // Only create() runs, so the book has not loaded yet. A touch at this point must not fail
        // or create the adapter.
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent("aina", "garden42", "1001")).create().get();
        long t = SystemClock.uptimeMillis();
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
        assertNull(reader.pagerAdapter);
    }

    @Test
    public void readingEventsGoToFirestore() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        loaded(reader);
        tapRight(reader);
        tapRight(reader);
        // The collection's documents are read as a map of maps; the last entry is the event from
        // the second tap.
        Map<String, Object> events = FirebaseFirestore.getInstance().collection("event_page-read").getDocuments();
        Map<?, ?> last = (Map<?, ?>) new ArrayList<>(events.values()).get(events.size() - 1);
        assertEquals("101", last.get("user_id"));
        assertEquals("1001", last.get("book_id"));
        // Values are stored as strings: page 2 of the five counted on the seek bar.
        assertEquals("2", last.get("page_no"));
        assertEquals("5", last.get("total_pages"));
        assertEquals("Android", last.get("os"));
    }

    @Test
    public void tocJumpsToChaptersAndSubChapters() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        ExpandableListView chapters = tocTab(reader, 0);
        assertEquals(dialogWidth(reader, true), shown(reader, ReaderTocDialog.class).getView().findViewById(R.id.reader_fragment_toc_layout).getLayoutParams().width);
        // Clicking chapter 1's group row jumps there and expands the group, leaving the dialog
        // open.
        click(chapters, 1);
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertTrue(chapters.isGroupExpanded(1));
        // With group 1 expanded its children take the following flat positions, and position 4 is
        // an entry in chapter 2; picking it closes the dialog.
        click(chapters, 4);
        assertEquals(2, reader.viewPager.getCurrentItem());
        assertNull(shown(reader, ReaderTocDialog.class));

        chapters = tocTab(reader, 0);
        // In a fresh dialog, position 1 expands chapter 1 again and position 2 is then its first
        // child, which stays in chapter 1 and closes the dialog.
        click(chapters, 1);
        click(chapters, 2);
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertNull(shown(reader, ReaderTocDialog.class));
    }

    @Test
    public void bookmarkButtonAddsAndRemovesTheBookmarkTheTocLists() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        ReflowReaderFragment page = loaded(reader);
        tapRight(reader);
        View button = page.getView().findViewById(R.id.reader_fragment_reflowable_layout_bookmark);
        button.performClick();
        // The button asks the page script for its visible text, which arrives through the bridge's
        // bookmark method; the test calls that method itself.
        assertTrue(shadowOf(page.webView).getLastEvaluatedJavascript().endsWith("window.JSInterface.bookmark(getVisibleText());"));
        String visible = "Mira found a paper packet of seeds in her grandmother's drawer. The label was faded.";
        bridge(page.webView).bookmark(visible);
        AppTest.waitUntil(() -> reader.bookReader.getBookmarks(reader, "101").size() == 1);
        Bookmark bookmark = (Bookmark) reader.bookReader.getBookmarks(reader, "101").get(0);
        // The label is cut to the first 60 characters of the text. Position 0 is the chapter
        // index.
        assertEquals(visible.substring(0, 60), bookmark.label);
        assertEquals(0, bookmark.pos);

        // The bookmark's row shows page 1. Selecting it returns to the first chapter at the screen
        // where the bookmark was made, one width in.
        View row = tocEntryLeadsBack(reader, 1).getExpandableListAdapter().getGroupView(0, false, null, null);
        assertEquals("1", ((TextView) row.findViewById(R.id.reader_fragment_toc_fragment_item_textView_page)).getText().toString());
        page = loaded(reader);
        assertEquals(page.webView.getMeasuredWidth(), page.webView.getScrollX());

        page.getView().findViewById(R.id.reader_fragment_reflowable_layout_bookmark).performClick();
        // A second press on a bookmarked screen removes the bookmark instead of adding one.
        assertTrue(reader.bookReader.getBookmarks(reader, "101").isEmpty());
    }

    /** The note dialog the page opened for a highlight, once it is shown. */
    static NoteDialogFragment noteDialog(ReaderActivity reader) {
        AppTest.waitUntil(() -> shown(reader, NoteDialogFragment.class) != null);
        return shown(reader, NoteDialogFragment.class);
    }

    /** Picks an entry of the note dialog's colour menu. */
    static void pickFromMenu(NoteDialogFragment note, int id) {
        note.getView().findViewById(R.id.reader_fragment_note_imagebutton).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's list has one row holding every menu button; the wanted button is clicked on
        // a freshly built view of that row.
        menu.getAdapter().getView(0, null, menu).findViewById(id).performClick();
    }

    @Test
    public void highlightBecomesANoteKeptForThisUserAndRestored() {
        Intent intent = readerIntent("aina", "garden42", "1001");
        ReaderActivity reader = start(intent);
        ReflowReaderFragment page = loaded(reader);
        String pageHighlights = "[{\"id\":7,\"start\":10,\"end\":33,\"color\":\"#ffcc80\"}]";
        // Stands in for the highlighter script, passing the selected text, the highlight id and
        // the page's full highlight JSON.
        bridge(page.webView).onAfterHighlight("a paper packet of seeds", 7, pageHighlights);
        NoteDialogFragment note = noteDialog(reader);
        assertEquals("a paper packet of seeds", ((TextView) note.getView().findViewById(R.id.reader_fragment_note_textview)).getText().toString());
        ((EditText) note.getView().findViewById(R.id.reader_fragment_note_edittext)).setText("Ask grandmother");
        pickFromMenu(note, R.id.reader_highlight_menu_blue);
        idle(100);
        // The new colour is applied in the page first. The page then reports the changed JSON
        // through onHighlightChanged.
        assertEquals("changeColorLastSelectedHighlight('#90caf9');", shadowOf(page.webView).getLastEvaluatedJavascript());
        String blue = pageHighlights.replace("#ffcc80", "#90caf9");
        bridge(page.webView).onHighlightChanged(7, blue);
        note.dismiss();
        idle(100);
        // Dismissing clears the page's selection and saves the note. The saved highlight keeps the
        // note text, the colour resource and the page's highlight JSON in endXPath.
        assertEquals("lastSelectedHighlights = null;", shadowOf(page.webView).getLastEvaluatedJavascript());

        Highlight saved = (Highlight) reader.bookReader.getHighlights(reader, "101").get(0);
        assertEquals("Ask grandmother", saved.text);
        assertEquals(R.color.reader_highlight_blue, saved.colorRes);
        assertEquals(blue, saved.endXPath);

        // The notes tab has this one entry, and it leads back to chapter 0.
        tocEntryLeadsBack(reader, 2);

        reader.finish();
        ReaderActivity again = start(intent);
        // After reopening, the page script is handed the stored JSON to redraw the highlight.
        assertEquals(blue, bridge(visiblePage(again).webView).onLoadHighlightFromJSON());
    }

    @Test
    public void removingAHighlightDropsItsNote() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        ReflowReaderFragment page = loaded(reader);
        ReaderWebView.JsBridge bridge = bridge(page.webView);
        bridge.onAfterHighlight("paper", 7, "[{\"id\":7,\"start\":12,\"end\":17,\"color\":\"#ffcc80\"}]");
        pickFromMenu(noteDialog(reader), R.id.reader_highlight_menu_remove);
        // Remove asks the script to drop the highlight and closes the dialog. The store is cleared
        // only by the script's onHighlightRemoved reply with the remaining highlights, none here.
        assertEquals("removeLastSelectedHighlight();", shadowOf(page.webView).getLastEvaluatedJavascript());
        idle(100);
        assertNull(shown(reader, NoteDialogFragment.class));
        bridge.onHighlightRemoved(7, "[]");
        idle(100);
        assertTrue(reader.bookReader.getHighlights(reader, "101").isEmpty());

        // a note left open while its highlight goes away closes without saving it back
        bridge.onAfterHighlight("seeds", 8, "[{\"id\":8,\"start\":28,\"end\":33,\"color\":\"#ffcc80\"}]");
        NoteDialogFragment note = noteDialog(reader);
        bridge.onHighlightRemoved(8, "[]");
        idle(100);
        note.dismiss();
        idle(100);
        assertTrue(reader.bookReader.getHighlights(reader, "101").isEmpty());
    }

    @Test
    public void aNoteDialogRecreatedWithoutItsHighlightCloses() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        // as the framework re-creates it, through the no-argument constructor
        new NoteDialogFragment().show(reader.getSupportFragmentManager(), "");
        // Without a highlight to work on, the dialog is expected to dismiss itself.
        idle(100);
        assertNull(shown(reader, NoteDialogFragment.class));
    }

    @Test
    public void textSettingsAreSavedForTheBookAndAppliedToThePage() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(R.id.reader_menu_textSettings, 0);
        idle(100);
        View font = shown(reader, FontDialogFragment.class).getView();
        assertEquals(dialogWidth(reader, true), font.findViewById(R.id.reader_fragment_font_layout_root).getLayoutParams().width);
        Spinner face = font.findViewById(R.id.reader_fragment_font_spinner_face);
        // Listeners are called directly with positions: face 2 is expected to give Georgia and
        // alignment 1 to give justify.
        face.getOnItemSelectedListener().onItemSelected(face, null, 2, 2);
        Spinner align = font.findViewById(R.id.reader_fragment_font_spinner_align);
        align.getOnItemSelectedListener().onItemSelected(align, null, 1, 1);
        // Size 10 and spacing 3 are expected to yield a text zoom of 130 and a line height of 2.0.
        for (int[] bar : new int[][]{{R.id.reader_fragment_font_seekBar_size, 10}, {R.id.reader_fragment_font_seekbar_space, 3}}) {
            SeekBar seekBar = font.findViewById(bar[0]);
            seekBar.setProgress(bar[1]);
            shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        }
        font.findViewById(R.id.reader_fragment_font_button_themeSepia).performClick();
        font.findViewById(R.id.reader_fragment_font_button_scroll).performClick();
        idle(500);

        ReflowReaderFragment page = loaded(reader);
        // The settings reach the page as one evaluated script holding the CSS rules.
        String css = shadowOf(page.webView).getLastEvaluatedJavascript();
        // toHexString of an opaque ARGB colour has eight digits, and dropping the first two
        // removes the alpha; for example, ff704214 becomes 704214.
        String sepia = Integer.toHexString(reader.getColor(R.color.ReaderSephia)).substring(2);
        for (String rule : new String[]{"font-family:Georgia", "text-align: justify", "line-height:2.0", "background-color:#" + sepia, "overflow-y:scroll"}) {
            assertTrue(rule, css.contains(rule));
        }
        assertEquals(130, page.webView.getSettings().getTextZoom());
        // Sepia is stored as theme 2 in this user's settings for the book.
        assertEquals(2, reader.bookReader.getReaderSettings(reader, "101").theme);
    }

    @Test
    public void linksJumpOrOpenTheBrowserAndImagesOpenFullScreen() {
        Intent intent = readerIntent("aina", "garden42", "1001");
        ReaderActivity reader = start(intent);
        ReflowReaderFragment page = loaded(reader);
        String folder = "file://" + reader.bookReader.opfFile.getParent();
        // A file link into the book's own folder turns to that chapter, c3 at pager item 2.
        bridge(page.webView).onLinkClick(folder + "/c3.xhtml");
        idle(400);
        assertEquals(2, reader.viewPager.getCurrentItem());
        page = loaded(reader);
        // A web link leaves the app through an ACTION_VIEW intent.
        bridge(page.webView).onLinkClick("https://support.example/hc/en-us");
        idle(400);
        Intent browser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://support.example/hc/en-us", browser.getDataString());
        // An image opens in ReaderImageActivity with its path in TAG_LINK.
        bridge(page.webView).showImage(folder + "/images/cover.png");
        idle(100);
        Intent image = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(folder + "/images/cover.png", image.getStringExtra("TAG_LINK"));

        reader.finish();
        // In lockdown mode the same web link starts nothing.
        ReaderActivity locked = start(intent.putExtra(ReaderActivity.LOCKDOWN_EXTRA, true));
        bridge(loaded(locked).webView).onLinkClick("https://support.example/hc/en-us");
        idle(400);
        assertNull(shadowOf(locked).getNextStartedActivity());
    }

    @Test
    public void endOfBookShowsTheBookWithReviewAndShare() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1001"));
        SeekBar seekBar = reader.findViewById(R.id.reader_seekbar);
        // Going to the seek bar's maximum shows the end-of-book page.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(500);
        View end = shown(reader, EndOfBookFragment.class).getView();
        assertEquals("The Little Garden", ((TextView) end.findViewById(R.id.reader_fragment_endofbook_titleTextview)).getText().toString());
        assertEquals("Siti Aminah", ((TextView) end.findViewById(R.id.reader_fragment_endofbook_authorTextview)).getText().toString());
        end.findViewById(R.id.reader_fragment_endofbook_reviewButton).performClick();
        Intent review = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        // The review screen receives the booklist item as JSON.
        assertTrue(review.getStringExtra("BOOKLIST_TAG_BOOKLIST_ITEM").contains("\"bookId\":\"1001\""));
        end.findViewById(R.id.reader_fragment_endofbook_shareButton).performClick();
        // Share goes through a chooser, so the real intent is its EXTRA_INTENT. Its text begins
        // with the title and author joined by a dash.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Little Garden - Siti Aminah"));
    }

    @Test
    public void previewStopsAtItsLimitAndOffersTheStore() throws Exception {
        // This account reads book 1001 as a preview: the seek bar stops at 3, the table of
        // contents is hidden and text settings do not open.
        ReaderActivity reader = start(readerIntent("badrul", "river77", "1001"));
        SeekBar seekBar = reader.findViewById(R.id.reader_seekbar);
        assertEquals(3, seekBar.getMax());
        assertEquals(View.GONE, reader.findViewById(R.id.reader_imageButton_toc).getVisibility());
        ((Toolbar) reader.findViewById(R.id.reader_toolbar)).getMenu().performIdentifierAction(R.id.reader_menu_textSettings, 0);
        idle(100);
        assertNull(shown(reader, FontDialogFragment.class));

        // Reaching the limit opens a dialog offering the subscription packages.
        seekBar.setProgress(3);
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Access this e-book and more titles in our subscription packages", alertMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderPopupWebActivity.class.getName(), store.getComponent().getClassName());
        // The store link carries the user's access token, and the stub server answers it with 200.
        assertTrue(store.getStringExtra("TAG_LINK").startsWith("https://bookstore.example/loginapi/mobile/" + reader.user.accessToken + "/"));
        assertEquals(200, ((HttpURLConnection) new URL(store.getStringExtra("TAG_LINK")).openConnection()).getResponseCode());
        assertEquals("false", PreferenceUtils.getStringFromFile(reader, "subscribedChecker"));

        seekBar.setProgress(0);
        // Clearing the latest dialog lets the wait below see the new dialog rather than the old
        // one.
        ShadowDialog.reset();
        seekBar.setProgress(3);
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // Declining returns the reader to the first page.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, reader.viewPager.getCurrentItem());
    }

    @Test
    public void subscribedReaderAddsThePreviewToThePocket() {
        Intent intent = readerIntent("badrul", "river77", "1001");
        // The account is marked subscribed after the intent is built but before the reader opens.
        server.setSubscribed("102", true);
        ReaderActivity reader = start(intent);
        ((SeekBar) reader.findViewById(R.id.reader_seekbar)).setProgress(3);
        AppTest.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // For a subscriber, accepting adds the book to the pocket instead of opening the store. A
        // second dialog confirms it, and its OK finishes the reader.
        press(DialogInterface.BUTTON_POSITIVE);
        AppTest.waitUntil(() -> "The book is in your pocket now.".equals(alertMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(reader.isFinishing());
    }
}
