/*
 * Runs the screensaver end to end under Robolectric. It covers the dream service, bound through a
 * proxied system dream manager; the content provider the settings host calls; the slide show
 * opened by a device-settings preview; and slide shows launched from gallery view descriptors.
 * Helpers seed photos with real JPEG files, videos and album tags through the app's DAOs, and
 * write the chosen album, style and speed into a preferences file. Another helper gives a renderer
 * a GL context and a 1280×720 surface, and frames() steps it until a condition holds. Visible
 * items are read from the renderer's drawable list by reflection and timed against SystemClock.
 */
package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.KeyEvent;

import com.amazon.gallery.foundation.gfx.TextureLibrary;
import com.amazon.gallery.foundation.gfx.drawable.AbstractDrawable;
import com.amazon.gallery.foundation.gfx.drawable.list.DrawableList;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.ViewDescriptor;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.framework.model.ObjectID;
import com.amazon.gallery.framework.model.media.CommonMediaProperty;
import com.amazon.gallery.framework.model.media.GroupType;
import com.amazon.gallery.framework.model.media.MediaItem;
import com.amazon.gallery.framework.model.media.MediaType;
import com.amazon.gallery.framework.model.media.SyncState;
import com.amazon.gallery.framework.model.tags.Tag;
import com.amazon.gallery.framework.model.tags.TagType;
import com.amazon.gallery.framework.screensaver.EmptyScreenSaver;
import com.amazon.gallery.framework.screensaver.ScreenSaverContainer;
import com.amazon.gallery.framework.screensaver.ScreenSaverKeys;
import com.amazon.gallery.framework.screensaver.gfx.ScreenSaverRenderer;
import com.amazon.gallery.thor.app.actions.StartSlideshowAction;
import com.amazon.gallery.thor.app.activity.ThorSlideShowActivity;
import com.amazon.gallery.thor.app.service.ThorScreenSaverService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

/**
 * The screensaver as the device runs it: the dream over the app's items, the provider that the
 * settings host reads, the previews from the device's settings and the gallery's slide show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class ScreenSaverTest {
    private final ThorGalleryApplication app = (ThorGalleryApplication) RuntimeEnvironment.getApplication();
    private final MediaItemDao dao = app.getBeanFactory().getBean(Keys.MEDIA_ITEM_DAO);
    /**
     * Shared by photo, clip and album, so every seeded item and tag gets a distinct object id
     * within a test.
     */
    private long nextId = 1;
    /**
     * Set by surface() and read by tearDown, so the shared GL context is torn down only when a
     * test made one.
     */
    private boolean glContext;

    @After
    public void tearDown() {
        if (glContext) {
            TextureLibrary.getInstance().onSharedGLContextDestroyed();
        }
    }

    /**
     * Writes a real 64×48 JPEG into the app's external files directory so texture loading has a
     * file to decode. Every photo is LOCAL, and camera=true adds the CAMERA property that puts it
     * in CAMERAROLL.
     */
    private MediaItem photo(String name, long dateTakenMs, boolean camera) throws Exception {
        File file = new File(app.getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem photo = dao.create(MediaType.PHOTO, GroupType.NONE);
        photo.setObjectId(new ObjectID(0, nextId++));
        photo.setName(name);
        photo.setMIMEType("image/jpeg");
        photo.setLocalPath(file.getAbsolutePath());
        photo.setWidth(64);
        photo.setHeight(48);
        photo.setDateCreatedMs(dateTakenMs);
        photo.setSyncState(SyncState.NONE);
        photo.getProperties().add(CommonMediaProperty.LOCAL);
        if (camera) {
            photo.getProperties().add(CommonMediaProperty.CAMERA);
        }
        dao.saveMergedFields(photo, true);
        return photo;
    }

    /**
     * A video with no file, MIME type or local properties. Its creation time alone places it in
     * date order.
     */
    private MediaItem clip(String name, long dateTakenMs) {
        MediaItem clip = dao.create(MediaType.VIDEO, GroupType.NONE);
        clip.setObjectId(new ObjectID(0, nextId++));
        clip.setName(name);
        clip.setDateCreatedMs(dateTakenMs);
        dao.saveMergedFields(clip, true);
        return clip;
    }

    /**
     * Tag ids are offset by 2000 so they stay apart from the small item ids. Each item is saved
     * again so its link to the tag persists.
     */
    private Tag album(String label, MediaItem... items) {
        TagDao tagDao = app.getBeanFactory().getBean(Keys.TAG_DAO);
        Tag tag = tagDao.create(TagType.ALBUM);
        tag.setObjectId(new ObjectID(0, 2000 + nextId++));
        tag.setLabel(label);
        tagDao.save(tag, false);
        for (MediaItem item : items) {
            item.getTags().add(tag);
            dao.saveMergedFields(item, true);
        }
        return tag;
    }

    /**
     * The slide show screen of the intent, its surface sized and its GL context made.
     */
    private ScreenSaverRenderer slideShow(Intent intent) {
        // setup() runs the activity through its full start. The renderer is then taken from the
        // activity's bean.
        ThorSlideShowActivity screen = Robolectric.buildActivity(ThorSlideShowActivity.class, intent).setup().get();
        ScreenSaverRenderer renderer = screen.getBean(ScreenSaverKeys.SCREEN_SAVER_RENDERER);
        surface(renderer);
        return renderer;
    }

    /**
     * Must run before frames(): it makes an EGL context on the default display through the app's
     * factory, loads the renderer's extra textures and sizes the surface to 1280×720.
     */
    private void surface(ScreenSaverRenderer renderer) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        app.getBeanFactory().getBean(Keys.EGL_CONTEXT_FACTORY).createContext(egl, egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null);
        glContext = true;
        renderer.loadExtraTextures(null);
        renderer.onSurfaceChanged(null, 1280, 720);
    }

    /**
     * commit() writes synchronously, so the dream or slide show reads the values at once. On
     * Android, putString with a null value removes the key, as the last test does for key_album.
     */
    private void choose(String prefsName, String albumId, String style, String speed) {
        app.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString("key_album", albumId)
                .putString("key_slide_style", style).putString("key_slide_speed", speed).commit();
    }

    /**
     * Runs the renderer's animations as its GL thread does each frame, 50 ms apart, until the
     * condition holds, and returns the screensaver that it draws.
     */
    private static DrawableList frames(ScreenSaverRenderer renderer, Callable<Boolean> done) throws Exception {
        // The renderer's drawable list is read after stepping, since the renderer may replace it
        // as the screensaver starts.
        StartRig.awaitFrames(done);
        return ReflectionHelpers.getField(renderer, "drawableList");
    }

    /**
     * Every drawable is cast to MediaItemDrawable. An empty list counts as ready.
     */
    private static boolean texturesReady(DrawableList screenSaver) {
        for (AbstractDrawable drawable : screenSaver.getDrawables()) {
            if (!((MediaItemDrawable) drawable).isTextureFinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only drawables with alpha above zero count, so during a dissolve both photos are listed. A
     * single-name list means the transition has ended.
     */
    private static List<String> shown(ScreenSaverRenderer renderer) {
        List<String> names = new ArrayList<String>();
        for (AbstractDrawable drawable : ((DrawableList) ReflectionHelpers.getField(renderer, "drawableList")).getDrawables()) {
            if (drawable instanceof MediaItemDrawable && drawable.getAlpha() > 0) {
                names.add(((MediaItemDrawable) drawable).getMediaItem().getName());
            }
        }
        return names;
    }

    @Test
    public void theDreamShowsTheChosenAlbumInItsStyleAndSpeedAdvancingOnItsTimerThenStops() throws Exception {
        photo("a.jpg", 3000, true);
        photo("b.jpg", 2000, false);
        photo("c.jpg", 1000, true);
        // The dream reads the default preferences: camera roll, dissolve style, fast speed.
        choose(PreferenceManager.getDefaultSharedPreferencesName(app), "CAMERAROLL", "DISSOLVE", "FAST");

        // The system's dream manager shows the dream in its activity.
        final List<Intent> dreamActivities = new ArrayList<Intent>();
        // The proxy records every startDreamActivity intent. It answers asBinder with the token,
        // boolean methods with false and anything else with null.
        final Binder token = new Binder();
        ShadowServiceManager.addBinderService("dreams", IDreamManager.class, (IDreamManager) Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        dreamActivities.add((Intent) args[0]);
                    }
                    return method.getName().equals("asBinder") ? token : method.getReturnType() == boolean.class ? false : null;
                }));
        ServiceController<ThorScreenSaverService> controller = Robolectric.buildService(ThorScreenSaverService.class).create();
        ThorScreenSaverService dream = controller.get();
        // Binding with the dream service action and then attaching, as the system host would,
        // makes the service ask the proxied manager for its dream activity. The idle lets that
        // request run.
        IDreamService host = IDreamService.Stub.asInterface(dream.onBind(new Intent("android.service.dreams.DreamService")));
        host.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override
            public void sendResult(Bundle data) {
            }
        });
        GalleryRig.idleMain();
        // The dream activity is built from the first intent the proxy captured.
        ActivityController<DreamActivity> dreamActivity = Robolectric.buildActivity(DreamActivity.class, dreamActivities.get(0)).setup();
        GalleryRig.idleMain();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast must be the start notice.
        assertEquals("com.amazon.bueller.photos.screensaver.START_SCREEN_SAVER", broadcasts.get(broadcasts.size() - 1).getAction());

        // The container is private to the service, so reflection fetches it to reach its renderer.
        ScreenSaverContainer container = ReflectionHelpers.getField(dream, "screenSaverContainer");
        ScreenSaverRenderer renderer = container.getRenderer();
        surface(renderer);
        // b.jpg lacks CAMERA, so the newest camera photo, a.jpg (3000), shows first.
        DrawableList screenSaver = frames(renderer, () -> shown(renderer).equals(Arrays.asList("a.jpg")));
        assertEquals("DissolveScreenSaver", screenSaver.getClass().getSimpleName());
        // The clock starts once a.jpg is shown alone, and the textures are awaited before timing
        // the advance.
        long start = SystemClock.uptimeMillis();
        GalleryRig.await(() -> texturesReady(screenSaver));

        // Fast: the next photo of the camera roll after four seconds and a dissolve.
        frames(renderer, () -> SystemClock.uptimeMillis() - start >= 3900);
        // At 3.9 s the first photo is still the only one shown.
        assertEquals(Arrays.asList("a.jpg"), shown(renderer));
        // The next camera photo, c.jpg (1000), must take over within 5 s of the start. The 3.9 s
        // to 5 s window brackets the fast interval plus the dissolve.
        frames(renderer, () -> shown(renderer).equals(Arrays.asList("c.jpg")));
        assertTrue(SystemClock.uptimeMillis() - start < 5000);

        // A key wakes the device: the dream finishes, the host stops it, and the index is kept.
        dream.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // The host detaches, then the activity and service are destroyed. The stop broadcast and
        // the saved index are checked after this order.
        host.detach();
        dreamActivity.destroy();
        controller.destroy();
        broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.amazon.bueller.photos.screensaver.STOP_SCREEN_SAVER", broadcasts.get(broadcasts.size() - 1).getAction());
        // Index 1 is c.jpg's place in the camera roll list [a.jpg, c.jpg].
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("com.amazon.bueller.photos.screensaver.LAST_INDEX", -1));
    }

    @Test
    public void theSettingsHostGetsTheSavedPreferencesFromTheProvider() {
        choose(PreferenceManager.getDefaultSharedPreferencesName(app), "CAMERAROLL", "MOSAIC", "SLOW");
        // The provider is reached by its authority with the method name, with no argument or
        // extras.
        Bundle preferences = app.getContentResolver().call(Uri.parse("content://com.amazon.photos.screensaver"),
                "GetScreenSaverPreferences", null, null);
        assertEquals("CAMERAROLL", preferences.getString("key_album"));
        assertEquals("MOSAIC", preferences.getString("key_slide_style"));
        assertEquals("SLOW", preferences.getString("key_slide_speed"));
        // timeDelay is returned even though choose() never writes it.
        assertEquals("_5_MINS", preferences.getString("timeDelay"));
    }

    @Test
    public void aPreviewFromTheDeviceSettingsOpensTheSlideShowOnTheChosenAlbum() throws Exception {
        photo("a.jpg", 3000, true);
        // b.jpg is the only member of the Beach album, so it alone should play.
        Tag beach = album("Beach", photo("b.jpg", 2000, false));
        Intent preview = new Intent("com.amazon.device.settings.action.SET_AS_SCREENSAVER").putExtra("ALBUM_ID",
                beach.getObjectId().toString());
        // The manifest resolves the device-settings preview action to the slide show activity.
        assertEquals(ThorSlideShowActivity.class.getName(),
                app.getPackageManager().resolveActivity(preview, 0).activityInfo.name);

        ScreenSaverRenderer renderer = slideShow(preview);
        frames(renderer, () -> shown(renderer).equals(Arrays.asList("b.jpg")));
        // Opening the preview stores its album id as the screensaver's chosen album.
        assertEquals(beach.getObjectId().toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("key_album", null));

        // The preview closes once the device's screensaver starts.
        app.sendBroadcast(new Intent("com.amazon.bueller.photos.screensaver.START_SCREEN_SAVER"));
        GalleryRig.idleMain();
        // The renderer's context is the slide show activity. The start broadcast finishes it.
        assertTrue(((Activity) renderer.getContext()).isFinishing());
    }

    @Test
    public void anEmptyAlbumShowsTheEmptyScreenSaver() throws Exception {
        photo("a.jpg", 3000, true);
        // VIDEOS is chosen while only a photo exists, so the album is empty.
        ScreenSaverRenderer renderer = slideShow(new Intent().putExtra("ALBUM_ID", "VIDEOS"));
        // The list starts empty, so stepping stops once the renderer has set a screensaver.
        DrawableList screenSaver = frames(renderer, () -> !((DrawableList) ReflectionHelpers.getField(renderer, "drawableList"))
                .getDrawables().isEmpty());
        assertTrue(screenSaver instanceof EmptyScreenSaver);
    }

    @Test
    public void theSlideShowOfEachCollectionShowsItsItemsInOrderAtTheChosenSpeedAndStyle() throws Exception {
        photo("a.jpg", 3000, true);
        MediaItem b = photo("b.jpg", 2000, false);
        clip("v.mp4", 2500);
        photo("c.jpg", 1000, true);
        Tag beach = album("Beach", b);
        // The slide show reads its own preferences file. A null album leaves the collection to the
        // view descriptor, while the style and speed apply to every collection.
        choose("com.amazon.bueller.photos.SLIDESHOW_PREFERENCE", null, "PANZOOM", "SLOW");
        // A bare activity stands in for the gallery so each started slide show intent can be
        // captured.
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        StartSlideshowAction action = new StartSlideshowAction(gallery);
        ViewDescriptor videos = new ViewDescriptor();
        videos.setMediaType(MediaType.VIDEO);
        ViewDescriptor cameraRoll = new ViewDescriptor();
        cameraRoll.setMediaProperty(CommonMediaProperty.CAMERA);
        ViewDescriptor tag = new ViewDescriptor();
        tag.setTag(beach);
        // A default descriptor plays all items, then videos, the CAMERA property and the Beach
        // tag.
        ViewDescriptor[] descriptors = {new ViewDescriptor(), videos, cameraRoll, tag};
        // Expected first items: a.jpg is newest overall (3000 beats the clip's 2500), v.mp4 is the
        // only video, a.jpg is the newest camera photo, and b.jpg is Beach's only item.
        String[] first = {"a.jpg", "v.mp4", "a.jpg", "b.jpg"};
        for (int i = 0; i < descriptors.length; i++) {
            action.executeViewDescriptor(descriptors[i], null);
            // Each action starts one activity, which getNextStartedActivity pops in turn.
            ScreenSaverRenderer slideShow = slideShow(shadowOf(gallery).getNextStartedActivity());
            // Copied to an effectively final local so the lambda below can read it.
            String expected = first[i];
            DrawableList screenSaver = frames(slideShow, () -> shown(slideShow).equals(Arrays.asList(expected)));
            assertEquals("PanZoomScreenSaver", screenSaver.getClass().getSimpleName());
        }

        // The camera roll, slowly: the next photo after fourteen seconds and a dissolve.
        action.executeViewDescriptor(cameraRoll, null);
        // The camera roll is run again to time the slow interval.
        ScreenSaverRenderer slideShow = slideShow(shadowOf(gallery).getNextStartedActivity());
        DrawableList screenSaver = frames(slideShow, () -> shown(slideShow).equals(Arrays.asList("a.jpg")));
        // The clock starts when a.jpg is first shown alone.
        long start = SystemClock.uptimeMillis();
        GalleryRig.await(() -> texturesReady(screenSaver));
        frames(slideShow, () -> SystemClock.uptimeMillis() - start >= 13900);
        // At 13.9 s the first photo is still the only one shown.
        assertEquals(Arrays.asList("a.jpg"), shown(slideShow));
        frames(slideShow, () -> shown(slideShow).equals(Arrays.asList("c.jpg")));
        // c.jpg must appear within 18 s of the start, bracketing the slow interval plus the
        // dissolve.
        assertTrue(SystemClock.uptimeMillis() - start < 18000);
    }
}
