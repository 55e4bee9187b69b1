/*
 * Keeps the session data string in the private "session" preferences, where getSessionData returns
 * null until something is saved, and reads the user id out of it.
 */
package com.zalvitro.androidreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStore {
  private static final String SESSION_DATA = "sessionData";
  private SharedPreferences preferences;

  public SessionStore(Context context) {
    preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  public String getSessionData() {
    return preferences.getString(SESSION_DATA, null);
  }

  public void saveSessionData(String sessionData) {
    // apply writes to disk in the background, but later reads see the new value at once.
    preferences.edit().putString(SESSION_DATA, sessionData).apply();
  }

  public void removeSessionData() {
    preferences.edit().remove(SESSION_DATA).apply();
  }

  public String getUserId(String sessionData) {
    if (sessionData != null) {
      try {
        // optString gives "" when the JSON has no userId, the same result as null or non-JSON
        // data.
        return new JSONObject(sessionData).optString("userId");
      } catch (JSONException e) {
        // Not JSON: no user
      }
    }
    return "";
  }
}
