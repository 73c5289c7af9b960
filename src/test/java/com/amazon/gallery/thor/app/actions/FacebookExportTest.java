/*
 * Drives the Facebook post flow end to end against the cloud rig. setUp adds one cloud photo and
 * marks Facebook as linked both in the cloud and in the device's social network link status. post
 * starts the launcher, runs FacebookAction on a media item built for that photo, follows the
 * started intent into ExportFacebookActivity, and submits a caption and an audience there. The
 * tests then read either what reached the cloud or, when the cloud side is unlinked, the
 * notification left behind and the intent it holds.
 */
package com.amazon.gallery.thor.app.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.amazon.dcp.snds.SNDSClient;
import com.amazon.dcp.snds.SNDSConstants;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.actions.FacebookAction;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.kindle.activity.ExportFacebookActivity;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.network.CloudRig;
import com.amazon.gallery.thor.app.StartRig;
import com.amazon.gallery.thor.app.ThorGalleryApplication;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;
import com.amazon.photos.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * Posting a cloud photo to the linked Facebook account with a caption and an audience; a failed
 * post leaves a notification that opens the post again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class FacebookExportTest {
    private StartRig rig;
    private CloudRig cloud;
    private String photoId;

    @Before
    public void setUp() throws Exception {
        rig = new StartRig();
        cloud = new CloudRig();
        // photoId is the cloud's identifier for the new photo, and every check on what was posted
        // compares against it.
        photoId = cloud.cloud.addPhoto(cloud.cloud.addAlbum("ALBUM", "Trip"), "beach.jpg", new byte[] {1, 2, 3}, 64, 48, 1400000000000L);
        cloud.cloud.setFacebookLinked(true);
        // The link is set on the device side as well. The failure test later unlinks only the
        // cloud side, so the two sides then disagree.
        new SNDSClient(rig.app).setSocialNetworkAccountLinkStatus(rig.app, cloud.account,
                SNDSConstants.SocialNetworkType.FACEBOOK, true);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the cloud rig after each test, so the next setUp builds its own.
        cloud.stop();
    }

    /** Opens the post screen for the cloud photo from the launcher's Facebook action, and posts. */
    private ExportFacebookActivity post(String caption, int privacy) {
        ThorLauncherActivity launcher = rig.start(ThorLauncherActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // The item is created through the DAO and given the cloud photo's object ID, name and
        // SYNCED state, so the action's intent refers to photoId.
        MediaItem photo = rig.app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO).create(MediaType.PHOTO, GroupType.NONE);
        photo.setObjectId(ObjectID.parseString(photoId));
        photo.setName("beach.jpg");
        photo.setSyncState(SyncState.SYNCED);
        launcher.getBean(Keys.ACTION_REGISTRY).getAction(FacebookAction.class).execute(Collections.singletonList(photo));
        // The action is checked through the intent it starts, which is then started with rig.start
        // so the screen receives its extras.
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ExportFacebookActivity.class.getName(), open.getComponent().getClassName());

        ExportFacebookActivity screen = rig.start(ExportFacebookActivity.class, open).get();
        ((EditText) screen.findViewById(R.id.facebookCaptionEditText)).setText(caption);
        ((Spinner) screen.findViewById(R.id.privacySpinner)).setSelection(privacy);
        // Runs pending main-thread work so the caption and the spinner selection are in place
        // before the post button is clicked.
        GalleryRig.idleMain();
        screen.findViewById(R.id.facebookPostButton).performClick();
        return screen;
    }

    @Test
    public void thePhotoIsPostedWithItsCaptionAndAudience() throws Exception {
        // The caption has surrounding spaces and the spinner is at position 2. The cloud is
        // expected to receive the trimmed caption and privacy ONLYME.
        post(" At the beach ", 2);
        // Waits until exactly one post has reached the cloud rig before reading it.
        GalleryRig.await(() -> cloud.cloud.getFacebookPosts().size() == 1);
        JSONObject posted = cloud.cloud.getFacebookPosts().get(0);
        assertEquals(photoId, posted.getJSONArray("photoIdList").getString(0));
        assertEquals("At the beach", posted.getString("caption"));
        assertEquals("ONLYME", posted.getString("privacy"));
    }

    @Test
    public void aFailedPostLeavesANotificationThatOpensItAgain() throws Exception {
        // Only the cloud side is unlinked, while the device still reports the account as linked,
        // so the post is expected to fail.
        cloud.cloud.setFacebookLinked(false);
        post("At the beach", 0);
        final NotificationManager notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the single failure notification, whose title carries the caption.
        GalleryRig.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Couldn't post to Facebook: At the beach", shadowOf(notification).getContentTitle().toString());
        Intent retry = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExportFacebookActivity.class.getName(), retry.getComponent().getClassName());
        assertEquals("At the beach", retry.getStringExtra("key_stored_caption"));
        // The default of -1 makes a missing extra fail, since the stored privacy of 0 would
        // otherwise match a fallback of 0.
        assertEquals(0, retry.getIntExtra("key_privacy_preference", -1));
        assertEquals(photoId, retry.getStringExtra("key_facebook_image_id"));
    }
}
