/*
 * Drives the reader over a fixed-layout book (book 1003) using the helpers and WebView shadow of
 * ReflowReaderTest. A page is found by matching each ReaderPageFragment's FRAGMENT_TAG_NUMBER
 * argument to the pager's current item. Its content is read from the HTML last loaded into its
 * WebView with a base URL. The tests compare a phone in landscape, which shows one page per
 * screen, with a tablet in landscape, which pairs pages into spreads held in frame1 and frame2.
 * They reach the page scripts by calling the JavaScript bridges directly, as the scripts would.
 */
package app.reader.page;

import static app.reader.page.ReflowReaderTest.dialogWidth;
import static app.reader.page.ReflowReaderTest.idle;
import static app.reader.page.ReflowReaderTest.noteDialog;
import static app.reader.page.ReflowReaderTest.readerIntent;
import static app.reader.page.ReflowReaderTest.shown;
import static app.reader.page.ReflowReaderTest.start;
import static app.reader.page.ReflowReaderTest.tapRight;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderPopupWebActivity;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import testsupport.AppTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReflowReaderTest.ChapterWebView.class)
public class FixedReaderTest {

    @Before
    public void setUp() {
        // Called before every test so that readerIntent's sign-in and download have the stub
        // server to talk to; the returned instance is not needed here.
        AppTest.server();
    }

    /**
     * Off-screen pages the pager keeps alive are skipped. If no fragment matches the current item,
     * the test fails.
     */
    static View visiblePage(ReaderActivity reader) {
        for (Fragment f : reader.getSupportFragmentManager().getFragments()) {
            if (f instanceof ReaderPageFragment && f.getArguments().getInt("FRAGMENT_TAG_NUMBER") == reader.viewPager.getCurrentItem()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Resource qualifiers for a 1024dp by 768dp landscape screen, wide enough for two-page
     * spreads.
     */
    static final String TABLET = "w1024dp-h768dp-land";

    static WebView webView(ReaderActivity reader) {
        return visiblePage(reader).findViewById(R.id.reader_fragment_fixed_webview);
    }

    /**
     * The tests search this markup for frame ids, chapter paths and which highlighter script was
     * included.
     */
    static String spread(ReaderActivity reader) {
        return shadowOf(webView(reader)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    @Config(qualifiers = "land")
    public void fixedLayoutShowsOnePagePerScreenOnAPhone() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1003"));
        // Five content pages, one pager item each.
        assertEquals(5, reader.pagerAdapter.getCount());
        String page = spread(reader);
        assertTrue(page.contains("id='frame1'") && page.contains("/OEBPS/c1.xhtml'") && page.contains("TextHighlighter.js"));
        assertFalse(page.contains("id='frame2'"));
        tapRight(reader);
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertTrue(spread(reader).contains("/OEBPS/c2.xhtml'"));
        // The position is stored as the page index (1 for the second page) under user id 101.
        assertEquals(1, reader.bookReader.getLastVisitedPage(reader, "101"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void landscapeSpreadsTwoPagesAndSearchJumpsToTheSpreadOfAMatch() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1003"));
        // Five pages taken in pairs give three spreads: c1 with c2, c3 with c4, and the last page
        // alone.
        assertEquals(3, reader.pagerAdapter.getCount());
        String page = spread(reader);
        assertTrue(page.contains("/OEBPS/c1.xhtml'") && page.contains("id='frame2'") && page.contains("/OEBPS/c2.xhtml'"));
        assertTrue(page.contains("TextHighlighterSpread.js"));
        reader.findViewById(R.id.reader_imageButton_toc).performClick();
        idle(100);
        // On a tablet the table of contents takes half the screen width.
        assertEquals(dialogWidth(reader, false), shown(reader, ReaderTocDialog.class).getView().findViewById(R.id.reader_fragment_toc_layout).getLayoutParams().width);
        shown(reader, ReaderTocDialog.class).dismiss();

        Toolbar toolbar = reader.findViewById(R.id.reader_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.reader_menu_search).getActionView();
        // the query edited while its scan runs: the scan's matches don't come back
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The completed-task count taken before the first search lets the wait below tell when
        // that scan has finished, even though it adds no suggestions.
        long done = pool.getCompletedTaskCount();
        search.setQuery("mountain", true);
        // Changing the text without submitting makes the running scan's results stale.
        search.setQuery("mount", false);
        AppTest.waitUntil(() -> pool.getCompletedTaskCount() > done);
        assertEquals(0, search.getSuggestionsAdapter().getCount());
        search.setQuery("mountain", true);
        // Two matches come back, each with its page number; the second row is the match on page 4.
        AppTest.waitUntil(() -> search.getSuggestionsAdapter().getCount() == 2);
        View row = search.getSuggestionsAdapter().getView(1, null, new FrameLayout(reader));
        assertTrue(((TextView) row.findViewById(R.id.reader_search_item_textView_text)).getText().toString().contains("above the mountain"));
        assertEquals("4", ((TextView) row.findViewById(R.id.reader_search_item_textView_page)).getText().toString());
        row.findViewById(R.id.reader_search_item_layout_root).performClick();
        idle(500);
        // Page 4 sits in the second spread (pages 3 and 4), so the pager moves to item 1. The
        // submitted query is kept on the reader.
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertEquals("mountain", reader.searchQuery);
        assertTrue(spread(reader).contains("/OEBPS/c4.xhtml'"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void eachPageOfASpreadKeepsItsOwnBookmarksAndHighlights() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1003"));
        View page = visiblePage(reader);
        WebView webView = webView(reader);
        // The left page's bridge is registered as JSInterface and the right page's as
        // JSInterfaceSpread.
        ReaderPageFragment.PageJsBridge first = (ReaderPageFragment.PageJsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
        ReaderPageFragment.SpreadHighlightBridge second = (ReaderPageFragment.SpreadHighlightBridge) shadowOf(webView).getJavascriptInterface("JSInterfaceSpread");

        page.findViewById(R.id.reader_fragment_fixed_layout_bookmark).performClick();
        assertEquals("window.JSInterface.bookmark(bookmark());", shadowOf(webView).getLastEvaluatedJavascript());
        // Stands in for the script's reply, carrying the left page's visible text.
        first.bookmark("A red circle rolls across the page like a ball.");
        // each bookmark is saved on a thread of its own, as a tap at a time
        AppTest.waitUntil(() -> reader.bookReader.getBookmarks(reader, "101").size() == 1);
        page.findViewById(R.id.reader_fragment_fixed_layout_bookmarkLeft).performClick();
        assertEquals("window.JSInterface.bookmarkSpread(bookmarkSpread());", shadowOf(webView).getLastEvaluatedJavascript());
        // A blank reply for the right page still saves a bookmark. It is labelled with the
        // one-based page number, Page 2, at position 1.
        first.bookmarkSpread(" ");
        AppTest.waitUntil(() -> reader.bookReader.getBookmarks(reader, "101").size() == 2);
        ArrayList<Bookmark> bookmarks = reader.bookReader.getBookmarks(reader, "101");
        assertEquals(0, bookmarks.get(0).pos);
        assertEquals(1, bookmarks.get(1).pos);
        assertEquals("Page 2", bookmarks.get(1).label);

        String highlights = "[{\"id\":5,\"start\":2,\"end\":8,\"color\":\"#ffcc80\"}]";
        // A highlight reported by the right page opens the note dialog. Dismissing the dialog
        // clears the selection in frame2 only and saves the highlight at position 1.
        second.onAfterHighlight("square", 5, highlights);
        noteDialog(reader).dismiss();
        idle(100);
        assertEquals("document.getElementById('frame2').contentWindow.lastSelectedHighlights = null;", shadowOf(webView).getLastEvaluatedJavascript());
        Highlight saved = (Highlight) reader.bookReader.getHighlights(reader, "101").get(0);
        assertEquals(1, saved.position);
        // Each page gets only its own highlights back: the right page receives the JSON, the left
        // page an empty string.
        assertEquals(highlights, second.onLoadHighlightFromJSON());
        assertEquals("", first.onLoadHighlightFromJSON());

        // copy sends each page's selection; the page without one leaves the clipboard alone
        first.onTextCopy("A red circle");
        first.onTextCopy("");
        idle(100);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A red circle", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void linksOnAFixedPageJumpOrOpenThePopupOnce() {
        ReaderActivity reader = start(readerIntent("aina", "garden42", "1003"));
        WebView webView = webView(reader);
        String vimeo = "https://vimeo.com/76979871";
        // A link the WebView would navigate to opens the popup activity with the URL in TAG_LINK.
        // The null check that follows shows it opened exactly once.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, vimeo);
        Intent popup = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderPopupWebActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(vimeo, popup.getStringExtra("TAG_LINK"));
        assertNull(shadowOf(reader).getNextStartedActivity());

        ReaderPageFragment.PageJsBridge bridge = (ReaderPageFragment.PageJsBridge) shadowOf(webView).getJavascriptInterface("JSInterface");
        // The same link reported by the page script also opens exactly one popup.
        bridge.onLinkClick(vimeo);
        idle(100);
        assertEquals(ReaderPopupWebActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(reader).getNextStartedActivity());
        // A file link into the book's own folder turns the page instead; on a phone c3 is pager
        // item 2.
        bridge.onLinkClick("file://" + reader.bookReader.opfFile.getParent() + "/c3.xhtml");
        idle(500);
        assertEquals(2, reader.viewPager.getCurrentItem());

        // Starts the recorded popup intent and checks that its WebView loaded the same URL.
        ReaderPopupWebActivity shown = Robolectric.buildActivity(ReaderPopupWebActivity.class, popup).setup().get();
        idle(600);
        assertEquals(vimeo, shadowOf((WebView) shown.findViewById(R.id.reader_popup_webview)).getLastLoadedUrl());
    }
}
