/*
 * Tests EPUB parsing by writing small unpacked books into temporary directories and opening them
 * with EpubBook. open writes a container.xml pointing at OEBPS/content.opf, builds the OPF from
 * version, metadata, manifest and spine fragments, and writes the path/content pairs under OEBPS.
 * The tests check the metadata and cover, the TOC tree from an NCX (EPUB 2) or a nav document
 * (EPUB 3), and chapter lookup. They also check page estimates from chapter sizes with reversed
 * order for right-to-left books, reuse of one parser across books, and fixed-layout spreads that
 * depend on screen qualifiers.
 */
package com.bramelia.android.reader.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.epub.OpfParser;
import app.epub.TocParser;

/**
 * OpfParser, TocParser and EpubBook on small unpacked EPUB 2 and EPUB 3 books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EpubBookTest {

    /**
     * Parent directories are created first, because paths such as text/c1.xhtml are nested.
     */
    private static void write(File root, String path, String text) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /** An unpacked book: container, OPF (metadata, manifest, spine as given) and OEBPS files. */
    private static EpubBook open(String version, String metadata, String manifest, String spine, String... files) throws Exception {
        // Each call gets its own temporary directory, so books in one test share no files.
        File root = Files.createTempDirectory("epub").toFile();
        write(root, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        write(root, "OEBPS/content.opf", "<?xml version=\"1.0\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version + "\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">" + metadata + "</metadata>\n"
                + "<manifest>" + manifest + "</manifest>\n" + spine + "\n</package>");
        // files alternates path and content: index i is a path and i+1 is its text. An odd count
        // throws ArrayIndexOutOfBoundsException at the last path.
        for (int i = 0; i < files.length; i += 2) {
            write(root, "OEBPS/" + files[i], files[i + 1]);
        }
        // EpubBook is given the book's root path, with null for its last two arguments.
        return new EpubBook(RuntimeEnvironment.getApplication(), root.getAbsolutePath(), null, null);
    }

    /**
     * Every item gets the XHTML media type, even image entries; the properties attribute is
     * written only when it is non-null.
     */
    private static String item(String id, String href, String properties) {
        return "<item id=\"" + id + "\" href=\"" + href + "\" media-type=\"application/xhtml+xml\""
                + (properties == null ? "" : " properties=\"" + properties + "\"") + "/>";
    }

    private static PagePosition page(EpubBook book, int i) {
        // The page list's elements are cast to PagePosition here.
        return (PagePosition) book.getPagePositions().get(i);
    }

    @Test
    public void epub2ReadsNcxTreeCoverAndEstimatesPages() throws Exception {
        EpubBook book = open("2.0",
                "<dc:title>Two</dc:title><dc:creator>Ann Writer</dc:creator><dc:identifier>book-2</dc:identifier><meta name=\"cover\" content=\"cover\"/>",
                item("ncx", "toc.ncx", null) + item("c1", "text/c1.xhtml", null) + item("c2", "text/c2.xhtml", null) + item("cover", "img/cover.png", null),
                "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine>",
                "toc.ncx", "<?xml version=\"1.0\"?><ncx version=\"2005-1\"><head/><navMap>"
                        + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Part One</text></navLabel><content src=\"text/c1.xhtml\"/>"
                        + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Section</text></navLabel><content src=\"text/c1.xhtml#s1\"/></navPoint></navPoint>"
                        + "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>Part Two</text></navLabel><content src=\"text/c2.xhtml\"/></navPoint>"
                        + "</navMap></ncx>",
                "text/c1.xhtml", "x".repeat(5000),
                "text/c2.xhtml", "y".repeat(100));

        // The chapter count follows the two spine itemrefs, not the four manifest items.
        assertEquals(2, book.getChapterCount());
        assertEquals("Ann Writer", book.getBookAuthor());
        assertEquals("book-2", book.getBookId());
        // The EPUB 2 cover comes from meta name="cover", whose content is a manifest id resolved
        // to that item's href.
        assertEquals("img/cover.png", book.opfDocument.metadata.cover);
        assertFalse(book.isRightToLeft());
        assertFalse(book.isFixedLayout());

        ArrayList<Chapter> toc = book.getTocEntries();
        // The nested navPoint becomes a child of n1, leaving two top-level entries.
        assertEquals(2, toc.size());
        assertEquals("Part One", toc.get(0).title);
        assertEquals("Section", toc.get(0).children.get(0).title);
        assertEquals("Part Two", toc.get(1).title);
        // a TOC link with a fragment finds its spine chapter by file name
        assertEquals(0, book.findChapterIndex(toc.get(0).children.get(0).file.getName()));
        // Part Two links to c2.xhtml, the second spine item.
        assertEquals(1, book.findChapterIndex(toc.get(1).file.getName()));

        // 5000 bytes give 3 estimated pages, 100 bytes one
        assertEquals(4, book.getPagePositions().size());
        // With c1 filling pages 0 to 2 and c2 filling page 3, index 2 is c1's third page and
        // starts at fraction 2/3. c2's first page is therefore index 3.
        assertEquals(0, page(book, 2).chapterIndex);
        assertEquals(2 / 3f, page(book, 2).fraction, 1e-6);
        assertEquals(1, page(book, 3).chapterIndex);
        assertEquals(3, book.getFirstPageOfChapter(1));
    }

    @Test
    public void epub3ReadsNavDocumentAndReversesPagesForRtl() throws Exception {
        // EPUB 3 finds the nav document by the "nav" property, the cover by "cover-image", and the
        // direction by the spine's page-progression-direction.
        EpubBook book = open("3.0",
                "<dc:title dir=\"rtl\">Three</dc:title><dc:creator>Bo</dc:creator>",
                item("nav", "nav.xhtml", "nav") + item("img", "cover.jpg", "cover-image") + item("a", "a.xhtml", null) + item("b", "b.xhtml", null),
                "<spine page-progression-direction=\"rtl\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine>",
                "nav.xhtml", "<html xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol>"
                        + "<li><a href=\"a.xhtml\">A</a><ol><li><a href=\"a.xhtml#x\">A.1</a></li></ol></li>"
                        + "<li><a href=\"b.xhtml\">B</a></li></ol></nav></body></html>",
                "a.xhtml", "a".repeat(2500),
                "b.xhtml", "b");

        // An item with the cover-image property gives the cover href directly, with no meta
        // lookup.
        assertEquals("cover.jpg", book.opfDocument.metadata.cover);
        assertTrue(book.isRightToLeft());
        ArrayList<Chapter> toc = book.getTocEntries();
        assertEquals("A", toc.get(0).title);
        assertEquals("A.1", toc.get(0).children.get(0).title);
        // B is the second top-level entry, and b.xhtml is the second spine item.
        assertEquals(1, book.findChapterIndex(toc.get(1).file.getName()));

        // pages in reading order for RTL: b, then a's second page, then a's first
        assertEquals(3, book.getPagePositions().size());
        // In reversed order, index 0 is b (chapter 1), index 1 is the page of a starting halfway,
        // and index 2 is a's start. Index 1 is therefore the first index holding chapter 0.
        assertEquals(1, page(book, 0).chapterIndex);
        assertEquals(0.5f, page(book, 1).fraction, 1e-6);
        assertEquals(1, book.getFirstPageOfChapter(0));
    }

    @Test
    public void oneParserReadsEachBookAfresh() throws Exception {
        // Both books are written before the parsers run, and only their OPF files are kept.
        File rtl = open("3.0", "<dc:title>R</dc:title>", item("nav", "nav.xhtml", "nav") + item("a", "a.xhtml", null),
                "<spine page-progression-direction=\"rtl\"><itemref idref=\"a\"/></spine>",
                "nav.xhtml", "<html><body><nav epub:type=\"toc\"><ol><li><a href=\"a.xhtml\">A</a></li></ol></nav></body></html>",
                "a.xhtml", "a").opfFile;
        File ncx = open("2.0", "<dc:title>N</dc:title>", item("toc", "toc.ncx", null) + item("b", "b.xhtml", null),
                "<spine toc=\"toc\"><itemref idref=\"b\"/></spine>",
                "toc.ncx", "<?xml version=\"1.0\"?><ncx><navMap><navPoint id=\"n1\"><navLabel><text>B</text></navLabel><content src=\"b.xhtml\"/></navPoint></navMap></ncx>",
                "b.xhtml", "b").opfFile;
        // One OpfParser reads the RTL book twice and then the NCX book. Each result must reflect
        // only the book just read, so no direction or TOC path may carry over from an earlier
        // parse.
        OpfParser opf = new OpfParser();
        opf.parse(rtl);
        assertEquals("rtl", opf.parse(rtl).pageDirection);
        // tocPath is the href of the manifest item named by the spine's toc attribute.
        assertEquals("toc.ncx", opf.parse(ncx).tocPath);
        TocParser toc = new TocParser();
        // The same TocParser reads a nav document and then an NCX, each with its own float
        // argument; the NCX result must still start with B.
        toc.parse(new File(rtl.getParentFile(), "nav.xhtml"), 3f);
        assertEquals("B", ((Chapter) toc.parse(new File(ncx.getParentFile(), "toc.ncx"), 2f).get(0)).title);
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp")
    public void fixedLayoutWithoutExactNavItemOpensWithEmptyTocAndPairsPagesInLandscape() throws Exception {
        // The nav item's properties are "nav scripted", not exactly "nav", and no nav.xhtml is
        // written, yet the book still opens, with an empty TOC.
        EpubBook book = open("3.0",
                "<dc:title>Fixed</dc:title><meta property=\"rendition:layout\">pre-paginated</meta>",
                item("nav", "nav.xhtml", "nav scripted") + item("p1", "p1.xhtml", null),
                "<spine><itemref idref=\"p1\"/></spine>",
                "p1.xhtml", "<html/>");

        assertTrue(book.getTocEntries().isEmpty());
        assertTrue(book.isFixedLayout());
        assertFalse(book.isReflowable());
        // A fixed-layout book gets no estimated page positions.
        assertTrue(book.getPagePositions().isEmpty());
        // spread "auto": two pages side by side in landscape only
        assertFalse(book.isDoublePage());
        // The book is opened in portrait at 768x1024 and the qualifiers are switched afterwards.
        // isDoublePage turning true shows that it reads the current configuration on each call.
        RuntimeEnvironment.setQualifiers("w1024dp-h768dp-land");
        assertTrue(book.isDoublePage());
    }
}
