/*
 * Holds the loaded config JSON and reads it leniently: missing keys give "" or false.
 */
package com.zalvitro.androidreader.utils;

import org.json.JSONObject;

public class ConfigValues {
  private static JSONObject values = new JSONObject();

  public static void load(JSONObject jsonObject) {
    values = jsonObject;
  }

  public static String getString(String key) {
    return values.optString(key);
  }

  public static boolean getBoolean(String key) {
    return values.optBoolean(key);
  }
}
