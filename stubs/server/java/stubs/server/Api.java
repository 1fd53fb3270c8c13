/*
 * Serves the app's HTTPS calls from loopback port 443. handle reads the request's form or
 * multipart fields, and answer picks a route by host plus path, then a storage link made earlier
 * by download, then a web page or an image. Every answer reads and may change one JSON tree under
 * the object's lock. reset reloads that tree and drops the links, setSubscribed changes one
 * account's flag, and offline makes each request close unanswered. The sign-in routes hand out a
 * login key that the other routes look up as the session.
 */
package stubs.server;

// Part of the server stand-in: the endpoints the app calls, each answer computed from the request
// and the data (users, sessions, libraries, books, reviews) loaded from stubs/server/data.json.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.server.Books.flag;
import static stubs.server.Books.obj;
import static stubs.server.Books.str;

class Api implements StubServer.ControlMBean {
    private static final String IMAGES = "https://images.example/";
    private static final String COVERS = "https://images-cdn.bookstore.example/covers/";
    private static final String STORAGE = "storage.example";
    private static final List<String> WEB = List.of("bookstore.example", "library-portal.example");
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"[^\\n]*\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*)\\r\\n\\z", Pattern.DOTALL);

    private interface Route {
        Reply answer(Map<String, String> p) throws Exception;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        String bookKey;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String[]> links = new HashMap<>();
    private JsonObject data;
    private volatile boolean offline;

    Api() throws Exception {
        reset();
        routes.put("apiv2.ebookstore.example/legacy/login", this::login);
        routes.put("apiv2.ebookstore.example/legacy/verifyFblogin", this::facebook);
        routes.put("apiv2.ebookstore.example/legacy/google_api_verify_token", this::google);
        routes.put("api.ebookstore.example/api/register", this::register);
        routes.put("api.ebookstore.example/index.php/api/logout", this::logout);
        routes.put("api.example/legacy/forgot_password", this::forgotPassword);
        routes.put("api.bookstore.example/api/jwt", this::jwt);
        routes.put("api.bookstore.example/api/user_profile", this::profile);
        routes.put("api.bookstore.example/api/users/photo", this::photo);
        routes.put("api.ebooks.example/legacy/get_library_synopsis", this::library);
        routes.put("apiv2.bookstore.example/legacy/get_library_synopsis", this::library);
        routes.put("api.bookstore.example/index.php/tabdata", this::bestsellers);
        routes.put("api.bookstore.example/index.php/tabdata/editors_choice", this::editorsChoice);
        routes.put("api.bookstore.example/index.php/beacon/e_library", this::beaconZone);
        routes.put("api.bookstore.example/index.php/api/get_reviews", this::reviews);
        routes.put("api.bookstore.example/index.php/api/send_review", this::sendReview);
        routes.put("apiv2.bookstore.example/legacy/book/download/", this::download);
        routes.put("apiv2.reader.example/legacy/subscription_status", this::subscriptionStatus);
        routes.put("apiv2.reader.example/legacy/book/add_pocket", this::addPocket);
        routes.put("api.ebookshop.example/legacy/images-promo-posts", p -> json(obj("current_page", 1, "data", promos())));

        // The server listens only on the loopback address that the app's host names resolve to, on
        // port 443.
        InetAddress address = InetAddress.getByName("api.bookstore.example");
        if (!address.isLoopbackAddress()) {
            throw new IllegalStateException("the app's hosts must map to loopback (-Djdk.net.hosts.file=target/stub-server/hosts)");
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        File tls = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-server/trust.p12")).getParentFile();
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(tls, "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        // Robolectric puts Conscrypt first among the providers, which breaks the JDK's own TLS
        // engine (EC parameters); Conscrypt serves the server side as it does the app's side.
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        // the server's threads take the daemon state of the thread that starts it
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    @Override
    public synchronized void setSubscribed(String userId, boolean subscribed) {
        user("id", userId).addProperty("subscribed", subscribed);
    }

    @Override
    public void offline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public synchronized void reset() throws Exception {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("stub.server.data", "stubs/server/data.json")))) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        links.clear();
        offline = false;
    }

    private void handle(HttpExchange exchange) {
        try (exchange) {
            // While offline the exchange is closed with no status line or body, so the app gets no
            // reply at all.
            if (offline) return;
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Reply reply = answer(host, exchange.getRequestURI().getPath(), params(exchange));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.bookKey != null) exchange.getResponseHeaders().set("Book-Key", reply.bookKey);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            exchange.getResponseBody().write(reply.body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized Reply answer(String host, String path, Map<String, String> p) throws Exception {
        Route route = routes.get(host + path);
        if (route != null) return route.answer(p);
        String[] link = path.split("/");
        // Storage links have the form /dl/{token}/{file name}. A token stays valid until reset,
        // for any number of downloads.
        if (host.equals(STORAGE) && link.length == 4 && link[1].equals("dl") && links.containsKey(link[2])) {
            String[] userAndBook = links.get(link[2]);
            byte[] file = Books.file(book(userAndBook[1]), link[3], str(user("id", userAndBook[0]), "encrypt_key"),
                    "https://" + STORAGE + "/dl/" + link[2] + "/");
            return file == null ? notFound() : new Reply(200, "application/octet-stream", file);
        }
        return WEB.contains(host) ? webPage(link) : image(path);
    }

    /** Covers by book id; any other .png/.jpg path (badges, photos, promos, icons) gets a colour of its own. */
    private Reply image(String path) throws Exception {
        Matcher cover = Pattern.compile("/covers/(\\d+)").matcher(path);
        JsonObject book = cover.find() ? book(cover.group(1)) : null;
        if (book != null) return new Reply(200, "image/png", Books.cover(book));
        return path.matches(".*\\.(png|jpe?g)") ? new Reply(200, "image/png", Books.png(path.hashCode() & 0xffffff)) : notFound();
    }

    /**
     * The web store and library portal pages: a sign-in link holds .../{user id or login key}/{expiry}/{md5(expiry
     * + encrypt_key)}/... and opens the page as that account until the expiry (unix seconds).
     */
    private Reply webPage(String[] link) throws Exception {
        // Any three path segments in a row may be the account, the expiry and the hash. For
        // /x/7/1900000000/{hash}, account 7 is signed in while 1900000000 is still ahead of the
        // clock and the hash matches.
        for (int i = 1; i + 2 < link.length; i++) {
            JsonObject u = user("id", link[i]);
            if (u == null) u = user("login_key", link[i]);
            if (u != null && link[i + 1].matches("\\d{1,12}") && Long.parseLong(link[i + 1]) > System.currentTimeMillis() / 1000
                    && link[i + 2].equals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                    .digest((link[i + 1] + str(u, "encrypt_key")).getBytes(UTF_8)))))) {
                return new Reply(200, "text/html; charset=utf-8", ("<p>Signed in as " + str(u, "fullname") + "</p>").getBytes(UTF_8));
            }
        }
        return new Reply(403, "text/html; charset=utf-8", "<p>This sign-in link is not valid.</p>".getBytes(UTF_8));
    }

    private static Map<String, String> params(HttpExchange exchange) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = new HashMap<>();
        if (type.startsWith("multipart/")) {
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                Matcher m = PART.matcher(part);
                if (m.find()) p.put(m.group(1), m.group(2));
            }
        } else {
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return p;
    }

    private static Reply json(JsonElement body) {
        return json(200, body);
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json", body.toString().getBytes(UTF_8));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain", new byte[0]);
    }

    private static String token() {
        byte[] bytes = new byte[12];
        Books.RANDOM.nextBytes(bytes);
        return String.format("%024x", new BigInteger(1, bytes));
    }

    private Iterable<JsonElement> all(String name) {
        return data.getAsJsonArray(name);
    }

    private JsonObject user(String field, String value) {
        for (JsonElement u : all("users")) {
            if (value != null && !value.isEmpty() && str(u.getAsJsonObject(), field).equalsIgnoreCase(value)) return u.getAsJsonObject();
        }
        return null;
    }

    /** The account whose current login key the request carries. */
    private JsonObject session(Map<String, String> p) {
        return user("login_key", p.get("login_key"));
    }

    private JsonObject book(String id) {
        for (JsonElement b : all("books")) {
            if (str(b.getAsJsonObject(), "book_id").equals(id)) return b.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject entry(JsonObject user, String bookId) {
        for (JsonElement e : user.getAsJsonArray("library")) {
            if (str(e.getAsJsonObject(), "book_id").equals(bookId)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A book as the lists show it, with the flags of the user's library entry (none: not owned). */
    private JsonObject listing(JsonObject book, JsonObject entry) {
        JsonObject b = book.deepCopy();
        b.remove("file");
        String id = str(book, "book_id");
        b.addProperty("cover_img", COVERS + id + ".png");
        b.addProperty("s3_cover", COVERS + id + ".png");
        b.addProperty("borrowed_from", "null");
        b.addProperty("borrowed_to", "null");
        for (String f : new String[]{"is_owned", "is_subscription", "is_preview", "is_pocket"}) b.addProperty(f, flag(entry, f));
        b.addProperty("preview_data", str(entry, "preview_data"));
        b.addProperty("pocket_data", str(entry, "pocket_data"));
        return b;
    }

    private JsonArray listings(JsonObject user, List<String> ids) {
        JsonArray out = new JsonArray();
        for (String id : ids) out.add(listing(book(id), user == null ? null : entry(user, id)));
        return out;
    }

    /** The account JSON LoginHelper parses; a key revoked by logout is replaced by a new one. */
    private Reply account(JsonObject u) {
        // A key that is still set is handed out again, so every sign-in to one account shares the
        // same session key.
        if (str(u, "login_key").isEmpty()) u.addProperty("login_key", token());
        return json(obj("id", str(u, "id"), "username", str(u, "username"), "login_key", str(u, "login_key"),
                "encrypt_key", str(u, "encrypt_key"), "fullname", str(u, "fullname"), "email", str(u, "email"),
                "contact_no", str(u, "contact_no"), "subscribed", String.valueOf(flag(u, "subscribed")),
                "is_premium", String.valueOf(flag(u, "is_premium")), "premium_age", u.get("premium_age").getAsInt(), "lib", u.get("lib")));
    }

    private Reply login(Map<String, String> p) {
        JsonObject u = user("username", p.get("username"));
        if (u == null) u = user("email", p.get("username"));
        if (u == null) {
            return json(obj("message", "Username or Password is incorrect.", "errors", obj("username", List.of("No account has this username."))));
        }
        if (!str(u, "password").equals(p.get("password"))) {
            return json(obj("message", "Username or Password is incorrect.", "errors", obj("password", List.of("The password is wrong."))));
        }
        return account(u);
    }

    private Reply facebook(Map<String, String> p) {
        JsonObject u = user("fb_id", p.get("user_fbid"));
        if (u == null && (u = user("email", p.get("user_email"))) != null) u.addProperty("fb_id", p.get("user_fbid"));
        return u == null ? json(obj("message", "No account is linked to this Facebook login.")) : account(u);
    }

    /** The token is an ID token (JWT); its payload's email names the account. */
    private Reply google(Map<String, String> p) {
        JsonObject u = null;
        try {
            // Only the payload's email is read; the token's signature and expiry are not checked.
            String payload = new String(Base64.getUrlDecoder().decode(p.get("token_id").split("\\.")[1]), UTF_8);
            u = user("email", str(JsonParser.parseString(payload).getAsJsonObject(), "email"));
        } catch (RuntimeException e) {
            // not a token: no account
        }
        return u == null ? json(obj("message", "No account for this Google sign-in.")) : account(u);
    }

    private Reply register(Map<String, String> p) {
        String email = p.getOrDefault("email", ""), password = p.getOrDefault("password", "");
        String problem = !email.contains("@") ? "A valid email address is needed."
                : password.length() < 4 ? "The password needs at least 4 characters."
                : user("email", email) != null || user("username", p.get("username")) != null ? "This email is already registered." : null;
        if (problem != null) return json(obj("status", "failed", "error", problem, "message", problem));
        // A new id is one above the highest so far, stored as a string: ids 1, 2 and 5 give "6".
        int id = 0;
        for (JsonElement u : all("users")) id = Math.max(id, u.getAsJsonObject().get("id").getAsInt());
        data.getAsJsonArray("users").add(obj("id", String.valueOf(id + 1), "username", p.get("username"), "password", password,
                "email", email, "fullname", p.get("fullname"), "contact_no", p.getOrDefault("contact_no", ""),
                "encrypt_key", token(), "subscribed", false, "is_premium", false, "premium_age", 0,
                "lib", new JsonArray(), "library", new JsonArray(), "stats", data.get("new_user_stats")));
        return json(obj("status", "success", "message", "Your account is ready. Please sign in."));
    }

    private Reply logout(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(obj("status", "failed", "message", "Invalid login key."));
        u.addProperty("login_key", "");
        return json(obj("status", "ok"));
    }

    private Reply forgotPassword(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        if (!email.contains("@")) return json(obj("status", "failed", "errors", obj("email", List.of("A valid email address is needed."))));
        if (user("email", email) == null) return json(obj("status", "failed", "message", "No account has this email address."));
        // No mail is sent; the reply only tells whether an account has this address.
        return json(obj("status", "ok"));
    }

    /** A custom token for the sign-in service: an unsigned JWT whose payload holds the account's uid. */
    private Reply jwt(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(401, obj("message", "user not valid"));
        // The header names alg none and the signature part is empty, so the token ends with its
        // last dot.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return json(obj("token", b64.encodeToString(obj("alg", "none", "typ", "JWT").toString().getBytes(UTF_8)) + "."
                + b64.encodeToString(obj("uid", str(u, "id"), "iat", System.currentTimeMillis() / 1000).toString().getBytes(UTF_8)) + "."));
    }

    private Reply profile(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(401, obj("message", "user not valid"));
        String id = str(u, "id");
        JsonObject r = u.getAsJsonObject("stats").deepCopy();
        String slug = str(r, "badge");
        JsonObject badge = data.getAsJsonObject("badges").getAsJsonObject(slug);
        r.add("badge", obj("slug", slug, "text", str(badge, "text"), "tip", str(badge, "tip"), "icon", IMAGES + "badges/" + slug + ".png"));
        r.addProperty("id", Integer.parseInt(id));
        r.addProperty("fullname", str(u, "fullname"));
        r.addProperty("email", str(u, "email"));
        r.addProperty("username", str(u, "username"));
        r.addProperty("photo", IMAGES + "users/" + id + ".png");
        JsonArray reviews = new JsonArray();
        for (JsonElement e : all("reviews")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "user_id").equals(id)) {
                reviews.add(obj("review_date", str(v, "review_date"), "star", str(v, "star"), "content", str(v, "content"), "review_title", str(v, "title")));
            }
        }
        r.add("reviews", reviews);
        JsonArray progress = new JsonArray();
        for (JsonElement e : u.getAsJsonArray("library")) {
            JsonObject entry = e.getAsJsonObject(), b = book(str(entry, "book_id"));
            if (!entry.has("pages_read")) continue;
            int read = entry.get("pages_read").getAsInt(), total = Books.pageCount(b);
            progress.add(obj("img", COVERS + str(b, "book_id") + ".png", "author", str(b, "a_name"), "percentage", 100.0 * read / total,
                    "isbn", str(b, "isbn"), "format", str(b, "epub_type"), "publisher", str(b, "p_name"), "book_id", b.get("book_id").getAsInt(),
                    "completed", read, "total_pages", total, "title", str(b, "title"), "permalink", "https://api.bookstore.example/book/" + str(b, "book_id")));
        }
        r.add("book_progress", progress);
        return json(r);
    }

    private Reply photo(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(obj("status", "error", "error", "user not valid"));
        return json(obj("photo", IMAGES + "users/" + str(u, "id") + ".png", "status", "success", "user_id", u.get("id").getAsInt()));
    }

    private Reply library(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null || !str(u, "id").equals(p.get("user_id"))) return json(obj("error", "Invalid login key."));
        List<String> ids = new ArrayList<>();
        for (JsonElement e : u.getAsJsonArray("library")) ids.add(str(e.getAsJsonObject(), "book_id"));
        return json(listings(u, ids));
    }

    /** Bestsellers: the store's books by how many libraries hold them. */
    private Reply bestsellers(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(obj("error", "Invalid login key."));
        Map<String, Integer> holders = new HashMap<>();
        List<String> ids = new ArrayList<>();
        for (JsonElement b : all("books")) ids.add(str(b.getAsJsonObject(), "book_id"));
        for (JsonElement account : all("users")) {
            for (String id : ids) holders.merge(id, entry(account.getAsJsonObject(), id) == null ? 0 : 1, Integer::sum);
        }
        // Books held most come first, and ties go in string order of id. Held by 3, 1 and 3 for
        // ids 7, 2 and 10, they sort to 10, 7, 2. Both lists in the reply share this order.
        ids.sort(Comparator.comparing((String id) -> -holders.get(id)).thenComparing(id -> id));
        return json(obj("bestseller", listings(u, ids), "shelf", listings(u, ids)));
    }

    private Reply editorsChoice(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null) return json(obj("error", "Invalid login key."));
        List<String> ids = new ArrayList<>();
        for (JsonElement id : all("editors_choice")) ids.add(id.getAsString());
        return json(obj("editors_choice", listings(u, ids)));
    }

    /** A beacon zone lists its books, or hands over to a library portal. */
    private Reply beaconZone(Map<String, String> p) {
        JsonElement zone = data.getAsJsonObject("beacons").get(String.valueOf(p.get("beacon_id")));
        if (zone != null && zone.isJsonPrimitive()) return json(obj("url", zone.getAsString()));
        List<String> ids = new ArrayList<>();
        if (zone != null) for (JsonElement id : zone.getAsJsonArray()) ids.add(id.getAsString());
        return json(listings(user("id", p.get("user_id")), ids));
    }

    private Reply reviews(Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all("reviews")) {
            JsonObject v = e.getAsJsonObject();
            if (!str(v, "book_id").equals(p.get("book_id"))) continue;
            JsonObject r = v.deepCopy();
            r.remove("book_id");
            r.addProperty("fullname", str(user("id", str(v, "user_id")), "fullname"));
            out.add(r);
        }
        return out.size() == 0 ? text("false") : json(out);
    }

    private Reply sendReview(Map<String, String> p) {
        String userId = p.get("user_id"), bookId = p.get("book_id");
        if (user("id", userId) == null || book(bookId) == null) return text("Unknown account or book.");
        float star;
        try {
            // A missing or non-numeric star counts as 0 and is turned away like any rating outside
            // 1 to 5.
            star = Float.parseFloat(p.get("star"));
        } catch (RuntimeException e) {
            star = 0;
        }
        if (star < 1 || star > 5 || p.getOrDefault("title", "").isBlank() || p.getOrDefault("content", "").isBlank()) {
            return text("A rating, a title and a review are needed.");
        }
        for (JsonElement e : all("reviews")) {
            JsonObject v = e.getAsJsonObject();
            if (str(v, "book_id").equals(bookId) && str(v, "user_id").equals(userId)) return text("You have already reviewed this book.");
        }
        data.getAsJsonArray("reviews").add(obj("book_id", bookId, "user_id", userId, "title", p.get("title"), "content", p.get("content"),
                "star", String.valueOf(star), "review_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
        return text("success");
    }

    /**
     * The link to the book's file for this account, with the book's key in Book-Key when it is
     * protected; otherwise a message. "not active" in a message makes the app sign the user out.
     */
    private Reply download(Map<String, String> p) {
        JsonObject u = session(p), b = book(p.get("book_id"));
        if (u == null || !str(u, "username").equalsIgnoreCase(p.get("username"))) {
            return text("Your login session is not active. Please sign in again.");
        }
        JsonObject entry = entry(u, p.get("book_id"));
        if (entry == null || b == null) return text("This book is not in your library.");
        if (flag(entry, "is_subscription") && !flag(u, "subscribed")) return text("This book needs a subscription.");
        String token = token();
        // Each call makes a new token for this account and book. The file itself is built only
        // when the link is fetched, with the account's encrypt_key.
        links.put(token, new String[]{str(u, "id"), str(b, "book_id")});
        Reply reply = text("https://" + STORAGE + "/dl/" + token + "/" + Books.fileName(b));
        if (!Books.key(b).isEmpty()) reply.bookKey = Books.key(b);
        return reply;
    }

    private Reply subscriptionStatus(Map<String, String> p) {
        JsonObject u = session(p);
        if (u == null || !str(u, "id").equals(p.get("user_id"))) return json(obj("message", "Invalid login key."));
        return json(obj("status", String.valueOf(flag(u, "subscribed"))));
    }

    /** The pocket holds store books for subscribed accounts, in place of a preview of the book. */
    private Reply addPocket(Map<String, String> p) {
        JsonObject u = session(p), b = book(p.get("book_id"));
        if (u == null) return json(obj("status", "failed", "message", "Your login session is not active."));
        if (!flag(u, "subscribed")) return json(obj("status", "failed", "message", "Subscribe to add books to your pocket."));
        if (b == null) return json(obj("status", "failed", "message", "This book is not in the store."));
        JsonObject entry = entry(u, p.get("book_id"));
        if (entry != null && !flag(entry, "is_preview")) return json(obj("status", "failed", "message", "This book is already in your library."));
        // a book held as a preview becomes a pocket book
        u.getAsJsonArray("library").remove(entry);
        u.getAsJsonArray("library").add(obj("book_id", p.get("book_id"), "is_pocket", true, "is_subscription", true));
        return json(obj("status", "success", "message", "The book is in your pocket now."));
    }

    private JsonArray promos() {
        JsonArray out = new JsonArray();
        for (JsonElement url : all("promos")) out.add(obj("url", url));
        return out;
    }
}
