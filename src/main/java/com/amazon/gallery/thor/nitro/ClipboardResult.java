package com.amazon.gallery.thor.nitro;

/**
 * Class used to notify if a clip to the Amazon Clipboard has been successful or not. This class is used by all
 * implementations of {@link ClipBoardBuilder} to notify the caller if the clip operation was successful. On the
 * creation of new types of {@link ClipBoardBuilder}s this enum should be kept up to date.
 */
public enum ClipboardResult {
    /**
     * The operation was executed successfully.
     */
    SUCCESS,

    /**
     * The item is invalid in some way and cannot be copied to the clipboard.
     */
    INVALID_ITEM,

    /**
     * There is no network connection.
     */
    NO_NETWORK,

    /**
     * The PrepareMediaItemsHelper returned an empty uri list on the attempt to get at least one uri for the item.
     */
    UNABLE_TO_GET_URI,

    /**
     * The Amazon Clipboard is not available for this operation.
     */
    CLIPBOARD_UNAVAILABLE,

    /**
     * An unknown error has occured.
     */
    UNKNOWN_ERROR

}
