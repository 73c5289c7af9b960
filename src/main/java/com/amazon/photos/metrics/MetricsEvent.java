/*
 * Each constant holds the event name string that AggregatedMetricsCollector puts as the third part
 * of a MetricIdentifier, after the "Photos" domain and the caller's component. Counters and timers
 * are keyed by that identifier, so two constants with the same string would share one set of
 * counters for the same component. Renaming a string starts a new key instead of continuing the
 * old one. PHOTOS_BEGIN_SESSION is the one constant used directly by the session timer, with the
 * collector's TAG as the component.
 */
package com.amazon.photos.metrics;

/**
 * The list of Photos Event names to be used in the metrics
 */
public enum MetricsEvent {
    VIEW_ALBUM("PhotosViewAlbum"),
    VIEW_PHOTO("PhotosViewPhoto"),
    LOAD_PHOTO_128("PhotosLoadPhoto128"),
    LOAD_PHOTO_256("PhotosLoadPhoto256"),
    LOAD_PHOTO_512("PhotosLoadPhoto512"),
    LOAD_PHOTO_1024("PhotosLoadPhoto1024"),
    LOAD_PHOTO_2048("PhotosLoadPhoto2048"),
    LOAD_PHOTO("PhotosLoadPhoto"),
    DECODE_PHOTO_128("PhotosDecode128"),
    DECODE_PHOTO_256("PhotosDecode256"),
    DECODE_PHOTO_512("PhotosDecode512"),
    DECODE_PHOTO_1024("PhotosDecode1024"),
    DECODE_PHOTO_2048("PhotosDecode2048"),
    DECODE_PHOTO_4096("PhotosDecode4096"),
    DECODE_PHOTO("PhotosDecodePhoto"),
    DOWNLOAD_PHOTO_128("PhotosDownloadPhoto128"),
    DOWNLOAD_PHOTO_256("PhotosDownloadPhoto256"),
    DOWNLOAD_PHOTO_512("PhotosDownloadPhoto512"),
    DOWNLOAD_PHOTO_1024("PhotosDownloadPhoto1024"),
    DOWNLOAD_PHOTO_2048("PhotosDownloadPhoto2048"),
    DOWNLOAD_PHOTO("PhotosDownloadPhoto"),
    PHOTOS_BEGIN_SESSION("PhotosBeginSession"),     // Used by the session timer
    LOAD_ALBUM_CONTENTS_PAGE("PhotosLoadAlbumContentsPage"),
    LOAD_ALBUM_GRID_VIEW("PhotosLoadAlbumGridView"),
    SENNA_JSON_PARSE("PhotosSennaJSONParse"),
    SENNA_GET_ALBUMS("PhotosSennaGetAlbums"),
    SENNA_GET_COVER_PHOTO("PhotosSennaGetCoverPhoto"),
    SENNA_GET_ALBUM_INFO("PhotosSennaGetAlbumInfo"),
    SENNA_IMPORT_FACEBOOK("PhotosSennaImportFacebook"),
    SENNA_EXPORT_FACEBOOK("PhotosSennaExportFacebook"),
    SENNA_CREATE_ALBUM("PhotosSennaCreateAlbum"),
    SENNA_DELETE_ALBUMS("PhotosSennaDeleteAlbums"),
    SENNA_DELETE_PHOTOS("PhotosSennaDeletePhotos"),
    SENNA_RENAME_ALBUM("PhotosSennaRenameAlbum"),
    SENNA_IBF_SYNC("PhotosSennaIBFSync"),
    SENNA_GET_PHOTO("PhotosSennaGetPhoto"),
    SENNA_GET_TERMS_OF_USE("PhotosSennaGetTermsOfUse"),
    SENNA_CREATE_ACCOUNT("PhotosSennaCreateAccount"),
    SENNA_SETUP_ACCOUNT("PhotosSennaSetupAccount"),
    SENNA_GET_ENDPOINT("PhotosSennaGetEndpoint"),
    SENNA_IBF_SYNC_LOOP("PhotosSennaIBFSyncLoop"),
    SENNA_IBF_RETRY("PhotosSennaIBFRetries"),
    SENNA_IBF_DIFFERENCE_TOO_LARGE("PhotosSennaIBFDifferenceTooLarge"),
    SENNA_IBF_MERGE_CONFLICT("PhotosSennaIBFMergeConflict"),
    SENNA_IBF_BUILD("PhotosSennaIBFBuild"),
    SENNA_IBF_UNRAVEL("PhotosSennaIBFUnravel"),
    SENNA_IBF_APPLY_DIFFERENCE("PhotosSennaIBFApplyDifference");

    /**
     * Set once by the constructor and never changed, so a constant's identifier stays the same for
     * the life of the process.
     */
    private final String eventName;

    /**
     * Constructor method for the MetricEvents to allow retrieval of the event name.
     */
    private MetricsEvent(final String eventNameArg) {
        eventName = eventNameArg;
    }

    /**
     * Obtains the name of the event to be used in the metric names.
     */
    public String getEventName() {
        // Only the string returned here reaches the metrics service; the constant's own Java name
        // is never sent. Timer names get their "-MIN", "-MAX" and "-AVG" suffixes added elsewhere,
        // not here.
        return eventName;
    }

}
