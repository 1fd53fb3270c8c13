/*
 * Turns an unpacked EPUB's XML files into model objects by pull parsing with namespace processing
 * off, so prefixed names such as opf:item are matched as literal strings. findRootFilePath reads
 * the container file to find the package file's path, and parse then walks that file's package
 * element, handing manifest, metadata and spine children to their own readers. Each reader
 * consumes its element up to the matching end tag. The manifest, meta and spine readers set tocId
 * and coverId on the instance as side effects, and resolveNavAndCover uses them after the whole
 * package is read to set the toc path and cover href. parseDisplayOptions is a separate static
 * entry point for the display options file.
 */
package app.epub;

import android.util.Xml;

import com.bramelia.android.reader.Models.DisplayOption;
import com.bramelia.android.reader.Models.DisplayOptions;
import com.bramelia.android.reader.Models.ManifestItem;
import com.bramelia.android.reader.Models.Metadata;
import com.bramelia.android.reader.Models.MetaGroup;
import com.bramelia.android.reader.Models.MetaProperty;
import com.bramelia.android.reader.Models.OpfDocument;
import com.bramelia.android.reader.Models.SpineRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads an EPUB container file, OPF package and display options file with XmlPullParser. tocId,
 * coverId, pageProgression and spine are gathered during a parse; parse clears the first three,
 * so no value of an earlier book on the same instance carries into the next.
 */
public class OpfParser {
	
	/**
	 * Page direction read from the spine's page-progression-direction attribute.
	 */
	private String pageProgression;
	/**
	 * Manifest reference for the cover: a meta element's content value, or the cover-image
	 * properties value of a manifest item.
	 */
	private String coverId;
	/**
	 * Either the literal "nav" from a manifest item or the spine's toc attribute.
	 */
	private String tocId;
	/**
	 * Itemrefs of the last spine read; readSpine replaces this list on each call and also returns
	 * it.
	 */
	private ArrayList spine;

	/**
	 * Parses the package element's version attribute as a float, so "3.0" gives 3.0 and "2.0"
	 * gives 2.0; resolveNavAndCover chooses its matching rule by comparing this value with 3.
	 */
	private float readVersion(XmlPullParser parser){
		return Float.parseFloat(parser.getAttributeValue(null, "version"));
	}

	private ArrayList readManifest(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Because namespaces are not processed, the element may carry an opf: prefix. The first
		// require throws if the name is not the plain form, and the fallback accepts the prefixed
		// form or rethrows if neither fits. The other readers repeat this pattern.
		try {
			parser.require(XmlPullParser.START_TAG, null, "manifest");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:manifest");
		}
		ArrayList itemList = new ArrayList();
		// Each child start tag goes to a reader that leaves the parser on that child's end tag, so
		// the next END_TAG seen here is the manifest's own closing tag, which ends the loop.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the item tag
			switch (name) {
				case "item":
				case "opf:item":
					itemList.add(readItem(parser));
					break;
				default:
					skipElement(parser);
					break;
			}
		}
		return itemList;
	}


	/**
	 * Reads one manifest entry's attributes and, as a side effect, marks the nav and cover-image
	 * entries through tocId and coverId.
	 */
	private ManifestItem readItem(XmlPullParser parser) throws IOException, XmlPullParserException {

		try {
			parser.require(XmlPullParser.START_TAG, null, "item");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:item");
		}

		String href = null;
		String mediaType = null;
		String id = null;
		String properties = null;

		if (parser.getName().contains("item")) {
				href = parser.getAttributeValue(null, "href");
				id = parser.getAttributeValue(null, "id");
				mediaType = parser.getAttributeValue(null, "media-type");
				properties = parser.getAttributeValue(null, "properties");
				if(properties != null){
					// tocId becomes "nav", which the version 3 branch of resolveNavAndCover
					// compares against each item's properties.
					if(properties.equalsIgnoreCase("nav")){
						tocId = "nav";
					}
					// coverId takes the properties value itself, so the version 3 branch of
					// resolveNavAndCover can match the same item by its properties, ignoring case.
					if(properties.equalsIgnoreCase("cover-image")){
						coverId = properties;
					}
				}
				// nextTag moves from the start tag to the item's end tag; a self-closing item
				// reports its end tag at once, which the require below checks.
				parser.nextTag();

		}

		try {
			parser.require(XmlPullParser.END_TAG, null, "item");
		}catch (Exception e){
			parser.require(XmlPullParser.END_TAG, null, "opf:item");
		}
		return new ManifestItem(href,id,mediaType,properties);
	}

	/**
	 * Collects Dublin Core fields into locals. When an element repeats, the later value replaces
	 * the earlier one, so two dc:creator elements leave only the second.
	 */
	private Metadata readMetadata(XmlPullParser parser) throws IOException, XmlPullParserException{
		String dir = null;
		try {
			parser.require(XmlPullParser.START_TAG, null, "metadata");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:metadata");
		}
		ArrayList groups = new ArrayList();
		String rights = null;
		String coverage = null;
		String relation = null;
		String source = null;
		String format = null;
		String type = null;
		String date = null;
		String publisher = null;
		String identifier = null;
		String subject = null;
		String description = null;
		String contributor = null;
		String creator = null;
		String language = null;
		String title = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
				case "dc:title":
					// dir is read from a dc:title's dir attribute only while no value is set yet,
					// so the first title carrying one wins; a later dir element still overwrites
					// it.
					if(!(dir != null))
						dir = parser.getAttributeValue(null, "dir");
					title = readElementText(parser, "dc:title");
					break;
				case "dc:identifier":
					identifier = readElementText(parser, "dc:identifier");
					break;
				case "dc:rights":
					rights = readElementText(parser, "dc:rights");
					break;
				case "dc:coverage":
					coverage = readElementText(parser, "dc:coverage");
					break;
				case "dc:relation":
					relation = readElementText(parser, "dc:relation");
					break;
				case "dc:source":
					source = readElementText(parser, "dc:source");
					break;
				case "dc:format":
					format = readElementText(parser, "dc:format");
					break;
				case "dc:type":
					type = readElementText(parser, "dc:type");
					break;
				case "dc:date":
					date = readElementText(parser, "dc:date");
					break;
				case "dc:publisher":
					publisher = readElementText(parser, "dc:publisher");
					break;
				case "dir":
					dir = readElementText(parser, "dir");
					System.out.println("Dir title 2: "+ dir);
					break;
				case "dc:subject":
					subject = readElementText(parser, "dc:subject");
					break;
				case "dc:description":
					description = readElementText(parser, "dc:description");
					break;
				case "dc:contributor":
					contributor = readElementText(parser, "dc:contributor");
					break;
				case "dc:creator":
					creator = readElementText(parser, "dc:creator");
					break;
				case "dc:language":
					language = readElementText(parser, "dc:language");
					break;
				// meta elements are gathered in document order as attribute pairs plus text, and
				// readMeta may also set coverId.
				case "meta":
				case "opf:meta":
					groups.add(readMeta(parser));
					break;
				default:
					skipElement(parser);
					break;
			}
		}
		return new Metadata(title,dir,creator,publisher,language,identifier,subject,description,contributor,date,
				type,format,source,relation,coverage,rights,groups);
	}

	private MetaGroup readMeta(XmlPullParser parser) throws IOException, XmlPullParserException{
		try {
			parser.require(XmlPullParser.START_TAG, null, "meta");
		}catch (XmlPullParserException e){
			parser.require(XmlPullParser.START_TAG, null, "opf:meta");
		}
		String name = parser.getName();
		ArrayList metas = new ArrayList();
		String text = null;
		if (name.contains("meta")) {
			// Every attribute is stored as a name/value pair. When any attribute value equals
			// "cover" ignoring case, coverId takes the element's content attribute: <meta
			// name="cover" content="img1"/> gives coverId "img1", which the version 2 branch
			// matches against manifest ids.
			for(int i = 0 ; i < parser.getAttributeCount() ; i++){
				try {
					String attrName = parser.getAttributeName(i);
					String attrText = parser.getAttributeValue(i);
					metas.add(new MetaProperty(attrName, attrText));
					if(attrText.equalsIgnoreCase("cover")){
							coverId = parser.getAttributeValue(null, "content");
					}

				}catch (Exception e){
					// A failure on one attribute is printed and the loop goes on with the next
					// attribute.
					e.printStackTrace();
				}
			}
				// readText leaves the parser on the end tag both for text content and for a
				// self-closing meta; in the self-closing case the text stays empty.
				text = readText(parser);

		}
		try {
			parser.require(XmlPullParser.END_TAG, null, "meta");
		}catch (XmlPullParserException e){
			parser.require(XmlPullParser.END_TAG, null, "opf:meta");
		}
		return new MetaGroup(metas,text);
	}

	/**
	 * Any of manifest, metadata or spine that the package lacks is left unassigned on the returned
	 * document.
	 */
	private OpfDocument readPackage(XmlPullParser parser) throws Exception{

		OpfDocument opfDocument = new OpfDocument();

		try {
			parser.require(XmlPullParser.START_TAG, null, "package");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:package");
		}

		opfDocument.version = readVersion(parser);

		if(opfDocument.version == -1)
			throw new Exception("no version found");


		// Children are handled in document order. When the manifest comes before the spine, a nav
		// item's tocId takes precedence over the spine's toc attribute, because readSpine only
		// fills tocId while it is null.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name) {
				case "manifest":
				case "opf:manifest":
					opfDocument.manifest = readManifest(parser);
					break;

				case "metadata":
				case "opf:metadata":
					opfDocument.metadata = readMetadata(parser);
					break;

				case "spine":
				case "opf:spine":
					opfDocument.spine = readSpine(parser,opfDocument);
					break;

				default:
					skipElement(parser);
					break;
			}
		}
		// Resolution runs only after the whole package is read, because tocId and coverId may come
		// from metadata, manifest or spine.
		return resolveNavAndCover(opfDocument);
	}

	/**
	 * Returns the option entries of one platform element in document order and skips any other
	 * child element.
	 */
	private static ArrayList readPlatform(XmlPullParser parser) throws IOException, XmlPullParserException{
		parser.require(XmlPullParser.START_TAG, null, "platform");
		ArrayList options = new ArrayList();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the option tag
			switch (name) {
				case "option":
					options.add(readOption(parser));
					break;
				default:
					skipElement(parser);
					break;
			}
		}
		return options;
	}

	/**
	 * For <option name="spread">true</option> this yields the name "spread" and the value "true";
	 * readElementText leaves the parser on the option end tag that is checked below.
	 */
	private static DisplayOption readOption(XmlPullParser parser) throws IOException, XmlPullParserException{

		parser.require(XmlPullParser.START_TAG, null, "option");

		String name = null;
		String value = null;
		if (parser.getName().contains("option")) {
			name = parser.getAttributeValue(null, "name");
			value = readElementText(parser, "option");
		}
		parser.require(XmlPullParser.END_TAG, null, "option");

		return new DisplayOption(name,value);
	}

	/**
	 * Reads idref and linear, either of which is null when absent, then moves to the itemref end
	 * tag the same way readItem does.
	 */
	private SpineRef readItemRef(XmlPullParser parser) throws IOException, XmlPullParserException{

		try {
			parser.require(XmlPullParser.START_TAG, null, "itemref");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:itemref");
		}

		String idref = null;
		String linear = null;
		if (parser.getName().contains("itemref")) {
			idref = parser.getAttributeValue(null, "idref");
			linear = parser.getAttributeValue(null, "linear");
			parser.nextTag();
		}
		try {
			parser.require(XmlPullParser.END_TAG, null, "itemref");
		}catch (Exception e){
			parser.require(XmlPullParser.END_TAG, null, "opf:itemref");
		}

		return new SpineRef(idref,linear);
	}

	public OpfDocument parse(File opfFile) throws Exception {

		pageProgression = null;
		coverId = null;
		tocId = null;
		// Initializes the xml parser
		XmlPullParser parser;
		// Initializes the input stream with the contentFile located inside the epub
		FileInputStream inputStream = new FileInputStream(opfFile);
		// The stream is closed in finally whether readPackage returns or throws, and parse errors
		// propagate to the caller.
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
			return readPackage(parser);
		}finally {
			// Close the input stream
			inputStream.close();
		}
	}

	/**
	 * Requires the parser to be on a start tag and consumes up to its matching end tag by counting
	 * depth. For <a><b/></a> starting on a, depth becomes 2 at b's start, 1 at b's end and 0 at
	 * a's end. This leaves the parser on a's end tag, so the caller's next() moves past it. Text
	 * events leave depth unchanged.
	 */
	public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException{
		if(parser.getEventType() != XmlPullParser.START_TAG){
			throw new IllegalStateException();
		}
		int depth = 1 ;
		while (depth != 0){
			switch (parser.next()){
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
	
	public static DisplayOptions parseDisplayOptions(File displayOptionsFile){
		// Initializes the xml parser
		XmlPullParser parser;
		FileInputStream inputStream;
		DisplayOptions displayOptions = null;
		try {
			// Initializes the input stream with the display options file
			inputStream = new FileInputStream(displayOptionsFile);
			try {
				// Creates a new parser instance
				parser = Xml.newPullParser();
				// Set the feature that namespaces should not be processed
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				// Set the input to take the input stream
				parser.setInput(inputStream, null);
				// Starts reading the document
				parser.nextTag();
				// Start the document parsing
				displayOptions = readDisplayOptions(parser);
			} finally {
				// Close the input stream
				inputStream.close();
			}
		}catch (Exception e){
			// Any exception while opening or reading the file, including a document with no
			// platform element, yields reflowable, auto and auto instead of propagating.
			return new DisplayOptions("reflowable","auto","auto");
		}
		return displayOptions;
	}

	/**
	 * Version 3 books are matched on an item's properties and older ones on its id. A 2.0 book
	 * with spine toc="ncx" and meta cover content "img1" gets tocPath from the item with id "ncx"
	 * and its cover from id "img1". When several items match, the last one in manifest order wins.
	 */
	private OpfDocument resolveNavAndCover(OpfDocument opfDocument){
		for(int i = 0;i<opfDocument.manifest.size();i++){
			ManifestItem manItem = (ManifestItem) opfDocument.manifest.get(i);
			String id = manItem.id;
			String properties = manItem.properties;

			if(opfDocument.version >= 3) {
				if (properties != null){
					if (properties.equalsIgnoreCase(tocId))
						opfDocument.tocPath = manItem.href;
					if (properties.equalsIgnoreCase(coverId))
						opfDocument.metadata.cover = manItem.href;
				}
			}else {
				if(id != null){
					if (id.equalsIgnoreCase(tocId))
						opfDocument.tocPath = manItem.href;
					if (id.equalsIgnoreCase(coverId))
						opfDocument.metadata.cover = manItem.href;
				}
			}
		}

		return opfDocument;
	}

	/**
	 * Advances one event. If that event is text, returns it and moves to the next tag, which for a
	 * simple element is its end tag. Otherwise returns "" with the parser left on the event just
	 * read, such as the end tag of an empty element.
	 */
	public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}


	private static DisplayOptions readDisplayOptions(XmlPullParser parser) throws IOException, XmlPullParserException{
		ArrayList platforms = new ArrayList();
		parser.require(XmlPullParser.START_TAG, null, "display_options");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the platform tag
			switch (name) {
				case "platform":
					platforms.add(readPlatform(parser));
					break;

				default:
					skipElement(parser);
					break;
			}
		}
		// Only the first platform element's options are used. With none, get(0) throws and
		// parseDisplayOptions falls back to its defaults.
		ArrayList platform = (ArrayList)platforms.get(0);

		String fixedLayout = "false";
		String orientationLock="none";
		String spread = "auto";

		// Option names are matched by substring, so for each setting the last matching option in
		// the list decides the value.
		for(int i = 0 ; i < platform.size() ; i++){
			DisplayOption option = (DisplayOption)platform.get(i);
			if(option.name.contains("fixed-layout"))
				fixedLayout = option.value;
			else if(option.name.contains("orientation-lock"))
				orientationLock = option.value;
			else if(option.name.contains("spread"))
					spread = option.value;
		}

		//set fixed layout value
		fixedLayout = (fixedLayout.equalsIgnoreCase("true"))? "pre-paginated" : "reflowable";

		//set orientationLock value
		orientationLock = (orientationLock.contains("portrait"))? "portrait" : (orientationLock.contains("landscape"))? "landscape" : "auto";

		//set spread value
		spread = (spread.equalsIgnoreCase("true"))? "both" : (spread.equalsIgnoreCase("false"))? "none" : "auto";

		// The strings were mapped above from raw values. A fixed-layout of "true" becomes
		// pre-paginated and anything else reflowable. An orientation containing portrait or
		// landscape keeps that word, otherwise auto. A spread of "true" becomes both, "false"
		// becomes none, otherwise auto.
		return new DisplayOptions(fixedLayout,orientationLock,spread);
	}

	/**
	 * tocId comes from the spine's toc attribute only if no nav item set it earlier. Since parse
	 * resets pageProgression to null, the spine's page-progression-direction is read and copied to
	 * pageDirection, and both are null when the attribute is absent.
	 */
	private ArrayList readSpine(XmlPullParser parser,OpfDocument opfDocument) throws IOException, XmlPullParserException {

		try {
			parser.require(XmlPullParser.START_TAG, null, "spine");
		}catch (Exception e){
			parser.require(XmlPullParser.START_TAG, null, "opf:spine");
		}
		spine = new ArrayList();
		if(tocId == null)
			tocId = parser.getAttributeValue(null,"toc");
		if(pageProgression == null){
			pageProgression = parser.getAttributeValue(null,"page-progression-direction");
			opfDocument.pageDirection = pageProgression;
		}
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the itemref tag
			switch (name) {
				case "itemref":
				case "opf:itemref":
					spine.add(readItemRef(parser));
					break;
				default:
					skipElement(parser);
					break;
			}
		}
		// Spine ids and the reading direction are logged to standard output; any value other than
		// "rtl", including null, logs LTR.
		for(int i = 0 ; i < spine.size() ; i++)
			System.out.println("Spine item "+i+" : "+((SpineRef)spine.get(i)).idref);

		// check pageProgression
		if(pageProgression != null && pageProgression.equals("rtl")){
			System.out.println("Book is RTL");
		}else {
			System.out.println("Book is LTR");
		}

		return spine;
	}

	/**
	 * Requires the parser to be on a start tag named tagName, reads its text with readText and
	 * checks that it ends on the matching end tag; an empty element yields "".
	 */
	public static String readElementText(XmlPullParser parser,String tagName) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, null, tagName);
		String text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tagName);
		return text;
	}

	/**
	 * Returns the full-path attribute of the first rootfile found inside a rootfiles element, or
	 * null if the container holds none; a rootfile without full-path also gives null. Other
	 * elements are skipped whole, nested content included.
	 */
	public static String findRootFilePath(File containerFile) throws IOException, XmlPullParserException {
		
		// Initializes the xml parser
		XmlPullParser parser;
		// Initializes the input stream with the containerFile located inside the epub
		FileInputStream inputStream = new FileInputStream(containerFile);
		// The finally block closes the stream on every exit, including the early return from
		// inside the nested loop.
		try {
			// Creates a new parser instance
			parser = Xml.newPullParser();
			// Set the feature that namespaces should not be processed
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// Set the input to take the input stream
			parser.setInput(inputStream, null);
			// Starts reading the document
			parser.nextTag();
			// Check for a START_TAG with name container and throws an exception if it isn't the case
			parser.require(XmlPullParser.START_TAG, null, "container");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Starts by looking for the rootfiles tag
				if (name.equals("rootfiles")) {
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() != XmlPullParser.START_TAG) {
							continue;
						}
						name = parser.getName();
						// Starts by looking for the rootfile tag to get the full-path attribute value
						if (name.equals("rootfile")) {
							return parser.getAttributeValue(null, "full-path");
						} else {
							// skip the contained child elements
							skipElement(parser);
						}
					}
				} else {
					// skip the contained child elements
					skipElement(parser);
				}
			}
			// Return null if it cannot get the root file path
			return null;
		}finally {
			// Close the input stream
			inputStream.close();
		}
	}
}
