// Stand-in for the Fire OS stylus "sip" SDK's HeatZoneHandler: as the stylus hovers over a sippable
// view, the view's handler names the zone under it that can be sipped (or null for none).
package com.amazon.sipflow;

import android.graphics.Rect;
import android.view.View;

public interface HeatZoneHandler {
    HeatZoneData onHover(View view, float x, float y);

    class HeatZoneData {
        public Rect heatZone;
        public boolean isTextZone;
    }
}
