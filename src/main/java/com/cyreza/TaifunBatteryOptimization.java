/*
 * Exposes to App Inventor one block that opens the Android system prompt asking the user to exempt
 * this app from battery optimization. The constructor stores the form's context, and Request
 * reuses it to build and start the intent, logging rather than raising any failure.
 */
package com.cyreza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.common.ComponentCategory;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.ReplForm;

/**
 * The declared permission is what lets the system honor the ignore-battery-optimization request
 * intent.
 */
@DesignerComponent(version = TaifunBatteryOptimization.VERSION,
    description = "Request Ignore Battery Optimization Extension. Version 1 as of 2018-10-06 for "
        + "App Inventor version nb170 and Companion version 2.47.",
    category = ComponentCategory.EXTENSION,
    nonVisible = true,
    helpUrl = "https://extension-maker.example",
    iconName = "https://extension-maker.example/images/icon16.png"
    )


@UsesPermissions(permissionNames = "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
    )


@SimpleObject(external = true)
public class TaifunBatteryOptimization extends AndroidNonvisibleComponent implements
    Component {

  private final Activity activity;
  private ComponentContainer container;
  private Context context;

  public static final int VERSION = 1;
  private static final String LOG_TAG = "TaifunBatteryOptimization";

  private boolean isRepl = false;

  public TaifunBatteryOptimization(ComponentContainer container) {
    super(container.$form());
    if (form instanceof ReplForm) {
      isRepl = true;
    }
    context = container.$context();
    // The container context is an Activity, so one object serves both for reading the package name
    // and for starting the prompt.
    activity = container.$context();
    Log.d(LOG_TAG, "TaifunBatteryOptimization Created");
  }

  @SimpleFunction(description = "Request Ignore Battery Optimization.")
  public void Request() {
    Log.d(LOG_TAG, "Request");

    try {
      Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      // The settings action identifies its target app through a package: URI built from this app's
      // own package name.
      String RequestPackageName = "package:" + context.getPackageName();
      Log.d(LOG_TAG, RequestPackageName);
      intent.setData(Uri.parse(RequestPackageName));
      // The user's choice is not reported back; the call returns once the prompt is launched.
      activity.startActivity(intent);


    } catch (Exception e) {
      // Any exception, such as no activity handling the action, is logged and swallowed, so the
      // block then does nothing visible.
      Log.e(LOG_TAG, e.getMessage(), e);
      e.printStackTrace();
    }
  }
}
