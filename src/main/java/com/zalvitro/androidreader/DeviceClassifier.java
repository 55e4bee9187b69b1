/*
 * Labels the device "tablet" when its smallest screen width is 600 dp or more, and "phone"
 * otherwise, such as at 599 dp.
 */
package com.zalvitro.androidreader;

import android.content.Context;

public class DeviceClassifier {
  private Context context;

  public DeviceClassifier(Context context) {
    this.context = context;
  }

  public String classify() {
    return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
  }
}
