package com.amazon.photos.local;

import android.graphics.BitmapFactory;

import com.amazon.photos.Log;
import com.amazon.photos.display.DataSource;
import com.amazon.photos.model.ObjectID;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a Photo that exists on the local device.
 */
public class LocalPhoto implements Photo {

    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String TAG = "LocalPhoto";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    // An ID used to uniquely identify this photo
    @NonNull
    private final ObjectID id;

    // The path to the photo on the local device
    @NonNull
    private final File photoFile;

    // The (final) width of this photo, in pixels
    private int width;

    // The (final) height of this photo, in pixels
    private int height;

    // The (final) orientation of this photo, in degrees
    private final int orientation;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    public LocalPhoto(final long androidMediaVolumeID, final int width, final int height, final int orientation, final String fullPath) {
        // The ID is built with 0 as its first part and the media volume ID as its second.
        // MediaStoreHelper compares album IDs in the same (0, id) form.
        id = new ObjectID(0, androidMediaVolumeID);
        photoFile = new File(fullPath);
        this.width = width;
        this.height = height;
        this.orientation = orientation;

    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    /**
     * will try to calculate the final dimensions of this object,
     * based on it's image resource.
     */
    private void calculateDimensions() {
        long startTime = System.currentTimeMillis();
        BitmapFactory.Options opts = BitmapHelper.getDimensions(photoFile);
        width = opts.outWidth;
        height = opts.outHeight;
        Log.d(TAG, "calculateDimentions took " + (System.currentTimeMillis() - startTime)  + " ms" );
    }

    /**
     * A local photo holds no resources, so close does nothing and isClosed always returns false.
     */
    @Override
    public void close() {
        //no-op
    }

    /**
     * {@inheritDoc}
     * @return false this object cannot be closed.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    @NonNull
    public ObjectID getId() {
        return id;
    }

    @Override
    public String getName() {
        return photoFile.getName();
    }

    @Override
    @NonNull
    public String getDisplayName() {
        String name = getName();
        // An empty or null name becomes "" to keep the @NonNull contract.
        if(StringUtils.isEmpty(name)) {
            name = "";
        }
        return name;
    }

    /**
     * Gets the <b><i>final</i></b> width of this object, in pixels.
     * This is only useful when there is a need to know the final output image resolution.
     * If you want to know the 'actual' width of the resource file behind this object, use
     * {@link BitmapHelper#getDimensions(File)} or call {@link #getFullPhoto()}.
     * @return The final width of this object, in pixels.
     * @see {@link BitmapHelper#getDimensions(File)}
     * @see #getFullPhoto()
     * @see #getHeight()
     */
    @Override
    public int getWidth() {
        // A width or height of 0 means the size is unknown. The size is then read from the file
        // and kept in the fields. If the read still leaves a 0, it is repeated on every call.
        if (width == 0 || height == 0) {
            calculateDimensions();
        }
        boolean isLandscape = width > height ? true: false;
        // Width and height are swapped only when the stored image is wider than tall and rotated
        // 90 or 270 degrees. For example, 4000x3000 at 90 reports a width of 3000, while 3000x4000
        // at 90 reports 3000 unchanged.
        return isLandscape && ((orientation == 90) || (orientation == 270)) ? height : width;
    }

    @Override
    public int getHeight() {
        if (width == 0 || height == 0) {
            calculateDimensions();
        }
        boolean isLandscape = width > height ? true: false;
        // This must use the same landscape and rotation test as getWidth, so the two values always
        // come from the same decision.
        return isLandscape && ((orientation == 90) || (orientation == 270)) ? width : height;
    }

    /**
     * The name always comes from the file, so renaming is ignored.
     */
    @Override
    public void setName(final String name) {
       //no-op
    }

    @Override
    @NonNull
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    /**
     * Local photos track no creation date, so this is always 0.
     */
    @Override
    public long getCreatedDate() {
        return 0;
    }

    @Override
    public int getAssetHash() {
        // Local photos track no asset hash, so this is always 0.
        return 0;
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    /**
     * Will return the full photo in its original size.
     * @return the file being used as image resource
     */
    @NonNull
    public File getFullPhoto() {
        return photoFile;
    }

    /**
     * @return our id's string representation
     */
    @Override
    @CheckForNull
    public String toString() {
        return id.toString();
    }

}
