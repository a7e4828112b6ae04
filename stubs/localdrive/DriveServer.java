// Stand-in for Google Drive (an outside server): a local replacement of the Drive v3 files API
// that the app's served google-api-services-drive client talks to. It listens on 127.0.0.1 only
// and keeps each account's files (metadata and content) in memory for the life of the process.
// It serves what the client sends: files.list with a q of "field = 'x'", "name contains 'x'",
// "trashed = false" and "'x' in owners" joined by "and", and the fields asked for; files.create
// with metadata only, or with content as the client uploads it (a resumable upload: the metadata
// POST gives a session URL, the content is PUT there); files.get with alt=media (a Range is
// answered with 206); files.delete. The account is the one the sign-in stand-in
// (com.google.android.gms.auth.GoogleAuthUtil) wrote into the bearer token.
// Start: DriveServer.main [port] (see README), or start(0) in-process.
package localdrive;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ClassInfo;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Serves Drive-style file requests: handle resolves the account from the bearer token, then
 * dispatches by path and method to list, create, the two-step resumable upload, media download,
 * metadata get or delete. The files, contents and uploads maps are shared by all requests and
 * touched only while holding this server's monitor. A resumable upload is kept under a random id
 * until its PUT chunks reach the total in Content-Range, and only then does create store the file
 * and its bytes. Any IllegalArgumentException, such as a bad q or field selection, becomes a 400
 * in Drive's error JSON.
 */
public final class DriveServer {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    /** A resumable upload: the metadata sent first and the content received so far. */
    private static final class Upload {
        final String account;
        final File metadata;
        final String fields;
        final ByteArrayOutputStream content = new ByteArrayOutputStream();

        Upload(String account, File metadata, String fields) {
            this.account = account;
            this.metadata = metadata;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, File> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    private DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one). */
    public static DriveServer start(int port) throws IOException {
        return new DriveServer(port);
    }

    /** What the app's drive.rootUrl setting is given. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DriveServer drive = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Drive replacement listening: -Ddrive.rootUrl=" + drive.rootUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String account = account(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                error(exchange, 401, "authError", "Invalid Credentials");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals(FILES) && method.equals("GET")) {
                list(exchange, account, query);
            } else if (path.equals(FILES) && method.equals("POST")) {
                File metadata = JSON.fromInputStream(body(exchange), File.class);
                send(exchange, 200, fields(create(account, metadata, null), query.get("fields")));
            } else if (path.equals(UPLOAD) && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
                String id = id();
                synchronized (this) {
                    uploads.put(id, new Upload(account, JSON.fromInputStream(body(exchange), File.class), query.get("fields")));
                }
                exchange.getResponseHeaders().add("Location", rootUrl() + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + id);
                exchange.sendResponseHeaders(200, -1);
            } else if (path.equals(UPLOAD) && method.equals("PUT") && query.containsKey("upload_id")) {
                upload(exchange, account, query.get("upload_id"));
            } else if (path.startsWith(FILES + "/") && (method.equals("GET") || method.equals("DELETE"))) {
                String id = path.substring(FILES.length() + 1);
                File file;
                synchronized (this) {
                    file = files.get(id);
                }
                if (file == null || !owner(file).equalsIgnoreCase(account)) {
                    error(exchange, 404, "notFound", "File not found: " + id + ".");
                } else if (method.equals("DELETE")) {
                    synchronized (this) {
                        files.remove(id);
                        contents.remove(id);
                    }
                    exchange.sendResponseHeaders(204, -1);
                } else if ("media".equals(query.get("alt"))) {
                    media(exchange, file);
                } else {
                    send(exchange, 200, fields(file, query.get("fields")));
                }
            } else {
                error(exchange, 404, "notFound", "Not Found");
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "invalid", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /** The account named in a bearer token the sign-in stand-in issued, or null. */
    private static String account(String authorization) {
        // Unlike Drive, no signature or expiry is checked. Any token whose part before the first
        // dot base64url-decodes to text containing "@" is accepted, and that text is taken as the
        // account.
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length());
        int dot = token.indexOf('.');
        try {
            String account = new String(Base64.getUrlDecoder().decode(token.substring(0, Math.max(dot, 0))), StandardCharsets.UTF_8);
            return dot > 0 && account.contains("@") ? account : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String owner(File file) {
        return file.getOwners().get(0).getEmailAddress();
    }

    private String id() {
        byte[] bytes = new byte[21];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private synchronized File create(String account, File metadata, byte[] content) {
        File file = new File();
        file.setKind("drive#file");
        file.setId(id());
        file.setName(metadata.getName() != null ? metadata.getName() : "Untitled");
        file.setMimeType(metadata.getMimeType() != null ? metadata.getMimeType() : "application/octet-stream");
        file.setDescription(metadata.getDescription());
        file.setParents(metadata.getParents());
        file.setOwners(Collections.singletonList(new User().setKind("drive#user").setEmailAddress(account).setMe(true)));
        file.setTrashed(false);
        // Only createdTime is set here, so modifiedTime, checksums and similar metadata that Drive
        // fills in are absent. trashed always stays false because no request here can change it.
        file.setCreatedTime(new DateTime(false, System.currentTimeMillis(), 0));
        if (content != null) {
            file.setSize((long) content.length);
            contents.put(file.getId(), content);
        }
        files.put(file.getId(), file);
        return file;
    }

    private void list(HttpExchange exchange, String account, Map<String, String> query) throws IOException {
        List<String[]> terms = parse(query.get("q"));
        String fields = query.get("fields");
        // the fields asked of each file: none asked, Drive's default ones; "files" alone, all
        String fileFields = null;
        boolean withFiles = fields == null;
        for (String field : fields == null ? List.<String>of() : top(fields)) {
            int paren = field.indexOf('(');
            String name = paren < 0 ? field : field.substring(0, paren);
            if (ClassInfo.of(FileList.class).getFieldInfo(name) == null) {
                throw new IllegalArgumentException("Invalid field selection " + name);
            }
            if (name.equals("files")) {
                withFiles = true;
                fileFields = paren < 0 ? "*" : field.substring(paren + 1, field.length() - 1);
            }
        }
        List<File> found = new ArrayList<>();
        synchronized (this) {
            for (File file : files.values()) {
                if (owner(file).equalsIgnoreCase(account) && matches(file, terms)) {
                    found.add(fields(file, fileFields));
                }
            }
        }
        // pageSize and pageToken are ignored: all matches come back in one response, in creation
        // order, with no nextPageToken. Drive instead splits large results into pages.
        FileList list = new FileList().setKind("drive#fileList").setIncompleteSearch(false).setFiles(found);
        if (fields == null) {
            send(exchange, 200, list);
            return;
        }
        GenericJson out = new GenericJson();
        for (String field : top(fields)) {
            String name = field.contains("(") ? field.substring(0, field.indexOf('(')) : field;
            if (list.get(name) != null && (withFiles || !name.equals("files"))) {
                out.put(name, list.get(name));
            }
        }
        send(exchange, 200, out);
    }

    /** A copy of the file with the fields asked for ("*": all; none asked: Drive's default ones). */
    private static File fields(File file, String fields) {
        if ("*".equals(fields)) {
            return file;
        }
        File out = new File();
        for (String name : fields == null ? List.of("kind", "id", "name", "mimeType") : top(fields)) {
            if (ClassInfo.of(File.class).getFieldInfo(name) == null) {
                throw new IllegalArgumentException("Invalid field selection " + name);
            }
            if (file.get(name) != null) {
                out.set(name, file.get(name));
            }
        }
        return out;
    }

    /** "a,b(c,d),e" split at the top-level commas. */
    private static List<String> top(String fields) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char c : fields.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        if (part.length() > 0) {
            parts.add(part.toString().trim());
        }
        return parts;
    }

    /**
     * The q string as its terms (joined by "and"), each {field, operator, value} with a string's
     * quotes dropped; "'x' in owners" becomes {owners, in, x}.
     */
    private static List<String[]> parse(String q) {
        List<String[]> tokens = new ArrayList<>();
        for (int i = 0; q != null && i < q.length(); ) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder value = new StringBuilder();
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                    value.append(q.charAt(i) == '\\' && i + 1 < q.length() ? q.charAt(++i) : q.charAt(i));
                }
                if (i++ >= q.length()) {
                    throw new IllegalArgumentException("Invalid Value");
                }
                tokens.add(new String[] {"string", value.toString()});
            } else if (c == '=' || q.startsWith("!=", i)) {
                tokens.add(new String[] {"op", c == '=' ? "=" : "!="});
                i += c == '=' ? 1 : 2;
            } else {
                int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                if (start == i) {
                    throw new IllegalArgumentException("Invalid Value");
                }
                tokens.add(new String[] {"word", q.substring(start, i)});
            }
        }
        List<String[]> terms = new ArrayList<>();
        // Only term lists that join triples with "and" are accepted. For example "name = 'a' and
        // trashed = false" gives 7 tokens, and 7 % 4 == 3. Drive also accepts "or", "not" and
        // parentheses, all of which give 400 here.
        if (!tokens.isEmpty() && tokens.size() % 4 != 3) {
            throw new IllegalArgumentException("Invalid Value");
        }
        for (int i = 0; i < tokens.size(); i += 4) {
            String[] a = tokens.get(i), op = tokens.get(i + 1), b = tokens.get(i + 2);
            if (i + 3 < tokens.size() && !tokens.get(i + 3)[1].equals("and")) {
                throw new IllegalArgumentException("Invalid Value");
            } else if (a[0].equals("string") && op[1].equals("in") && b[1].equals("owners")) {
                terms.add(new String[] {"owners", "in", a[1]});
            } else if (a[0].equals("word") && (op[0].equals("op") || op[1].equals("contains"))) {
                terms.add(new String[] {a[1], op[1], b[1]});
            } else {
                throw new IllegalArgumentException("Invalid Value");
            }
        }
        return terms;
    }

    private static boolean matches(File file, List<String[]> terms) {
        for (String[] t : terms) {
            boolean match;
            switch (t[0] + " " + t[1]) {
                case "name =":
                case "name !=":
                    match = file.getName().equals(t[2]) == t[1].equals("=");
                    break;
                case "name contains":
                    // Drive matches a name term by its beginning, in any case
                    match = file.getName().toLowerCase().startsWith(t[2].toLowerCase());
                    break;
                case "mimeType =":
                case "mimeType !=":
                    match = file.getMimeType().equals(t[2]) == t[1].equals("=");
                    break;
                case "trashed =":
                case "trashed !=":
                    match = file.getTrashed().toString().equals(t[2]) == t[1].equals("=");
                    break;
                case "owners in":
                    match = owner(file).equalsIgnoreCase(t[2]);
                    break;
                // Only name, mimeType, trashed and the owners term can be queried. Any other
                // field, which Drive would accept, is rejected with 400.
                default:
                    throw new IllegalArgumentException("Invalid Value");
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    /** A chunk of a resumable upload; its Content-Range header tells the whole length, once known. */
    private void upload(HttpExchange exchange, String account, String id) throws IOException {
        Upload upload;
        synchronized (this) {
            upload = uploads.get(id);
        }
        if (upload == null || !upload.account.equals(account)) {
            error(exchange, 404, "notFound", "Upload not found: " + id + ".");
            return;
        }
        byte[] chunk = readAll(body(exchange));
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(upload.content.size() + chunk.length) : range.substring(range.indexOf('/') + 1);
        upload.content.write(chunk);
        if (total.equals("*") || Long.parseLong(total) > upload.content.size()) {
            if (upload.content.size() > 0) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (upload.content.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        synchronized (this) {
            uploads.remove(id);
        }
        send(exchange, 200, fields(create(account, upload.metadata, upload.content.toByteArray()), upload.fields));
    }

    private void media(HttpExchange exchange, File file) throws IOException {
        byte[] content;
        synchronized (this) {
            content = contents.getOrDefault(file.getId(), new byte[0]);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = 0, end = content.length - 1;
        if (range != null && range.startsWith("bytes=") && content.length > 0) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Integer.parseInt(bounds[0]);
            end = bounds[1].isEmpty() ? end : (int) Math.min(Long.parseLong(bounds[1]), end);
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
        }
        exchange.getResponseHeaders().add("Content-Type", file.getMimeType());
        int length = Math.max(end - start + 1, 0);
        exchange.sendResponseHeaders(range != null && content.length > 0 ? 206 : 200, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content, start, length);
            }
        }
    }

    private static InputStream body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        return "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] body = JSON.toByteArray(json);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** An error in Drive's form, which the client turns into a GoogleJsonResponseException. */
    private static void error(HttpExchange exchange, int status, String reason, String message) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errors", List.of(detail));
        error.put("code", status);
        error.put("message", message);
        send(exchange, status, Map.of("error", error));
    }
}
