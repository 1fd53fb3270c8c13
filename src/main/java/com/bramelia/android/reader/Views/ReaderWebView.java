/*
 * Displays book chapters in one of three modes, each chosen by readMode: reflowable text laid out
 * as horizontal CSS columns and paged by swipes, a fixed-layout spread that places one or two
 * chapter files side by side in iframes, and pages loaded as they are with only click and
 * highlighter scripts injected. configure has to run first; it stores the mode, key material and
 * direction, resets the view, and sets WebSettings. loadChapter then decrypts on an AsyncTask when
 * a key is set and loads the result on the main thread after a delay. The internal WebViewClient
 * injects CSS and script when a page finishes, and that script calls back through JsBridge, which
 * hands events to the PageCallback. Paging moves scrollX in steps of whole view widths, and
 * progress is reported as scroll position divided by horizontal scroll range.
 */
package com.bramelia.android.reader.Views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.VelocityTrackerCompat;

import com.bramelia.android.R;
import com.bramelia.android.reader.Models.ReaderSettings;

import app.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import app.epub.Decryptor;

/**
 * Hosts supply their listeners through setWebViewClientManual and setPagesInterface, not
 * setWebViewClient, because the constructor installs an internal client that forwards to
 * externalClient. Both fields are dereferenced directly by the forwarding code and by the
 * animation listeners, so they must be set before any page loads or any page turn.
 */
public class ReaderWebView extends WebView {
    /**
     * Receives progress, load, link, highlight, bookmark and image events. JsBridge posts most of
     * these calls to the main looper, but bookmark and onLoadHighlightFromJSON reach it directly
     * on the JavaScript bridge thread.
     */
    private PageCallback pagesCallback;
    /**
     * Only the reflowable-mode CSS reads this, to choose the value of the CSS direction property.
     * configure sets it.
     */
    private boolean rtl = false;

    /**
     * When true, the reflowable-mode script sets document.body.scrollLeft to a very large value so
     * the chapter opens on its last column. setLoadEnd also jumps there directly if the page has
     * already finished loading.
     */
    private boolean loadEnd;

    /**
     * Obtained on the first ACTION_DOWN in mode 0 and cleared on each later down, so velocity
     * covers only the current gesture.
     */
    private VelocityTracker velocityTracker;

    /**
     * Touch position at ACTION_DOWN. downX sets the swipe direction and distance on ACTION_UP.
     * downY pins every move event to a single row in paged layout.
     */
    private float downX, downY;
    /**
     * Assigned only in configure's mode-0 branch. Only the mode-0 paths of onPageFinished and
     * onTouchEvent read it.
     */
    private ReaderSettings readerSettings;

    /**
     * A non-null key turns on decryption of chapter files before loading. It also turns on
     * interception of resource requests, which are then served from app-private files.
     */
    private String cryptKey;
    private String cryptSalt;
    // 0: paginated reflowable text, 1: fixed layout page spread, 2: page loaded as is with script hooks
    private int readMode = 0;

    /**
     * In mode 0 this becomes true once the injected script calls JsBridge.onPageFinished; in modes
     * 1 and 2 it becomes true 500 ms after the client's onPageFinished. setLoadEnd reads it to
     * choose between jumping to the end now and leaving that to the injected script.
     */
    private boolean pageFinished = false;
    /**
     * Holds the most recent background load so reset can cancel it. A cancelled AsyncTask does not
     * run onPostExecute, so a task for a superseded chapter does not go on to load its page.
     */
    private AsyncTask loadTask;
    private boolean locked;
    /**
     * The floating selection menu started by startActionMode. It is cleared in
     * onDestroyActionMode, and a single tap or finishActionMode ends it.
     */
    private ActionMode actionMode;
    /**
     * Receives the page-start, page-finished and URL-override calls forwarded by the internal
     * client. JsBridge.onLinkClick also passes it ordinary links.
     */
    private WebViewClient externalClient;
    /**
     * Consumes double taps, claims flings only in mode 0 so the WebView does not fling-scroll
     * between pages, and ends the selection menu on a single tap.
     */
    private final GestureDetector gestureDetector;

    /**
     * Both shorter constructors delegate to the three-argument one, so the internal client and the
     * gesture detector are set up exactly once.
     */
    public ReaderWebView(Context context) {
        this(context, null, 0);
    }

    public ReaderWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Runs the script in the current top-level document and discards its result. Like
     * evaluateJavascript, it has to be called on the UI thread.
     */
    public void evaluateJs(String js) {
        evaluateJavascript(js, null);
    }

    /**
     * Installs the internal client that wraps externalClient and builds the gesture detector.
     * Calling setWebViewClient later would replace the internal client and drop CSS injection and
     * resource interception.
     */
    public ReaderWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // reset loads about:blank, and that blank page must not get CSS injected or be
                // reported to listeners as a finished chapter.
                if (url.contains("about:blank")) return;
                // Fixed-layout and as-is pages get no reflow CSS. They only get a delayed finished
                // signal, plus the script hooks in mode 2.
                if (readMode == 1 || readMode == 2) {
                    // For as-is pages, a click handler sends anchors (the clicked element or its
                    // parent) to onLinkClick and cancels default navigation. The highlighter asset
                    // is appended to the body, and JsBridge.onPageFinished is called after 500 ms.
                    if (readMode == 2) {
                        Log.d("ReaderWebView", "onPageFinished: applying js");
                        evaluateJs("" +
                                "document.onclick = function (e) {" +
                                " e = e ||  window.event;" +
                                " var element = e.target || e.srcElement;" +
                                " if (element.tagName != 'A') element=element.parentNode;" +
                                " if (element.tagName == 'A') {" +
                                "window.JSInterface.onLinkClick(element.href);" +
                                "} return false;};" +
                                "var script = document.createElement('script');" +
                                "script.type ='text/javascript';" +
                                "script.src = 'file:///android_asset/TextHighlighter.js';" +
                                "document.body.appendChild(script);" +
                                "setTimeout(function(){ window.JSInterface.onPageFinished(); }, 500);");
                    }
                    // new Handler() binds to the calling thread's looper, which here is the UI
                    // thread where WebViewClient callbacks run. After 500 ms it marks the page
                    // finished, tells externalClient and redraws. In mode 1 this is the only place
                    // pageFinished is set.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageFinished = true;
                            externalClient.onPageFinished(view, url);
                            invalidate();
                        }
                    }, 500);



                } else {
                    // Reflowable mode: builds one script that injects CSS sized to this view,
                    // installs link and image click handling, loads the highlighter, and reports
                    // completion through JsBridge.
                    String js = "";
                    // The reader_margin dimension arrives in device pixels and is divided by
                    // density to get CSS pixels. For example, 32 px at density 2.0 gives a margin
                    // of 16.
                    float margin = getResources().getDimension(R.dimen.reader_margin) / getContext().getResources().getDisplayMetrics().density;
                    // Landscape shows two columns per screen, so each column is half the view
                    // width. Any other orientation shows one.
                    int orientationDivision= getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
                    // Column width in CSS pixels. For example, a 1080 px view at density 2.75 in
                    // portrait gives about 392.7; a 2400 px view in landscape gives 2400 / 2.75 /
                    // 2, about 436.4.
                    float width = getMeasuredWidth() / getContext().getResources().getDisplayMetrics().density/ orientationDivision ;
                    // View height in CSS pixels. The CSS caps images at this value minus 10, so an
                    // image fits inside one column.
                    float height = (getMeasuredHeight() / getContext().getResources().getDisplayMetrics().density) ;

                    String direction = rtl ? "rtl" : "ltr";
                    // Debug dump of the layout values and reader settings to standard output.
                    System.out.println(
                            "\n Margin              :" + margin+
                            "\n Width               :" + width +
                            "\n Hight               :" + height +
                            "\n getAlignJS          :" + readerSettings.getTextAlignName() +
                            "\n getSpaceJS()        :" + readerSettings.getLineSpacingText() +
                            "\n getFaceJS()         :" + readerSettings.getFontFamilyName() +
                            "\n getThemeFontJS()    :" + readerSettings.getFontColorHex(getContext()) +
                            "\n getBackgroundJS     :" + readerSettings.getBackgroundColorHex(getContext()) +
                            "\n getPageScroll     :" + readerSettings.isScrollPage(getContext()) +
                            "\n align == justify    :" + (readerSettings.textAlign == 1)

                    );
                    // The scroll and paged scripts differ only in the html and body rules. Scroll
                    // layout leaves html height unset and gives body overflow-y:scroll. Paged
                    // layout fixes html height to the view so text overflows sideways into
                    // columns.
                    if (readerSettings.isScrollPage(getContext())) {
                        // The CSS caps every element at 100% width and forces alignment, line
                        // spacing, font family, text colour, direction and background from the
                        // settings; headings are centred when textAlign is 1. The click handler
                        // first checks for an anchor at the target or its parent, then looks up
                        // the element under the tap for an HTML IMG (src) or an SVG image
                        // (xlink:href) and sends it to showImage. The script ends with the
                        // optional jump to the end, the highlighter load and the delayed finished
                        // callback.
                        js = "var css = 'img , image, svg  { max-height:" + (height - 10 )+ "px !important;}" +
                                "          * {max-width:100% !important; text-align: " + readerSettings.getTextAlignName() + " !important ; line-height:" + readerSettings.getLineSpacingText() + "" +
                                "                   !important;  ; font-family:" + readerSettings.getFontFamilyName() + " !important;" +
                                "color:" + readerSettings.getFontColorHex(getContext()) +"; " +
                                "direction: " + direction +
                                ";                  !important; background-color:" + readerSettings.getBackgroundColorHex(getContext()) + " !important; }"+
                                (readerSettings.textAlign == 1 ? " h1,h2,h3,h4,h5,h6 { text-align: center !important;}" : "") +
                                "          html { margin:0px !important; padding: 0px !important; width: "+width+"px;" +
                                "                    -webkit-column-gap: 0px; -webkit-column-width: " + width + "px;}" +
                                "          body { font-size:100% ; margin:0px !important; overflow-y:scroll; padding: 0px !important; margin-left: " + margin + "px !important;  margin-right: " + margin + "px !important; }" +
                                "';\n" +
                                "var style = document.createElement('style');" +
                                "style.appendChild(document.createTextNode(css));" +
                                "document.documentElement.appendChild(style);" +
                                "document.onclick = function (e) {" +
                                "   e = e ||  window.event;" +
                                "   var element = e.target || e.srcElement;" +
                                "   if (element.tagName != 'A')" +
                                "     element=element.parentNode;" +
                                "   if (element.tagName == 'A') {" +
                                "    window.JSInterface.onLinkClick(element.href);" +
                                "  }" +

                                "   element=document.elementFromPoint(e.x, e.y);" +
                                "  if(element.tagName=='IMG' || element.tagName=='img' ){" +
                                "    window.JSInterface.showImage(element.src);" +
                                "  }" +
                                "  if(element.tagName=='image' || element.tagName=='IMAGE'){" +
                                "    window.JSInterface.showImage(element.getAttribute('xlink:href'));" +
                                "  }" +
                                "  return false;" +
                                "};" +
                                (loadEnd ? "document.body.scrollLeft = 999999;" : "") +
                                "var script = document.createElement('script');" +
                                "script.type ='text/javascript';" +
                                "script.src = 'file:///android_asset/TextHighlighter.js';" +
                                "document.body.appendChild(script);" +
                                "setTimeout(function(){ window.JSInterface.onPageFinished(); }, 500);";

                    } else {
                        // Fixing html height to the view height, with a column gap of zero, makes
                        // each column exactly width CSS pixels and lines column edges up with the
                        // view. One screen (getMeasuredWidth in device pixels) therefore holds one
                        // column in portrait or two in landscape, and page turns can move scrollX
                        // by whole view widths.
                        js = "var css = 'img , image, svg  { max-height:" + (height - 10) + "px !important;}" +
                                "          * {max-width:100% !important; text-align: " + readerSettings.getTextAlignName() + " !important ; line-height:" + readerSettings.getLineSpacingText() + "" +
                                "                   !important;  ; font-family:" + readerSettings.getFontFamilyName() + " !important;" +
                                "color:" + readerSettings.getFontColorHex(getContext()) +"; " +
                                "direction: " + direction +
                                ";                  !important; background-color:" + readerSettings.getBackgroundColorHex(getContext()) + " !important; }"+
                                (readerSettings.textAlign == 1 ? " h1,h2,h3,h4,h5,h6 { text-align: center !important;}" : "") +
                                "          html { margin:0px !important; padding: 0px !important; height: "+height+"px;  width: "+width+"px;" +
                                "                    -webkit-column-gap: 0px; -webkit-column-width: " + width + "px;}" +
                                "          body { font-size:100% ; margin:0px !important; padding: 0px !important; margin-left: " + margin + "px !important;  margin-right: " + margin + "px !important; }" +
                                "';\n" +
                                "var style = document.createElement('style');" +
                                "style.appendChild(document.createTextNode(css));" +
                                "document.documentElement.appendChild(style);" +
                                "document.onclick = function (e) {" +
                                "   e = e ||  window.event;" +
                                "   var element = e.target || e.srcElement;" +
                                "   if (element.tagName != 'A')" +
                                "     element=element.parentNode;" +
                                "   if (element.tagName == 'A') {" +
                                "    window.JSInterface.onLinkClick(element.href);" +
                                "  }" +

                                "   element=document.elementFromPoint(e.x, e.y);" +
                                "  if(element.tagName=='IMG' || element.tagName=='img' ){" +
                                "    window.JSInterface.showImage(element.src);" +
                                "  }" +
                                "  if(element.tagName=='image' || element.tagName=='IMAGE'){" +
                                "    window.JSInterface.showImage(element.getAttribute('xlink:href'));" +
                                "  }" +
                                "  return false;" +
                                "};" +
                                (loadEnd ? "document.body.scrollLeft = 999999;" : "") +
                                "var script = document.createElement('script');" +
                                "script.type ='text/javascript';" +
                                "script.src = 'file:///android_asset/TextHighlighter.js';" +
                                "document.body.appendChild(script);" +
                                "setTimeout(function(){ window.JSInterface.onPageFinished(); }, 500);";

                    }

                    // Once the injected setTimeout fires, JsBridge.onPageFinished sets
                    // pageFinished and reports the starting progress. By then any loadEnd jump has
                    // already been applied.
                    evaluateJs(js);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Forwarded for every URL, including the about:blank that reset loads.
                externalClient.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Interception applies only when a key is set. Each request is looked up by its
                // last path segment among the app's private files. Any exception, such as a
                // missing file or a name that openFileInput rejects, falls through to normal
                // loading.
                if (cryptKey != null) {
                    try {
                        // Only the last segment is used. For example, .../OEBPS/images/cover.jpg
                        // becomes cover.jpg, so same-named files in different folders all map to
                        // one private file.
                        return openLocalResource(request.getUrl().getLastPathSegment());
                    } catch (Exception e) {
                        // do nothing
                    }
                }

                // A null or default response lets the WebView fetch the request itself.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link navigation is decided entirely by the host client.
                return externalClient.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The older string-URL overload just passes through to the default behaviour.
                return super.shouldInterceptRequest(view, url);
            }

            // Wraps a stream from openFileInput in a response. This throws FileNotFoundException
            // when no such private file exists, and the caller catches it.
            private WebResourceResponse openLocalResource(String url) throws FileNotFoundException {
                // Decode the path segment on API 33 and above
                if (Build.VERSION.SDK_INT >= 33) {
                    // URLDecoder.decode(String, Charset) is available on Android from API 33.
                    // Percent-escapes such as my%20page.html become my page.html; on lower APIs
                    // the name stays encoded.
                    url = URLDecoder.decode(url, StandardCharsets.UTF_8);
                }

                // Names that match none of the tests below, such as xhtml, svg or font files, are
                // served as text/html.
                String mime = "text/html";

                // The tests look for substrings anywhere in the name, in this order. A name
                // containing both jpg and png is therefore served as image/jpeg.
                if (url.contains("jpg") || url.contains("jpeg")) {
                    mime = "image/jpeg";
                } else if (url.contains("png")) {
                    mime = "image/png";
                } else if (url.contains("css")) {
                    mime = "text/css";
                }


                // Every response declares UTF-8 encoding, whatever its MIME type.
                return new WebResourceResponse(mime, "UTF-8", getContext().openFileInput(url));
            }
        });

        // onTouchEvent passes every event to this detector before the WebView sees it.
        gestureDetector =
                new GestureDetector(context,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                                   float velocityX, float velocityY) {
                                // In mode 0, returning true marks the fling as consumed, so
                                // onTouchEvent's final return skips the WebView's own fling scroll
                                // and only the snap animations move the page.
                                return (readMode == 0);
                            }

                            @Override
                            public boolean onDoubleTap(MotionEvent e) {
                                // Reporting double taps as consumed keeps them from reaching the
                                // WebView in every mode.
                                return true;
                            }

                            @Override
                            public boolean onDoubleTapEvent(MotionEvent e) {
                                return true;
                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent event) {
                                // Tapping outside a selection closes the floating menu;
                                // onDestroyActionMode then clears the field.
                                if (actionMode != null) actionMode.finish();
                                return super.onSingleTapUp(event);
                            }
                        });
    }

    /**
     * Must be called before loadChapter. It switches mode, blanks the view, stores the key
     * material and direction, and applies the WebSettings for that mode.
     */
    public void configure(int readMode, String cryptKey, String cryptSalt,
                          ReaderSettings readerSettings, boolean rtl) {
        this.readMode = readMode;
        // Stops any current load, shows about:blank and cancels the pending background load before
        // the new settings take effect.
        reset();

        this.cryptKey = cryptKey;
        this.cryptSalt = cryptSalt;
        this.rtl = rtl;

        // JavaScript is required by every injected script. LOAD_NO_CACHE makes each load read
        // files from disk rather than from a cache.
        WebSettings settings = getSettings();
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setHapticFeedbackEnabled(true);
        setClickable(true);

        // Fixed-layout and as-is pages may be zoomed. Wide viewport and overview mode let the
        // page's viewport meta set its logical width. File access is on, and scripts on file URLs
        // may read other file URLs, which the spread page does when it reaches into its iframes'
        // documents.
        if (readMode == 1 || readMode == 2) {
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setAllowContentAccess(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMediaPlaybackRequiresUserGesture(false);

        } else {
            // Reflowable mode disables zoom, so the only size control is text zoom. File URLs may
            // not read other file URLs here.
            getSettings().setBuiltInZoomControls(false);
            getSettings().setSupportZoom(false);
            getSettings().setAllowContentAccess(true);
            getSettings().setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);

            // This is the only assignment of readerSettings. The page-finished and touch code read
            // it only in this mode.
            this.readerSettings = readerSettings;
            // fontSize is applied as a text-zoom percentage. For example, 120 renders text at
            // 120%.
            getSettings().setTextZoom(readerSettings.fontSize);
            // A percentage scale equal to 100 times density, for example 275 at density 2.75. At
            // that scale one CSS pixel equals density device pixels, which matches the CSS width
            // derived in onPageFinished.
            setInitialScale((int) (100 * getResources().getDisplayMetrics().density));

            // Scripts reach the bridge as window.JSInterface. It is registered only in this
            // branch.
            addJavascriptInterface(new JsBridge(), "JSInterface");
        }
    }


    public boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * Finishes a drag that left the view part-way between pages by animating forward to the next
     * page boundary, width times (floor(scrollX / width) + 1). For example, with width 1000 and
     * scrollX 2300 the target is 3000. If scrollX is already an exact multiple of the width, it
     * returns without moving or reporting.
     */
    private void swipeLeft(float velocity) {
        System.out.println("ReaderWebView Swipe left");
        if (getScrollX() % getMeasuredWidth() == 0) {
            return;
        }
        ObjectAnimator scollAnim = ObjectAnimator.ofInt(this, "scrollX",
                getScrollX(), getScrollX() + Math.abs((getMeasuredWidth() * (getScrollX() / getMeasuredWidth() + 1))
                        - getScrollX()));

        scollAnim.setDuration(animationDuration(velocity));
        scollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                System.out.println("on Animated end II");
                // Progress is reported once the animation has ended, when scrollX holds its final
                // value.
                pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scollAnim.start();
    }

    /**
     * Animates back to the start of the page at the left edge, width times floor(scrollX / width).
     * For example, scrollX 2300 with width 1000 goes to 2000. If scrollX is already on a boundary,
     * it returns without moving.
     */
    private void swipeRight(float velocity) {
        System.out.println("ReaderWebView Swipe Right");
        if (getScrollX() % getMeasuredWidth() == 0) {
            return;
        }
        ObjectAnimator scollAnim = ObjectAnimator.ofInt(this, "scrollX",
                getScrollX(), getScrollX() - Math.abs((getMeasuredWidth() * (getScrollX() / getMeasuredWidth()))
                        - getScrollX()));

        scollAnim.setDuration(animationDuration(velocity));
        scollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                System.out.println("On animation end");
                pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scollAnim.start();
    }


    /**
     * Returns false at scrollX 0 or below, so the caller knows there is no earlier page in this
     * chapter. The target is width times floor((scrollX - 1) / width). The minus one means a
     * scrollX of 3000 on a boundary goes back a full page to 2000, while 2300 goes to 2000.
     */
    public boolean goToPreviousPage(boolean smooth) {
        System.out.println("RTL | goToPreviousPage");
        if (getScrollX() <= 0) {
            return false;
        }

        ObjectAnimator scollAnim = ObjectAnimator.ofInt(this, "scrollX",
                getScrollX(), getScrollX() - Math.abs((getMeasuredWidth() * ((getScrollX() - 1) / getMeasuredWidth()))
                        - getScrollX()));

        // A duration of 0 makes the page turn without visible motion, but progress is still
        // reported through the end listener.
        scollAnim.setDuration(smooth ? 100 : 0);
        scollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scollAnim.start();
        return true;
    }

    /**
     * Returns false once the left edge has reached the start of the last page, range minus width.
     * For example, range 10000 and width 1000 stop at 9000. Otherwise the target is the next
     * boundary: 3000 goes to 4000 and 2300 goes to 3000.
     */
    public boolean goToNextPage(boolean smooth) {
        System.out.println( "RTL| goToNextPage");
        if (getScrollX() >= computeHorizontalScrollRange() - getMeasuredWidth()) {
            return false;
        }


        ObjectAnimator scollAnim = ObjectAnimator.ofInt(this, "scrollX",
                getScrollX(), getScrollX() + Math.abs((getMeasuredWidth() * (getScrollX() / getMeasuredWidth() + 1))
                        - getScrollX()));

        scollAnim.setDuration(smooth ? 100 : 0);
        scollAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scollAnim.start();
        return true;
    }

    /**
     * Rounds up to a whole page and scrolls there at once, then reports progress. For example,
     * 0.25 of 10 pages gives ceil(2.5) = 3, so scrollX becomes 3000 with width 1000.
     */
    public void goToPage(float percentage) {
        System.out.println("RTL | goToPage");
        scrollTo((int) Math.ceil(percentage * getTotalPages()) * getMeasuredWidth(), 0);
        pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
    }

    /**
     * A zero-based page index. For example, scrollX 3000 over range 10000 with 10 pages gives
     * round(0.3 × 10) = 3.
     */
    public int getCurrentPage() {
        System.out.println("RTL | getCurrentPage");
        return Math.round(getCurrentProgress() * getTotalPages());
    }

    /**
     * Uses the same rounding as getCurrentPage, but for a progress value that the caller supplies.
     */
    public int getPageFromProgress(float percentage) {
        System.out.println("RTL | getPageFromProgress");
        return Math.round(percentage * getTotalPages());
    }

    /**
     * The fraction of the chapter before the left edge. For example, 3000 / 10000 gives 0.3. A
     * range of 0 before layout gives NaN or Infinity, since this is float division.
     */
    public float getCurrentProgress() {
        System.out.println("RTL| ReaderWebView getCurrentProgress");
        int scrollRange = computeHorizontalScrollRange();
        return (float) getScrollX() / scrollRange;
    }

    /**
     * The fraction at the right edge of the view. For example, (3000 + 1000) / 10000 gives 0.4.
     * Before the view is measured, the display width is used instead.
     */
    public float getNextProgress() {
        System.out.println( "RTL| getNextProgress");
        int width = getMeasuredWidth();
        if (width == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        int scrollRange = computeHorizontalScrollRange();
        return (float) (getScrollX() + width) / scrollRange;
    }

    /**
     * Integer division. For example, a range of 10500 with width 1000 gives 10 pages, and the
     * partial trailing column is not counted. The display width stands in for an unmeasured view,
     * which keeps the divisor from being zero.
     */
    public int getTotalPages() {
        int width = getMeasuredWidth();
        if (width == 0) {
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        }
        return computeHorizontalScrollRange() / width;
    }

    /**
     * Blanks the view and clears history, cache (disk files included), selection matches and form
     * data, then cancels the background load, so content from the previous chapter is not shown
     * again.
     */
    public void reset() {
        stopLoading();
        loadUrl("about:blank");
        clearHistory();
        clearAnimation();
        clearCache(true);
        clearDisappearingChildren();
        clearSslPreferences();
        clearFocus();
        clearMatches();
        clearFormData();

        if (loadTask != null) loadTask.cancel(true);
    }

    /**
     * Routes by mode. file2 is the right-hand page of a fixed-layout spread, may be null, and is
     * ignored in the other modes. sleepTime is the delay in milliseconds before the page is loaded
     * on the main thread.
     */
    public void loadChapter(File file, File file2, int sleepTime) {
        System.out.println("Thesis ReaderWebView Load chapter file");
        if (readMode == 1) {
            loadChapterFixed(file, file2, sleepTime);
        } else if (readMode == 2) {
            prepareFileInBackground(file, sleepTime);
        } else {
            loadFileInBackground(file, sleepTime);
        }
    }

    /**
     * For as-is pages: decrypts with the scripted-chapter routine when a key is set, then loads
     * the file by URL. Failures return a message starting with "error: ", which onPostExecute
     * shows as the page.
     */
    public void prepareFileInBackground(final File file, final int sleepTime) {
        final Context readerContext = getContext();
        loadTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // Without a key the file is loaded exactly as it is on disk.
                    if (cryptKey != null) {
                        Decryptor.decryptScriptedChapter(readerContext, file, cryptKey, cryptSalt);
                    }

                    return null;

                } catch (Exception e) {
                    e.printStackTrace();
                    return "error: " + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error != null) {
                    loadData("Error : " + error, "text/html", "utf-8");
                } else {
                    // The load is posted to the main looper after sleepTime milliseconds, so it
                    // runs on the UI thread the WebView requires.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // When a key is set, resources the page requests go through
                            // shouldInterceptRequest.
                            loadUrl("file:///" + file.getPath());
                        }
                    }, sleepTime);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For reflowable text: decrypts with decryptChapter when a key is set, then loads the file by
     * URL. The page's finish then triggers the CSS and script injection in the internal client.
     */
    private void loadFileInBackground(final File file, final int sleepTime) {
        final Context readerContext = getContext();
        loadTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    if (cryptKey != null) {
                        Decryptor.decryptChapter(readerContext, file, cryptKey, cryptSalt);
                    }

                    return null;

                } catch (Exception e) {
                    e.printStackTrace();
                    // A non-null return is treated as an error message in onPostExecute.
                    return e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String error) {
                if (error != null) {
                    loadData("Error : " + error, "text/html", "utf-8");
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("file:///" + file.getPath());
                        }
                    }, sleepTime);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For fixed layout: decrypts the one or two page files, then builds a wrapper page that places
     * them side by side. The task's result string is either that HTML or text starting with
     * "error", which onPostExecute checks.
     */
    public void loadChapterFixed(File chapterFile1, File chapterFile2, int sleepTime) {
        System.out.println("Thesis ReaderWebView Load chapter Fixed");
        final Context readerContext = getContext();
        loadTask = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    if (cryptKey != null) {
                        Decryptor.decryptChapter(readerContext, chapterFile1, cryptKey, cryptSalt);
                        if (chapterFile2 != null) {
                            Decryptor.decryptChapter(readerContext, chapterFile2, cryptKey, cryptSalt);
                        }
                    }

                    String html = generateFixedHTML(chapterFile1, chapterFile2);
                    // Any result starting with "error" is shown as an error page instead of being
                    // loaded.
                    return (html != null) ? html : "error: ";

                } catch (Exception e) {
                    e.printStackTrace();
                    return "error: " + e.getMessage();
                }
            }

            // Builds a page with a container div holding iframe frame1 and, when a second file is
            // given, frame2. Its script sizes each frame to its content, widens the page to the
            // combined width, pads the container to centre it for the screen's aspect ratio, and
            // loads highlighter scripts into the frames.
            private String generateFixedHTML(File chapterFile1, File chapterFile2) {
                System.out.println("GenerateFixedHTML");
                // Read from FileUtils and written into the script as a constant. resize uses it as
                // height per unit of width, multiplying the container width by it.
                float aspectRatio = FileUtils.getAspectRatio(readerContext);
                // Both iframes start at 0 by 0 and are sized in their onload handlers. The -2px
                // side margins close the seam between the two pages. fitIframe takes width and
                // height from the frame's viewport meta; if either is missing it uses the largest
                // body or document scroll, offset and client size; if that is still zero it uses
                // the screen size. Widths add up in containerWidth. With frame2 present,
                // adjustParents waits until both frames have loaded (count above 1). Each frame's
                // click handler checks the element and up to two ancestors for tag name 'a' before
                // calling onLinkClick.
                String html = "<html style='margin:0px; padding:0px; border:0px solid yellow;'>\n" +
                        "<head> " +
                        "<meta name='viewport' content='width=0 , height=0 , minimum-scale=0.1' />" +
                        "</head>\n" +
                        "<body  bgcolor='#000000' style='margin:0px; padding:0px; border:0px solid blue; overflow:hidden;'>\n" +
                        "<div id='container' style='margin:0px; padding:0px; border:0px solid red;' >\n" +
                        "        <iframe onload='fitIframe1(this)' id='frame1' style='background-color: white; margin:0px; padding:0px; border:0px solid white; margin-right:-2px;' " +
                        "width='0px' height='0px' marginheight='0px' marginwidth='0px'  src='file:///" + chapterFile1.getPath() + "'  frameborder='0' scrolling='no'></iframe>\n" +
                        ((chapterFile2 != null) ? ("<iframe onload='fitIframe2(this)' id='frame2' style='background-color: white;margin:0px; padding:0px; border:0px solid white; margin-left:-2px;' " +
                                "width='0px' height='0px' marginheight='0px' marginwidth='0px'  src='file:///" + chapterFile2.getPath() + "'  frameborder='0' scrolling='no'></iframe>\n"
                        ) : "") +
                        "    </div>\n" +
                        "</body>\n" +
                        "</html>\n" +
                        "<script>\n" +
                        "    var container= document.getElementById('container');\n" +
                        "    var containerWidth=0;\n" +
                        "    var containerHeight=0;\n" +
                        "    var count=0;\n" +
                        "\n" +
                        "    function refreshViewport(width) {\n" +
                        "        var viewportmeta = document.querySelector('meta[name=\"viewport\"]');\n" +
                        "        viewportmeta.content = viewportmeta.content.replace(/width=[^,]+/, 'width=' + containerWidth);\n" +
                        "    }\n" +
                        "\n" +
                        "    function getViewPort(doc) {\n" +
                        "        var x = doc.getElementsByTagName('meta');\n" +
                        "        var width=0;\n" +
                        "        var height=0;\n" +
                        "        for (var i = 0; i < x.length; i++) {\n" +
                        "            if(x[i].name=='viewport'){\n" +
                        "                var contentString= x[i].content;\n" +
                        "                contentString=contentString.replace(' ',',');\n" +
                        "                var contents=contentString.split(',');\n" +
                        "                for(var c = 0; c < contents.length; c++){\n" +
                        "                    var content= contents[c].split('=');\n" +
                        "                    var atrr= {tag:content[0], value:content[1]};\n" +
                        "                    if(atrr.tag=='width')\n" +
                        "                        try{  width=parseInt(atrr.value);  } catch (e){}\n" +
                        "                    if(atrr.tag=='height')\n" +
                        "                        try{  height=parseInt(atrr.value);  } catch (e){}\n" +
                        "                }\n" +
                        "            }\n" +
                        "        }\n" +
                        "        return {width: (isNaN(width)? 0:width) , height:(isNaN(height)? 0:height)};\n" +
                        "    }\n" +
                        "    function fitIframe(iframe) {\n" +
                        "        frameViewport=getViewPort(iframe.contentWindow.document);\n" +
                        "        var newheight=frameViewport.height;\n" +
                        "        var newwidth=frameViewport.width;\n" +
                        "        if(newheight==0||newwidth==0){\n" +
                        "            newheight=Math.max(iframe.contentWindow.document.body.scrollHeight,iframe.contentWindow.document.body.offsetHeight, frameViewport.height);\n" +
                        "            newwidth =Math.max( iframe.contentWindow.document.body.scrollWidth,\n" +
                        "                                iframe.contentWindow.document.body.offsetWidth, iframe.contentWindow.document.documentElement.clientWidth,\n" +
                        "                                iframe.contentWindow.document.documentElement.scrollWidth, iframe.contentWindow.document.documentElement.offsetWidth\n" +
                        "                                , frameViewport.width );" +
                        "        }\n" +
                        "        if(newwidth==0||newheight==0){ " +
                        "          newwidth=screen.width;" +
                        "           newheight=screen.height;" +
                        "        } " +

                        "        containerWidth=containerWidth+newwidth;\n" +
                        "        containerHeight=newheight;\n" +
                        "        iframe.width= (newwidth) + 'px';\n" +
                        "        iframe.height= (newheight) + 'px';\n" +
                        "        if(document.getElementById('frame2')!=null){\n" +
                        "            count++;\n" +
                        "            if(count>1) adjustParents(containerWidth,containerHeight);\n" +
                        "        }\n" +
                        "        else\n" +
                        "            adjustParents(containerWidth,containerHeight);\n" +
                        "        iframe.contentWindow.document.onclick = function (e) {" +
                        "var element = e.target ; " +
                        "if (element.tagName != 'a') element=element.parentNode; " +
                        "if (element.tagName != 'a') element=element.parentNode; " +
                        "if (element.tagName == 'a') " +
                        "{window.JSInterface.onLinkClick(element.href);  return false; } " +
                        "return true; " +
                        "};\n" +
                        "        var css = 'image, img, svg { max-height:100% !important}';" +
                        "        var style = iframe.contentWindow.document.createElement('style');" +
                        "        style.appendChild(iframe.contentWindow.document.createTextNode(css));" +
                        " iframe.contentWindow.document.documentElement.appendChild(style);" +
                        "        }\n" +
                        "    function fitIframe1(iframe) {" +
                        "        fitIframe(iframe);" +
                        "       var script = document.createElement('script');" +
                        " script.type ='text/javascript';" +
                        "script.src = 'file:///android_asset/TextHighlighter.js';" +
                        "       iframe.contentWindow.document.body.appendChild(script);    " +
                        " }" +
                        "    function fitIframe2(iframe) {" +
                        "        fitIframe(iframe);" +
                        "       var script = document.createElement('script');" +
                        " script.type ='text/javascript';" +
                        "script.src = 'file:///android_asset/TextHighlighterSpread.js';" +
                        "       iframe.contentWindow.document.body.appendChild(script);    " +
                        " }" +
                        "\n" +
                        "\n" +
                        "    function adjustParents(width, height) {\n" +
                        "        container.style.width=  width + 'px';\n" +
                        "        document.body.style.width=  width + 'px';\n" +
                        "        document.documentElement.style.width=  width + 'px';\n" +
                        "        refreshViewport(containerWidth);\n" +
                        "        resize();\n" +
                        "    }\n" +
                        "\n" +
                        "    function resize() {\n" +
                        "        var windowHeight = (containerWidth)*" + aspectRatio + ";\n" +
                        "        var padding=((Math.abs(containerHeight-windowHeight)/2));\n" +
                        "        var extraPadding= (document.body.scrollWidth-containerWidth);\n" +
                        "        if(extraPadding<0)\n" +
                        "            extraPadding=0;\n" +
                        "        else\n" +
                        "            extraPadding=extraPadding/2;\n" +
                        "        if(windowHeight>containerHeight){\n" +
                        "            // center vertically\n" +
                        "            container.style.paddingTop=padding+ 'px';\n" +
                        "            container.style.paddingBottom=padding+ 'px';\n" +
                        "            // center horizantally\n" +
                        "            container.style.paddingLeft=(extraPadding) +'px';\n" +
                        "            container.style.paddingRight=(extraPadding)+ 'px';\n" +
                        "        } else {\n" +
                        "            // fit height\n" +
                        "            padding= padding *" + (1f / aspectRatio) + ";\n" +
                        "            container.style.paddingLeft=1+(padding+extraPadding) +'px';\n" +
                        "            container.style.paddingRight=1+(padding+extraPadding) +'px';\n" +
                        "        }\n" +
                        "    }\n" +
                        "    function bookmark() {\n" +
                        "        var frame= document.getElementById('frame1');\n" +
                        "        return frame.contentWindow.document.body.innerText;\n" +
                        "    }\n" +
                        "    function bookmarkSpread() {\n" +
                        "        var frame= document.getElementById('frame2');\n" +
                        "        return frame.contentWindow.document.body.innerText;\n" +
                        "    }" +
                        "</script>";


                // resize example: with containerWidth 1200, containerHeight 900 and ratio 1.6, the
                // target height is 1920, so 510 px of padding goes top and bottom. With ratio 0.5
                // the target is 600, below 900, so padding 150 is scaled by 2 to 300 and each side
                // gets 1 + 300 + extraPadding px. bookmark() and bookmarkSpread() return the
                // visible text of frame1 and frame2.
                return html;
            }

            // Anything starting with "error" is shown as an error page.
            @Override
            protected void onPostExecute(final String html) {
                if (html.startsWith("error")) {
                    loadData("Error : " + html, "text/html", "utf-8");
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The base URL is the first page's folder, so relative URLs in the
                            // wrapper resolve there. The iframes themselves use absolute file
                            // URLs.
                            loadDataWithBaseURL("file:///" + chapterFile1.getParentFile().getPath(), html, "text/html", "utf-8", null);
                        }
                    }, sleepTime);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * velocity is in pixels per millisecond, because the tracker is computed with units of 1. The
     * duration is 1000 / velocity clamped to 50..400 ms. For example, 10 gives 100 ms, 2 gives 500
     * clamped to 400, and 0 gives Infinity, which casts to Integer.MAX_VALUE and then clamps to
     * 400.
     */
    private int animationDuration(float velocity) {
        int duration = (int) (1000 / velocity);
        return duration > 400 ? 400 : duration < 50 ? 50 : duration;
    }

    /**
     * Mode 0 does its own page snapping on top of the WebView's drag scroll. Every mode then
     * offers the event to the gesture detector and falls back to the WebView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readMode == 0) {
            // Multi-touch events go only to the detector and never reach the WebView.
            if (event.getPointerCount() > 1) {
                //Multi touch detected
                return gestureDetector.onTouchEvent(event);
            }

            // A new gesture starts. The tracker is created once and cleared afterwards, and the
            // start point is recorded for the ACTION_UP decision.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(event);
                downX = event.getX();
                downY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE) {
                boolean isScrollPage = readerSettings.isScrollPage(getContext());
                if (!isScrollPage) {
                    // In paged layout the event is swapped for a copy pinned to the ACTION_DOWN
                    // row. Both the tracker and the WebView, which gets this copy at the end, see
                    // only horizontal motion, so the drag moves scrollX part-way between pages. In
                    // scroll layout the event is left as it is.
                    event = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getX(), downY, event.getMetaState());
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Horizontal speed is taken from the velocity computed at the last move event.
                float velocity = Math.abs(VelocityTrackerCompat.getXVelocity(velocityTracker, event.getPointerId(event.getActionIndex())));
                float xDist = Math.abs(downX - event.getX());
                // With width 1000 at scrollX 3000: dragging left past reader_swipe_dist to 3300
                // calls swipeLeft, which goes to 4000, while a short drag to 3050 calls
                // swipeRight(1), which snaps back to 3000. A short snap uses velocity 1 and so
                // lasts 400 ms.
                if (downX > event.getX()) {
                    if (xDist > getResources().getDimension(R.dimen.reader_swipe_dist)) {
                        swipeLeft(velocity);
                    } else {
                        swipeRight(1);
                    }
                } else if (downX <= event.getX()) {
                    if (xDist > getResources().getDimension(R.dimen.reader_swipe_dist)) {
                        swipeRight(velocity);
                    } else {
                        swipeLeft(1);
                    }
                }
            }
        }
        // The detector goes first. When it reports a consumed fling or double tap, the WebView
        // does not get that event.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Does nothing when no menu is showing, since onDestroyActionMode clears the field.
     */
    public void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    public void setLockdown(boolean lockdown) {
        this.locked = lockdown;
    }

    /**
     * If the page has already finished, jumps straight to the start of the last page, range minus
     * width (for example 10000 - 1000 = 9000), and reports progress. Otherwise the flag is picked
     * up by the script injected on the next page finish.
     */
    public void setLoadEnd(boolean loadEnd) {
        this.loadEnd = loadEnd;
        if (loadEnd && pageFinished) {
            scrollTo(computeHorizontalScrollRange() - getMeasuredWidth(), 0);
            pagesCallback.onPageProgress(getCurrentProgress(), getNextProgress());
        }
    }

    /**
     * Must be set before any page turn or load completes, because those paths call it directly.
     */
    public void setPagesInterface(PageCallback pagesCallback) {
        this.pagesCallback = pagesCallback;
    }

    /**
     * Only stores the client. The internal client stays installed and forwards to it.
     */
    public void setWebViewClientManual(WebViewClient webViewClient) {
        this.externalClient = webViewClient;
    }

    /**
     * Ignores the requested callback and type and always starts a floating menu driven by
     * ActionModeCallback through the parent. Returns null when the view is not attached to a
     * parent.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }
        actionMode = parent.startActionModeForChild(this,
                new ActionModeCallback(), ActionMode.TYPE_FLOATING);
        return actionMode;
    }

    /**
     * Progress values passed here are fractions of the horizontal scroll range, as returned by
     * getCurrentProgress and getNextProgress.
     */
    public interface PageCallback {
        void onPageProgress(float current, float next);

        void onPageLoaded(float current, float next);

        void onLinkClicked(String link);

        String getHighlightJson();

        void onBookmark(String content);

        void onHighlightAdded(String selectedText, long highlightId, String range);

        void onHighlightChanged(long highlightId, String range);

        void onHighlightRemoved(long highlightId, String range);

        void onHighlightSelected(long highlightId);

        void onImageClick(String link);
    }

    public class JsBridge {
        @JavascriptInterface
        public void onAfterHighlight(final String selectedText, final long highlightId, final String range) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pagesCallback.onHighlightAdded(selectedText, highlightId, range);
                }
            });
        }

        @JavascriptInterface
        public void onHighlightChanged(final long highlightId, final String range) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pagesCallback.onHighlightChanged(highlightId, range);
                }
            });
        }

        @JavascriptInterface
        public void onHighlightRemoved(final long highlightId, final String range) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pagesCallback.onHighlightRemoved(highlightId, range);
                }
            });
        }

        @JavascriptInterface
        public void onSelectHighlight(final long highlightId) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pagesCallback.onHighlightSelected(highlightId);
                }
            });
        }

        /**
         * The callback is notified first for every link. mailto: and tel: open the matching system
         * action; any other href goes to externalClient as if the view were navigating to it.
         */
        @JavascriptInterface
        public void onLinkClick(final String href) {
            System.out.println("Thesis | ReaderWebView | href : " + href);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pagesCallback.onLinkClicked(href);
                    if (href.startsWith("mailto:")) {
                        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(href));
                        getContext().startActivity(i);
                    } else if (href.startsWith("tel:")) {
                        Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(href));
                        getContext().startActivity(i);
                    } else {
                        externalClient.shouldOverrideUrlLoading(ReaderWebView.this, href);
                    }
                }
            });
        }

        /**
         * Runs on the bridge thread because the JSON string must be returned to the script
         * synchronously.
         */
        @JavascriptInterface
        public String onLoadHighlightFromJSON() {
            return pagesCallback.getHighlightJson();
        }

        /**
         * The injected script calls this 500 ms after injection. It marks the page finished,
         * notifies externalClient with a null URL, and reports the starting progress, which
         * already reflects any jump to the end.
         */
        @JavascriptInterface
        public void onPageFinished() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pageFinished = true;
                    externalClient.onPageFinished(ReaderWebView.this, null);
                    pagesCallback.onPageLoaded(getCurrentProgress(), getNextProgress());
                    invalidate();
                }
            });
        }

        /**
         * Shares only the first line of the selection; for example, "a\nb" shares "a". The intent
         * starts only if some app can handle plain-text sends.
         */
        @JavascriptInterface
        public void onTextShare(final String selectedText) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String text = selectedText.split("\\n")[0];
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("text/plain");
                    if (sendIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(sendIntent);
                    }
                }
            });
        }

        /**
         * Copies only the first line of the selection to the clipboard, with an empty label.
         */
        @JavascriptInterface
        public void onTextCopy(final String selectedText) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    String text = selectedText.split("\\n")[0];
                    ClipboardManager clipboardManager = (ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("", text);
                    clipboardManager.setPrimaryClip(clipData);
                }
            });
        }

        /**
         * Appends the selection to a translation URL fragment and opens it with ACTION_VIEW.
         */
        @JavascriptInterface
        public void onTextTranslate(final String selectedText) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://translate.google.com/#auto/en/" + selectedText)));
                }
            });
        }

        /**
         * Runs on the bridge thread; unlike the other callbacks, it is not posted to the main
         * looper.
         */
        @JavascriptInterface
        public void bookmark(final String content) {
            pagesCallback.onBookmark(content);
        }

        /**
         * Reports the image only if its URL contains one of six extension spellings: .png, .PNG,
         * .jpg, .JPG, .jpeg or .JPEG. Other spellings such as .Png are dropped. The checks are
         * independent, so a URL matching two patterns is reported twice.
         */
        @JavascriptInterface
        public void showImage(final String url) {
            System.out.println("Thesis | ReaderWebView | onImageClick : " + url);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (url.contains(".png")) {
                        pagesCallback.onImageClick(url);
                    }
                    if (url.contains(".PNG")) {
                        pagesCallback.onImageClick(url);
                    }
                    if (url.contains(".JPG")) {
                        pagesCallback.onImageClick(url);
                    }
                    if (url.contains(".jpg")) {
                        pagesCallback.onImageClick(url);
                    }
                    if (url.contains(".JPEG")) {
                        pagesCallback.onImageClick(url);
                    }
                    if (url.contains(".jpeg")) {
                        pagesCallback.onImageClick(url);
                    }
                }
            });
        }

    }

    /**
     * Drives the floating selection menu. Each item runs script against the current selection and
     * then closes the menu.
     */
    public class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.reader_actionmode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // In fixed layout, highlight() is called in each frame's window, where the highlighter
            // scripts were loaded; other modes call it in the top document.
            if (item.getItemId() == R.id.reader_note_menu_addnote) {
                if (readMode == 1) {
                    evaluateJs("document.getElementById('frame1').contentWindow.highlight();");
                    evaluateJs("document.getElementById('frame2').contentWindow.highlight();");
                } else {
                    evaluateJs("highlight();");
                }
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.reader_note_menu_copy) {
                // In fixed layout, each frame sends its own selection to onTextCopy, frame1 first
                // and then frame2.
                if (readMode == 1) {
                    evaluateJs("window.JSInterface.onTextCopy(document.getElementById('frame1').contentWindow.document.getSelection().toString());");
                    evaluateJs("window.JSInterface.onTextCopy(document.getElementById('frame2').contentWindow.document.getSelection().toString());");
                } else {
                    evaluateJs("window.JSInterface.onTextCopy(document.getSelection().toString());");
                }
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.reader_note_menu_share) {
                // The share item sends each frame's selection in fixed layout, or the top
                // document's selection otherwise.
                if (readMode == 1) {
                    evaluateJs("window.JSInterface.onTextShare(document.getElementById('frame1').contentWindow.document.getSelection().toString());");
                    evaluateJs("window.JSInterface.onTextShare(document.getElementById('frame2').contentWindow.document.getSelection().toString());");
                } else {
                    evaluateJs("window.JSInterface.onTextShare(document.getSelection().toString());");
                }
                mode.finish();
                return true;
            } else if (item.getItemId() == R.id.reader_note_menu_translate) {
                // Translation reads the top document's selection in every mode, including fixed
                // layout.
                evaluateJs("window.JSInterface.onTextTranslate(document.getSelection().toString());");
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field makes later finishActionMode calls and taps do nothing until a
            // new menu starts.
            actionMode = null;
        }
    }
}
