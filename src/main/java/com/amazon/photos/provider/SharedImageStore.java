package com.amazon.photos.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.amazon.photos.GlobalScope;
import com.amazon.photos.Log;
import com.amazon.photos.R;
import com.amazon.photos.device.managers.ExternalStorage;
import com.amazon.photos.local.MediaStoreHelper;
import com.amazon.photos.model.Photo;
import com.amazon.photos.provider.BitmapHelper.TextAlign;
import com.amazon.photos.provider.BitmapHelper.TrackedBitmap;
import com.amazon.photos.provider.BitmapHelper.TrackedBitmapOutOfMemory;
import com.amazon.photos.utils.ConfigDB;
import com.amazon.photos.utils.IOUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Stores shared images in internal and external storage.
 */
public class SharedImageStore {
    /**
     * This prefix goes into the hash input, and cleanUpInternal uses it to skip top-level entries
     * that start with it.
     */
    public static final String HIDDEN_FILE_PREFIX = ".";

    private static final int JPEG_DEFAULT_COMPRESSION = 90;

    private static final String TAG = "SharedImageStore";
    private static final String PLACEHOLDER_IMAGE_IDENTIFIER = "-placeholder";

    /// Keep ~100 MB of content in the shared image cache
    private static final long capacity = 100 * 1024 * 1024;

    @NonNull
    Comparator<File> byLastModifiedTime = new IOUtils.LastModifiedTimeComparator();

    private long saltLeastSignificant = -1;
    private long saltMostSignificant = -1;
    @NonNull
    private final Context context;

    private final boolean USE_FANCY_CAROUSEL_FRAME;
    private final float cmsCarouselImageTextSize, cmsCarouselTopBottomPadding, cmsCarouselLeftRightPadding;
    private final float cmsSimilarImageTextSize, cmsSimilarImageTopBottomPadding, cmsSimilarImageLeftRightPadding;

    private final int heroFrameLeft, heroFrameTop, heroFrameRight, heroFrameBottom;
    private final int thumbFrameLeft, thumbFrameTop, thumbFrameRight, thumbFrameBottom;
    private final int widthBound;
    private final int heightBound;

    /**
     * This enum is used to determine the type of content being passed in.
     */
    public enum ContentType {
        FILE, // File content
        CONTENT_PROVIDER, // Content Provider Content Type
        UNKNOWN; // Anything else

        /**
         * Parses a file type and returns its type.
         * @param dataType the data type
         * @return the requested type
         */
        public static ContentType parse(String dataType) {
            // Null maps to UNKNOWN. Only this exact string maps to CONTENT_PROVIDER, and any type
            // starting with "image", such as "image/jpeg", maps to FILE.
            return dataType == null ? ContentType.UNKNOWN :
                    dataType.equals("vnd.android.cursor.dir/image") ? ContentType.CONTENT_PROVIDER :
                    dataType.startsWith("image") ? ContentType.FILE : ContentType.UNKNOWN;
        }
    }

    public SharedImageStore(@NonNull final Context context) {
        this.context = context;
        Resources resources = context.getResources();

        // Get resource values to be used later on.
        USE_FANCY_CAROUSEL_FRAME = resources.getBoolean(R.bool.USE_FANCY_CAROUSEL_FRAME);
        cmsCarouselImageTextSize = resources.getDimension(R.dimen.CMS_CAROUSEL_IMAGE_TEXT_SIZE);
        cmsCarouselTopBottomPadding = resources.getDimension(R.dimen.CMS_CAROUSEL_TEXT_TOP_BOTTOM_PADDING);
        cmsCarouselLeftRightPadding = resources.getDimension(R.dimen.CMS_CAROUSEL_TEXT_LEFT_RIGHT_PADDING);

        cmsSimilarImageTextSize = resources.getDimension(R.dimen.CMS_SIMILAR_TEXT_SIZE);
        cmsSimilarImageTopBottomPadding = resources.getDimension(R.dimen.CMS_SIMILAR_TEXT_TOP_BOTTOM_PADDING);
        cmsSimilarImageLeftRightPadding = resources.getDimension(R.dimen.CMS_SIMILAR_TEXT_LEFT_RIGHT_PADDING);

        heroFrameLeft = (int) resources.getDimension(R.dimen.CMS_HERO_FRAME_LEFT);
        heroFrameTop = (int) resources.getDimension(R.dimen.CMS_HERO_FRAME_TOP);
        heroFrameRight = (int) resources.getDimension(R.dimen.CMS_HERO_FRAME_RIGHT);
        heroFrameBottom = (int) resources.getDimension(R.dimen.CMS_HERO_FRAME_BOTTOM);

        thumbFrameLeft = (int) resources.getDimension(R.dimen.CMS_THUMB_FRAME_LEFT);
        thumbFrameTop = (int) resources.getDimension(R.dimen.CMS_THUMB_FRAME_TOP);
        thumbFrameRight = (int) resources.getDimension(R.dimen.CMS_THUMB_FRAME_RIGHT);
        thumbFrameBottom = (int) resources.getDimension(R.dimen.CMS_THUMB_FRAME_BOTTOM);

        widthBound = (int) resources.getDimension(R.dimen.CMS_CAROUSEL_IMAGE_MAX_WIDTH);
        heightBound = (int) resources.getDimension(R.dimen.CMS_CAROUSEL_IMAGE_MAX_HEIGHT);
    }

    /**
     * Which image layout the overlay text is drawn for.
     */
    public static enum OverlayTextConfig {
        HERO_IMAGE,
        THUMB_IMAGE,
    }

    /**
     * @param photo - the photo
     * @param width - dimension of the photo
     * @param height - dimension of the photo
     * @param config - the image layout
     * @param text - overlay text, may be null
     * @param isPlaceholder - whether the place holder thumbnail is requested instead of the photo
     * @return the File object
     * @throws FileNotFoundException - if the directory could not be created.
     */
    @NonNull
    public File getInternalSharedFile(@NonNull Photo photo, int width, int height, OverlayTextConfig config,
                                      @CheckForNull String text, boolean isPlaceholder) throws FileNotFoundException {
        File file;
        // All placeholder thumbnails share one file, "thumb--placeholder", at the top of the files
        // directory rather than in a per-photo directory. Its name still ends with the placeholder
        // identifier.
        if (config == OverlayTextConfig.THUMB_IMAGE && isPlaceholder) {
            file = new File(context.getFilesDir(), "thumb-" + PLACEHOLDER_IMAGE_IDENTIFIER);
        } else {
            // The hash always uses shouldPersist true, so the key starts with "." but the
            // resulting hex directory name does not. That leaves these directories eligible for
            // removal in cleanUpInternal.
            File directory = new File(context.getFilesDir(), getDirName(photo.getId().toString(), width, height, true, text));
            if (!directory.exists()) {
                if (!directory.mkdir()) {
                    throw new FileNotFoundException("Unable to create directory" + directory.getAbsolutePath());
                }
            }
            // Lets other apps traverse into the directory; the file itself is made world-readable
            // before it is returned.
            directory.setExecutable(true, false);
            file = new File(directory,
                    photo.getId().toString() + (isPlaceholder ? PLACEHOLDER_IMAGE_IDENTIFIER : ""));
        }
        return file;
    }

    /**
     * Determines if a returned file is a placeholder for valid content or an actual image to be used.
     * @return true if the file is a place holder
     */
    public static boolean isImagePlaceHolder(File file) {
        // Decided by the name suffix alone; the content is never examined.
        return file.getName().endsWith(PLACEHOLDER_IMAGE_IDENTIFIER);
    }

    /**
     * Fetch the shared file for a given Photo.
     * If the directory holding the file does not exist, it will be created.
     *
     * @param photo - the photo to share
     * @param trackedBitmap - bitmap of the photo
     * @param width - the width of the photo
     * @param height - the height of the photo
     * @param cropPhoto - indicates we need to crop the photo
     * @throws TrackedBitmapOutOfMemory - if system is low on memory
     * @throws FileNotFoundException - if the directory cannot be created
     * @return the internal Shared File we just created
     */
    @NonNull
    public File requestInternalSharedFile(@NonNull Photo photo, @CheckForNull TrackedBitmap trackedBitmap,
                                          int width, int height, boolean cropPhoto, @CheckForNull String text,
                                          OverlayTextConfig config)
            throws TrackedBitmapOutOfMemory, FileNotFoundException {
        // A null bitmap selects the placeholder file name instead of the photo file.
        File file = getInternalSharedFile(photo, width, height, config, text, trackedBitmap == null);
        // An existing file is returned as-is, so a cached image is never regenerated for the same
        // photo, size and text.
        if (!file.exists()) {
            // Ownership passes to this method: the finally block recycles croppedBitmap, which is
            // still the caller's bitmap when no rotation or crop replaced it.
            TrackedBitmap croppedBitmap = trackedBitmap;
            TrackedBitmap trackedBitmapTemp = null;
            try {
                BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
                if (croppedBitmap != null) {
                    if (photo.getOrientation() != 0) {
                        // Apply the orientation stored with the photo
                        Matrix matrix = new Matrix();
                        matrix.postRotate(photo.getOrientation());
                        croppedBitmap = bitmapHelper.createBitmap(croppedBitmap, matrix);
                    }
                    // Crop need is judged on the rotated size, so a 90-degree turn swaps width and
                    // height first.
                    boolean cropNeeded = isCropRequired(croppedBitmap.getWidth(), croppedBitmap.getHeight(), width, height);
                    if (cropPhoto && cropNeeded) {
                        croppedBitmap = bitmapHelper.cropBitmap(croppedBitmap, width, height);
                    }
                }
                if (USE_FANCY_CAROUSEL_FRAME) {
                    int frameResourceId = R.drawable.cms_thumb_placeholder;
                    Rect photoRect = new Rect(thumbFrameLeft, thumbFrameTop, thumbFrameRight, thumbFrameBottom);
                    String frameText = null;
                    // Carousel image adds some texts to photograph
                    if (config == OverlayTextConfig.HERO_IMAGE) {
                        frameResourceId = R.drawable.cms_hero_placeholder;
                        photoRect = new Rect(heroFrameLeft, heroFrameTop, heroFrameRight, heroFrameBottom);
                        // Only hero images draw the text. Thumbnails ignore it on the image, but
                        // it still changes their directory name.
                        frameText = text;
                    }
                    TrackedBitmap frameBitmap = bitmapHelper.decodeBitmapResource(frameResourceId, width, height, true);
                    trackedBitmapTemp = generateThumbAndHeroImages(frameBitmap, croppedBitmap, photoRect, frameText);
                }
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality argument 0 is ignored.
                    trackedBitmapTemp.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
                    outputStream.flush();
                    Log.i(TAG, "Returning File with width: " + trackedBitmapTemp.getWidth()
                                + " " + trackedBitmapTemp.getHeight());
                } finally {
                    outputStream.close();
                }
            } catch (final FileNotFoundException fnf) {
                Log.ex(TAG, "getSharedFile: ", fnf);
            } catch (final IOException ioe) {
                Log.ex(TAG, "getSharedFile: ", ioe);
            } finally {
                // Ensure we clean up the croppedBitmap
                if (trackedBitmapTemp != null) {
                    trackedBitmapTemp.recycle();
                }
                if (croppedBitmap != null) {
                    croppedBitmap.recycle();
                }
            }
        }
        // Ensure the file is readable
        file.setReadable(true, false);
        return file;
    }

    /**
     * Copies a file from the shared files to the external storage.
     * @param photoFile the photo file to be copied into external storage
     * @param returnType the kind of Uri the caller wants back
     * @param filename the filename we want the file in our external storage to be named
     * @param reqWidth the requested width, or -1 to keep the original size
     * @param reqHeight the requested height, or -1 to keep the original size
     * @return the Uri of the copied file, or null if it could not be created
     */
    @CheckForNull
    public Uri getExternalSharedFile(@NonNull File photoFile, @NonNull ContentType returnType,
                                     @NonNull String filename, int reqWidth, int reqHeight) throws TrackedBitmapOutOfMemory {

        // We only support returning into the pictures directory
        // @TODO: We may want to pass in a temp file here opposed to hardcoding this part
        // Make sure we have our external storage ready
        ExternalStorage mStorageManager = GlobalScope.getInstance()
                .createDeviceStateManager()
                .getExternalStorageManaager();
        // Unavailable storage is signalled by an unchecked exception, whereas a failed mkdir below
        // returns null.
        if (!mStorageManager.isExternalStorageAvailable() || !mStorageManager.isExternalStorageWritable()) {
            throw new RuntimeException("External Storage is not available");
        }

        // Fetch our shared directory
        File picturesDir;
        picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // Store shared external files in their own special directory
        String sharedDirectoryName = context.getResources().getString(R.string.adrive_photosclient_fire_dir_shared);
        File sharedDirectory = new File(picturesDir, sharedDirectoryName);

        // Handle creation of the directory (if needed)
        if (!sharedDirectory.exists() && !sharedDirectory.mkdir()) {
            Log.e(TAG, "Failed to created shared dir");
            return null;
        }
        File externalFile = new File(sharedDirectory, filename);

        // If the file is already in the right place, just return it
        if (photoFile.exists() && photoFile.getAbsolutePath().equals(externalFile.getAbsolutePath())) {
            return Uri.fromFile(externalFile);
        }

        // Else do some checking to see if the filename already exists (e.g. (1), (2)...) in the specific case we have SAME names with DIFFERENT files

        // First find the file extension, default to the start of the file name
        int i = 0;
        int fileExtensionLocation = 0;

        // Example: "photo.jpg" splits into "photo" and ".jpg". A name without a dot gives an empty
        // base, so its candidates read " (1)photo", " (2)photo".
        if (filename.contains(".")) {
            fileExtensionLocation = filename.lastIndexOf('.');
        }

        String filenameNoType = filename.substring(0, fileExtensionLocation);
        String fileExtension = filename.substring(fileExtensionLocation);

        // Only length is compared: an existing file of equal size is taken as the same image and
        // written over. A different size tries "photo (1).jpg", then "photo (2).jpg", and so on.
        while (externalFile.exists()) {
            // If the length is the same, means this is an exact copy
            if (externalFile.length() == photoFile.length()) {
                break;
            }

            // Else separate the type (if any) and increment the filename no Type
            externalFile = new File(sharedDirectory, filenameNoType + " (" +(++i) + ")" + fileExtension);
        }

        BitmapFactory.Options photoOptions = BitmapHelper.getDimensions(photoFile);

        // If a size was requested and it doesn't match the source, scale and crop
        if (reqWidth != -1 &&
                reqHeight != -1 &&
                (reqWidth != photoOptions.outWidth || reqHeight != photoOptions.outHeight) ) {
            BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
            // Decodes near the requested ImageSize bucket, then crops to the exact size. A failed
            // decode returns null before anything is written.
            TrackedBitmap bitmap = bitmapHelper.decodeWithinBounds(photoFile, ImageSize.determinePhotoSize(reqWidth, reqHeight));
            if (bitmap == null) return null;

            // Crop the bitmap and copy it into the external directory
            bitmap = bitmapHelper.cropBitmap(bitmap, reqWidth, reqHeight);
            OutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(externalFile);
                // Always JPEG at quality 90, whatever extension the caller's filename has. A
                // failed open is logged and the media store step still runs.
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_DEFAULT_COMPRESSION, outputStream);
            } catch (FileNotFoundException ex) {
                Log.ex(TAG, "Error while creating FileOutputStream with file " + externalFile, ex);
            } finally {
                if (outputStream != null) {
                    try { outputStream.close(); } catch (IOException ex) {}
                }
            }
        } else {
            // If this is already of the correct dimensions, just copy the file directly
            IOUtils.storeFile(photoFile, externalFile);
        }

        // Ensure we have it in the Gallery if the caller wants to use that library
        Uri pathToCopiedFile = MediaStoreHelper.addImageToMediaStore(context, externalFile, true, true);

        // Depending on what return type the client wants, return the relevant file or uri
        if (returnType != ContentType.CONTENT_PROVIDER) {
            pathToCopiedFile = Uri.fromFile(externalFile);
        }

        return pathToCopiedFile;
    }

    /**
     * Overloaded getExternalSharedFile method for getting paths that don't require resizing.
     */
    @CheckForNull
    public Uri getExternalSharedFile(File photoFile, ContentType returnType, String filename) throws TrackedBitmapOutOfMemory {
        // -1 for both sizes selects the plain copy path.
        return getExternalSharedFile(photoFile, returnType, filename, -1, -1);
    }

    /**
     * Deletes shared thumbnails/carousel images for a given photo from the local storage.
     */
    public void deleteInternalSharedFile(String objectId, int width, int height) {
        File directory = context.getFilesDir();
        // Uses null text, so directories created with overlay text hash differently and are not
        // removed here.
        String imageDirName = getDirName(objectId, width, height, true, null);
        File imageDirectory = new File(directory, imageDirName);
        IOUtils.deleteRecursively(imageDirectory);
    }

    /**
     * Deletes the oldest directories in the files directory once it grows beyond capacity
     */
    public void cleanUpInternal() {
        File directory = context.getFilesDir();
        // Capacity is 104,857,600 bytes; the log divides by 1,000,000, so it reports about 104.86
        // MB.
        double used = IOUtils.getDirectorySizeUsage(directory, false);
        if (used > capacity) {
            Log.d(TAG, String.format("Used %e MB / %e MB space by SharedImageStore. Cleaning up.",
                            used / 1000000.0, (double) capacity / 1000000.0));
            File[] files = directory.listFiles();
            // Deletion follows whatever order byLastModifiedTime gives.
            Arrays.sort(files, byLastModifiedTime);
            int i = 0;
            // Delete until usage drops to three quarters of the capacity
            while (used > capacity * 0.75 && i < files.length) {
                File fileToDelete = files[i];
                // Only directories whose names don't start with "." are removed. Plain files such
                // as the shared placeholder stay, even if usage remains over the limit.
                if (!fileToDelete.getName().startsWith(HIDDEN_FILE_PREFIX) && fileToDelete.isDirectory()) {
                    used -= IOUtils.getDirectorySizeUsage(fileToDelete);
                    IOUtils.deleteRecursively(fileToDelete);
                }
                i++;
            }
        }
    }

    /**
     * This method deletes every directory in the SharedFilesDirectory
     */
    public void clear() {
        File sharedFilesDirectory = context.getFilesDir();
        File contents[] = sharedFilesDirectory.listFiles();
        for (File f : contents) {
            // Top-level plain files, including the placeholder thumbnail, survive clear().
            if (f.isDirectory()) {
                IOUtils.deleteRecursively(f);
            }
        }
    }

    /**
     * Provides access to an md5 hashing of a given key
     * Derives the md5 hash from the passed in objectId + the dimension.
     * @param objectId used to generate the hashed output
     * @param width of the requested object
     * @param height of the requested object
     * @param shouldPersist flag indicating if the directory should be persisted
     * @param text overlay text, may be null
     * @return hexadecimal string of the MD5 hash of the passed in key
     */
    private String getDirName(String objectId, int width, int height, boolean shouldPersist, @CheckForNull String text) {
        // Both -1 marks the salt as not loaded yet, so the config is read at most once per
        // instance unless the stored values are themselves both -1. Long.parseLong throws
        // NumberFormatException if a stored value is missing or not a number.
        if (saltLeastSignificant == -1 && saltMostSignificant == -1) {
            saltLeastSignificant = Long.parseLong(GlobalScope.getInstance()
                    .createConfigDB().getValue(ConfigDB.KeySet.UUID_LEAST_SIGNIFICANT));
            saltMostSignificant = Long.parseLong(GlobalScope.getInstance()
                    .createConfigDB().getValue(ConfigDB.KeySet.UUID_MOST_SIGNIFICANT));
        }

        // Persisted entries get the hidden file prefix in their key
        String hiddenPrefix = "";
        if (shouldPersist) {
            hiddenPrefix = HIDDEN_FILE_PREFIX;
        }

        // Add the text to the objectIdhex
        String overlayText = text;
        if (text == null) {
            overlayText = "";
        }
        // Every field below feeds the directory name, so changing the order, the prefix or the
        // salt orphans all stored directories. Example: id "abc", no text, 200x100 hashes
        // ".abc200x100" followed by the two salt numbers.
        String objectIdHex = hiddenPrefix + objectId + overlayText + width + "x" + height
                + saltMostSignificant + saltLeastSignificant;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(objectIdHex.getBytes("UTF-8"));
            byte[] md5 = digest.digest();

            StringBuffer md5hex = new StringBuffer();
            for (byte b : md5) {
                // Integer.toHexString does not zero-pad, so byte 0x0A adds "a" rather than "0a"
                // and names run 16 to 32 characters. Any change to this formatting renames every
                // cached directory, and lookups of existing ones then miss.
                md5hex.append(Integer.toHexString(0xFF & b));
            }
            return md5hex.toString();
        } catch (final NoSuchAlgorithmException nsae) {
            throw new IllegalArgumentException();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Method to check if a resizing of a bitmap dimension is required for the original.
     * @param fromWidth is the original bitmap width
     * @param fromHeight is the original bitmap height
     * @param toWidth is the requested bitmap width
     * @param toHeight is the requested bitmap height
     * @return true if cropping is needed, false otherwise
     */
    private boolean isCropRequired(int fromWidth, int fromHeight, int toWidth, int toHeight) {
        Log.d(TAG, String.format("From width %d height %d TO width: %d height: %d",
                fromWidth, fromHeight, toWidth, toHeight));

        ImageSize requestedWidth = ImageSize.determinePhotoSize(fromWidth, fromWidth);
        ImageSize currentWidth = ImageSize.determinePhotoSize(toWidth, toWidth);
        ImageSize requestedHeight = ImageSize.determinePhotoSize(fromHeight, fromHeight);
        ImageSize currentHeight = ImageSize.determinePhotoSize(toHeight, toHeight);

        // The scale is 1 for any non-zero requested width
        float requiredScale = toWidth / (toWidth * 1.0f);
        if (requiredScale == 1.0f) {
            // Straight up dimension comparison
            // If both dimensions are the same, no crop needed.
            if ((fromWidth == toWidth) && (fromHeight == toHeight)) {
                return false;
            } else {
                return true;
            }
        } else {
            // We do have a matching ImageSize we can compare.
            //  If both dimensions are equal then no crop needed
            if (requestedWidth == currentWidth && requestedHeight == currentHeight) {
                return false;
            } else {
                return true;
            }
        }
   }

    /**
     * TODO: Refactoring this into a Decorator class
     * Add text overlay to the bitmap.
     *
     * @param bitmap Bitmap to add text overlay
     * @param textToDraw Text to add onto the bitmap
     * @param config determines the location and size of the text.
     * @return Bitmap with text overlay
     */
    @NonNull
    private TrackedBitmap addOverlayTextToBitmap(@NonNull TrackedBitmap bitmap, @NonNull String textToDraw,
                                                 @NonNull OverlayTextConfig config) throws TrackedBitmapOutOfMemory {

        Paint backgroundPaint = new Paint();
        // ARGB: black at about 70% opacity
        backgroundPaint.setARGB(178, 0, 0, 0);
        backgroundPaint.setStyle(Paint.Style.FILL);

        TextPaint textPaint = new TextPaint();
        // @TODO: Multi-Languages Support - Emoji
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        // Boundary rectangle for text
        Rect background = new Rect();
        Rect newTextBounds = new Rect();
        // The config must not be null; switching on a null enum throws NullPointerException.
        switch(config) {
            case HERO_IMAGE:
                textPaint.setTextSize(cmsCarouselImageTextSize);
                // Band height is the text size plus twice the padding. Example: size 20 and
                // padding 8 give a 36 px band at the bottom edge.
                background = new Rect(0, bitmap.getHeight() - (int) (cmsCarouselTopBottomPadding * 2 + cmsCarouselImageTextSize),
                        bitmap.getWidth(), bitmap.getHeight());
                newTextBounds = new Rect(background.left + (int)cmsCarouselLeftRightPadding,
                        background.top + (int)cmsCarouselTopBottomPadding,
                        background.right - (int)cmsCarouselLeftRightPadding,
                        background.bottom - (int)cmsCarouselTopBottomPadding);
                break;
            case THUMB_IMAGE:
                textPaint.setTextSize(cmsSimilarImageTextSize);
                background = new Rect(0, bitmap.getHeight() - (int) (cmsSimilarImageTopBottomPadding * 2 + cmsSimilarImageTextSize),
                        bitmap.getWidth(), bitmap.getHeight());
                newTextBounds = new Rect(background.left + (int)cmsSimilarImageLeftRightPadding,
                        background.top + (int)cmsSimilarImageTopBottomPadding,
                        background.right - (int)cmsSimilarImageLeftRightPadding,
                        background.bottom - (int)cmsSimilarImageTopBottomPadding);
                break;
        }

        BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
        return bitmapHelper.addOverlayTextToBitmap(bitmap, textToDraw,
                backgroundPaint, background, textPaint, newTextBounds, TextAlign.LEFT);
    }

    /**
     * For Carousel supported collage images.
     * Scale the photo into the frame,
     * Add black semi-transparent rect to carousel frame,
     * Write text overlay to the bitmap.
     *
     * @param frameBitmap: Bitmap with artistic frame
     * @param photoBitmap: Photo to draw onto the frameBitmap, recycled afterwards
     * @param resizeRect: Area of the frame the photo is drawn into
     * @param textToDraw: Text to add onto the bitmap
     * @return Single Bitmap with artistic frame and photo with text overlay
     */
    @NonNull
    private TrackedBitmap generateThumbAndHeroImages(@NonNull TrackedBitmap frameBitmap, @CheckForNull TrackedBitmap photoBitmap,
                                                     Rect resizeRect, @CheckForNull String textToDraw)
            throws TrackedBitmapOutOfMemory {

        Paint backgroundPaint = new Paint();
        // ARGB: Good for 70% opacity
        backgroundPaint.setARGB(178, 0, 0, 0);
        backgroundPaint.setStyle(Paint.Style.FILL);

        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        // Mutable Bitmap of the frame
        BitmapHelper bitmapHelper = GlobalScope.getInstance().createBitmapHelper();
        TrackedBitmap mutableBitmap = bitmapHelper.getMutable(frameBitmap, Bitmap.Config.ARGB_8888);

        // Stick the scaled image to the frame
        Canvas canvas = new Canvas(mutableBitmap.getBitmap());

        try {
            if (photoBitmap != null) {
                // A null source rectangle scales the whole photo into resizeRect, stretching it if
                // the aspect ratios differ.
                canvas.drawBitmap(photoBitmap.getBitmap(), null, resizeRect, null);
            }
        } finally {
            if (photoBitmap != null) {
                // Recycled even if drawing throws, so callers must not use photoBitmap after this
                // call.
                photoBitmap.recycle();
            }
        }
        // If we have any additional text indicate any text we want on the bitmap
        if (textToDraw != null) {
            textPaint.setTextSize(cmsCarouselImageTextSize);
            // The band sits along the bottom of the photo area, not of the whole frame, and always
            // uses the carousel sizes.
            Rect background = new Rect(resizeRect.left, resizeRect.bottom - (int)(cmsCarouselImageTextSize + (2 * cmsCarouselTopBottomPadding)),
                                    resizeRect.right, resizeRect.bottom);
            Rect textBounds = new Rect(background.left + (int)cmsCarouselLeftRightPadding,
                                        background.top + (int)cmsCarouselTopBottomPadding,
                                        background.right - (int)cmsCarouselLeftRightPadding,
                                        background.bottom - (int)cmsCarouselTopBottomPadding);
            // Draw boundary rectangle for text
            canvas.drawRect(background, backgroundPaint);
            // textRect and textHeightPaint are NOT in use.
            textPaint.setTextAlign(Align.LEFT);
            // Text wider than the inner bounds is cut at the end with an ellipsis.
            String captionText = TextUtils.ellipsize(textToDraw, textPaint, textBounds.width(), TruncateAt.END).toString();
            Rect textRect = new Rect();
            textPaint.getTextBounds(captionText, 0, captionText.length(), textRect);
            Paint textHeightPaint = new Paint();
            textHeightPaint.setTextSize(textPaint.getTextSize());
            // The y coordinate is the baseline, so descenders extend into the bottom padding.
            canvas.drawText(captionText, textBounds.left, textBounds.bottom, textPaint);
        }

        return mutableBitmap;
    }
}
