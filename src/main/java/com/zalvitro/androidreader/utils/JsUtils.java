/*
 * Quotes text as a JSON string literal, so a"b becomes "a\"b".
 */
package com.zalvitro.androidreader.utils;

import org.json.JSONObject;

public class JsUtils {
  public static String toJsString(String text) {
    return JSONObject.quote(text);
  }
}
