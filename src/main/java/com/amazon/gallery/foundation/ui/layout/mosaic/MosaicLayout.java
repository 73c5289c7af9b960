/*
 * Hands mosaic placement to a MosaicGenerator and keeps the generator's padding, client rect and
 * scroll direction in step by forwarding each setter. Those setters must therefore run before
 * layout for the generator to see current values.
 */
package com.amazon.gallery.foundation.ui.layout.mosaic;

import android.graphics.RectF;

import com.amazon.gallery.foundation.ui.layout.LayoutType;
import com.amazon.gallery.foundation.ui.layout.PagedLayout;
import com.amazon.gallery.foundation.ui.layout.ScrollDirection;

public class MosaicLayout extends PagedLayout {
    private static final String TAG = MosaicLayout.class.getName();

    private int itemsPerPage = 23;

    private MosaicGenerator mosaicGenerator = new MosaicGenerator();

    public final void setEaters(RootImageEater[] eaters) {
        this.mosaicGenerator.eaters = eaters;
    }

    @Override
    protected final RectF layout(int from, int to) {
        // The last argument is true only when every item fits on one 23-item page.
        return mosaicGenerator.generate(layoutItems, from,to, getItemCount() <= itemsPerPage);
    }

    @Override
    protected final int itemsPerPage() {
        return itemsPerPage;
    }

    @Override
    public final LayoutType getType() {
        return LayoutType.MOSAIC;
    }

    @Override
    public final void setPadding(int padding) {
        super.setPadding(padding);
        mosaicGenerator.padding = padding;
    }

    @Override
    protected final int getAttachPointPadding() {
        // Returns zero, so no attach-point inset is added for this layout.
        return 0;
    }

    @Override
    public final void setClientRect(RectF clientRect) {
        super.setClientRect(clientRect);
        mosaicGenerator.setClientRect(clientRect);
    }

    @Override
    public final void setScrollDirection(ScrollDirection scrollDirection) {
        super.setScrollDirection(scrollDirection);

        mosaicGenerator.scrollDirection = scrollDirection;
    }
}
