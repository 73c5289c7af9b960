package com.amazon.photos.service.http;

import android.app.Activity;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

/**
 * A {@link Photo} backed by a url.
 */
public class HttpPhoto implements Photo {

    private final String url;
    private final ObjectID id;
    private int height;
    private int width;
    private boolean closed;
    private Activity activity;
    private boolean isLoaded = false;

    /**
     * Constructs an HttpPhoto
     * @param url The url of photo as a string
     * @param id The id of the photo
     */
    public HttpPhoto(String url, int id) {
        // This constructor leaves height and width at 0 and activity null until they are set.
        this.url = url;
        // Both constructors build the id the same way from the int.
        this.id = new ObjectID(0, id);
    }

    /**
     * Constructs an HttpPhoto
     * @param url The url of photo as a string
     * @param id The id of the photo
     * @param height The height of the photo
     * @param width The width of the photo
     * @param activity The activity associated with the photo
     */
    public HttpPhoto(String url, int id, int height, int width, Activity activity){
        this.url = url;
        this.height = height;
        this.width = width;
        this.id = new ObjectID(0, id);
        closed = false;
        this.activity = activity;
    }

    /**
     * Gets the url associated with the photo
     * @return the url as a String
     */
    public String getUrl() { return url; }

    /**
     * Sets the width of the photo
     * @param width integer representing width in pixels
     */
    public void setWidth(int width){ this.width = width; }

    /**
     * Sets the height of the photo
     * @param height integer representing height in pixels
     */
    public void setHeight(int height){ this.height = height; }

    @Override
    public void setName(String name) {

    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ObjectID getId() {
        return id;
    }

    @Override
    public int getAssetHash() {
        // Fixed values: hash, created date and orientation are always 0 for url-backed photos.
        return 0;
    }

    @Override
    public String getName() {
        // The name is the url. Because setName ignores its argument, this never changes.
        return url;
    }

    @Override
    public String getDisplayName() {
        // Unlike JsonPhotoAdapter, this returns null rather than "", so callers must handle null.
        return null;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.CLOUD;
    }

    @Override
    public void close() {
        // Only sets the flag. Nothing is released, and the flag is never cleared.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public long getCreatedDate() {
        return 0;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    public Activity getActivity(){
        return  activity;
    }

    public boolean isLoaded(){
        return isLoaded;
    }

    public void setLoaded(){
        // One-way flag with no way to reset it. A photo that must reload needs a new instance.
        isLoaded = true;
    }
}
