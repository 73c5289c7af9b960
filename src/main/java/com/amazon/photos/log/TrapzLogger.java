package com.amazon.photos.log;

import amazon.profile.TLogger;
import amazon.profile.TLoggerFactory;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.annotation.CheckForNull;

/**
 * Logs Trapz events taking place over the course of the Photos app
 */
public class TrapzLogger {

    public static enum Component {

        PHOTO_VIEW_ACTIVITY,
        CLOUD_DRIVE_IMAGE_STORE,
        ABSTRACT_LAYOUT,
        CLOUD_DRIVE_SERVICE,
        BITMAP_HELPER,
        USER_EVENT,
        SENNA_OPERATION;

        /**
         * @return Get the component Id of the operation on the causing system to produce a {@link com.amazon.photos.log.TrapzLogger.Event}
         */
        public int getComponentId() {
            // The ID is the ordinal, so inserting or reordering constants changes the IDs of later
            // components. New ones must be appended at the end.
            return ordinal();
        }
    }

    public static enum Event {

        /**
         * The string is the event name. label() appends "-start" or "-end", as in
         * "PhotosLayout-start".
         */
        HOME_TO_PHOTOS("FromHomeToPhotos", Component.PHOTO_VIEW_ACTIVITY),
        IMAGE_DOWNLOAD_128("PhotosImageDownload128", Component.CLOUD_DRIVE_IMAGE_STORE),
        IMAGE_DOWNLOAD_256("PhotosImageDownload256", Component.CLOUD_DRIVE_IMAGE_STORE),
        IMAGE_DOWNLOAD_512("PhotosImageDownload512", Component.CLOUD_DRIVE_IMAGE_STORE),
        IMAGE_DOWNLOAD_1024("PhotosImageDownload1024", Component.CLOUD_DRIVE_IMAGE_STORE),
        IMAGE_DOWNLOAD_2048("PhotosImageDownload2048", Component.CLOUD_DRIVE_IMAGE_STORE),
        IMAGE_DOWNLOAD("PhotosImageDownload", Component.CLOUD_DRIVE_IMAGE_STORE),
        LAYOUT("PhotosLayout", Component.ABSTRACT_LAYOUT),
        LIST_BY_ID("PhotosListById", Component.CLOUD_DRIVE_SERVICE),
        LIST_BY_PATH("PhotosListByPath", Component.CLOUD_DRIVE_SERVICE),
        LIST_ASSETS("PhotosListAssets", Component.CLOUD_DRIVE_SERVICE),
        DECODE_BITMAP("PhotosDecodeBitmap", Component.BITMAP_HELPER),
        VIEW_ALBUM("PhotosViewAlbum", Component.USER_EVENT),
        VIEW_PHOTO("PhotosViewPhoto", Component.USER_EVENT),
        VIEW_ADJACENT_PHOTO("PhotosViewAdjacentPhoto", Component.USER_EVENT),
        SCREEN_ROTATION("PhotosScreenRotation", Component.USER_EVENT);

        private static final String APP_NAME = "Photos";
        private static final String ON_START_SUFFIX = "-start";

        private static final String ON_END_SUFFIX = "-end";
        private final Component component;
        private final String event;

        Event(final String event, final Component component) {
            this.component = component;
            this.event = event;
        }

        @NonNull
        public String label(final boolean isStart) {
            return event + (isStart ? ON_START_SUFFIX : ON_END_SUFFIX);
        }

        @NonNull
        public String eventName() {
            return event;
        }

        public TLogger logger() {
            // A logger named "Photos" is fetched on every call, with both log and trapz output
            // turned on.
            return TLoggerFactory.getLogger(APP_NAME).enableLog(true).enableTrapz(true);
        }
    }

    /**
     * Log the start of an {@link com.amazon.photos.log.TrapzLogger.Event}. Calling logStart will append '-start' to
     * the {@link TrapzLogger.Event}'s name.
     * @param event The {@link com.amazon.photos.log.TrapzLogger.Event} to log.
     */
    public void logStart(@CheckForNull final Event event) {
        // logStart accepts a null event, logger or label and then logs nothing.
        if (event != null) {
            final TLogger logger = event.logger();
            if (logger != null) {
                final String label = event.label(true);
                if (label != null) {
                    logger.l(logger.getTraceId(label));
                }
            }
        }
    }

    /**
     * Log end of an {@link com.amazon.photos.log.TrapzLogger.Event}. Calling logEnd will append '-end' to
     * the {@link TrapzLogger.Event}'s name.
     * @param event The {@link com.amazon.photos.log.TrapzLogger.Event} to log.
     */
    public void logEnd(@NonNull final Event event) {
        // Unlike logStart, there are no null checks here, so event must not be null.
        final TLogger logger = event.logger();
        logger.l(logger.getTraceId(event.label(false)));
    }
}
