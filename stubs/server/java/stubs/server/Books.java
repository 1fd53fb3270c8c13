package stubs.server;

// Part of the server stand-in: builds its book files from the text in data.json (EPUB zips,
// PDFs, WAV chapters, PNG covers); protected files are encrypted the way app.epub.Decryptor reads them.

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class Books {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();

    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    /** Decryptor's scheme: AES/CBC/PKCS5Padding, key SHA-256(bookKey + encryptKey), file = IV + ciphertext. */
    static byte[] encrypt(byte[] plain, String bookKey, String encryptKey) throws Exception {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("SHA-256").digest((bookKey + encryptKey).getBytes(UTF_8));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain);
        byte[] out = Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, out, 16, body.length);
        return out;
    }

    static String key(JsonObject book) {
        return str(book.getAsJsonObject("file"), "book_key");
    }

    static int pageCount(JsonObject book) {
        JsonObject f = book.getAsJsonObject("file");
        return (f.has("pages") ? f.getAsJsonArray("pages") : f.getAsJsonArray("chapters")).size();
    }

    /** Name of the file a download link points at: EPUB zip, PDF, protected PDF zip, or audio sections JSON. */
    static String fileName(JsonObject book) {
        String type = str(book, "epub_type");
        return str(book, "book_id") + (type.equals("audio") ? ".json"
                : !type.equals("pdf") ? ".epub" : key(book).isEmpty() ? ".pdf" : ".zip");
    }

    /** One file of a book as the given account downloads it, or null if the book has no such file. */
    static byte[] file(JsonObject book, String name, String encryptKey, String linkBase) throws Exception {
        JsonObject f = book.getAsJsonObject("file");
        String key = key(book);
        Matcher chapter = Pattern.compile("chapter(\\d+)\\.wav").matcher(name);
        if (name.equals(fileName(book))) {
            switch (name.substring(name.lastIndexOf('.'))) {
                case ".epub":
                    return epub(book, encryptKey);
                case ".pdf":
                    return pdf(f.getAsJsonArray("pages"));
                case ".zip":
                    Map<String, byte[]> zip = new LinkedHashMap<>();
                    JsonArray toc = new JsonArray();
                    JsonArray pages = f.getAsJsonArray("pages");
                    for (int i = 0; i < pages.size(); i++) {
                        toc.add("page" + (i + 1) + ".pdf");
                        JsonArray one = new JsonArray();
                        one.add(pages.get(i));
                        zip.put("page" + (i + 1) + ".pdf", encrypt(pdf(one), key, encryptKey));
                    }
                    zip.put("metadata.json", obj("toc", toc).toString().getBytes(UTF_8));
                    return zip(zip);
                default:
                    return sections(book, linkBase).toString().getBytes(UTF_8);
            }
        } else if (str(book, "epub_type").equals("audio") && chapter.matches()) {
            int i = Integer.parseInt(chapter.group(1));
            JsonArray chapters = f.getAsJsonArray("chapters");
            if (i < 1 || i > chapters.size()) return null;
            JsonObject c = chapters.get(i - 1).getAsJsonObject();
            return encrypt(wav(c.get("hz").getAsInt(), c.get("seconds").getAsInt()), key, encryptKey);
        }
        return null;
    }

    private static JsonObject sections(JsonObject book, String linkBase) {
        String id = str(book, "book_id");
        JsonArray chapters = book.getAsJsonObject("file").getAsJsonArray("chapters");
        JsonArray sections = new JsonArray();
        for (int i = 1; i <= chapters.size(); i++) {
            JsonObject c = chapters.get(i - 1).getAsJsonObject();
            String name = "chapter" + i + ".wav";
            sections.add(obj("title", str(c, "title"), "heading_level", "1",
                    "audio_file", obj("remote_path", "audio/" + id + "/" + name, "path", linkBase + name, "length", str(c, "seconds")),
                    "chapter_id", id + "-" + i, "chapter_number", String.valueOf(i)));
        }
        return obj("sections", sections);
    }

    /** EPUB 3: container, OPF, nav and cover stay plain; the spine chapters are encrypted when the book has a key. */
    private static byte[] epub(JsonObject book, String encryptKey) throws Exception {
        JsonObject f = book.getAsJsonObject("file");
        boolean fixed = str(f, "layout").equals("pre-paginated");
        JsonArray chapters = f.getAsJsonArray("chapters");
        Map<String, byte[]> zip = new LinkedHashMap<>();
        zip.put("mimetype", "application/epub+zip".getBytes(UTF_8));
        zip.put("META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(UTF_8));
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 1; i <= chapters.size(); i++) {
            JsonObject c = chapters.get(i - 1).getAsJsonObject();
            String name = "c" + i + ".xhtml", title = esc(str(c, "title"));
            items.append("<item id=\"c").append(i).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c").append(i).append("\"/>");
            nav.append("<li><a href=\"").append(name).append("\">").append(title).append("</a>");
            if (c.has("sub")) {
                nav.append("<ol>");
                for (JsonElement s : c.getAsJsonArray("sub")) {
                    JsonObject sub = s.getAsJsonObject();
                    nav.append("<li><a href=\"").append(name).append('#').append(str(sub, "id")).append("\">")
                            .append(esc(str(sub, "title"))).append("</a></li>");
                }
                nav.append("</ol>");
            }
            nav.append("</li>");
            byte[] page = xhtml(title, fixed ? "<meta name=\"viewport\" content=\"width=600, height=800\"/>" : "",
                    "<h1>" + title + "</h1>" + str(c, "html"));
            zip.put("OEBPS/" + name, key(book).isEmpty() ? page : encrypt(page, key(book), encryptKey));
        }
        zip.put("OEBPS/nav.xhtml", xhtml(esc(str(book, "title")), "", "<nav epub:type=\"toc\"><ol>" + nav + "</ol></nav>"));
        zip.put("OEBPS/images/cover.png", cover(book));
        zip.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">" + esc(str(book, "isbn")) + "</dc:identifier>"
                + "<dc:title>" + esc(str(book, "title")) + "</dc:title><dc:creator>" + esc(str(book, "a_name")) + "</dc:creator>"
                + "<dc:publisher>" + esc(str(book, "p_name")) + "</dc:publisher><dc:language>" + str(book, "language") + "</dc:language>"
                + (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">auto</meta>" : "")
                + "</metadata><manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                + "<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>" + items
                + "</manifest><spine>" + spine + "</spine></package>").getBytes(UTF_8));
        return zip(zip);
    }

    private static byte[] xhtml(String title, String head, String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                + "<head><title>" + title + "</title>" + head + "</head><body>" + body + "</body></html>").getBytes(UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A PDF with one page per entry, each line of the entry a line of Helvetica text. */
    private static byte[] pdf(JsonArray pages) {
        int n = pages.size();
        String[] objects = new String[3 + 2 * n];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 30 360 Td");
            for (String line : pages.get(i).getAsString().split("\n")) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
            }
            text.append(" ET");
            kids.append(4 + 2 * i).append(" 0 R ");
            objects[3 + 2 * i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>";
            objects[4 + 2 * i] = "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream";
        }
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>";
        objects[2] = "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(ISO_8859_1);
    }

    /** A sine tone: 8 kHz, 16-bit mono PCM. */
    private static byte[] wav(int hz, int seconds) {
        int rate = 8000, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(ISO_8859_1)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(ISO_8859_1)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(ISO_8859_1)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.array();
    }

    static byte[] cover(JsonObject book) throws IOException {
        return png(Integer.parseInt(str(book.getAsJsonObject("file"), "color").substring(1), 16));
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                if (file.getKey().equals("mimetype")) {
                    // EPUB readers expect the mimetype entry first and uncompressed
                    CRC32 crc = new CRC32();
                    crc.update(file.getValue());
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(file.getValue().length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
