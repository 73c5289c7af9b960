package com.amazon.photos.device;

import android.content.Context;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.webkit.WebSettings;

import com.amazon.photos.display.state.ViewState;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Metrics about the current display.
 *
 */
public class DisplayMetrics {
    /**
     * The screen dimensions in pixels.
     */
    private static int screenWidthPX = 0;
    private static int screenHeightPX = 0;
    private static int densityDpi = 0;
    private static float xDpi = 0.0f;
    private static float yDpi = 0.0f;

    /**
     * The height of the on-screen chrome (album name area in the album view).
     */
    private static int chromeHeight = 0;

    /**
     * The height of the action bar.
     */
    private static int actionBarHeight = 0;

    /**
     * The height of the statusBar.
     */
    private static int statusBarHeight = 0;

    /**
     * The state of the display.
     */
    private static boolean isDisplayOn = true;

    /**
     * The soft key bar size
     */
    private static int softKeyBarHeight = 0;

    /**
     * Current display orientation.
     */
    private static Orientation orientation;

    /**
     * Metrics for the screen dpi
     */
    private static android.util.DisplayMetrics metrics;

    /**
     * Set the display metrics for the application
     * @param display - default display of the device
     */
    public static void setDisplay(@NonNull final Context context, @NonNull final Display display) {
        // All state is static, so the latest call sets the metrics for the whole process.
        metrics = new android.util.DisplayMetrics();
        display.getMetrics(metrics);

        screenWidthPX = metrics.widthPixels;
        screenHeightPX = metrics.heightPixels;
        densityDpi = metrics.densityDpi;
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;

        // Determine whether screen is on
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // With no PowerManager available, the display is assumed to be on.
        isDisplayOn = pm != null ? pm.isScreenOn() : true;


        // Figure out the orientation
        final int orient = context.getResources().getConfiguration().orientation;

        orientation = Orientation.determineOrientation(orient, display.getRotation(), screenWidthPX, screenHeightPX);

        // Soft key bar height from framework dimension resources
        if ( orientation == Orientation.LANDSCAPE) {
            // getDimension returns pixels as a float; the cast truncates, e.g. 47.9 becomes 47.
            softKeyBarHeight = (int) context.getResources().getDimension(17104967);
        } else {
            softKeyBarHeight = (int) context.getResources().getDimension(17104966);
        }
    }

    /**
     * Determine which orientation view (portrait or landscape) should be used based on
     * current dimensions and rotation of the display.
     */
    public static enum Orientation {
        PORTRAIT, LANDSCAPE;

        /**
         * Determine which orientation view (portrait or landscape) should be used based on
         * current dimensions and rotation of the display.
         */
        @NonNull
        static Orientation determineOrientation(final int orientation, final int rotation, final int screenWidth,
                final int screenHeight) {

            // Non-square screens come out as height > width means PORTRAIT at any rotation. For
            // example, at ROTATION_0 800x1280 gives PORTRAIT and 1280x800 gives LANDSCAPE. Equal
            // sides give LANDSCAPE at 0/180 and PORTRAIT at 90/270. Any other rotation value
            // yields PORTRAIT.
            final boolean isSquareOrPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
            final boolean isSquareOrLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;

            if (isSquareOrPortrait && screenHeight > screenWidth || isSquareOrLandscape && screenWidth > screenHeight) {
                if (isSquareOrPortrait) {
                    return PORTRAIT;
                } else {
                    return LANDSCAPE;
                }

            } else {
                if (isSquareOrPortrait) {
                    return LANDSCAPE;
                } else {
                    return PORTRAIT;
                }
            }
        }
    }

    /**
     * Get the screen width in pixels.
     *
     * @return screen width in pixels.
     */
    public static int getScreenWidthPX() {
        return screenWidthPX;
    }

    /**
     * Set the screen width in pixels.
     * @param width screen width in pixels.
     */
    public static void setScreenWidthPX(final int width) {
        // The value is overwritten by the next setDisplay call.
        screenWidthPX = width;
    }

    /**
     * Get the screen height in pixels.
     *
     * @return screen height in pixels.
     */
    public static int getScreenHeightPX() {
        return screenHeightPX;
    }

    /**
     * Set the screen height in pixels.
     * @param height screen height in pixels.
     */
    public static void setScreenHeightPX(final int height) {
        screenHeightPX = height;
    }

    /**
     * Get the screen density in DPI.
     *
     * @return density in DPI.
     */
    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Get the horizontal screen density in DPI.
     *
     * @return horizontal density in DPI.
     */
    public static float getXDpi() {
        return xDpi;
    }

    /**
     * Get the vertical screen density in DPI.
     *
     * @return vertical density in DPI.
     */
    public static float getYDpi() {
        return yDpi;
    }

    /**
     * Set the screen density in DPI.
     *
     * @param density The density in DPI.
     */
    public static void setDensityDpi(final int density) {
        densityDpi = density;
    }

    /**
     * Get the screen metrics
     */
    public static android.util.DisplayMetrics getMetrics() {
        return metrics;
    }

    /**
     * Convert dp to pixels.
     *
     * @param dp - the number in dp
     * @return the number in pixels
     */
    public static int convertDpToPixels(final float dp) {
        // setDisplay must run first, because metrics stays null until then. Example: 240 dpi / 160
        // = 1.5, so 10 dp gives 15 px and 3 dp gives 4.5, truncated to 4.
        return (int) (metrics.densityDpi / (float) android.util.DisplayMetrics.DENSITY_DEFAULT * dp);
    }

    public static Orientation getOrientation() {
        return orientation;
    }

    @NonNull
    public static WebSettings.ZoomDensity getZoomDensity() {
        // This reads densityDpi, which setDensityDpi can change without touching metrics.
        // Examples: 120 gives CLOSE, 160 gives MEDIUM, 240 gives FAR.
        if (densityDpi < 140) {
            return WebSettings.ZoomDensity.CLOSE;
        } else if (densityDpi < 210) {
            return WebSettings.ZoomDensity.MEDIUM;
        } else {
            return WebSettings.ZoomDensity.FAR;
        }
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * Set the on-screen chrome height.
     *
     * @param height
     *            The height of the chrome in pixels.
     */
    public static void setChromeHeight(final int height) {
        chromeHeight = height;
    }

    public static void setActionBarHeight(final int actionBarHeight) {
        DisplayMetrics.actionBarHeight = actionBarHeight;
    }

    public static void setStatusBarHeight(final int statusHeight) {
        statusBarHeight = statusHeight;
    }

    public static int getSoftKeyBarSize() {
        return softKeyBarHeight;
    }

    public static void setDisplayOnStatus(final boolean isDisplayOn) {
        DisplayMetrics.isDisplayOn = isDisplayOn;
    }

    public static boolean isDisplayOn() {
        return isDisplayOn;
    }

    /**
     * Get the height of the spacer that takes up the statusbar and the
     * actionbar.
     *
     * @return The height of the spacer in pixels.
     */
    public static int getLayoutSpacerHeight(final ViewState viewState) {
        int height;

        // Example: a 25 px status bar plus 48 px chrome gives a 73 px spacer. An album view in
        // landscape outside selection mode gets no spacer.
        switch (viewState.getViewMode()) {
            case ALBUM_COVER_VIEW:
                // Status bar + album chrome.
                height = statusBarHeight + chromeHeight;
                break;
            case ALBUM_VIEW:
                if (viewState.isInSelectionMode()) {
                    // Status bar + action bar.
                    height = statusBarHeight + actionBarHeight;
                } else if (orientation == Orientation.PORTRAIT) {
                    // Status bar + album chrome.
                    height = statusBarHeight + chromeHeight;
                } else {
                    height = 0;
                }
                break;
            default:
                // No spacer.
                height = 0;
                break;
        }
        return height;
    }
}
