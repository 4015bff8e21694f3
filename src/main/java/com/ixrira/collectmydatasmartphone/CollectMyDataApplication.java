/*
 * Registers a CollectMyDataLifecycleHandler at application startup to receive lifecycle callbacks
 * for the app's activities.
 */
package com.ixrira.collectmydatasmartphone;

import android.app.Application;

public class CollectMyDataApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    registerActivityLifecycleCallbacks(new CollectMyDataLifecycleHandler());
  }
}
