/*
 * Opens an unpacked EPUB folder: the constructor checks the folder and container.xml, parses the
 * OPF named there, derives display options and parses the table of contents, decrypting an empty
 * version-3 nav when a book key exists. For layouts that are not fixed, it then builds a flat list
 * of estimated pages. Metadata getters prefer the attached BooklistItem and fall back to the OPF.
 * Chapter lookups map spine indexes to manifest items and files. The remaining getters and setters
 * persist per-user reader state through PreferenceUtils, and some getters treat a stored 0 as
 * unset and substitute a default.
 */
package com.bramelia.android.reader.Models;

import android.content.Context;
import android.content.res.Configuration;

import com.bramelia.android.R;
import com.bramelia.android.booklist.Models.BooklistItem;
import com.bramelia.android.login.Models.Account;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import app.epub.Decryptor;
import app.epub.OpfParser;
import app.epub.TocParser;
import app.util.PreferenceUtils;

/**
 * Unpacked EPUB folder plus its parsed OPF, TOC and estimated page list. Per-book settings are
 * stored under keys of the form username + getBookId(); a null id is joined as the text "null".
 */
public class EpubBook {
    /**
     * Set once in the constructor by readDisplayOptions; read by the layout, spread and
     * orientation checks.
     */
    public final DisplayOptions displayOptions;
    public final OpfDocument opfDocument;
    public final File opfFile;
    private final Context context;
    /**
     * Holds PageEntry objects, one per estimated page in spine order, reversed for right-to-left
     * books; stays empty for fixed-layout books.
     */
    private final ArrayList pagePositions;
    public File rootDir;
    public BooklistItem bookListItem;
    /**
     * Set by readDisplayOptions when any rendition property is found; decides whether the iBooks
     * options file is consulted.
     */
    boolean hasRendition;
    /**
     * Parsed table of contents; an empty list when the OPF names no TOC path or the file is
     * absent.
     */
    public final ArrayList tocEntries;

    /**
     * Returns the list item's id when one is attached, otherwise the OPF identifier, which may be
     * null.
     */
    public String getBookId() {
        if (bookListItem != null) {
            return bookListItem.getBookId();
        } else {
            String identifier = opfDocument.metadata.identifier;
            if (identifier != null) {
                return identifier;
            } else return null;
        }
    }

    public ArrayList getPagePositions() {
        return pagePositions;
    }

    public ArrayList getTocEntries() {
        return tocEntries;
    }

    public String getBookTitle() {
        if (bookListItem != null) {
            return bookListItem.getTitle();
        } else {
            return opfDocument.metadata.title;
        }
    }

    /**
     * True only for an attached list item flagged as digimag; a book opened without a list item
     * never has remote settings.
     */
    public boolean hasRemoteSettings() {
        return bookListItem != null && bookListItem.isDigimag();
    }

    /**
     * Books with remote settings count as fixed whatever their OPF layout says; others only with
     * layout pre-paginated.
     */
    public boolean isFixedLayout() {
        return hasRemoteSettings() || displayOptions.layout.equalsIgnoreCase("pre-paginated");
    }

    /**
     * False only for layout "pre-paginated"; a digimag book (fixed through remote settings) with
     * a reflowable layout is shown page by page as it is.
     */
    public boolean isReflowable() {
        return !displayOptions.layout.equalsIgnoreCase("pre-paginated");
    }

    /**
     * Two spine pages side by side: fixed layout without remote settings, where the orientation
     * lock allows a spread in the current orientation.
     */
    public boolean isDoublePage() {
        if (!hasRemoteSettings() && isFixedLayout()) {
            int orientation = context.getResources().getConfiguration().orientation;
            // Lock 1 (spread landscape) and 4 (any unrecognised spread, such as auto) allow a
            // spread only in landscape, 2 only in portrait, and 3 always; 0 never does.
            switch (getOrientationLock(context)) {
                case 1:
                case 4:
                    return orientation == Configuration.ORIENTATION_LANDSCAPE;
                case 2:
                    return orientation == Configuration.ORIENTATION_PORTRAIT;
                case 3:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Only a page direction of rtl, in any case, counts; a missing direction reads as left to
     * right.
     */
    public boolean isRightToLeft() {
        if (opfDocument.pageDirection != null)
            return opfDocument.pageDirection.equalsIgnoreCase("rtl");
        return false;
    }

    /**
     * Shares its key with setLastVisitedPageInChapter, so it returns the last fraction saved
     * there.
     */
    public float getLastVisitedFraction(Context context, String username) {
        return PreferenceUtils.getFloat(context, "TAG_LASTVISTEDPAGE_INCHAPTER", username + getBookId());
    }

    public void setLastVisitedPage(Context context, String username, int value) {
        PreferenceUtils.saveInt(context, value, "TAG_LASTVISTEDPAGE", username + getBookId());
    }

    public int getFontSize(Context context, String username) {
        int size = PreferenceUtils.getInt(context, "TAG_FONTSETTING_SIZE", username + getBookId());
        // A stored 0 means no size has been saved yet, so 100 is returned as the default.
        if (size == 0) {
            return 100;
        } else return size;
    }

    public int getTheme(Context context, String username) {
        int theme = PreferenceUtils.getInt(context, "TAG_FONTSETTING_THEME", username + getBookId());
        if (theme == 0) {
            return 0;
        } else return theme;
    }

    public ArrayList getHighlights(Context context, String username) {
        // The anonymous TypeToken subclass keeps the ArrayList<Highlight> element type for
        // deserialization; a missing entry gives a new empty list.
        ArrayList list = PreferenceUtils.getList(context, new TypeToken<ArrayList<Highlight>>() {
        }, "TAG_HIGHLIGHT", username + getBookId());
        if (list == null) {
            return new ArrayList<Highlight>();
        } else return list;
    }

    /**
     * Reads one app-wide flag; the book id plays no part in the key.
     */
    public boolean isScrollMode() {
        return PreferenceUtils.getBooleanFromFile(context, "ScrollPage");
    }

    public int getLastVisitedPage(Context context, String username) {
        return PreferenceUtils.getInt(context, "TAG_LASTVISTEDPAGE", username + getBookId());
    }

    public int getFontFace(Context context, String username) {
        int face = PreferenceUtils.getInt(context, "TAG_FONTSETTING_FACE", username + getBookId());
        if (face == 0) {
            return 0;
        } else return face;
    }

    public float getLineSpacing(Context context, String username) {
        float space = PreferenceUtils.getFloat(context, "TAG_FONTSETTING_SPACE", username + getBookId());
        // A stored 0 is read as unset and replaced by 0.5, which ReaderSettings.getLineSpacingText
        // then maps to null.
        if (space == 0.0f) {
            return 0.5f;
        } else return space;
    }

    public void setTheme(Context context, String username, int value) {
        PreferenceUtils.saveInt(context, value, "TAG_FONTSETTING_THEME", username + getBookId());
    }

    /**
     * Any failure, such as an index outside the spine, yields 1 instead of an exception.
     */
    public int getChapterPageCount(int chapterIndex) {
        try {
            return countPages(getChapterFile(chapterIndex)); // counts and returns # of pages
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public int getChapterCount() {
        return opfDocument.spine.size();
    }

    public int getTextAlign(Context context, String username) {
        int pos = PreferenceUtils.getInt(context, "TAG_FONTSETTING_ALIGN", username + getBookId());
        if (pos == 0) {
            return 0;
        } else return pos;
    }

    public void setFontSize(Context context, String username, int value) {
        PreferenceUtils.saveInt(context, value, "TAG_FONTSETTING_SIZE", username + getBookId());
    }

    // estimates one page per 2048 bytes of chapter file
    private int countPages(File file) {
        // Rounds up, so a 5000-byte file gives ceil(2.44) = 3 pages, while an empty file gives 0
        // and adds no page entries.
        return (int) Math.ceil(file.length() / 2048f);
    }

    /**
     * Returns the index of the first entry with that chapter; after the right-to-left reverse this
     * is the entry for the chapter's final page, and a chapter with no entries (fixed layout or an
     * empty file) throws.
     */
    public int getFirstPageOfChapter(int chapterIndex) throws Exception {
        for (int i = 0; i < pagePositions.size(); i++) {
            if (((PageEntry) pagePositions.get(i)).chapterIndex == chapterIndex) {
                return i;
            }
        }
        throw new Exception("chapter not found");
    }

    public String getBookAuthor() {
        if (bookListItem != null) {
            return bookListItem.getAuthor();
        } else {
            return opfDocument.metadata.author;
        }
    }

    public int getOrientationLock(Context context) {
        // Spread none, a portrait-only device resource or remote settings each give 0, which
        // isDoublePage treats as no spread.
        if (displayOptions.spread.equalsIgnoreCase("none") || context.getResources().getBoolean(R.bool.portrait_only) || hasRemoteSettings()) {
            return 0;
        } else if (displayOptions.spread.equalsIgnoreCase("landscape")) {
            return 1;
        } else if (displayOptions.spread.equalsIgnoreCase("portrait")) {
            return 2;
        } else if (displayOptions.spread.equalsIgnoreCase("both")) {
            return 3;
        } else {
            // Any other spread value, including the auto default from readDisplayOptions, gives 4.
            return 4;
        }

    }

    public EpubBook(Context context, BooklistItem bli, Account account) throws Exception {
        // Delegates with the list item's book file path as the unpacked folder.
        this(context, bli.getBookFile().getAbsolutePath(), account, bli);
    }

    /**
     * Only list items carry a key; a book opened from a bare path returns null, which skips nav
     * decryption in the constructor.
     */
    public String getBookKey(Context context, Account account) {
        if (bookListItem != null) {

            return bookListItem.readBookKey(context, account);
        }
        return null;
    }

    /**
     * A portrait-only device forces portrait; otherwise the OPF orientation is used, and auto or
     * any other value leaves it undefined.
     */
    public int getOrientationSetting(Context context) {
        if (context.getResources().getBoolean(R.bool.portrait_only)) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (displayOptions.orientation.equalsIgnoreCase("landscape")) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else if (displayOptions.orientation.equalsIgnoreCase("portrait")) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else {
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * Example: "Text/ch03.xhtml#p2" reduces to "ch03.xhtml", which matches a manifest href
     * "../Text/ch03.xhtml" and then the spine entry whose idref equals that item's id.
     */
    public int findChapterIndex(String href) throws Exception {
        // compare file names only, without fragment or folders
        String sanitizedHref = new File(href.split("#")[0]).getName();
        for (int i = 0; i < opfDocument.manifest.size(); i++) {
            ManifestItem item = (ManifestItem) opfDocument.manifest.get(i);
            if (sanitizedHref.equalsIgnoreCase(new File(item.href.split("#")[0]).getName())) {
                for (int j = 0; j < opfDocument.spine.size(); j++) {
                    SpineRef spineRef = (SpineRef) opfDocument.spine.get(j);
                    if (item.id.equalsIgnoreCase(spineRef.idref)) {
                        return j;
                    }
                }
                // Only the first manifest item with that file name is tried; if it is not in the
                // spine, the search stops and throws.
                break;
            }
        }
        throw new Exception("chapter not found");
    }

    /**
     * Resolves spine index i to its manifest item and returns its href relative to the OPF folder;
     * an index outside the spine throws from spine.get.
     */
    public File getChapterFile(int i) throws Exception {
        for (int j = 0; j < opfDocument.manifest.size(); j++) {
            ManifestItem item = (ManifestItem) opfDocument.manifest.get(j);
            if (item.id.equalsIgnoreCase(((SpineRef) opfDocument.spine.get(i)).idref)) {
                // Decoding turns escapes such as %20 in the href into the real file name
                // characters.
                return new File(opfFile.getParentFile(), URLDecoder.decode(item.href, "UTF-8"));
            }
        }
        throw new Exception("chapter not found");
    }

    public void setLastVisitedPageInChapter(Context context, String username, float value) {
        PreferenceUtils.saveFloat(context, value, "TAG_LASTVISTEDPAGE_INCHAPTER", username + getBookId());
    }

    public void setFontFace(Context context, String username, int value) {
        PreferenceUtils.saveInt(context, value, "TAG_FONTSETTING_FACE", username + getBookId());
    }

    /**
     * Order matters: the OPF must be parsed before display options, and display options before
     * isFixedLayout decides whether page positions are built. Errors 101 to 104 separate a missing
     * path, a file in place of a folder, a missing container.xml and a missing OPF.
     */
    public EpubBook(Context context, String outPath, Account account, BooklistItem bookListItem) throws Exception {
        this.pagePositions = new ArrayList();
        this.hasRendition = false;
        this.context = context;
        this.bookListItem = bookListItem;
        this.rootDir = new File(outPath);
        if (!this.rootDir.exists()) {
            throw new Exception("Error 101: file not found.");
        } else if (this.rootDir.isFile()) {
            throw new Exception("Error 102: file is not folder.");
        } else {
            File containerFile = new File(this.rootDir.getAbsolutePath() + File.separator + "META-INF", "container.xml");
            if (!containerFile.exists()) {
                throw new Exception("Error 103: not an epub format. container.xml is missing");
            }
            // The path found in container.xml is appended to the book folder, so it is taken as
            // relative to that folder.
            this.opfFile = new File(rootDir.getAbsolutePath() + File.separator + OpfParser.findRootFilePath(containerFile));
            if (!opfFile.exists()) {
                throw new Exception("Error 104: opf is missing");
            } else {
                this.opfDocument = new OpfParser().parse(this.opfFile);
                this.displayOptions = readDisplayOptions(rootDir);
                // The TOC path is resolved against the OPF's folder; a missing path leaves tocFile
                // null.
                File tocFile = this.opfDocument.tocPath == null ? null : new File(this.opfFile.getParentFile(), this.opfDocument.tocPath);
                System.out.println("Book details version : " + this.opfDocument.version);
                // For version 3 and above, with a stored book key and a nav that parses to no
                // entries, the nav is decrypted with the session key and the decrypted file is
                // parsed instead.
                if (tocFile != null && tocFile.exists() && opfDocument.version >= 3 && this.getBookKey(context, account) != null && isNavEmpty(tocFile)) {
                    // Reached only when every earlier check passes, since && stops before
                    // isNavEmpty's full parse; account must be non-null here for its session key.
                    File navFile = Decryptor.decrypt(context, tocFile, this.getBookKey(context, account), account.sessionKey);
                    this.tocEntries = new TocParser().parse(navFile, this.opfDocument.version);
                } else if (tocFile == null || !tocFile.exists()) {
                    this.tocEntries = new ArrayList();
                } else {
                    this.tocEntries = new TocParser().parse(tocFile, this.opfDocument.version);
                }

                // Fixed-layout books get no page list, so getPagePositions stays empty for them.
                if (!isFixedLayout()) {
                    buildPagePositions();
                }

            }
        }
    }

    /**
     * Each entry records its start fraction within the chapter: a 3-page chapter gives 0, 1/3 and
     * 2/3, with page numbers 1 to 3.
     */
    private void buildPagePositions() throws Exception {
        int chapterCount = getChapterCount();
        for (int i = 0; i < chapterCount; i++) {
            int pages = countPages(getChapterFile(i));
            for (int j = 0; ((float) j) < pages; j++) {
                int pageWithinChapter = j + 1;
                pagePositions.add(new PageEntry(((float) j) / ((float) pages), i, pageWithinChapter, pages, chapterCount));
            }
        }
        if (isRightToLeft()) {
            System.out.println("THE BOOK IS RTL");
            // Reversing puts the last page of the last chapter at index 0 for right-to-left
            // reading.
            Collections.reverse(pagePositions);
        } else {
            System.out.println("THE BOOK IS LTR");
        }


    }

    /**
     * Must run after opfDocument is set. The defaults reflowable, auto and auto apply to any
     * rendition property that is not found, and a later meta group for the same property overrides
     * an earlier one.
     */
    private DisplayOptions readDisplayOptions(File directory) {
        String layout = "reflowable";
        String orientation = "auto";
        String spread = "auto";
        for (int j = 0; j < this.opfDocument.metadata.metaGroups.size(); j++) {
            MetaGroup group = (MetaGroup) opfDocument.metadata.metaGroups.get(j);
            for (int k = 0; k < group.metaProperties.size(); k++) {
                MetaProperty property = (MetaProperty) group.metaProperties.get(k);
                if (property.attributeValue.equalsIgnoreCase("rendition:layout")) {
                    hasRendition = true;
                    layout = group.value;
                }
                if (property.attributeValue.equalsIgnoreCase("rendition:orientation")) {
                    hasRendition = true;
                    orientation = group.value;
                }
                if (property.attributeValue.equalsIgnoreCase("rendition:spread")) {
                    hasRendition = true;
                    spread = group.value;
                }
            }
        }
        if (hasRendition) {
            return new DisplayOptions(layout, orientation, spread);
        } else {
            // With no rendition metadata at all, the iBooks display-options file under META-INF
            // decides instead, and none of the defaults above are used.
            return OpfParser.parseDisplayOptions(new File(directory.getAbsolutePath() + File.separator + "META-INF", "com.apple.ibooks.display-options.xml"));
        }
    }

    /**
     * A parse failure counts as empty, so an unreadable nav also takes the decryption path.
     */
    private boolean isNavEmpty(File file) {
        ArrayList list = null;
        try {
            list = new TocParser().parse(file, opfDocument.version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null || list.size() < 1;
    }

    public ArrayList getBookmarks(Context context, String username) {
        // Same TypeToken approach as getHighlights, under the same key text as
        // Bookmark.TAG_BOOKMARKS.
        ArrayList list = PreferenceUtils.getList(context, new TypeToken<ArrayList<Bookmark>>() {
        }, "TAG_BOOKMARKS", username + getBookId());
        if (list == null) {
            return new ArrayList();
        } else return list;
    }

    public void setTextAlign(Context context, String username, int value) {
        PreferenceUtils.saveInt(context, value, "TAG_FONTSETTING_ALIGN", username + getBookId());
    }

    public void setLineSpacing(Context context, String username, float value) {
        PreferenceUtils.saveFloat(context, value, "TAG_FONTSETTING_SPACE", username + getBookId());
    }

    /**
     * Overwrites the whole stored list for this user and book; there is no per-item update.
     */
    public void saveBookmarks(Context context, String username, ArrayList list) {
        PreferenceUtils.saveList(context, list, "TAG_BOOKMARKS", username + getBookId());
    }

    public void saveHighlights(Context context, String username, ArrayList list) {
        PreferenceUtils.saveList(context, list, "TAG_HIGHLIGHT", username + getBookId());
    }

    /**
     * Combines the per-book settings with the app-wide scroll flag, applying each getter's default
     * for unset values.
     */
    public ReaderSettings getReaderSettings(Context context, String username) {
        return new ReaderSettings(getFontFace(context, username),
                getTextAlign(context, username),
                getFontSize(context, username),
                getTheme(context, username),
                getLineSpacing(context, username),
                isScrollMode());
    }
}
