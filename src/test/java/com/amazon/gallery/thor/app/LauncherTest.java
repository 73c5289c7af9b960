package com.amazon.gallery.thor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.amazon.gallery.framework.data.FakeMediaStore;
import com.amazon.gallery.framework.gallery.GalleryRig;
import com.amazon.gallery.framework.kindle.Keys;
import com.amazon.gallery.thor.app.activity.ThorLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@Config(application = ThorGalleryApplication.class)
public class LauncherTest {
    @Test
    public void theLauncherOpensOnTheDevicesItems() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        store.add(1, "/sdcard/DCIM/Camera/a.jpg", 1000L, 1, 7, null);
        ActivityController<ThorLauncherActivity> controller = Robolectric.buildActivity(ThorLauncherActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        GalleryRig.idleMain();
        assertNotNull(controller.get());
        assertEquals(ThorGalleryApplication.class, RuntimeEnvironment.getApplication().getClass());
    }
}
