/*
 * Builds the cloud photo service's requests as operation objects without sending them. Each
 * factory method checks its arguments, then returns an HTTP GET or POST message, or a paged one.
 * That message gives its URI from the base URL, its JSON body, and a parser for the JSON reply.
 * One HttpFactory, given at construction, is shared by every message. Bad arguments fail here with
 * InvalidParameterException, while replies lacking required fields fail later as
 * TerminalException. A media item listing can be resumed across calls through a ResumeHandle,
 * whose listing is kept in a weak map under the map's own lock.
 */
package com.amazon.gallery.framework.network.http.rest;

import android.util.Base64;

import com.amazon.gallery.foundation.gfx.ScaleMode;
import com.amazon.gallery.foundation.utils.featuremanager.FeatureManager;
import com.amazon.gallery.foundation.utils.featuremanager.Features;
import com.amazon.gallery.framework.data.senna.SennaMediaType;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.network.NetworkExecutor;
import com.amazon.gallery.framework.network.exceptions.InvalidParameterException;
import com.amazon.gallery.framework.network.exceptions.TerminalException;
import com.amazon.gallery.framework.network.exceptions.TransientException;
import com.amazon.gallery.framework.network.http.adrive.operations.StorageInformation;
import com.amazon.gallery.framework.network.http.rest.account.EndpointManager;
import com.amazon.gallery.framework.network.http.rest.http.AbstractHttpGetMessage;
import com.amazon.gallery.framework.network.http.rest.http.AbstractHttpPostMessage;
import com.amazon.gallery.framework.network.http.rest.http.AbstractPagedHttpGetMessage;
import com.amazon.gallery.framework.network.http.rest.http.HttpFactory;
import com.amazon.gallery.framework.network.http.senna.model.ContactInfo;
import com.amazon.gallery.framework.network.http.senna.operations.ExportToFacebookOperation;
import com.amazon.gallery.framework.network.http.senna.operations.GetAlbumsOperation;
import com.amazon.gallery.framework.network.http.senna.operations.GetMediaItemURLOperation;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud photo service's operations. Each call makes a new operation, which the caller runs,
 * usually through the {@link NetworkExecutor}.
 */
public class RestClient {

    /**
     * Labels handed to each message's constructor to name its operation; getMediaItemOperation and
     * the media item listing share ListMediaItems.
     */
    public enum MetricsEvent {
        GetEndpoint,
        SetupAccount,
        ListTags,
        ListMediaItems,
        GetCoverPhotos,
        SyncIBF,
        Upload,
        GetStorageInformation,
        GetMediaItemURL,
        S3Download,
        DownloadBandwidth,
        Rename,
        ExportToFacebook,
        ImportFacebookPhotos,
        GetContactInfo
    }

    /**
     * An operation of the service.
     */
    public interface Operation<T> extends NetworkExecutor.NetworkOperation<T> {
    }

    /**
     * A listing given in pages: each get returns the next page while hasMore.
     */
    public interface PagedOperation<T> extends Operation<List<T>> {
        /**
         * Callers fetch pages with get while this is true; the resumable listing below also
         * answers false after its first page until its handle is marked resumed.
         */
        boolean hasMore();
    }

    /**
     * Shared by every message this client builds, and also the source of the endpoint manager.
     */
    private final HttpFactory httpFactory;
    /** The listing each resume handle resumes. */
    private final Map<ResumeHandle, PagedOperation<JSONObject>> resumableOperations =
            new WeakHashMap<ResumeHandle, PagedOperation<JSONObject>>();

    public RestClient(HttpFactory httpFactory) {
        this.httpFactory = httpFactory;
    }

    public final EndpointManager getEndpointManager() {
        return httpFactory.getEndpointManager();
    }

    /**
     * Lists every album page by page, with no album type filter.
     */
    public final PagedOperation<JSONObject> getTagsOperation() throws InvalidParameterException {
        return new PagedHttpOperation(new GetAlbumsOperation(httpFactory));
    }

    public final PagedOperation<JSONObject> getTagByTypeOperation(GetAlbumsOperation.AlbumType albumType)
            throws InvalidParameterException {
        GetAlbumsOperation operation = new GetAlbumsOperation(httpFactory);
        // The album type is sent as its enum name in the albumType parameter.
        operation.setParam("albumType", albumType.name());
        return new PagedHttpOperation(operation);
    }

    /**
     * The first page of the ALL albums; an account has at most one.
     */
    public final Operation<List<JSONObject>> getAllAlbumOperation() throws InvalidParameterException {
        // The paged result is returned as a plain Operation, so callers see only get and the page
        // its call returns.
        return getTagByTypeOperation(GetAlbumsOperation.AlbumType.ALL);
    }

    public final PagedOperation<JSONObject> getMediaItemsOperation(Tag tag) throws InvalidParameterException {
        // A null tag fails here with InvalidParameterException, thrown by GetMediaItemsOperation's
        // constructor.
        return new PagedHttpOperation(new GetMediaItemsOperation(httpFactory, tag));
    }

    /**
     * A listing of the tag's media items that stops after its first page until the handle is
     * marked resumed; then the same listing goes on with the next page.
     */
    public final PagedOperation<JSONObject> getMediaItemsResumableOperation(Tag tag, final ResumeHandle resumeHandle)
            throws InvalidParameterException {
        final PagedOperation<JSONObject> listing;
        // The check and the put happen under the map's lock, so two calls with one handle cannot
        // both start a listing.
        synchronized (resumableOperations) {
            // A new listing starts, and the handle is marked as on its first page, when the handle
            // is not marked resumed or no listing is kept for it yet. A resumed handle with a kept
            // listing gets that same listing back, which carries on from the page it reached.
            if (!resumeHandle.isResumed || !resumableOperations.containsKey(resumeHandle)) {
                resumableOperations.put(resumeHandle, getMediaItemsOperation(tag));
                resumeHandle.isFirstPage = true;
            }
            // Read under the same lock, and the wrapper below keeps this reference itself rather
            // than looking it up again later.
            listing = resumableOperations.get(resumeHandle);
        }
        return new PagedOperation<JSONObject>() {
            @Override
            public boolean hasMore() {
                // With a fresh handle isFirstPage is true, so this follows the listing. With both
                // flags false it answers false even when the service has more pages, which stops
                // the caller until the handle is marked resumed.
                return listing.hasMore() && (resumeHandle.isFirstPage || resumeHandle.isResumed);
            }

            @Override
            public List<JSONObject> get() throws TerminalException, TransientException {
                // Pages come from the shared listing, so a resumed wrapper's get continues after
                // the last page fetched under the handle.
                return listing.get();
            }
        };
    }

    /**
     * The media items that may be the covers of the given tags, by tag.
     */
    public final Operation<Map<ObjectID, List<JSONObject>>> getCoverPhotoOperation(final Set<ObjectID> tagIds)
            throws InvalidParameterException {
        // POSTs the tag ids as strings in an ids array to albumCover; the reply's mediaItems
        // object maps each tag id to an array of items.
        return new AbstractHttpPostMessage<Map<ObjectID, List<JSONObject>>>(httpFactory, MetricsEvent.GetCoverPhotos) {
            @Override
            protected JSONObject getRequestBody() throws TerminalException {
                JSONArray ids = new JSONArray();
                for (ObjectID id : tagIds) {
                    ids.put(id.toString());
                }
                return put(new JSONObject(), "ids", ids);
            }

            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "albumCover/CUSTOMER_ID");
            }

            @Override
            public Map<ObjectID, List<JSONObject>> buildResponse(JSONObject jsonObject) throws TerminalException {
                Map<ObjectID, List<JSONObject>> covers = new HashMap<ObjectID, List<JSONObject>>();
                // A reply without mediaItems gives an empty map rather than an error, and a tag
                // whose value is not an array maps to an empty list through toList.
                JSONObject byTag = jsonObject.optJSONObject("mediaItems");
                if (byTag != null) {
                    for (Iterator<String> keys = byTag.keys(); keys.hasNext(); ) {
                        String tagId = keys.next();
                        covers.put(ObjectID.parseString(tagId), toList(byTag.optJSONArray(tagId)));
                    }
                }
                return covers;
            }
        };
    }

    /**
     * One round of the IBF sync of the cloud collections.
     */
    public final Operation<byte[]> syncIBFTags(int protocolVersion, byte[] requestPayload) throws InvalidParameterException {
        // Passing no album id makes SyncIBFOperation use the collection-level path and leave id
        // out of the body.
        return new SyncIBFOperation(httpFactory, protocolVersion, null, requestPayload);
    }

    /**
     * One round of the IBF sync of the media items of a collection.
     */
    public final Operation<byte[]> syncIBFMediaItems(int protocolVersion, ObjectID albumId, byte[] requestPayload)
            throws InvalidParameterException {
        return new SyncIBFOperation(httpFactory, protocolVersion, albumId, requestPayload);
    }

    /**
     * Uploads the media item's local file into the cloud folder of the given name; the answer is
     * the item's cloud id.
     */
    public final Operation<ObjectID> getUploadOperation(final MediaItem mediaItem, final String folderName)
            throws InvalidParameterException {
        // Checked before the message is built, so an item with no local file fails at once instead
        // of at send time.
        if (mediaItem.getLocalPath() == null) {
            throw new InvalidParameterException("No local file to upload for " + mediaItem.getObjectId());
        }
        return new AbstractHttpPostMessage<ObjectID>(httpFactory, MetricsEvent.Upload) {
            @Override
            protected HttpEntity getRequestEntity() {
                // The local file becomes the request entity, with the item's MIME type as its
                // content type.
                return new FileEntity(new File(mediaItem.getLocalPath()), ContentType.create(mediaItem.getMIMEType()));
            }

            @Override
            protected JSONObject getRequestBody() {
                return null;
            }

            @Override
            protected URI getURI(String baseUrl) {
                // Text values are URL-encoded, so a folder named My Photos goes as My+Photos. The
                // enum name, the dimensions and the creation time in UTC milliseconds are appended
                // as they are.
                return URI.create(baseUrl + "upload/CUSTOMER_ID?folderName=" + encode(folderName)
                        + "&name=" + encode(mediaItem.getName())
                        + "&mediaType=" + mediaItem.getType().name()
                        + "&mimeType=" + encode(mediaItem.getMIMEType())
                        + "&width=" + mediaItem.getWidth() + "&height=" + mediaItem.getHeight()
                        + "&clientCreationDate=" + mediaItem.getDateCreatedUTCMs());
            }

            @Override
            public ObjectID buildResponse(JSONObject jsonObject) throws TerminalException {
                try {
                    // A reply without id is reported as a TerminalException.
                    return ObjectID.parseString(jsonObject.getString("id"));
                } catch (JSONException e) {
                    throw new TerminalException(e);
                }
            }
        };
    }

    public final Operation<StorageInformation> getUserStorageInformation() {
        return new AbstractHttpGetMessage<StorageInformation>(httpFactory, MetricsEvent.GetStorageInformation) {
            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "account/storage/CUSTOMER_ID");
            }

            @Override
            public StorageInformation buildResponse(JSONObject jsonObject) {
                StorageInformation info = new StorageInformation();
                // Missing fields read as 0, so a reply without freespace gives freeSpace 0 rather
                // than an error.
                info.totalSpace = jsonObject.optLong("capacity");
                info.usedSpace = jsonObject.optLong("usage");
                info.freeSpace = jsonObject.optLong("freespace");
                return info;
            }
        };
    }

    /**
     * The cloud's record of a media item, as the listings give it.
     */
    public final Operation<JSONObject> getMediaItemOperation(final ObjectID mediaItemId) {
        return new AbstractHttpGetMessage<JSONObject>(httpFactory, MetricsEvent.ListMediaItems) {
            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "v3/mediaItem/CUSTOMER_ID/" + mediaItemId);
            }

            @Override
            public JSONObject buildResponse(JSONObject jsonObject) {
                // The whole reply object is the result, with no field checks, so a reply missing
                // expected fields still succeeds.
                return jsonObject;
            }
        };
    }

    public final GetMediaItemURLOperation getMediaItemURLOperation(ObjectID mediaItemId, SennaMediaType mediaType,
                                                                   int width, int height, ScaleMode scaleMode)
            throws InvalidParameterException {
        // Both dimensions must be positive; only getMediaItemOriginalURLOperation passes 0 by 0,
        // which keeps the two kinds of request apart.
        if (mediaItemId == null || width <= 0 || height <= 0) {
            throw new InvalidParameterException("A media item and a size are needed");
        }
        return new GetMediaItemURLOperation(httpFactory, mediaItemId, mediaType, width, height, scaleMode);
    }

    public final GetMediaItemURLOperation getMediaItemOriginalURLOperation(ObjectID mediaItemId, SennaMediaType mediaType)
            throws InvalidParameterException {
        if (mediaItemId == null) {
            throw new InvalidParameterException("A media item is needed");
        }
        // The original takes no requested size, so 0 by 0 and SCALE_TO_FIT fill those parameters.
        return new GetMediaItemURLOperation(httpFactory, mediaItemId, mediaType, 0, 0, ScaleMode.SCALE_TO_FIT);
    }

    /**
     * Renames the cloud collection to the tag's label.
     */
    public final Operation<Void> getRenameOperation(final Tag tag) throws InvalidParameterException {
        // Null is refused, and so is a label of only spaces, since it trims to empty.
        if (tag.getLabel() == null || tag.getLabel().trim().isEmpty()) {
            throw new InvalidParameterException("A collection needs a name");
        }
        return new AbstractHttpPostMessage<Void>(httpFactory, MetricsEvent.Rename) {
            @Override
            protected JSONObject getRequestBody() throws TerminalException {
                // The label is read when the body is built, not copied here, so the label current
                // at that moment is what goes.
                return put(new JSONObject(), "name", tag.getLabel());
            }

            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "v3/album/CUSTOMER_ID/" + tag.getObjectId() + "/name");
            }

            @Override
            public Void buildResponse(JSONObject jsonObject) {
                // Nothing in the reply is used, so the result is always null.
                return null;
            }
        };
    }

    public final ExportToFacebookOperation getExportToFacebookOperation(ObjectID mediaItemId, String caption,
            ExportToFacebookOperation.PrivacySetting privacy) throws InvalidParameterException {
        // Arguments are passed on unchecked; ExportToFacebookOperation's own constructor may
        // reject them.
        return new ExportToFacebookOperation(httpFactory, mediaItemId, caption, privacy);
    }

    /**
     * Imports the photos of the customer's linked Facebook account; true when the import started.
     */
    public final Operation<Boolean> importFacebookPhotos() throws InvalidParameterException {
        return new AbstractHttpPostMessage<Boolean>(httpFactory, MetricsEvent.ImportFacebookPhotos) {
            @Override
            protected JSONObject getRequestBody() {
                return new JSONObject();
            }

            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "social/Facebook/import/CUSTOMER_ID/");
            }

            @Override
            public Boolean buildResponse(JSONObject jsonObject) {
                // A reply without success reads as false.
                return jsonObject.optBoolean("success");
            }
        };
    }

    public final Operation<ContactInfo> getContactInfo() throws InvalidParameterException {
        return new AbstractHttpGetMessage<ContactInfo>(httpFactory, MetricsEvent.GetContactInfo) {
            @Override
            protected URI getURI(String baseUrl) {
                return URI.create(baseUrl + "account/contactInfo/CUSTOMER_ID");
            }

            @Override
            public ContactInfo buildResponse(JSONObject jsonObject) {
                ContactInfo info = new ContactInfo();
                // An absent email or phone number gives null rather than an empty string, and an
                // absent smsAllowed gives false.
                info.email = jsonObject.optString("email", null);
                info.smsAllowed = jsonObject.optBoolean("smsAllowed");
                info.textPhoneNumber = jsonObject.optString("textPhoneNumber", null);
                return info;
            }
        };
    }

    /**
     * A null array gives an empty list, and entries that are not objects become null, so [{...},
     * 5] gives a list of that object and null.
     */
    static List<JSONObject> toList(JSONArray array) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    /**
     * Turns put's JSONException into a TerminalException, which getRequestBody and buildResponse
     * are allowed to throw.
     */
    static JSONObject put(JSONObject object, String key, Object value) throws TerminalException {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new TerminalException(e);
        }
    }

    /**
     * String.valueOf turns null into the text "null" instead of failing. Every Java platform
     * supports UTF-8, so the catch is not reached.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A paged message as a paged operation of its items.
     */
    private static final class PagedHttpOperation implements PagedOperation<JSONObject> {
        private final AbstractPagedHttpGetMessage<List<JSONObject>> message;

        /**
         * The raw parameter is assigned unchecked, so callers must pass a message whose pages are
         * lists of JSONObject.
         */
        @SuppressWarnings("unchecked")
        PagedHttpOperation(AbstractPagedHttpGetMessage message) {
            this.message = message;
        }

        @Override
        public boolean hasMore() {
            return message.hasMore();
        }

        @Override
        public List<JSONObject> get() throws TerminalException, TransientException {
            return message.get();
        }

        @Override
        public String toString() {
            return message.toString();
        }
    }

    /**
     * A page of the media items of a collection, oldest first.
     */
    private static final class GetMediaItemsOperation extends AbstractPagedHttpGetMessage<List<JSONObject>> {
        private final ObjectID tagId;

        GetMediaItemsOperation(HttpFactory httpFactory, Tag tag) throws InvalidParameterException {
            // Java requires the parent constructor to run first, so the null check comes after it.
            super(httpFactory, MetricsEvent.ListMediaItems);
            if (tag == null) {
                throw new InvalidParameterException("No collection to list");
            }
            this.tagId = tag.getObjectId();
            // With the video feature off only photos are asked for; with it on, both photos and
            // videos are.
            if (FeatureManager.isFeatureEnabled(Features.VIDEO)) {
                setParams("mediaTypeList", SennaMediaType.PHOTO.value(), SennaMediaType.VIDEO.value());
            } else {
                setParams("mediaTypeList", SennaMediaType.PHOTO.value());
            }
        }

        @Override
        protected URI getURI(String baseUrl) {
            return URI.create(baseUrl + "v3/album/CUSTOMER_ID/" + tagId);
        }

        @Override
        protected List<JSONObject> buildPageResponse(JSONObject jsonObject) {
            // Items come from the page's mediaItems array; a page without that array gives an
            // empty list.
            return toList(jsonObject.optJSONArray("mediaItems"));
        }
    }

    /**
     * Sends the client's IBF request, base 64 in JSON, and returns the server's IBF.
     */
    private static final class SyncIBFOperation extends AbstractHttpPostMessage<byte[]> {
        private final int protocolVersion;
        private final ObjectID albumId;
        private final byte[] requestPayload;

        SyncIBFOperation(HttpFactory httpFactory, int protocolVersion, ObjectID albumId, byte[] requestPayload)
                throws InvalidParameterException {
            super(httpFactory, MetricsEvent.SyncIBF);
            this.protocolVersion = protocolVersion;
            this.albumId = albumId;
            this.requestPayload = requestPayload;
        }

        @Override
        protected JSONObject getRequestBody() throws TerminalException {
            // The body holds version and SyncRequest, the payload in base 64 on one line because
            // of NO_WRAP. An album sync adds id, and the collection sync leaves id out.
            JSONObject body = put(new JSONObject(), "version", protocolVersion);
            put(body, "SyncRequest", Base64.encodeToString(requestPayload, Base64.NO_WRAP));
            return albumId == null ? body : put(body, "id", albumId.toString());
        }

        @Override
        protected URI getURI(String baseUrl) {
            // The collection sync posts to the base sync path, and an album sync appends /albumId
            // to it.
            return URI.create(baseUrl + "sync/album/CUSTOMER_ID" + (albumId == null ? "" : "/" + albumId));
        }

        @Override
        public byte[] buildResponse(JSONObject jsonObject) throws TerminalException {
            try {
                // DEFAULT decoding accepts line breaks in the text, and a reply without
                // SyncResponse becomes a TerminalException.
                return Base64.decode(jsonObject.getString("SyncResponse"), Base64.DEFAULT);
            } catch (JSONException e) {
                throw new TerminalException(e);
            }
        }
    }
}
