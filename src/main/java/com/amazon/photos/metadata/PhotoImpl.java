/*
 * Holds one photo's metadata, built from a database cursor row, and keeps every value fixed except
 * a closed flag. The create factory reads each column by name while holding a lock on the cursor.
 * It throws NullPointerException when either id half, the width or the height is null, while name
 * and created timestamp are optional and fall back to null and 0. The getters return the stored
 * values, the data source is always CLOUD and the orientation is always 0. close only sets a flag
 * that isClosed reports; no resource is released.
 */
package com.amazon.photos.metadata;

import android.database.Cursor;

import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang.StringUtils;

@ParametersAreNonnullByDefault
public class PhotoImpl implements Photo {
    private final ObjectID id;
    private final int assetHash;
    private final String name;
    private final int width;
    private final int height;
    private final long createdDate;

    /**
     * The only mutable field, set only by close and never cleared.
     */
    private boolean closed;

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Columns are
     * found by name, so the projection's column order does not matter. Locking the cursor keeps
     * other code that locks the same cursor from moving it between the reads.
     */
    static PhotoImpl create(@NonNull final Cursor c) {
        final ObjectID id;
        String name = null;
        int assetHash;
        long createdDate = 0L;
        int width;
        int height;

        synchronized (c) {

            // grab the object id
            int i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.OBJECT_ID_MSB.getSimpleName());
            int ii = c.getColumnIndex(MetadataDBImpl.PhotoColumn.OBJECT_ID_LSB.getSimpleName());
            // The id is two longs (MSB and LSB); if either half is null the method throws rather
            // than build a partial id.
            if (c.isNull(i) || c.isNull(ii)) {
                throw new NullPointerException();
            }
            id = new ObjectID(c.getLong(i), c.getLong(ii));

            i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.NAME.getSimpleName());
            if (!c.isNull(i)) {
                name = c.getString(i);
            }

            i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.ASSET_HASH.getSimpleName());
            // Read with no null check, unlike width and height.
            assetHash = c.getInt(i);

            i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.WIDTH.getSimpleName());
            if (c.isNull(i)) {
                throw new NullPointerException();
            } else {
                width = c.getInt(i);
            }

            i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.HEIGHT.getSimpleName());
            if (c.isNull(i)) {
                throw new NullPointerException();
            } else {
                height = c.getInt(i);
            }

            i = c.getColumnIndex(MetadataDBImpl.PhotoColumn.CREATED_TIMESTAMP.getSimpleName());
            // A missing timestamp leaves createdDate at 0, which PhotoSQLHelper writes back as
            // NULL, so the value survives a store-and-reload cycle.
            if (!c.isNull(i)) {
                createdDate = c.getLong(i);
            }
        }

        return new PhotoImpl(id, assetHash, name, width, height, createdDate);
    }

    /**
     * Construct an instance
     *
     * @param id the object id
     * @param assetHash the asset hash
     * @param name the filename or folder name
     * @param width pixel width
     * @param height pixel height
     * @param createdDate the created date of the photo
     */
    public PhotoImpl(@NonNull final ObjectID id, final int assetHash, @NonNull final String name, final int width, final int height, final long createdDate) {
        this.id = id;
        this.assetHash = assetHash;
        this.name = name;
        this.width = width;
        this.height = height;
        this.createdDate = createdDate;
        this.closed = false;
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getId()
     */
    @NonNull
    @Override
    public ObjectID getId() {
        return id;
    }

    @Override
    public int getAssetHash() {
        return assetHash;
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        /*
         * No-Op.
         */
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getDisplayName()
     */
    @Override
    public String getDisplayName() {
        final String result;
        // A null or empty name gives "", so this never returns null; for example, a row whose NAME
        // is null displays as "".
        if (!StringUtils.isEmpty(name)) {
            result = name;
        } else {
            result = "";
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getWidth()
     */
    @Override
    public int getWidth() {
        return width;
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getHeight()
     */
    @Override
    public int getHeight() {
        return height;
    }

    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getCreatedDate()
     */
    @Override
    public long getCreatedDate() {
        return createdDate;
    }


    /* (non-Javadoc)
     * @see com.amazon.photos.model.Photo#getDataSource()
     */
    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.CLOUD;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    @Override
    public void close() {
        // Marks the instance only; no fields are cleared, so the getters keep working after close.
        this.closed = true;
    }

    @Override
    public boolean isClosed() {
        return this.closed;
    }
}
