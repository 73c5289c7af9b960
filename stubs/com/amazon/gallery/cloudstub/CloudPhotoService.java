// Stand-in for the cloud photo service behind the app's RestClient (endpoint discovery, account
// setup, storage, albums and folders, paged media items, cover photos, IBF sync, upload, download
// addresses and content, renaming, Facebook export and import). An HTTP server at the address of
// the app's endpoint discovery setting (this machine) that keeps one customer's collections and
// uploaded files in memory, pages its listings, computes its IBFs from its own set with the app's
// IBF code, and answers the errors the app handles: an expired token, full storage, a locked
// account, no linked Facebook account.
package com.amazon.gallery.cloudstub;

import com.amazon.adrive.setrec.SyncKey;
import com.amazon.adrive.setrec.ibf.IBF;
import com.amazon.adrive.setrec.ibf.StrataEstimator;
import com.amazon.onelens.serialization.AlbumType;
import com.amazon.onelens.serialization.ProtocolVersion;
import com.amazon.onelens.serialization.SyncFolder;
import com.amazon.onelens.serialization.SyncMedia;
import com.amazon.onelens.serialization.SyncObject;
import com.amazon.onelens.serialization.SyncPhoto;
import com.amazon.onelens.serialization.SyncRequest;
import com.amazon.onelens.serialization.SyncResponse;
import com.amazon.onelens.serialization.SyncVideo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudPhotoService {

    /** A collection of the customer's media items. */
    private static final class Album {
        final String id = UUID.randomUUID().toString();
        final String type;
        String name;
        final long creationDate;
        long timestamp;
        final List<String> itemIds = new ArrayList<String>();

        Album(String type, String name, long now) {
            this.type = type;
            this.name = name;
            this.creationDate = now;
            this.timestamp = now;
        }
    }

    /** A stored file and what the service knows of it. */
    private static final class Item {
        final String id = UUID.randomUUID().toString();
        String name;
        String mediaType;
        String mimeType;
        int width;
        int height;
        long clientCreationDate;
        long uploadedDate;
        long timestamp;
        long durationInMs;
        byte[] content;
        boolean fileLost;
    }

    private static final Pattern ROUTE = Pattern.compile(
            "/api/(account/setup|account/storage|account/contactInfo|v3/album|v3/mediaItem|albumCover|sync/album|upload"
            + "|social/Facebook/export|social/Facebook/import)/CUSTOMER_ID(?:/([0-9a-f-]{36}))?(/url|/name)?/?");

    private final HttpServer server;
    /** The address the service answers at, with a slash at its end. */
    private final String root;
    private final String discoveryPath;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Album> albums = new LinkedHashMap<String, Album>();
    /** The collection of every item. */
    private final Album all;
    private final Map<String, Item> items = new LinkedHashMap<String, Item>();
    private final List<JSONObject> facebookPosts = new ArrayList<JSONObject>();
    private final String email;
    private final String marketplace;
    private String token;
    private String expiredToken;
    private boolean accountSetUp;
    private boolean accountLocked;
    private boolean facebookLinked;
    private long capacity = 5L * 1024 * 1024 * 1024;
    private int pageSize = Integer.MAX_VALUE;
    private int failuresToSend;
    private int failureStatus;
    private int downloadFailuresToSend;
    private int uploadRequests;
    private int requests;
    private long clock = System.currentTimeMillis();

    /**
     * A service for the customer with the given e-mail, listening at the host and port of the
     * endpoint discovery URL (the app's endpoint_discovery_url setting); call start().
     */
    public CloudPhotoService(String endpointDiscoveryUrl, String email, String marketplace) throws IOException {
        this.email = email;
        this.marketplace = marketplace;
        URI discovery = URI.create(endpointDiscoveryUrl);
        root = discovery.resolve("/").toString();
        discoveryPath = discovery.getPath();
        server = HttpServer.create(new InetSocketAddress(discovery.getHost(), discovery.getPort()), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        all = new Album("ALL", "All", now());
        albums.put(all.id, all);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    /** The sign-in token the service accepts from now on. */
    public synchronized void setToken(String token) {
        this.token = token;
    }

    /** The current token expires: requests that carry it are refused as expired. */
    public synchronized void expireToken() {
        expiredToken = token;
        token = null;
    }

    public synchronized void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    /** Listings answer at most this many entries a page, whatever the request asks. */
    public synchronized void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public synchronized void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    public synchronized void setFacebookLinked(boolean facebookLinked) {
        this.facebookLinked = facebookLinked;
    }

    /** The next requests of the API fail with the status, as an overloaded service answers. */
    public synchronized void failNextRequests(int count, int status) {
        failuresToSend = count;
        failureStatus = status;
    }

    /** The next downloads of content fail with 503, as an overloaded storage answers. */
    public synchronized void failNextDownloads(int count) {
        downloadFailuresToSend = count;
    }

    /** How many files were sent to be uploaded, stored or refused. */
    public synchronized int getUploadRequests() {
        return uploadRequests;
    }

    /** How many requests were answered. */
    public synchronized int getRequests() {
        return requests;
    }

    /** Adds a collection of the type (ALBUM, FOLDER or SOURCE); returns its id. */
    public synchronized String addAlbum(String type, String name) {
        Album album = new Album(type, name, now());
        albums.put(album.id, album);
        return album.id;
    }

    /** Adds a photo to the collection (and to the ALL collection); returns its id. */
    public synchronized String addPhoto(String albumId, String name, byte[] content, int width, int height,
                                        long creationDate) {
        Item item = new Item();
        item.name = name;
        item.mediaType = "PHOTO";
        item.mimeType = "image/jpeg";
        item.width = width;
        item.height = height;
        item.clientCreationDate = creationDate;
        item.content = content;
        store(item, albums.get(albumId));
        return item.id;
    }

    /** Adds a video of the length to the collection (and to the ALL collection); returns its id. */
    public synchronized String addVideo(String albumId, String name, byte[] content, int width, int height,
                                        long durationInMs, long creationDate) {
        Item item = items.get(addPhoto(albumId, name, content, width, height, creationDate));
        item.mediaType = "VIDEO";
        item.mimeType = "video/mp4";
        item.durationInMs = durationInMs;
        return item.id;
    }

    /** The item's file is lost from the storage; the item stays listed. */
    public synchronized void loseFile(String itemId) {
        items.get(itemId).fileLost = true;
    }

    /** Deletes the item from the cloud. */
    public synchronized void deleteItem(String itemId) {
        items.remove(itemId);
        for (Album album : albums.values()) {
            if (album.itemIds.remove(itemId)) {
                album.timestamp = now();
            }
        }
    }

    /** The ids of the collection's items, in the order they were added. */
    public synchronized List<String> getItemIds(String albumId) {
        return new ArrayList<String>(albums.get(albumId).itemIds);
    }

    public synchronized byte[] getContent(String itemId) {
        return items.get(itemId).content;
    }

    /** The id of the collection of the type and name, or null. */
    public synchronized String findAlbum(String type, String name) {
        for (Album album : albums.values()) {
            if (album.type.equals(type) && album.name.equals(name)) {
                return album.id;
            }
        }
        return null;
    }

    public synchronized String getAlbumName(String albumId) {
        return albums.get(albumId).name;
    }

    public synchronized List<JSONObject> getFacebookPosts() {
        return new ArrayList<JSONObject>(facebookPosts);
    }

    private long now() {
        // Every change gets a later timestamp than the one before it.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    private void store(Item item, Album album) {
        item.uploadedDate = now();
        item.timestamp = item.uploadedDate;
        items.put(item.id, item);
        for (Album target : album == all ? Arrays.asList(all) : Arrays.asList(album, all)) {
            target.itemIds.add(item.id);
            target.timestamp = item.timestamp;
        }
    }

    private long usage() {
        long usage = 0;
        for (Item item : items.values()) {
            usage += item.content.length;
        }
        return usage;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                requests++;
                if (path.startsWith("/content/")) {
                    Item item = items.get(path.substring("/content/".length()));
                    if (item == null || item.fileLost) {
                        send(exchange, 404, null, null);
                    } else if (downloadFailuresToSend > 0) {
                        downloadFailuresToSend--;
                        send(exchange, 503, null, null);
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", item.mimeType);
                        exchange.sendResponseHeaders(200, item.content.length);
                        exchange.getResponseBody().write(item.content);
                    }
                    return;
                }
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.equals("Bearer " + token)) {
                    boolean expired = auth != null && expiredToken != null && auth.equals("Bearer " + expiredToken);
                    send(exchange, 401, expired ? "InvalidTokenError" : "UnauthorizedError", null);
                    return;
                }
                if (failuresToSend > 0) {
                    failuresToSend--;
                    send(exchange, failureStatus, "ServiceUnavailable", null);
                    return;
                }
                if (path.equals(discoveryPath)) {
                    send(exchange, 200, null, new JSONObject().put("endpoint", root + "api/")
                            .put("customerExists", accountSetUp).put("marketplace", marketplace));
                    return;
                }
                Matcher route = ROUTE.matcher(path);
                if (!route.matches()) {
                    send(exchange, 404, "UnknownOperation", null);
                } else if (!accountSetUp && !route.group(1).equals("account/setup")) {
                    send(exchange, 404, "CustomerNotFound", null);
                } else {
                    route(exchange, route.group(1), route.group(2), route.group(3), query,
                            body.length == 0 || route.group(1).equals("upload") ? null
                                    : new JSONObject(new String(body, StandardCharsets.UTF_8)), body);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, "InvalidParameter", null);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String operation, String id, String suffix, Map<String, List<String>> query,
                       JSONObject request, byte[] body) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        if (operation.equals("account/setup") && method.equals("POST")) {
            request.getJSONObject("deviceId").getString("deviceSerialNumber");
            accountSetUp = true;
            send(exchange, 200, null, storage().put("status", "ACTIVE"));
        } else if (operation.equals("account/storage") && method.equals("GET")) {
            send(exchange, 200, null, storage());
        } else if (operation.equals("account/contactInfo") && method.equals("GET")) {
            send(exchange, 200, null, new JSONObject().put("email", email).put("smsAllowed", false));
        } else if (operation.equals("v3/album") && id == null && method.equals("GET")) {
            listAlbums(exchange, query);
        } else if (operation.equals("v3/album") && suffix == null && method.equals("GET") && albums.containsKey(id)) {
            listItems(exchange, albums.get(id), query);
        } else if (operation.equals("v3/album") && "/name".equals(suffix) && method.equals("POST") && albums.containsKey(id)) {
            Album album = albums.get(id);
            album.name = request.getString("name");
            album.timestamp = now();
            send(exchange, 200, null, new JSONObject());
        } else if (operation.equals("v3/mediaItem") && method.equals("GET") && items.containsKey(id)) {
            send(exchange, 200, null, suffix == null ? toJSON(items.get(id)) : contentAddress(items.get(id)));
        } else if (operation.equals("albumCover") && method.equals("POST")) {
            sendCovers(exchange, request.getJSONArray("ids"));
        } else if (operation.equals("sync/album") && method.equals("POST") && (id == null || albums.containsKey(id))) {
            sync(exchange, id == null ? null : albums.get(id), request);
        } else if (operation.equals("upload") && method.equals("POST")) {
            upload(exchange, query, body);
        } else if (operation.startsWith("social/Facebook/") && method.equals("POST")) {
            if (!facebookLinked) {
                send(exchange, 400, "SndsNoLinkedFacebookAccountException", null);
            } else if (operation.endsWith("export")) {
                facebookPosts.add(request);
                send(exchange, 200, null, new JSONObject());
            } else {
                send(exchange, 200, null, new JSONObject().put("success", true));
            }
        } else {
            send(exchange, 404, "NotFound", null);
        }
    }

    private JSONObject storage() throws JSONException {
        long usage = usage();
        return new JSONObject().put("capacity", capacity).put("usage", usage).put("freespace", capacity - usage);
    }

    private void listAlbums(HttpExchange exchange, Map<String, List<String>> query) throws IOException, JSONException {
        String type = first(query, "albumType");
        List<JSONObject> listed = new ArrayList<JSONObject>();
        for (Album album : albums.values()) {
            if (type == null || type.equals(album.type)) {
                listed.add(new JSONObject().put("id", album.id).put("name", album.name).put("type", album.type)
                        .put("creationDate", date(album.creationDate)).put("timestamp", date(album.timestamp)));
            }
        }
        sendPage(exchange, "albums", listed, query);
    }

    private void listItems(HttpExchange exchange, Album album, Map<String, List<String>> query) throws IOException, JSONException {
        List<String> mediaTypes = query.get("mediaTypeList");
        List<JSONObject> listed = new ArrayList<JSONObject>();
        for (String itemId : album.itemIds) {
            Item item = items.get(itemId);
            if (mediaTypes == null || mediaTypes.contains(item.mediaType)) {
                listed.add(toJSON(item));
            }
        }
        sendPage(exchange, "mediaItems", listed, query);
    }

    /** A page starts at startToken (an index) and holds at most maxItems and the page size. */
    private void sendPage(HttpExchange exchange, String key, List<JSONObject> listed, Map<String, List<String>> query)
            throws IOException, JSONException {
        int start = first(query, "startToken") == null ? 0 : Integer.parseInt(first(query, "startToken"));
        int max = first(query, "maxItems") == null ? pageSize : Math.min(pageSize, Integer.parseInt(first(query, "maxItems")));
        int end = Math.min(listed.size(), start + max);
        JSONArray page = new JSONArray();
        for (JSONObject entry : listed.subList(Math.min(start, end), end)) {
            page.put(entry);
        }
        send(exchange, 200, null, new JSONObject().put(key, page)
                .put("nextToken", end < listed.size() ? String.valueOf(end) : JSONObject.NULL));
    }

    private void sendCovers(HttpExchange exchange, JSONArray ids) throws IOException, JSONException {
        JSONObject covers = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            Album album = albums.get(ids.getString(i));
            Item cover = album == null ? null : cover(album);
            if (cover != null) {
                covers.put(album.id, new JSONArray().put(toJSON(cover)));
            }
        }
        send(exchange, 200, null, new JSONObject().put("mediaItems", covers));
    }

    /** The newest item of a collection; the ALL collection has no cover. */
    private Item cover(Album album) {
        Item cover = null;
        for (String itemId : album == all ? new ArrayList<String>() : album.itemIds) {
            Item item = items.get(itemId);
            if (cover == null || item.clientCreationDate >= cover.clientCreationDate) {
                cover = item;
            }
        }
        return cover;
    }

    /**
     * Answers one round of an IBF sync: the collections' IBF, or the IBF of one collection's
     * media items, folded to the size the request asks for.
     */
    private void sync(HttpExchange exchange, Album album, JSONObject request) throws IOException, JSONException {
        ProtocolVersion version = ProtocolVersion.values()[request.getInt("version") - 1];
        IBF ibf = new IBF(version.IBF_CONFIG, 4096);
        StrataEstimator estimator = new StrataEstimator(version.IBF_CONFIG);
        for (SyncObject<?> object : album == null ? folders() : media(album)) {
            for (SyncKey key : object.fromObject(version)) {
                key.addTo(ibf);
                key.addTo(estimator);
            }
        }
        SyncRequest syncRequest = SyncRequest.unmarshal(version, Base64.getDecoder().decode(request.getString("SyncRequest")));
        byte[] response = SyncResponse.withIBF(ibf.foldToSize(syncRequest.getEstimatedIBFSize(estimator))).marshal(version);
        send(exchange, 200, null, new JSONObject().put("SyncResponse", Base64.getEncoder().encodeToString(response)));
    }

    private Collection<SyncObject<?>> folders() {
        List<SyncObject<?>> folders = new ArrayList<SyncObject<?>>();
        for (Album album : albums.values()) {
            SyncFolder folder = new SyncFolder();
            folder.id = album.id;
            folder.timestamp = album.timestamp;
            folder.name = album.name;
            folder.coverPhotoIds = new ArrayList<String>();
            Item cover = cover(album);
            if (cover != null) {
                folder.coverPhotoIds.add(cover.id);
            }
            folder.type = AlbumType.valueOf(album.type);
            folder.creationDate = album.creationDate;
            folders.add(folder);
        }
        return folders;
    }

    private Collection<SyncObject<?>> media(Album album) {
        List<SyncObject<?>> media = new ArrayList<SyncObject<?>>();
        for (String itemId : album.itemIds) {
            Item item = items.get(itemId);
            SyncMedia entry;
            if (item.mediaType.equals("VIDEO")) {
                SyncVideo video = new SyncVideo();
                video.durationInMs = item.durationInMs;
                entry = video;
            } else {
                entry = new SyncPhoto();
            }
            entry.id = item.id;
            entry.timestamp = item.timestamp;
            entry.name = item.name;
            entry.width = item.width;
            entry.height = item.height;
            entry.folderId = album.id;
            entry.assetHash = Arrays.hashCode(item.content);
            entry.mediaType = item.mediaType;
            entry.creationDate = item.clientCreationDate;
            entry.uploadedDate = item.uploadedDate;
            entry.mimeType = item.mimeType;
            media.add(entry);
        }
        return media;
    }

    /**
     * Keeps the uploaded file in the folder of the given name; a file the customer already
     * stored is not stored twice.
     */
    private void upload(HttpExchange exchange, Map<String, List<String>> query, byte[] body) throws IOException, JSONException {
        uploadRequests++;
        for (Item stored : items.values()) {
            if (Arrays.equals(stored.content, body)) {
                send(exchange, 200, null, new JSONObject().put("id", stored.id));
                return;
            }
        }
        if (accountLocked) {
            send(exchange, 403, "AccountLocked", null);
            return;
        }
        if (usage() + body.length > capacity) {
            send(exchange, 403, "CloudStorageLimitExceeded", null);
            return;
        }
        String folderName = first(query, "folderName");
        String folderId = findAlbum("FOLDER", folderName);
        Item item = new Item();
        item.name = first(query, "name");
        item.mediaType = first(query, "mediaType");
        item.mimeType = first(query, "mimeType");
        item.width = Integer.parseInt(first(query, "width"));
        item.height = Integer.parseInt(first(query, "height"));
        item.clientCreationDate = Long.parseLong(first(query, "clientCreationDate"));
        item.content = body;
        store(item, albums.get(folderId != null ? folderId : addAlbum("FOLDER", folderName)));
        send(exchange, 200, null, new JSONObject().put("id", item.id));
    }

    /** Where the item's content is served; this service keeps no renditions, so it is the original. */
    private JSONObject contentAddress(Item item) throws JSONException {
        return new JSONObject().put("url", root + "content/" + item.id).put("width", item.width)
                .put("height", item.height).put("size", item.content.length);
    }

    private static JSONObject toJSON(Item item) throws JSONException {
        JSONObject json = new JSONObject().put("id", item.id).put("name", item.name).put("mediaType", item.mediaType)
                .put("mimeType", item.mimeType).put("width", item.width).put("height", item.height)
                .put("size", item.content.length).put("assetHash", Arrays.hashCode(item.content))
                .put("clientCreationDate", date(item.clientCreationDate)).put("uploadedDate", date(item.uploadedDate))
                .put("timestamp", date(item.timestamp));
        return item.mediaType.equals("VIDEO") ? json.put("durationInMs", item.durationInMs) : json;
    }

    private static String date(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private static String first(Map<String, List<String>> query, String key) {
        List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, List<String>> query = new HashMap<String, List<String>>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                String key = URLDecoder.decode(pair.substring(0, equals), "UTF-8");
                if (!query.containsKey(key)) {
                    query.put(key, new ArrayList<String>());
                }
                query.get(key).add(URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String errorType, JSONObject body) throws IOException {
        if (errorType != null) {
            exchange.getResponseHeaders().set("x-amzn-ErrorType", errorType);
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
