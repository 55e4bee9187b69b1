/*
 * Looks up display strings in the loaded JSON and falls back to the key itself, so get("ok") gives
 * "ok" before load.
 */
package com.zalvitro.androidreader.utils;

import org.json.JSONObject;

public class StringValues {
  private static JSONObject values = new JSONObject();

  public static void load(JSONObject jsonObject) {
    values = jsonObject;
  }

  public static String get(String key) {
    return values.optString(key, key);
  }
}
