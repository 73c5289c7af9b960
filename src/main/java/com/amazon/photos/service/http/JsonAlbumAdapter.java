/*
 * Presents one album object from a service JSON reply as an Album, reading fields from the wrapped
 * JSONObject on each call rather than copying them up front. The id and timestamp are required: a
 * missing or malformed value throws a RuntimeException. A missing name falls back to an empty
 * string, and the cover photo ids return whatever parsed before any error. The adapter is
 * read-only, with its setters throwing UnsupportedOperationException, and it has no photos,
 * sub-albums or database of its own.
 */
package com.amazon.photos.service.http;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.metadata.MetadataDB;
import com.amazon.photos.model.Album;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of the {@link Album} interface using a JSONObject that was received from Senna.
 *
 */
public class JsonAlbumAdapter extends Album{
    private final static String TAG = "JsonAlbumAdapter";

    // cache regex compile
    private final Pattern dateFormatFixRegex = Pattern.compile("Z$");
    /**
     * The trailing Z in this pattern parses a numeric offset such as +0000, not the literal letter
     * Z, which is why getModifiedTime rewrites a trailing Z first. Each adapter holds its own
     * instance.
     */
    private final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final JSONObject map;

    public JsonAlbumAdapter(JSONObject map){
        this.map = map;
    }

    @NonNull
    public ObjectID getId() {
        try {
            // A failure is logged and rethrown unchecked, so callers never receive a null id.
            return ObjectID.parseString(map.getString("id"));
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String getName() {
        // Starts empty, so a missing name key returns an empty string after the error is logged.
        String name = "";
        try {
            name = map.getString("name");
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
        }
        return name;
    }

    public void setName(String name) {
        throw new UnsupportedOperationException();
    }

    @NonNull
    public DataSource getDataSource() {
        return DataSource.CLOUD;
    }

    public void close() { }

    public boolean isClosed() {
        // Reports closed even though close does nothing, since the adapter only wraps a
        // JSONObject.
        return true;
    }

    public long getModifiedTime() {
        try {
            String dateStr = map.getString("timestamp");
            Matcher matcher = dateFormatFixRegex.matcher(dateStr);
            if (matcher != null) {
                // A trailing Z, the UTC marker, becomes +0000 so the format above can parse it;
                // strings that already end in an offset are left unchanged.
                dateStr = matcher.replaceFirst("+0000");
            }
            // getTime gives milliseconds since the epoch; a parse failure or a missing key is
            // wrapped in a RuntimeException.
            return iso8601DateFormat.parse(dateStr).getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public List<ObjectID> getAlbumCoverPhotos() {
        // The capacity of 5 is only an initial size; the list grows if more cover photos are
        // present.
        final List<ObjectID> coverPhotoIds = new ArrayList<>(5);
        try {
            JSONArray jsonCoverPhotos = map.getJSONArray("coverPhotos");

            for (int i = 0; i < jsonCoverPhotos.length(); i++) {
                // Each cover entry must be an object whose id is a string. An error stops the loop
                // but keeps the ids already added.
                coverPhotoIds.add(ObjectID.parseString((String) jsonCoverPhotos.getJSONObject(i).get("id")));
            }
        } catch (JSONException e) {
            /*
             * Fall through and return whatever ids were parsed so far, possibly an empty list.
             */
        }

        return coverPhotoIds;
    }

    @Override
    @CheckForNull
    public List<Photo> getPhotos() {
        // Photos are not carried by this adapter, so callers must handle null.
        return null;
    }

    @Override
    @CheckForNull
    public List<Album> getSubAlbums() {
        return null;
    }

    @Override
    @NonNull
    public List<Album> getSimilarAlbums() { return Collections.emptyList(); }

    @Override
    public MetadataDB getMetadataDB() {
        throw new RuntimeException("No database associated with this album");
    }

    public void setAlbumCoverPhotos(List<ObjectID> id) {
        throw new UnsupportedOperationException();
    }

}
