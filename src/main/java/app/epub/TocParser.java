package app.epub;

import android.util.Log;
import android.util.Xml;

import com.bramelia.android.reader.Models.Chapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a tree of Chapter objects from an EPUB 3 nav document or, below version 3, from an NCX
 * file. Link targets are resolved against the directory holding the toc file, which is what
 * tocFile holds.
 */
public class TocParser {

    private boolean isEpub3;
    private File tocFile;

    private ArrayList parseNavDocument(File content){
        ArrayList toc = new ArrayList();
        try {
            Document navDocument = Jsoup.parse(content,"UTF-8");
            // Uses the first element with epub:type="toc" and the first ol beneath it, which in
            // document order is its top-level list. Any failure is printed and leaves the list
            // empty.
            Elements elementList = navDocument.getElementsByAttributeValue("epub:type", "toc");
            Element firstElement = elementList.get(0);
            Elements lists = firstElement.getElementsByTag("ol");

            toc = readNavList(lists.get(0));
        }catch (Exception e){
            e.printStackTrace();
        }
        // An empty result, whether the list had no entries or parsing failed, falls back to the
        // page-list in the same file.
        if(toc.size() == 0){
            toc = parsePageList(content);
        }
        return toc;
    }

    private ArrayList readNavMap(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "navMap");
        ArrayList navMap = new ArrayList();
        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            switch (name){
                case "navPoint":
                    navMap.add(readNavPoint(parser));
                    break;
                default:
                    OpfParser.skipElement(parser);
                    break;
            }
        }
        return navMap;
    }

    /**
     * Nested navPoint elements become this chapter's children, recursively. If navLabel or content
     * repeats, the last one wins.
     */
    private Chapter readNavPoint(XmlPullParser parser) throws IOException,XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "navPoint");

        String id = parser.getAttributeValue(null,"id");
        String playOrder = parser.getAttributeValue(null,"playOrder");
        String title = null;
        File content = null;
        ArrayList navPoints = new ArrayList();

        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            switch (name){
                case "navLabel":
                    title = readNavLabel(parser);
                    break;
                case "content":
                    content = new File(tocFile.getParentFile(), readContentSrc(parser));
                    break;
                case "navPoint":
                    navPoints.add(readNavPoint(parser));
                    break;
                default:
                    OpfParser.skipElement(parser);
                    break;
            }
        }
        return new Chapter(id,playOrder,title,content,navPoints);
    }

    private ArrayList readNcx(XmlPullParser parser) throws IOException, XmlPullParserException{
        // Stays null when the ncx has no navMap, so parse can return null rather than an empty
        // list.
        ArrayList tocData = null;

        parser.require(XmlPullParser.START_TAG, null, "ncx");
        Log.d("BookParserToc", parser.getName());

        while(parser.next() != XmlPullParser.END_TAG){
            if(parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            switch (name){
                case "navMap":
                    tocData = readNavMap(parser);
                    break;

                default:
                    OpfParser.skipElement(parser);
                    break;
            }
        }
        return tocData;
    }


    public ArrayList parse(File tocFile, float version) throws IOException, XmlPullParserException {

        // A toc at OEBPS/nav.xhtml with href "text/c1.xhtml" resolves to OEBPS/text/c1.xhtml.
        this.tocFile = tocFile;

        // Set on every call, so each book takes the path of its own version.
        isEpub3 = version >= 3.0;

        if(isEpub3){
            return parseNavDocument(tocFile);
        }else{
            // Initializes the xml parser
            XmlPullParser parser;
            // Initializes the input stream with the tocFile located inside the epub
            FileInputStream inputStream = new FileInputStream(tocFile);
            try{
                // Creates a new parser instance
                parser = Xml.newPullParser();
                // Set the feature that namespaces should not be processed
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // Set the input to take the input stream
                parser.setInput(inputStream, null);
                // Starts reading the document
                parser.nextTag();
                // Start the document parsing
                return readNcx(parser);
            }finally {
                // Close the input stream
                inputStream.close();
            }
        }
    }

    /**
     * Returns the value of the last text child, or null when the label has none.
     */
    private String readNavLabel(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "navLabel");
        String title = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the text tag to get the label
            switch (name) {
                case "text":
                    title = OpfParser.readElementText(parser, "text");
                    break;
                default:
                    // skip the contained child elements
                    OpfParser.skipElement(parser);
                    break;
            }
        }

        return title;
    }

    /**
     * Same lookup as the nav toc but for epub:type="page-list". Failures give an empty list.
     */
    private ArrayList parsePageList(File pageList) {
        ArrayList pages = new ArrayList();

        try {
            Document navDocument = Jsoup.parse(pageList,"UTF-8");
            Elements elementList = navDocument.getElementsByAttributeValue("epub:type", "page-list");
            Element firstElement = elementList.get(0);
            Elements lists = firstElement.getElementsByTag("ol");

            pages = readNavList(lists.get(0));
        }catch (Exception e){
            e.printStackTrace();
        }

        return pages;

    }

    private ArrayList readNavList(Element list){
        ArrayList navPoints = new ArrayList();

        Elements navList = list.children();
        // Each child of the list is one entry. Its first child is taken as the link and its
        // second, if present, as the nested list, and further children are ignored. An entry with
        // no children throws, and the caller's catch then discards the whole list.
        for(int i = 0 ; i < navList.size() ; i++){

            String itemId = null;
            File content = null;
            String text = null;
            ArrayList children = new ArrayList();

            // Access the current Element i
            Element current = navList.get(i);
            // Renew the id value with the current element value
            itemId = current.attr("id");
            // get all the elements located in current
            Elements currentChildren = current.children();
            // Renew the content and text with the attr and text values from the a element
            Element a = currentChildren.get(0);
            content = new File(tocFile.getParentFile(), a.attr("href"));
            text = a.text();
            // if the current has more than one child
            if(currentChildren.size() > 1){
                // Get the element containing the sub toc
                Element subOl = currentChildren.get(1);
                // fill the children with a recursive call to readNavList with the sub list element
                children = readNavList(subOl);
            }

            // create a new Chapter object for each <li> element found and add it to the navPoint ArrayList
            navPoints.add(new Chapter(itemId,null,text,content,children));
        }

        return navPoints;
    }

    /**
     * The content element must be empty. nextTag moves to its end tag and throws on text or child
     * elements.
     */
    private String readContentSrc(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "content");
        String src = null;
        // Checks if its the content tag
        if (parser.getName().equals("content")) {
            //get the src attribute value
            src = parser.getAttributeValue(null, "src");
            // over the end tag
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "content");
        return src;
    }
}
