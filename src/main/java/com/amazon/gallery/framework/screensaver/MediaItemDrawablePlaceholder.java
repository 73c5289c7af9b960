package com.amazon.gallery.framework.screensaver;

import android.graphics.RectF;

import com.amazon.gallery.foundation.gfx.GfxRenderer;
import com.amazon.gallery.foundation.gfx.drawable.CompositeSourcedDrawable;
import com.amazon.gallery.framework.gallery.MediaItemDrawable;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectKind;

public final class MediaItemDrawablePlaceholder extends MediaItemDrawable {

	/**
	 * One instance shared by every caller, so any state set on it affects all uses.
	 */
	private static final MediaItemDrawablePlaceholder placeHolder = new MediaItemDrawablePlaceholder();


	/**
	 * Constructor 
	 */
	private MediaItemDrawablePlaceholder() {
		super(null, null, null, null);
	}

	/**
	 * No overlay drawable is used for the placeholder.
	 * @param dest - rectangle represents the target bounds
	 * @return null
	 */
	@Override
	protected final CompositeSourcedDrawable createOverlayDrawable(final RectF dest) {
		return null;
	}

	/**
	 * The placeholder is not selectable by the user.
	 *
	 * @return MultiSelectKind.NOT_ALLOWED
	 */
	@Override
	public final MultiSelectKind getKind() {
		return MultiSelectKind.NOT_ALLOWED;
	}

	@Override
	public final void requestForTexture(final boolean render) {
	}

	@Override
	public final void draw(final GfxRenderer gfxRenderer) {
	}

	public static MediaItemDrawable getPlaceholder() {

		return placeHolder;
	}
}
