/*
 * Sets the analytics user id from the stored session: null when no session is saved, otherwise the
 * session's "userId", which is "" when the data is not JSON or lacks that field.
 */
package com.zalvitro.androidreader.firebase;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvitro.androidreader.Reader;
import com.zalvitro.androidreader.utils.SessionStore;

public class FirebaseHelper {
  // Gives analytics the logged-in user's id, or null when logged out
  public static void onSessionChanged(Context context) {
    SessionStore sessionStore = Reader.getSessionStore();
    String sessionData = sessionStore.getSessionData();
    String userId = sessionData == null ? null : sessionStore.getUserId(sessionData);
    FirebaseAnalytics.getInstance(context).setUserId(userId);
  }
}
