package com.amazon.gallery.thor.camera;

import com.amazon.gallery.foundation.utils.BasicPathProvider;
import com.amazon.gallery.thor.app.ThorFreeTime;

/**
 * Provides the camera directory path, taking FreeTime into account.
 */
public final class SystemPathProvider {

    /**
     * May be null. A null value always selects the basic camera path.
     */
    private ThorFreeTime freeTime;

    public SystemPathProvider(ThorFreeTime freeTime) {
        this.freeTime = freeTime;
    }

    /**
     * @return the FreeTime location when in FreeTime, otherwise the basic camera path
     */
    public final String getCameraDirPath() {
        // Uses the FreeTime location only when freeTime is non-null and reports FreeTime mode.
        return (freeTime != null && freeTime.isFreeTime()) ? freeTime.getMyFreeTimeLocation() : BasicPathProvider.getCameraDirPath();
    }
}
