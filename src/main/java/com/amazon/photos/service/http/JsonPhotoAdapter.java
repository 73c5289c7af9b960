/*
 * Presents one photo object from a service JSON reply as a Photo, reading each field from the
 * wrapped JSONObject whenever a getter is called. Only the id is required, and it throws unchecked
 * when absent. Width, height and the created date fall back to 0, the name to an empty string, and
 * the image list to null. The created date gets the same trailing Z rewrite before ISO 8601
 * parsing, and getImages flattens each nested image object into a plain map.
 */
package com.amazon.photos.service.http;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of the {@link Photo} interface using
 * a JSONObject that was received from Senna.
 *
 */
public class JsonPhotoAdapter implements Photo {
    private static final String TAG = "JsonPhotoAdapter";

    // cache regex compile
    private final Pattern dateFormatFixRegex = Pattern.compile("Z$");
    /**
     * The Z in the pattern expects a numeric offset, hence the rewrite in getCreatedDate.
     */
    private final SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final JSONObject map;

    public JsonPhotoAdapter(JSONObject map){
        this.map = map;
    }

    @NonNull
    public ObjectID getId() {
        try{
            return ObjectID.parseString(map.getString("id"));
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public int getAssetHash() {
        // optInt yields 0 when assetHash is missing or not a number.
        return map.optInt("assetHash");
    }

    /**
     * optString yields an empty string when name is absent.
     */
    public String getName() { return map.optString("name"); }

    public String getDisplayName() {
        String name = getName();
        // isEmpty covers null as well as the empty string, so the result is never null.
        if (StringUtils.isEmpty(name)) {
            name = "";
        }
        return name;
    }

    public void setName(String name) { throw new UnsupportedOperationException(); }

    @NonNull
    public DataSource getDataSource() {
        return DataSource.CLOUD;
    }

    public void close() { }

    /**
     * Always reports closed; close has nothing to release.
     */
    public boolean isClosed() { return true; }

    public int getWidth() {
        int width = 0;
        try {
            // A missing or non-numeric width is logged and returns 0; getHeight below works the
            // same way.
            width = map.getInt("width");
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
        }
        return width;
    }

    public int getHeight() {
        int height = 0;
        try {
            height = map.getInt("height");
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
        }
        return height;
    }

    public int getOrientation() { return 0; }

    public long getCreatedDate() {
        long createdDate = 0;
        try {
            String dateStr = map.getString("timestamp");
            Matcher matcher = dateFormatFixRegex.matcher(dateStr);
            if (matcher != null) {
                // A trailing Z becomes +0000 so the parser accepts UTC stamps.
                dateStr = matcher.replaceFirst("+0000");
            }
            // Milliseconds since the epoch; the value stays 0 on any failure.
            createdDate = iso8601DateFormat.parse(dateStr).getTime();
        } catch (ParseException | JSONException e) {
            // missing or unparseable timestamp leaves the date at 0
        }
        return createdDate;
    }

    @CheckForNull
    public List<Map<String, Object>> getImages() {
        List<Map<String, Object>> result;
        try {
            // Created inside the try because any failure below replaces the whole result with
            // null.
            result = new ArrayList<>();
            JSONArray array = map.getJSONArray("images");

            for (int i=0; i<array.length(); i++) {
                JSONObject im = array.getJSONObject(i);
                Map<String, Object> imOut = new HashMap<>();

                // Copies every key of one image entry as is, so nested JSON values stay JSONObject
                // or JSONArray instances in the map.
                Iterator<String> keys = im.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    imOut.put(key, im.get(key));
                }
                result.add(imOut);
            }
        } catch (JSONException e) {
            Log.ex(TAG, e.getMessage(), e);
            // A missing images key or a non-object entry discards the entries already built and
            // returns null rather than a partial list.
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        // Goes through getId, so printing an adapter that has no id throws.
        return getId().toString();
    }
}
