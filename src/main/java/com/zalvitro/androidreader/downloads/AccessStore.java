/*
 * Stores, in the private "accesses" preferences, a JSON map string under "map:<userId>" and a flag
 * under "needsKey:<userId>" for each user. init must run before the other calls, because
 * preferences is null until then.
 */
package com.zalvitro.androidreader.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

// Each user's map of edition id to accessibility string, and whether the user needs a key
public enum AccessStore {
  INSTANCE;

  private SharedPreferences preferences;

  public void init(Context context) {
    preferences = context.getSharedPreferences("accesses", Context.MODE_PRIVATE);
  }

  public void saveAccesses(String userId, boolean needsKey, String mapString) {
    // The map string is stored exactly as given, so any parse error only shows up later in
    // getAccess.
    preferences.edit().putString("map:" + userId, mapString).putBoolean("needsKey:" + userId, needsKey).apply();
  }

  public Access getAccess(String userId, long editionId) {
    String id = Long.toString(editionId);
    try {
      // A user with nothing saved reads as an empty map. Example: the map {"17":"x"} with edition
      // 17 gives Access(17, the saved flag, "x"), while text that is not JSON is logged and
      // treated as no entry.
      JSONObject map = new JSONObject(preferences.getString("map:" + userId, "{}"));
      if (map.has(id)) {
        return new Access(editionId, preferences.getBoolean("needsKey:" + userId, false), map.getString(id));
      }
    } catch (JSONException e) {
      Log.e("AccessStore", "Bad access map of user " + userId, e);
    }
    return new Access(0, false, "");
  }
}
