package com.amazon.gallery.framework.gallery.view.controller;

import com.amazon.gallery.foundation.ui.controller.Controller;
import com.amazon.gallery.foundation.ui.controller.NoOpController;
import com.amazon.gallery.foundation.ui.layout.HitTestResult;
import com.amazon.gallery.foundation.ui.layout.Layout;
import com.amazon.gallery.framework.gallery.view.ViewManager;
import com.amazon.gallery.framework.gallery.view.multiselect.MultiSelectable;

/**
 * A controller that is responsible for selection of LayoutItems. This controller is also
 * responsible for an extensible way to define what LayoutItems will define its selection result.
 * Currently it only considers MultiSelectables.
 */
public abstract class SelectionController extends NoOpController implements Controller {
    /**
     * Off by default, so only long taps select until a subclass enables taps.
     */
    protected boolean tapEnabled;
    protected ViewManager viewManager;
    protected Layout layout;

    public SelectionController() {
        super();
        this.tapEnabled = false;
    }

    public final void setViewManager(final ViewManager viewManager) {
        this.viewManager = viewManager;
    }

    @Override
    public final void setLayout(final Layout layout) {
        this.layout = layout;
    }

    /**
     * Defines a contract for what LayoutItems are selectable by this controller.
     *
     * @param ret hit test result to filter allowed LayoutItems
     * @return true if this LayoutItem is allowed to be selected
     */
    protected boolean isSelectionAllowed(final HitTestResult ret) {
        // Items that are not MultiSelectable are never selectable.
        if (ret.layoutItem instanceof MultiSelectable) {
            return ((MultiSelectable) ret.layoutItem).isMultiSelectAllowed();
        }
        return false;
    }

    /**
     * This is called only with a non-null hit that passed isSelectionAllowed. Returning true
     * consumes the gesture.
     */
    protected abstract boolean onSelect(final HitTestResult ret);

    private boolean processResult(final HitTestResult ret) {
        // A null hit, such as empty space, returns false so the event falls through.
        if (ret != null && isSelectionAllowed(ret)) {
            return onSelect(ret);
        }
        return false;
    }

    @Override
    public boolean onTap(final float x, final float y) {
        // With taps disabled, this returns false without hit-testing, leaving the tap to other
        // controllers.
        return tapEnabled ? processResult(this.layout.hitTest(x, y)) : false;
    }

    @Override
    public boolean onLongTap(final float x, final float y) {
        // Long taps ignore tapEnabled and can always start a selection.
        return processResult(this.layout.hitTest(x, y));
    }
}
