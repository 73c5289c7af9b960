package com.amazon.gallery.framework.kindle.cms;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.photos.R;

import java.io.File;

/**
 * The images of the albums published to the launcher, as files the launcher reads: a full image
 * (the carousel's, framed, with the album's title) and a thumbnail of each. A missing image is
 * made by the task runner, which tells the client when it is written; its file is returned at
 * once.
 */
public class CMSImageStore {

    private static final String FULL_IMAGE_POSTFIX = "_full.png";
    private static final String THUMB_IMAGE_POSTFIX = "_thumb.png";

    private final Context context;
    private final TagDao tagDao;
    private final MediaItemDao mediaItemDao;
    private final CMSAsyncTaskRunner taskRunner;
    private final File folder;

    public CMSImageStore(Context context, TagDao tagDao, MediaItemDao mediaItemDao, CMSAsyncTaskRunner taskRunner) {
        this.context = context;
        this.tagDao = tagDao;
        this.mediaItemDao = mediaItemDao;
        this.taskRunner = taskRunner;
        this.folder = new File(context.getFilesDir(), "cms");
    }

    /**
     * The album's full image, drawn from the cover with the title. Without isCache, an image not
     * made yet is not made: the frame alone stands in for it. Null when the album has no cover.
     */
    public final File getFullImage(CMSObjectID cmsAlbumId, ObjectID coverId, String title, CMSClient cmsClient,
                                   boolean isCache, boolean isRegenerate) {
        final Resources res = context.getResources();
        final CMSAsyncTaskData data = createTask(cmsAlbumId, coverId, cmsClient, R.drawable.cms_hero_placeholder,
                res.getDimensionPixelSize(R.dimen.CMS_CAROUSEL_IMAGE_MAX_WIDTH),
                res.getDimensionPixelSize(R.dimen.CMS_CAROUSEL_IMAGE_MAX_HEIGHT),
                new Rect(res.getDimensionPixelSize(R.dimen.CMS_HERO_FRAME_LEFT),
                        res.getDimensionPixelSize(R.dimen.CMS_HERO_FRAME_TOP),
                        res.getDimensionPixelSize(R.dimen.CMS_HERO_FRAME_RIGHT),
                        res.getDimensionPixelSize(R.dimen.CMS_HERO_FRAME_BOTTOM)),
                FULL_IMAGE_POSTFIX);
        setText(data, title, R.dimen.CMS_CAROUSEL_IMAGE_TEXT_SIZE, R.dimen.CMS_CAROUSEL_TEXT_LEFT_RIGHT_PADDING,
                R.dimen.CMS_CAROUSEL_TEXT_TOP_BOTTOM_PADDING);
        if (!isCache && !CMSAsyncTaskRunner.getFile(data).exists()) {
            return getPlaceholder(data);
        }
        return getImage(data, isRegenerate);
    }

    /**
     * The album's thumbnail, drawn from the cover, with the text if one is given. Null when the
     * album has no cover.
     */
    public final File getThumbImage(String text, CMSObjectID cmsAlbumId, ObjectID coverId, CMSClient cmsClient,
                                    boolean isRegenerate) {
        final Resources res = context.getResources();
        final CMSAsyncTaskData data = createTask(cmsAlbumId, coverId, cmsClient, R.drawable.cms_thumb_placeholder,
                res.getDimensionPixelSize(R.dimen.CMS_THUMB_IMAGE_MAX_WIDTH),
                res.getDimensionPixelSize(R.dimen.CMS_THUMB_IMAGE_MAX_HEIGHT),
                new Rect(res.getDimensionPixelSize(R.dimen.CMS_THUMB_FRAME_LEFT),
                        res.getDimensionPixelSize(R.dimen.CMS_THUMB_FRAME_TOP),
                        res.getDimensionPixelSize(R.dimen.CMS_THUMB_FRAME_RIGHT),
                        res.getDimensionPixelSize(R.dimen.CMS_THUMB_FRAME_BOTTOM)),
                THUMB_IMAGE_POSTFIX);
        setText(data, text, R.dimen.CMS_SIMILAR_TEXT_SIZE, R.dimen.CMS_SIMILAR_TEXT_LEFT_RIGHT_PADDING,
                R.dimen.CMS_SIMILAR_TEXT_TOP_BOTTOM_PADDING);
        return getImage(data, isRegenerate);
    }

    public final void removeCMSImages(ObjectID albumId) {
        final String name = CMSObjectID.getCMSItemID(albumId).toString();
        new File(folder, name + FULL_IMAGE_POSTFIX).delete();
        new File(folder, name + THUMB_IMAGE_POSTFIX).delete();
    }

    /**
     * Deletes every image.
     */
    public final void cleanUp() {
        final File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private CMSAsyncTaskData createTask(CMSObjectID cmsAlbumId, ObjectID coverId, CMSClient cmsClient, int frameResId,
                                        int width, int height, Rect window, String postfix) {
        final CMSAsyncTaskData data = new CMSAsyncTaskData();
        data.albumId = cmsAlbumId;
        data.photoId = coverId;
        data.cmsClient = cmsClient;
        data.pictureFrameResId = frameResId;
        data.width = width;
        data.height = height;
        data.imageDestinationRect = window;
        data.folderPath = folder.getPath();
        data.filePostfix = postfix;
        data.compressFormat = Bitmap.CompressFormat.PNG;
        data.compressQuality = 100;
        // Containers show many items, so only an album's video cover gets the play mark.
        data.hideVideoIcon = CMSContainer.fromCMSObjectID(cmsAlbumId) != null;
        return data;
    }

    /**
     * Puts the text on a band along the bottom of the frame's window.
     */
    private void setText(CMSAsyncTaskData data, String text, int sizeId, int sidePaddingId, int topPaddingId) {
        if (text != null) {
            final Resources res = context.getResources();
            final Rect window = data.imageDestinationRect;
            final int sidePadding = res.getDimensionPixelSize(sidePaddingId);
            final int topPadding = res.getDimensionPixelSize(topPaddingId);
            data.text = text;
            data.textSize = res.getDimensionPixelSize(sizeId);
            data.textBgRect = new Rect(window.left, window.bottom - data.textSize - 2 * topPadding, window.right,
                    window.bottom);
            data.textRect = new Rect(window.left + sidePadding, data.textBgRect.top + topPadding,
                    window.right - sidePadding, window.bottom - topPadding);
        }
    }

    /**
     * The task's file, queued to be made when missing or to be made again. A task without a cover
     * takes the album's cover, or its newest item.
     */
    private File getImage(CMSAsyncTaskData data, boolean isRegenerate) {
        if (data.photoId == null) {
            final CMSObjectID id = data.albumId;
            final Tag album = tagDao.getTagById(ObjectID.parseString(
                    id.albumId.equals("LOCAL") || id.albumId.equals("CLOUD") ? id.parentAlbumId : id.albumId));
            if (album != null) {
                data.parentId = album.getObjectId();
                data.photoId = album.getCoverId();
                if (data.photoId == null) {
                    final MediaItem cover = mediaItemDao.getItemsByTag(album).getCoverMediaItem();
                    data.photoId = cover == null ? null : cover.getObjectId();
                }
            }
            if (data.photoId == null) {
                return null;
            }
        }
        final File file = CMSAsyncTaskRunner.getFile(data);
        if (isRegenerate || !file.exists()) {
            taskRunner.runTask(data);
        }
        return file;
    }

    /**
     * The frame alone, made once for each kind of image.
     */
    private File getPlaceholder(CMSAsyncTaskData data) {
        data.albumId = CMSObjectID.parse("placeholder");
        data.text = null;
        final File file = CMSAsyncTaskRunner.getFile(data);
        if (!file.exists()) {
            taskRunner.write(taskRunner.compose(data, null, false), data, file);
        }
        return file;
    }
}
