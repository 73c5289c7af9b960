/*
 * Reports whether the photos app is in demo mode by combining a forced flag with the device demo
 * setting read through DemoManager. It also registers and unregisters an observer built with the
 * demo state read once in the constructor, and shows a no-account dialog over a given activity.
 */
package com.amazon.gallery.thor.demo;

import amazon.dialog.AmazonNoAccountDialog;

import android.app.Activity;
import android.content.Context;

import com.amazon.gallery.framework.gallery.demo.PhotosDemoManager;
import com.amazon.kor.demo.lib.DemoManager;

public final class ThorPhotosDemoManager
  implements PhotosDemoManager
{
  DemoManager demoManager;
  ThorDemoFlagObserver demoFlagObserver;
  /**
   * Set by setForceDemoMode; while true, isInDemoMode reports demo mode whatever DemoManager says.
   */
  private boolean isForceDemoMode = false;

  public ThorPhotosDemoManager(Context appContext)
  {
    this.demoManager = new DemoManager(appContext);
    this.demoFlagObserver = new ThorDemoFlagObserver(this.demoManager.isDemo());
  }

  public final boolean isInDemoMode()
  {
    // The forced flag is checked first, so DemoManager is queried only when demo mode is not
    // forced.
    return this.isForceDemoMode || this.demoManager.isDemo();
  }

  public final void registerOnDemoModeChangedListener()
  {
    this.demoManager.registerDemoFlagObserver(this.demoFlagObserver);
  }

  public final void deregisterOnDemoModeChangedListener()
  {
    this.demoManager.unregisterDemoFlagObserver(this.demoFlagObserver);
  }

  public final void showWarningForUnavailableAction(Activity parentActivity) {
    AmazonNoAccountDialog dialog = new AmazonNoAccountDialog(parentActivity);
    dialog.show();
  }

  public final void setForceDemoMode(boolean force) {
    this.isForceDemoMode = force;
  }
}
