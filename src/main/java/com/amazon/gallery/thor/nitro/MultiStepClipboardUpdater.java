/*
 * The with methods only store a value and return this, so they can be chained. State is never
 * cleared, so each updateClipboard call builds from everything set so far, and later values
 * override earlier ones. gestureType and contentType must be set before updateClipboard, which
 * otherwise throws IllegalArgumentException; the label, link and thumbnail are each optional.
 * Every call builds a new AmazonClipBuilder and copies it through sendBuilderToClipboard.
 */
package com.amazon.gallery.thor.nitro;

import android.graphics.Bitmap;

import com.amazon.cardlib.AmazonCardLib;
import com.amazon.clipboard.AmazonClipBuilder;
import com.amazon.clipboard.AmazonClipboardManager;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.model.media.MediaType;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * This class collects the information for a photo clip step by step. Each call to updateClipboard replaces the
 * latest clip on the Amazon Clipboard with a clip built from all information gathered so far.
 */
public class MultiStepClipboardUpdater {

    private static final String TAG = MultiStepClipboardUpdater.class.getName();

    private final AmazonClipboardManager amazonClipboardManager;

    private final AmazonCardLib cardLib;

    private AmazonClipBuilder.GestureType gestureType;

    private MediaType contentType;

    /**
     * Defaults to 0 if withSessionId is never called, and it is added to every clip.
     */
    private int sessionId;

    /**
     * May still be null when a thumbnail clip is sent, in which case the photo card is built with
     * a null link.
     */
    private String fullResImageLink;

    private String label;

    private Bitmap thumbnail;

    public MultiStepClipboardUpdater(AmazonClipboardManager amazonClipboardManager, AmazonCardLib cardLib) {
        this.amazonClipboardManager = amazonClipboardManager;
        this.cardLib = cardLib;
    }

    public final MultiStepClipboardUpdater withGestureType(AmazonClipBuilder.GestureType gestureType) {
        this.gestureType = gestureType;
        return this;
    }

    public final MultiStepClipboardUpdater withContentType(MediaType type) {
        this.contentType = type;
        return this;
    }

    public final MultiStepClipboardUpdater withSessionId(int sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public final MultiStepClipboardUpdater withLabel(String label) {
        this.label = label;
        return this;
    }

    public final MultiStepClipboardUpdater withFullResImageLink(String uriStr) {
        this.fullResImageLink = uriStr;
        return this;
    }

    public final MultiStepClipboardUpdater withLocalThumbnail(Bitmap bmp) {
        this.thumbnail = bmp;
        return this;
    }

    /**
     * This task will update the latest clip in the clipboard with the information gathered so far.
     * @return the result of updating the clipboard
     */
    public final ClipboardResult updateClipboard() {
        if(gestureType == null) {
            throw new IllegalArgumentException("GestureType shouldn't be null");
        }

        if(contentType == null) {
            throw new IllegalArgumentException("ContentType shouldn't be null");
        }

        // The content type is lowercased for the clip; for example, a type that prints as PHOTO
        // becomes photo.
        AmazonClipBuilder amazonClipBuilder = new AmazonClipBuilder(gestureType, contentType.toString().toLowerCase()
                , "photos.library");

        amazonClipBuilder.addSessionId(sessionId);

        if(this.label != null) {
            amazonClipBuilder.addLabel(this.label);
        }

        if(this.fullResImageLink != null) {
            try {
                // A malformed link throws here, so neither the URL nor the plain and HTML text
                // copies are added, but the clip is still sent without them.
                amazonClipBuilder.addURL(new URL(this.fullResImageLink));

                // The link is also added as plain and HTML text.
                amazonClipBuilder.addText(this.fullResImageLink);
                amazonClipBuilder.addHtmlText(this.fullResImageLink);
            } catch (MalformedURLException e) {
                GLogger.ex(TAG, "unable to add malformed primary URI", e);
            }
        }

        if(this.thumbnail != null) {

            // The thumbnail is encoded as a data URI and embedded in the card next to the full
            // resolution link.
            JSONObject photoCard = cardLib.buildPhotoCard(fullResImageLink, cardLib.imageToDataURI(thumbnail));

            try {
                amazonClipBuilder.addAmazonSmartCard("application/vnd.amazon.card", photoCard);
            } catch (Exception e) {
                GLogger.ex(TAG, "exception on cloud clip build:", e);
                // A card failure returns before sending, so no clip is sent for this step.
                return ClipboardResult.INVALID_ITEM;
            }
        }

        return sendBuilderToClipboard( amazonClipBuilder);
    }

    private ClipboardResult sendBuilderToClipboard(AmazonClipBuilder amazonClipBuilder) {
        try {
            // An IOException is logged and mapped to UNKNOWN_ERROR, while a normal return gives
            // SUCCESS.
            amazonClipboardManager.copyToClipboard(amazonClipBuilder);
        } catch (IOException e) {
            GLogger.ex(TAG, "io exception on copy:", e);
            return ClipboardResult.UNKNOWN_ERROR;
        }

        return ClipboardResult.SUCCESS;
    }



}
