/*
 * Shows one reader page, or a two-page spread, in a WebView owned by the hosting reader activity,
 * and stores the bookmarks and highlights that the page's scripts report. onCreateView turns the
 * fragment argument into a chapter index. setupPage then configures the WebView, attaches two
 * JavaScript bridges, loads the chapter file or files and wires the bookmark buttons. The bridge
 * methods run on the WebView's background thread, and most of them post their work to the main
 * looper. Storage goes through activity.bookReader, keyed by the user's name; the spread bridge
 * and the second bookmark button address pageIndex + 1, the others pageIndex.
 */
package app.reader.page;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bramelia.android.R;
import com.bramelia.android.reader.Activities.ReaderActivity;
import com.bramelia.android.reader.Activities.ReaderPopupWebActivity;
import com.bramelia.android.reader.BTDI.TestWebView;
import com.bramelia.android.reader.Models.Bookmark;
import com.bramelia.android.reader.Models.Highlight;
import com.bramelia.android.reader.Views.ReaderWebView;

import app.util.AnimationHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Every field and callback reads through the ReaderActivity cast in onCreateView, so this fragment
 * must be hosted by that activity; instances are created through newInstance so the position
 * argument is present when initPage reads it.
 */
public class ReaderPageFragment extends Fragment {

    //WebView
    private ReaderWebView webView;

    private View rootView;
    private View loadingLayout;
    /**
     * bookmarkLayout toggles the bookmark for pageIndex, and bookmarkLeftLayout toggles the one
     * for pageIndex + 1; the second is visible only in double-page mode.
     */
    private View bookmarkLayout, bookmarkLeftLayout;
    /**
     * Each icon is VISIBLE when its page has a stored bookmark and INVISIBLE otherwise, so the
     * button keeps its space in the layout.
     */
    private ImageView bookmarkIcon, bookmarkLeftIcon;
    /**
     * Chapter index of the first page shown; in double-page mode it is the argument times two, so
     * argument 3 shows chapters 6 and 7.
     */
    private int pageIndex;

    //Activity refs
    ReaderActivity activity;

    //------------------------------------------Private functions--------------------------------------------------------------------
    private void destroyWebView(){
        // webView is assigned early in setupPage, even when the book is missing, so this is null
        // only if the view was never created.
        if(webView != null){
            webView.reset();
        }
    }

    //------------------------------------------Public functions--------------------------------------------------------------------

    public static ReaderPageFragment newInstance(int num) {
        ReaderPageFragment f = new ReaderPageFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        // The same key is read back in initPage; the value is a position, not yet a chapter index.
        args.putInt("FRAGMENT_TAG_NUMBER", num);
        f.setArguments(args);

        return f;
    }

    /**
     * For fixed-layout books in double-page mode, the next chapter is passed as the spread page
     * when it exists. With 7 chapters and pageIndex 6, index 7 is not below 7, so spreadPage stays
     * null and one page loads. An index at or past the chapter count hides every view and leaves a
     * blank page. Any exception from reading or loading a chapter is rendered as HTML text in the
     * WebView, and the bookmark button is hidden.
     */
    private void loadPageContent(){
        try {
            if(pageIndex < activity.bookReader.getChapterCount()){
                File spreadPage = null;
                if(!activity.bookReader.isReflowable()){
                    if(activity.isDoublePage() && pageIndex + 1 < activity.bookReader.getChapterCount()){
                        spreadPage = activity.bookReader.getChapterFile(pageIndex + 1);
                    }
                }

                webView.loadChapter(activity.bookReader.getChapterFile(pageIndex), spreadPage, activity.delayMs);
            }else{
                loadingLayout.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                bookmarkLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            //Show error msg in WebView
            webView.loadData("Error : " + e.getMessage(), "text/html", "utf-8");
            bookmarkLayout.setVisibility(View.GONE);
        }
    }

    //----------------------------------------Life Cycles callback-----------------------------------------------------------------




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // getActivity is cast without a check; any other host activity makes this throw
        // ClassCastException.
        activity = (ReaderActivity) getActivity();
        // Forces light mode for the whole app each time a page view is created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        rootView = inflater.inflate(R.layout.reader_fragment_fixed, container, false);

        initPage(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyWebView();
    }

    private void initPage(View rootView) {

        // In single-page mode the argument is used unchanged as the chapter index.
        pageIndex = getArguments().getInt("FRAGMENT_TAG_NUMBER");
        if(activity.isDoublePage()){
            pageIndex = getArguments().getInt("FRAGMENT_TAG_NUMBER") * 2;
        }
        setupPage(rootView);

    }

    private void setupPage(View rootView){

        // Assigned before the null check so that onDestroyView can still reset the WebView; on the
        // early return the other views stay null and nothing is loaded.
        webView = rootView.findViewById(R.id.reader_fragment_fixed_webview);
        if(activity.bookReader == null){
            Log.e("ReaderFragmentFixed","Book object is null in setupPage()");
            return;
        }

        bookmarkIcon = rootView.findViewById(R.id.reader_fragment_fixed_imageView_bookmark);
        bookmarkLeftIcon = rootView.findViewById(R.id.reader_fragment_fixed_imageView_bookmarkLeft);
        bookmarkLayout = rootView.findViewById(R.id.reader_fragment_fixed_layout_bookmark);
        bookmarkLeftLayout = rootView.findViewById(R.id.reader_fragment_fixed_layout_bookmarkLeft);
        loadingLayout = rootView.findViewById(R.id.reader_fragment_fixed_layout_loading);

        // The first argument is 2 for reflowable books and 1 otherwise; the book key, session key
        // and right-to-left flag come from the activity.
        webView.configure(activity.bookReader.isReflowable() ? 2 : 1, activity.getBookKey(), activity.user.sessionKey, null, activity.bookReader.isRightToLeft());
        webView.setLockdown(activity.lockdown);
        // Page scripts reach these objects by the names given here; the evaluateJs strings in
        // setupBookmarkButtons call window.JSInterface directly.
        webView.addJavascriptInterface(new PageJsBridge(), "JSInterface");
        webView.addJavascriptInterface(new SpreadHighlightBridge(), "JSInterfaceSpread");

        webView.setWebViewClientManual(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // A pending search query is used once: findAll marks the matches on the first
                // finished load, and clearing the query stops later page loads from searching
                // again.
                if(activity.searchQuery != null) {
                    view.findAll(activity.searchQuery);
                    activity.searchQuery = null;
                }

                 activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         loadingLayout.setVisibility(View.GONE);
                     }
                 });

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true stops the WebView from navigating. Reflowable links whose file
                // name contains "-esen" open in the popup activity with no transition animation.
                // In fixed-layout books, URLs containing "vimeo" open in the popup. Every other
                // URL gets the default handling.
                if(activity.bookReader.isReflowable() && new File(url).getName().contains("-esen")){

                    Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class).putExtra("TAG_LINK",url);
                    startActivity(intent);
                    getActivity().overridePendingTransition(0, 0);
                    return true;
                }else if(!activity.bookReader.isReflowable() && url.contains("vimeo")){

                    Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class).putExtra("TAG_LINK",url);
                    startActivity(intent);
                    return true;
                }else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        loadPageContent();

        setupBookmarkButtons();

    }

    /**
     * Carries the same highlight callbacks as PageJsBridge but applies each one to pageIndex + 1,
     * the second page of a spread. Writes are posted to the main looper because saveHighlight
     * reads the WebView, which must happen on that thread.
     */
    public class SpreadHighlightBridge{

        @JavascriptInterface public void onSelectHighlight(long id){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    selectHighlight(id);
                }
            });
        }

        @JavascriptInterface public void onAfterHighlight(String selectedText, long id, String range){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    saveHighlight(selectedText, id, range, pageIndex + 1);
                }
            });
        }

        @JavascriptInterface public void onHighlightRemoved(long id, String range) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeHighlight(id, range, pageIndex + 1);
                }
            });

        }

        /**
         * Answered on the calling JavaScript thread without posting, because the script needs the
         * value returned; it is the stored range string, or "" when the page has none.
         */
        @JavascriptInterface public String onLoadHighlightFromJSON(){

            return getHighlightRange((pageIndex + 1));
        }

        @JavascriptInterface public void onHighlightChanged(long id, String range){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateHighlightRange(id, range, pageIndex + 1);
                }
            });

        }

    }

    public class PageJsBridge {

        /**
         * Runs the storage read, append and save on a new thread, then animates the given icon in
         * on the UI thread. The snippet is kept when it has any non-space character and is longer
         * than 3 characters, spaces counted: "a b " (length 4) is kept. Otherwise the label is
         * "Page N" with N = index + 1, so index 4 with snippet "  ab" stores "Page 5". Duplicates
         * are not checked here; setupBookmarkButtons only asks for a bookmark when none exists.
         */
        private void saveBookmark(final int index, final String snippet, final View view){

            new Thread(new Runnable() {
                @Override
                public void run() {

                    ArrayList<Bookmark> bookmarks = activity.bookReader.getBookmarks(activity, activity.user.username);

                    if(!snippet.replace(" ", "").isEmpty() && snippet.length() > 3){
                        bookmarks.add(new Bookmark(index, snippet));
                    }else{
                        bookmarks.add(new Bookmark(index, "Page " + (index + 1)));
                    }

                    activity.bookReader.saveBookmarks(activity, activity.user.username, bookmarks);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimationHelper.showWithPushDown(activity, view, 150);
                        }
                    });
                }
            }).start();
        }

        @JavascriptInterface public void bookmark(String snippet){

            // Called by the page script that setupBookmarkButtons triggers for the first button.
            saveBookmark(pageIndex,  snippet, bookmarkIcon);
        }

        @JavascriptInterface public void bookmarkSpread(String snippet){

            // Reached through bookmarkSpread() from the second button; the bookmark belongs to the
            // spread's second page and animates its icon.
            saveBookmark(pageIndex + 1, snippet, bookmarkLeftIcon);
        }

        @JavascriptInterface public void onAfterHighlight(String selectedText, long id, String range){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Posted because saveHighlight reads the WebView's progress, which must be
                    // read on the main thread.
                    saveHighlight(selectedText, id, range, pageIndex);
                }
            });
        }

        @JavascriptInterface
        public String onLoadHighlightFromJSON(){

            return getHighlightRange(pageIndex);
        }

        @JavascriptInterface public void onSelectHighlight(long id){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    selectHighlight(id);
                }
            });
        }

        @JavascriptInterface public void onTextCopy(String text){

            // A spread sends each frame's selection; the frame without one sends "", which is skipped
            if(text.isEmpty()) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the first line is copied, so "one\ntwo" copies "one"; a text that
                    // starts with a newline copies an empty first line.
                    String firstLine = text.split("\\n")[0];
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", firstLine);
                    clipboard.setPrimaryClip(clip);
                }
            });
            Toast.makeText(getContext(), "text copied", Toast.LENGTH_SHORT).show();
        }

        /**
         * Shares only the first line of the selection. The resolveActivity check skips the launch
         * when no app accepts plain text, which avoids ActivityNotFoundException.
         */
        @JavascriptInterface public void onTextShare(String text){

            if(text.isEmpty()) return;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String firstLine = text.split("\\n")[0];

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, firstLine);
                    sendIntent.setType("text/plain");
                    if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(sendIntent);
                    }
                }
            });
        }

        @JavascriptInterface public void onHighlightChanged(long id, String range){

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updateHighlightRange(id, range, pageIndex);
                }
            });
        }

        @JavascriptInterface
        public void showImage(String src){
        }

        @JavascriptInterface public void onHighlightRemoved(long id, String range) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    removeHighlight(id, range, pageIndex);
                }
            });
        }

        /**
         * Runs on the UI thread. Reflowable "-esen" links are sent on by keyword, but only when
         * the app_name resource equals one exact title. "solar", "wind" and "wave" are tested in
         * that order against the whole URL, while "ar" and "vr" must be whole words in the file
         * name: "x-ar-esen.html" matches, "card-esen.html" does not. Each match opens TestWebView
         * with a fixed media URL and an event name. Any other link opens in the popup.
         */
        @JavascriptInterface public void onLinkClick(final String url){

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(activity.bookReader.isReflowable() && new File(url).getName().contains("-esen")){

                        Log.i(":FragmentFixedTTT", "Url: " + url);
                        if (url.contains("solar" ) && activity.getResources().getString(R.string.app_name).equals("RBT Tahun 5 SK"))
                        {

                            Intent intent = new Intent(getActivity(), TestWebView.class);
                            intent.putExtra("url","https://media.example/stu_media/btdixm/ms23-solar.mp4");
                            intent.putExtra("event",  "light");
                            startActivity(intent);

                        }
                        else if (url.contains("wind" ) && activity.getResources().getString(R.string.app_name).equals("RBT Tahun 5 SK"))
                        {
                            Intent intent = new Intent(getActivity(), TestWebView.class);
                            intent.putExtra("url","https://media.example/stu_media/btdixm/ms23-wind.mp4");
                            intent.putExtra("event", "wind");
                            startActivity(intent);
                        }
                        else if (url.contains("wave" ) && activity.getResources().getString(R.string.app_name).equals("RBT Tahun 5 SK"))
                        {
                            Intent intent = new Intent(getActivity(), TestWebView.class);
                            intent.putExtra("url","https://media.example/stu_media/btdixm/ms23-wave.mp4");
                            intent.putExtra("event", "shake");
                            startActivity(intent);

                        }
                        else if (new File(url).getName().matches(".*\\bar\\b.*") && activity.getResources().getString(R.string.app_name).equals("RBT Tahun 5 SK"))
                        {
                            Intent intent = new Intent(getActivity(), TestWebView.class);
                            intent.putExtra("url","https://media.example/stu_media/demo003/ar_android.iframe/index.html");
                            intent.putExtra("event", "ar");
                            startActivity(intent);

                        }
                        else if (new File(url).getName().matches(".*\\bvr\\b.*") && activity.getResources().getString(R.string.app_name).equals("RBT Tahun 5 SK"))
                        {
                            Intent intent = new Intent(getActivity(), TestWebView.class);
                            intent.putExtra("url","https://media.example/stu_media/demo003/vr.mp4");
                            intent.putExtra("event", "vr");
                            startActivity(intent);

                        }

                        else {

                            Intent intent = new Intent(getActivity(), ReaderPopupWebActivity.class).putExtra("TAG_LINK",url);
                            Log.v("FragmentFixed", url);
                            startActivity(intent);
                        }
                    }else {

                        try {
                            // Links that resolve to a chapter turn the reader to that chapter's
                            // position; in double-page mode chapter 7 maps to position 3 by
                            // integer division.
                            activity.goToPage(activity.bookReader.findChapterIndex(url) / (activity.isDoublePage() ? 2 : 1), true);
                        } catch (Exception e) {

                            Log.v("FragmentFixed", e.getMessage());

                            // Reached when the link is not a chapter or navigation throws. Vimeo
                            // links open in the popup. Other absolute URIs open in an external
                            // browser only when lockdown is off. Anything else is ignored.
                            Uri uri = Uri.parse(url);

                            if (url.contains("vimeo")) {
                                Log.v("FragmentFixed", url);
                                getContext().
                                        startActivity(new Intent(getContext(), ReaderPopupWebActivity.class).
                                                putExtra("TAG_LINK", url));
                            } else if (uri.isAbsolute() && !activity.lockdown) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivity(intent);
                            }
                        }
                    }

                }
            });
        }

    }

    /**
     * Scans the stored list linearly, comparing each bookmark's pos to a chapter index, and stops
     * at the first match. The read happens on the calling thread, which is the UI thread in
     * setupBookmarkButtons.
     */
    public boolean hasBookmark(int pageNumber){

        boolean exist = false;
        ArrayList<Bookmark> bookmarks = activity.bookReader.getBookmarks(activity, activity.user.username);
        for(int i = 0; i < bookmarks.size(); i++){

            if(bookmarks.get(i).pos == pageNumber){
                exist = true;
                break;
            }
        }

        return exist;
    }


    /**
     * On a background thread, every stored highlight on the same page gets the new range, and the
     * new entry is appended with that range too. All entries of a page therefore hold the latest
     * range string for that page. After saving, the new highlight's note dialog opens on the UI
     * thread through selectHighlight.
     */
    public void saveHighlight(String selectedText, long id, String range, int pageNumber){

        // Read here, on the main thread, as the WebView must be
        final float progress = webView.getCurrentProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {

                ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);

                for(int j = 0; j < highlights.size(); j++){
                    Highlight highlight = highlights.get(j);
                    if(highlight.position == pageNumber){
                        highlight.endXPath = range;
                    }
                }

                highlights.add(new Highlight(pageNumber, progress,
                        id, selectedText, range));

                activity.bookReader.saveHighlights(activity, activity.user.username, highlights);

                //Open the dialog for the new highlight, on the main thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectHighlight(id);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the range of the first entry on the page, or "" when none exists. Taking the first
     * entry is enough because saveHighlight, updateHighlightRange and removeHighlight set all
     * entries they keep on a page to the same range.
     */
    public String getHighlightRange(int pageNumber){

        String json = "";
        ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);
        for(int j = 0; j < highlights.size(); j++){
            Highlight highlight = highlights.get(j);
            if(highlight.position == pageNumber){
                json = highlight.endXPath;
                break;
            }
        }

        return json;

    }

    /**
     * Opens the dialog for the first highlight whose id matches; an unknown id does nothing.
     */
    public void selectHighlight(long id){

        ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);
        for(int j = 0; j < highlights.size(); j++){
            Highlight highlight = highlights.get(j);
            if(highlight.id == id){
                showHighlightDialog(highlight);

                break;
            }
        }
    }

    /**
     * Sets the range on every entry of the page and saves, even when no entry matched.
     */
    public void updateHighlightRange(long id, String range, int pageNumber){

        ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);

        for(int j = 0; j < highlights.size(); j++){
            Highlight highlight = highlights.get(j);
            if(highlight.position == pageNumber){
                highlight.endXPath = range;
            }
        }

        activity.bookReader.saveHighlights(activity, activity.user.username, highlights);

    }

    private void showHighlightDialog(Highlight highlight) {

        // The WebView is handed to the dialog together with the highlight; the empty string is the
        // fragment tag.
        DialogFragment dialogFragment = NoteDialogFragment.newInstance(highlight, webView);
        dialogFragment.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Sets the initial state of each button from storage, then attaches click handlers that toggle
     * the bookmark.
     */
    private void setupBookmarkButtons(){

        if(hasBookmark(pageIndex)){
            bookmarkIcon.setVisibility(View.VISIBLE);
        }else{
            bookmarkIcon.setVisibility(View.INVISIBLE);
        }

        bookmarkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Removing happens on the UI thread and drops only the first entry for this page.
                // Adding goes through the page script, which calls back into PageJsBridge.bookmark
                // and then saveBookmark. Reflowable pages send their body text, and fixed-layout
                // pages use their own bookmark() function.
                if (hasBookmark(pageIndex)) {

                    ArrayList<Bookmark> marks = activity.bookReader.getBookmarks(activity, activity.user.username);
                    for(int i = 0; i < marks.size(); i++){
                        Bookmark bm = marks.get(i);
                        if(bm.pos == pageIndex){
                            marks.remove(i);
                            break;
                        }
                    }

                    activity.bookReader.saveBookmarks(activity, activity.user.username, marks);

                    AnimationHelper.hideWithPushUp(activity, bookmarkIcon, 150);

                }else {

                    if (activity.bookReader.isReflowable()) {
                        //Bookmark using the page's text content
                        webView.evaluateJs("window.JSInterface.bookmark(document.body.innerText);");

                    } else {

                        webView.evaluateJs("window.JSInterface.bookmark(bookmark());");

                    }
                }
            }
        });

        // In double-page mode the first button moves to START gravity, and the second button
        // handles pageIndex + 1 through the script function bookmarkSpread().
        if(activity.isDoublePage()){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bookmarkLayout.getLayoutParams();
            params.gravity = Gravity.START;

            bookmarkLayout.setLayoutParams(params);

            bookmarkLeftLayout.setVisibility(View.VISIBLE);

            if(hasBookmark(pageIndex + 1)){
                bookmarkLeftIcon.setVisibility(View.VISIBLE);
            }else{
                bookmarkLeftIcon.setVisibility(View.INVISIBLE);
            }

            bookmarkLeftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(hasBookmark(pageIndex + 1)){

                        ArrayList<Bookmark> bookmarks = activity.bookReader.getBookmarks(activity, activity.user.username);
                        for(int i = 0; i < bookmarks.size(); i++){
                            Bookmark bm = bookmarks.get(i);
                            if(bm.pos == (pageIndex + 1)){
                                bookmarks.remove(i);
                                break;
                            }
                        }
                        activity.bookReader.saveBookmarks(activity, activity.user.username, bookmarks);

                        AnimationHelper.hideWithPushUp(activity, bookmarkLeftIcon, 150);

                    }else{

                        webView.evaluateJs("window.JSInterface.bookmarkSpread(bookmarkSpread());");
                    }
                }
            });

        }else{
            bookmarkLeftLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A single pass removes the highlight with the given id, on any page. Every other entry on the
     * page gets the new range and is removed as well when that range is empty or "[]". The j--
     * step re-checks the element that shifts into slot j. For example, [A(id 1, page 4), B(id 2,
     * page 4)] with id 1 and range "[]": A goes, j returns to 0, B is now at slot 0 and is dropped
     * too, and the saved list is empty.
     */
    public void removeHighlight(long id, String range, int pageNumber){

        ArrayList<Highlight> highlights = activity.bookReader.getHighlights(activity, activity.user.username);

        for(int j = 0; j < highlights.size(); j++){
            Highlight highlight = highlights.get(j);
            if(highlight.id == id){
                highlights.remove(j);
                j--;
            }else if(highlight.position == pageNumber){
                highlight.endXPath = range;
                //Drop the page entry when its highlight data is empty
                if(TextUtils.isEmpty(range) || highlight.endXPath.equals("[]")){
                    highlights.remove(j);
                    j--;
                }
            }
        }

        activity.bookReader.saveHighlights(activity, activity.user.username, highlights);
    }
}
