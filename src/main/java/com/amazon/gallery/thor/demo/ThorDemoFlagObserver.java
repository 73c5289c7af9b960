/*
 * Observes changes to the device demo flag, starting from the demo state passed in when it is
 * constructed.
 */
package com.amazon.gallery.thor.demo;

import com.amazon.kor.demo.lib.DemoFlagObserver;

public final class ThorDemoFlagObserver implements DemoFlagObserver {
  private boolean currentlyInDemoMode;

  /**
   * The caller supplies the demo state as read at construction time; this class does not query it
   * again.
   */
  public ThorDemoFlagObserver(boolean currentlyInDemoMode) {
    this.currentlyInDemoMode = currentlyInDemoMode;
  }

  public final void demoFlagChanged(boolean newValue) {
    if (!currentlyInDemoMode || newValue) {
      boolean isNowInDemoMode = currentlyInDemoMode;
    }
  }
}
