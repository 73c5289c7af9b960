/*
 * Maps each texture-loading event to a QuadColor color array that getColor returns. Colors need
 * not be unique: FILL_TEXTURE_EXCEPTION and MULTIPLE_REFETCH_REQUESTS both use SOLID_CHOCOLATE.
 */
package com.amazon.gallery.foundation.debug;

public enum TextureCallbackDebugInfo {

    TEXTURE_LOADED(QuadColor.SOLID_WHITE),
    LOAD_TEXTURE_REQUEST_SENT(QuadColor.HALF_CYAN),
    CLOUD_REQUEST_SENT(QuadColor.HALF_MAGENTA),
    NETWORK_LOAD_COMPLETE(QuadColor.HALF_YELLOW),
    ATTACH_LISTENERS(QuadColor.HALF_GREEN),
    ASYNC_LOADING_JOB_ADDED(QuadColor.HALF_ORANGE),
    ASYNC_LOADING_JOB_RUN(QuadColor.HALF_BLUE),
    SKIP_PRELOAD_JOB(QuadColor.HALF_CHOCOLATE),
    CONTENT_PROVIDER_REQUEST(QuadColor.HALF_PURPLE),
    CONTENT_PROVIDER_JOB_ADDED(QuadColor.HALF_AQUA_MARINE),
    CONTENT_PROVIDER_JOB_SKIPPED(QuadColor.HALF_RED),
    TEXTURE_COMING_WHEN_ALREADY_FINAL(QuadColor.SOLID_GREEN),
    NETWORK_LOAD_FAILED(QuadColor.SOLID_RED),
    NETWORK_LOAD_COMPLETE_BUT_PRIORITY_CHANGED(QuadColor.SOLID_AQUA_MARINE),
    JOB_BAILED(QuadColor.SOLID_MAGENTA),
    FILL_TEXTURE_EXCEPTION(QuadColor.SOLID_CHOCOLATE),
    LOAD_JOB_DROP_DUE_TO_PRIORITY(QuadColor.SOLID_OLIVE),
    PRELOAD_JOB_DROP_DUE_TO_PRIORITY(QuadColor.SOLID_BLUE),
    NONE_LOAD_JOB_DROP_DUE_TO_PRIORITY(QuadColor.SOLID_CYAN),
    CLEAR_ALL(QuadColor.SOLID_ORANGE),
    MULTIPLE_REFETCH_REQUESTS(QuadColor.SOLID_CHOCOLATE),
    ;

    public final float[] getColor() {
        return color;
    }

    /**
     * Holds the very array passed to the constructor, not a copy, and getColor returns that same
     * reference, so writing into the returned array changes the color every later caller sees.
     */
    private final float[] color;

    TextureCallbackDebugInfo(float[] color) {
        this.color = color;
    }

}
