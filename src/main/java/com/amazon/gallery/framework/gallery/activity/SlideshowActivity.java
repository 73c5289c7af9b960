/*
 * Base activity for a full-screen slideshow of one album. Subclasses supply the drawable factory,
 * GL context factory and both DAOs, and onCreate uses them to load the album's items into a
 * SlideshowDrawableList. It then configures the animation from saved preferences and hands the
 * list, renderer and animator to a SlideshowView. Afterwards the animation follows the activity
 * lifecycle, and a tap toggles between paused and running by calling onPause and onResume
 * directly.
 */
package com.amazon.gallery.framework.gallery.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.amazon.gallery.foundation.gfx.EGLContextPreservingFactory;
import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.utils.log.GLogger;
import com.amazon.gallery.framework.data.dao.mediaitem.MediaItemDao;
import com.amazon.gallery.framework.data.dao.tag.TagDao;
import com.amazon.gallery.framework.gallery.MediaItemDrawableFactory;
import com.amazon.gallery.framework.gallery.slideshow.SlideshowAnimation;
import com.amazon.gallery.framework.gallery.slideshow.SlideshowDrawableList;
import com.amazon.gallery.framework.model.ObjectID;

public abstract class SlideshowActivity extends Activity {

    private static final String TAG = SlideshowActivity.class.getName();

    SlideshowView slideshowView;
    private SlideshowPreferences preferences;
    private boolean paused;

    protected SlideshowAnimation currentAnimation;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        int startIndex = 0;
        GLogger.i(TAG, "#onCreate(savedInstanceState = %s) invoked", savedInstanceState);
        super.onCreate(savedInstanceState);

        // Platform specific inits
        MediaItemDrawableFactory mediaItemDrawableFactory = initDrawableFactory();
        MediaItemDao itemDao = initMediaItemDao();
        TagDao tagDao = initTagDao();
        // Init album tag which is tagObjId
        String albumTagObjId = getIntent().getExtras().getString("album_obj_id_key");

        // The album ID extra is required because there is nothing to show without it, so creation
        // fails at once.
        if (albumTagObjId == null) {
            throw new IllegalArgumentException("No album object ID found in intent extras");
        }

        // startIndex stays 0 unless the slideshow was opened from a single-item view, in which
        // case it begins at that item's index.
        boolean inSingleView = Boolean.valueOf(getIntent().getExtras().getBoolean("in_single_view"));
        if (inSingleView) {
            startIndex = getIntent().getExtras().getInt("single_item_index");
        }

        SlideshowDrawableList drawableList = new SlideshowDrawableList(itemDao.getItemsByTag(tagDao.getTagById(ObjectID.parseString(
                albumTagObjId))));
        drawableList.setMediaItemDrawableFactory(mediaItemDrawableFactory);

        preferences = new SlideshowPreferences(this);
        currentAnimation = preferences.getAnimation();
        // Binds the animation to the album's drawables, beginning at startIndex.
        currentAnimation.setData(startIndex, drawableList, 4);
        currentAnimation.setSpeed(preferences.getSpeed());

        GfxRenderer gfxRenderer = new GfxRenderer(this);
        gfxRenderer.setDrawableList(drawableList);

        slideshowView = new SlideshowView(this);
        slideshowView.setContextFactory(initContextFactory());
        slideshowView.init();
        slideshowView.setRenderer(gfxRenderer);
        slideshowView.setAnimator(currentAnimation);

        setContentView(slideshowView);
    }

    protected abstract MediaItemDrawableFactory initDrawableFactory();

    protected abstract EGLContextPreservingFactory initContextFactory();

    protected abstract MediaItemDao initMediaItemDao();

    protected abstract TagDao initTagDao();

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // A fresh start happens only while the animation is not paused, as on the first resume.
        // After a pause, whether by the system or by a tap, the animation resumes where it
        // stopped.
        if (currentAnimation.isPaused()) {
            currentAnimation.onResume();
        } else {
            currentAnimation.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        currentAnimation.onPause();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger-up action toggles, so one tap gives exactly one pause or resume.
        // Returning true consumes every touch event, including the ones ignored here.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (paused) {
                onResume();
            } else {
                onPause();
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
