// A stand-in for Firebase Analytics, which needs Google's servers: it keeps the user id and logs it.
package com.google.firebase.analytics;

import android.content.Context;
import android.util.Log;

public final class FirebaseAnalytics {
  private static FirebaseAnalytics instance;
  private String userId;

  public static synchronized FirebaseAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseAnalytics();
    }
    return instance;
  }

  public void setUserId(String id) {
    userId = id;
    Log.i("FirebaseAnalytics", "userId: " + userId);
  }
}
