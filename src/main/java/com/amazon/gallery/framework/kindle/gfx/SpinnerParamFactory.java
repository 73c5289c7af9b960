/*
 * Builds the SpinnerParams for the two spinner kinds that the renderer creates. Both kinds use the
 * same inner and outer drawables and the same margin resources. They differ in the size dimension,
 * the text texture name and the text layout. newSpinnerParam picks the builder by type, and each
 * call returns a new object.
 */
package com.amazon.gallery.framework.kindle.gfx;

import com.amazon.photos.R;

public final class SpinnerParamFactory {
	
	public enum SpinnerParamType {LOADING, BUFFERING};

	/**
	 * The default branch falls back to loading parameters; a null type throws NullPointerException
	 * at the switch.
	 */
	public static SpinnerParams newSpinnerParam(SpinnerParamType type) {
		SpinnerParams spinnerParams;
		switch(type) {
			case LOADING:
				spinnerParams = newGLLoadingSpinnerParams();
				break;
			case BUFFERING:
				spinnerParams = newGLBufferingSpinnerParams();
				break;
			default:
				spinnerParams = newGLLoadingSpinnerParams();
		}
		return spinnerParams;
	}

    /**
     * Uses GL_BUFFERING_SPINNER_DIMENSION for its size and its own text texture name and layout;
     * all other fields match the loading parameters.
     */
    private static SpinnerParams newGLBufferingSpinnerParams() {
        SpinnerParams params = new SpinnerParams();

        params.INNER_ASSET_RESID = R.drawable.spinner_16_inner_photos2;
        params.OUTER_ASSET_RESID = R.drawable.spinner_16_outer_photos2;

        params.SPINNER_DIMENSION_RESID = R.dimen.GL_BUFFERING_SPINNER_DIMENSION;
        params.SPINNER_MARGIN_LEFT_RESID  = R.dimen.GL_SPINNER_MARGIN_LEFT;
        params.SPINNER_MARGIN_BOTTOM_RESID = R.dimen.GL_SPINNER_MARGIN_BOTTOM;
        params.SPINNER_MARGIN_RIGHT_RESID = R.dimen.GL_SPINNER_MARGIN_RIGHT;

        params.TEXT_TEXTURE_NAME = "GL_BUFFERING_TEXT";
        params.TEXT_LAYOUT_ID = R.layout.gl_buffering_spinner_text;

        return params;
    }
	/**
	 * Uses GL_SPINNER_DIMENSION and the loading text texture and layout; the renderer draws these
	 * while its loading flag is set.
	 */
	private static SpinnerParams newGLLoadingSpinnerParams() {
		SpinnerParams params = new SpinnerParams();
		
		params.INNER_ASSET_RESID = R.drawable.spinner_16_inner_photos2;
		params.OUTER_ASSET_RESID = R.drawable.spinner_16_outer_photos2;

		params.SPINNER_DIMENSION_RESID = R.dimen.GL_SPINNER_DIMENSION;
		params.SPINNER_MARGIN_LEFT_RESID  = R.dimen.GL_SPINNER_MARGIN_LEFT;
		params.SPINNER_MARGIN_BOTTOM_RESID = R.dimen.GL_SPINNER_MARGIN_BOTTOM;
		params.SPINNER_MARGIN_RIGHT_RESID = R.dimen.GL_SPINNER_MARGIN_RIGHT;

		params.TEXT_TEXTURE_NAME = "GL_LOADING_TEXT";
		params.TEXT_LAYOUT_ID = R.layout.gl_loading_spinner_text;
		
		return params;
	}
}
