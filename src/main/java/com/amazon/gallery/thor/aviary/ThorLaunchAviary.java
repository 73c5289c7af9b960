/*
 * Starts the Aviary photo editor for a given image and waits for its result. The constructor reads
 * the user's profile state once. Later, launch builds the intent with the source image, output
 * file, JPEG settings and feature switches. It then lets subclasses add tool options through
 * setOptionalExtras and adds the profile's maturity last.
 */
package com.amazon.gallery.thor.aviary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.amazon.gallery.framework.gallery.actions.LaunchAviary;
import com.amazon.gallery.thor.app.ThorFreeTime;
import com.aviary.android.feather.FeatherActivity;
import com.aviary.android.feather.headless.utils.StringUtils;

import java.io.File;

/**
 * Invoke the Aviary SDK.
 */
public class ThorLaunchAviary implements LaunchAviary {

    /**
     * Read once at construction, so a profile change after this object exists is not reflected in
     * later launches.
     */
    private final ThorFreeTime.ProfileState userTheme;

    public ThorLaunchAviary(final Context context) {
        userTheme = ThorFreeTime.getUserTheme(context);
    }

    @Override
    public final void launch(final Activity activity, final Uri imageUri, final File outputFile, final int resultCode) {
        final Intent aviaryIntent = new Intent(activity, FeatherActivity.class);
        aviaryIntent.setData(imageUri);
        aviaryIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
        // The editor writes its result to this file URI built from the absolute path, not to the
        // source image.
        aviaryIntent.putExtra("output", Uri.parse("file://" + outputFile.getAbsolutePath()));
        aviaryIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
        aviaryIntent.putExtra("output-quality", 85);
        aviaryIntent.putExtra("effect-enable-fast-preview", true);
        aviaryIntent.putExtra("effect-enable-external-pack", false);
        aviaryIntent.putExtra("frames-enable-external-pack", false);
        aviaryIntent.putExtra("stickers-enable-external-pack", false);
        // Hashing the current time in milliseconds with a fixed string gives a different session
        // id on each launch made in a different millisecond.
        aviaryIntent.putExtra("output-hires-session-id",
                StringUtils.getSha256(System.currentTimeMillis() + "YOUR_AVIARY_API_SECRET"));
        // The hook runs before the maturity extra is set, so a subclass cannot override maturity,
        // since a later putExtra with the same key replaces an earlier one.
        setOptionalExtras(aviaryIntent);
        aviaryIntent.putExtra("maturity", userTheme.getMaturity().name());
        // The caller's value is used as the request code and comes back in the activity's
        // onActivityResult.
        activity.startActivityForResult(aviaryIntent, resultCode);
    }

    /**
     * Default tool list, used unless a subclass overrides this hook.
     */
    protected void setOptionalExtras(final Intent aviaryIntent) {
        aviaryIntent.putExtra("tools-list", new String[]{"ENHANCE", "CROP", "ADJUST", "RED_EYE",
                "EFFECTS", "STICKERS", "TEXT", "MEME", "DRAWING", "BRIGHTNESS", "CONTRAST", "SATURATION", "COLORTEMP",
                "WHITEN", "BLEMISH", "SHARPNESS", "TILT_SHIFT", "COLOR_SPLASH"});
    }
}
